/*
 * Wraps markdown ingestion and reasoning-based retrieval behind one client. The constructor turns
 * the SDK config into a core config and creates one LLM client, and every later call reuses both.
 * Markdown text, either read from a file or passed in, goes through processMarkdownInternal and
 * comes out as a DocumentStructure. The caller then passes that structure to the query methods,
 * which build a fresh ReasoningRetrieval on each call. Each "Async" method does its work on the
 * calling thread and only wraps the finished value; each synchronous method calls its Async twin
 * and wraps any failure in a ReasonRagException with an error code.
 */
package kd.ai.reasonrag.sdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.config.ReasonRagConfig;
import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.ReasoningRetrieval;
import kd.ai.reasonrag.markdown.MarkdownProcessor;
import kd.ai.reasonrag.sdk.exception.ReasonRagException;
import kd.ai.reasonrag.sdk.model.ProcessResult;
import kd.ai.reasonrag.sdk.model.ReasoningResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PageIndex客户端
 * 提供完整的PageIndex功能，包括Markdown处理和推理检索
 * 
 * 主要功能：
 * 1. Markdown文件处理和树结构构建
 * 2. 推理型检索（基于树结构的Thinking&Searching）
 * 3. 异步处理支持
 */
public class ReasonRagClient {
    
    private static final Logger logger = LoggerFactory.getLogger(ReasonRagClient.class);
    
    /**
     * Kept so that per-call values, such as the model name and the stats flags, are read from the
     * SDK object itself rather than from the converted core config.
     */
    private final ReasonRagSdkConfig sdkConfig;
    /**
     * Built once in the constructor and shared by every MarkdownProcessor this client creates.
     */
    private final ReasonRagConfig coreConfig;
    /**
     * Created once and shared by every ReasoningRetrieval built in the query methods.
     */
    private final LLMClient llmClient;
    
    /**
     * 构造函数
     * @param config SDK配置
     * @throws ReasonRagException 初始化失败时抛出
     */
    public ReasonRagClient(ReasonRagSdkConfig config) throws ReasonRagException {
        // A null config is not rejected here; it fails inside convertToCoreConfig and surfaces as
        // CLIENT_INIT_ERROR.
        this.sdkConfig = config;
        
        try {
            // 转换为核心配置
            this.coreConfig = convertToCoreConfig(config);
            
            // 初始化LLM客户端
            this.llmClient = new LLMClient();
            
            // Logs the config through its toString, which shows only provider, model and the
            // thinning and summary flags.
            logger.info("PageIndex客户端初始化成功: {}", config);
        } catch (Exception e) {
            logger.error("PageIndex客户端初始化失败: {}", e.getMessage());
            throw new ReasonRagException("CLIENT_INIT_ERROR", "客户端初始化失败", e);
        }
    }
    
    // ========== 同步接口 ==========
    
    /**
     * 处理Markdown文件 - 同步版本
     * @param filePath Markdown文件路径
     * @return 处理结果
     * @throws ReasonRagException 处理失败时抛出
     */
    public ProcessResult processMarkdownFile(String filePath) throws ReasonRagException {
        try {
            // The Async method has already run to completion before it returns, so get never waits
            // here. A processing failure is thrown straight out of the Async call as a
            // RuntimeException instead of through get, and either way it is caught and wrapped as
            // PROCESS_ERROR.
            return processMarkdownFileAsync(filePath).get();
        } catch (Exception e) {
            throw new ReasonRagException("PROCESS_ERROR", "Markdown文件处理失败", e);
        }
    }
    
    /**
     * 处理Markdown内容 - 同步版本
     * @param markdownContent Markdown内容
     * @param documentName 文档名称
     * @return 处理结果
     * @throws ReasonRagException 处理失败时抛出
     */
    public ProcessResult processMarkdownContent(String markdownContent, String documentName) throws ReasonRagException {
        try {
            // Same pattern as the file variant: failures arrive as thrown RuntimeExceptions and
            // are rewrapped as PROCESS_ERROR, keeping the original as the cause.
            return processMarkdownContentAsync(markdownContent, documentName).get();
        } catch (Exception e) {
            throw new ReasonRagException("PROCESS_ERROR", "Markdown内容处理失败", e);
        }
    }
    
    /**
     * 推理检索 - 同步版本
     * @param query 用户查询文本
     * @param documentStructure 文档结构
     * @return 推理检索结果
     * @throws ReasonRagException 检索失败时抛出
     */
    public ReasoningResult queryWithRetrieval(String query, DocumentStructure documentStructure) throws ReasonRagException {
        try {
            // Any failure, including one thrown directly by the Async call, becomes QUERY_ERROR
            // with the original as the cause.
            return queryWithRetrievalAsync(query, documentStructure).get();
        } catch (Exception e) {
            throw new ReasonRagException("QUERY_ERROR", "推理检索失败", e);
        }
    }
    
    /**
     * RAG查询 - 同步版本
     * @param query 用户查询文本
     * @param documentStructure 文档结构
     * @return RAG查询结果
     * @throws ReasonRagException 查询失败时抛出
     */
    public ReasoningResult queryWithRAG(String query, DocumentStructure documentStructure) throws ReasonRagException {
        try {
            return queryWithRAGAsync(query, documentStructure).get();
        } catch (Exception e) {
            throw new ReasonRagException("RAG_ERROR", "RAG查询失败", e);
        }
    }
    
    // ========== 异步接口 ==========
    
    /**
     * 处理Markdown文件 - 在调用线程中同步执行，返回已完成的Future
     * @param filePath Markdown文件路径
     * @return 处理结果
     */
    public CompletableFuture<ProcessResult> processMarkdownFileAsync(String filePath) {
        // doProcessMarkdownFileAsync is evaluated before completedFuture is called, so errors
        // leave this method as exceptions and never complete the future exceptionally; handlers
        // attached with exceptionally or handle will not see them.
        return CompletableFuture.completedFuture(doProcessMarkdownFileAsync(filePath));
    }
    
    /**
     * 实际的Markdown文件处理逻辑
     */
    private ProcessResult doProcessMarkdownFileAsync(String filePath) {
        // Taken before the file is read, so the reported processing time includes reading from
        // disk.
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("开始处理Markdown文件: {}", filePath);
            
            // 读取文件内容
            File file = new File(filePath);
            // This RuntimeException is caught by the catch below and wrapped again, so the caller
            // sees it nested under the "文件处理失败" message.
            if (!file.exists()) {
                throw new RuntimeException("文件不存在: " + filePath);
            }
            
            // Decoded as UTF-8 regardless of the platform default charset.
            String content = new String(Files.readAllBytes(
                Paths.get(filePath)), "UTF-8");
            // Strips only the last extension: "guide.v2.md" becomes "guide.v2", and "README" with
            // no dot stays unchanged.
            String docName = file.getName().replaceFirst("[.][^.]+$", "");
            
            // 处理文件内容
            return processMarkdownInternal(content, docName, startTime);
            
        } catch (Exception e) {
            logger.error("Markdown文件处理失败: {}", e.getMessage());
            // Also rewraps the RuntimeException from processMarkdownInternal, so messages can
            // carry two prefixes.
            throw new RuntimeException("文件处理失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 处理Markdown内容 - 在调用线程中同步执行，返回已完成的Future
     * @param markdownContent Markdown内容
     * @param documentName 文档名称
     * @return 处理结果
     */
    public CompletableFuture<ProcessResult> processMarkdownContentAsync(String markdownContent, String documentName) {
        return CompletableFuture.completedFuture(doProcessMarkdownContentAsync(markdownContent, documentName));
    }
    
    /**
     * 实际的Markdown内容处理逻辑
     */
    private ProcessResult doProcessMarkdownContentAsync(String markdownContent, String documentName) {
        // Timing starts here, so content processing reports only parsing and tree building, with
        // no I/O.
        long startTime = System.currentTimeMillis();
        return processMarkdownInternal(markdownContent, documentName, startTime);
    }
    
    /**
     * 推理检索 - 在调用线程中同步执行，返回已完成的Future
     * @param query 用户查询文本
     * @param documentStructure 文档结构
     * @return 推理检索结果
     */
    public CompletableFuture<ReasoningResult> queryWithRetrievalAsync(String query, DocumentStructure documentStructure) {
        return CompletableFuture.completedFuture(doQueryWithRetrievalAsync(query, documentStructure));
    }
    
    /**
     * 实际的推理检索逻辑
     */
    private ReasoningResult doQueryWithRetrievalAsync(String query, DocumentStructure documentStructure) {
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("开始执行推理检索: {}", query);
            
            // 创建推理检索实例
            ReasoningRetrieval reasoningRetrieval = new ReasoningRetrieval(llmClient, sdkConfig.getModel());
            
        // 执行推理检索（阻塞等待结果）
        long reasoningStart = System.currentTimeMillis();
        // performReasoning returns a future, and get blocks the calling thread until the
        // LLM-driven reasoning finishes.
        ReasoningRetrieval.RetrievalResult result = reasoningRetrieval.performReasoning(query, documentStructure).get();
        // Covers only the performReasoning call; the total time passed to the stats also includes
        // creating ReasoningRetrieval and logging.
        long reasoningTime = System.currentTimeMillis() - reasoningStart;
            
            // 构建统计信息
            ReasoningResult.ReasoningStats stats = new ReasoningResult.ReasoningStats(
                System.currentTimeMillis() - startTime,
                reasoningTime,
                0, // retrievalTimeMs - 已合并到推理时间中
                result.getSelectedNodeIds().size(),
                result.getFinalTokenCount(),
                result.isContextTruncated()
            );
            
            logger.debug("推理检索完成: {}", stats);
            return new ReasoningResult(result, stats);
            
        } catch (Exception e) {
            logger.error("推理检索失败: {}", e.getMessage());
            throw new RuntimeException("推理检索失败: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * RAG查询 - 在调用线程中同步执行，返回已完成的Future
     * @param query 用户查询文本
     * @param documentStructure 文档结构
     * @return RAG查询结果
     */
    public CompletableFuture<ReasoningResult> queryWithRAGAsync(String query, DocumentStructure documentStructure) {
        return CompletableFuture.completedFuture(doQueryWithRAGAsync(query, documentStructure));
    }
    
    /**
     * 实际的RAG查询逻辑
     */
    private ReasoningResult doQueryWithRAGAsync(String query, DocumentStructure documentStructure) {
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("开始执行RAG查询: {}", query);
            
            // 创建推理检索实例
            ReasoningRetrieval reasoningRetrieval = new ReasoningRetrieval(llmClient, sdkConfig.getModel());
            
        // 执行RAG查询（阻塞等待结果）
        long ragStart = System.currentTimeMillis();
        // Blocks until the RAG future completes. Below, the node count comes from the RAG result
        // itself, while the token count and truncation flag come from its nested retrieval result.
        ReasoningRetrieval.RAGResult ragResult = reasoningRetrieval.performRAG(query, documentStructure).get();
        long ragTime = System.currentTimeMillis() - ragStart;
            
            // 构建统计信息
            ReasoningResult.ReasoningStats stats = new ReasoningResult.ReasoningStats(
                System.currentTimeMillis() - startTime,
                ragTime,
                0, // retrievalTimeMs - 已合并到RAG查询时间中
                ragResult.getSelectedNodeIds().size(),
                ragResult.getRetrievalResult().getFinalTokenCount(),
                ragResult.getRetrievalResult().isContextTruncated()
            );
            
            logger.debug("RAG查询完成: {}", stats);
            // The answer stream is passed on exactly as performRAG returned it, alongside the same
            // nested retrieval result that the stats were read from.
            return new ReasoningResult(ragResult.getRetrievalResult(), ragResult.getAnswerStream(), stats);
            
        } catch (Exception e) {
            logger.error("RAG查询失败: {}", e.getMessage());
            throw new RuntimeException("RAG查询失败: " + e.getMessage(), e);
        }
    }
    
    // ========== 私有辅助方法 ==========
    
    /**
     * 内部Markdown处理逻辑
     */
    private ProcessResult processMarkdownInternal(String markdownContent, String documentName, long startTime) {
        try {
            // 创建Markdown处理器
            MarkdownProcessor processor = new MarkdownProcessor(coreConfig);
            
            // 处理Markdown内容
            DocumentStructure result = processor.processMarkdownContent(markdownContent, documentName).get();
            
            // 构建统计信息
            int totalNodes = result.hasStructure() ? result.getAllNodes().size() : 0;
            // The figure recorded as the token total is DocumentStructure's total text length.
            int totalTokens = result.getTotalTextLength();
            
            // The thinning and summary flags are read from sdkConfig at call time, whereas the
            // processor itself uses the values copied into coreConfig at construction.
            ProcessResult.ProcessStats stats = new ProcessResult.ProcessStats(
                System.currentTimeMillis() - startTime,
                totalNodes,
                totalTokens,
                sdkConfig.isEnableThinning(),
                sdkConfig.isAddNodeSummary()
            );
            
            logger.debug("Markdown处理完成: {}", stats);
            return new ProcessResult(result, stats);
            
        } catch (Exception e) {
            logger.error("Markdown处理失败: {}", e.getMessage());
            throw new RuntimeException("Markdown处理失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 将SDK配置转换为核心配置
     */
    private ReasonRagConfig convertToCoreConfig(ReasonRagSdkConfig sdkConfig) {
        // Settings copied here stay fixed for the client's lifetime. Later changes to the same SDK
        // config object only reach the values read directly from sdkConfig, such as the model
        // given to ReasoningRetrieval and the stats flags.
        ReasonRagConfig coreConfig = new ReasonRagConfig();
        
        // 设置基本属性
        coreConfig.setProvider(sdkConfig.getProvider());
        // Model, base URL, timeout and retry count are always stored in the OpenAI-prefixed core
        // settings, whatever provider holds.
        coreConfig.setOpenaiModel(sdkConfig.getModel());
        coreConfig.setOpenaiBaseUrl(sdkConfig.getBaseUrl());
        coreConfig.setOpenaiTimeoutSeconds(sdkConfig.getTimeoutSeconds());
        coreConfig.setOpenaiMaxRetries(sdkConfig.getMaxRetries());
        
        // 设置处理参数
        coreConfig.setSummaryTokenThreshold(sdkConfig.getSummaryTokenThreshold());
        coreConfig.setThinningThreshold(sdkConfig.getThinningThreshold());
        coreConfig.setEnableThinning(sdkConfig.isEnableThinning());
        coreConfig.setAddNodeSummary(sdkConfig.isAddNodeSummary());
        coreConfig.setAddDocDescription(sdkConfig.isAddDocDescription());
        coreConfig.setAddNodeText(sdkConfig.isAddNodeText());
        
        return coreConfig;
    }
    
}
