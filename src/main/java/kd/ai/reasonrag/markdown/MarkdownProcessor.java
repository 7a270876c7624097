/*
 * Turns a Markdown file or string into a DocumentStructure named after the document. It parses
 * headers into a flat node list, optionally thins that list, builds a tree, and then optionally
 * adds summaries, node IDs and a document description and removes node text, with each step gated
 * by ReasonRagConfig. The public methods return CompletableFutures, but all work, including the
 * joined summary calls, runs on the caller's thread before an already-completed future is
 * returned. One SummaryGenerator is created per processor and shared across calls, and shutdown
 * releases it.
 */
package kd.ai.reasonrag.markdown;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.config.ReasonRagConfig;
import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.MarkdownNode;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;
import kd.ai.reasonrag.markdown.parser.MarkdownParser;
import kd.ai.reasonrag.markdown.summary.SummaryGenerator;
import kd.ai.reasonrag.markdown.tree.TreeBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Markdown文档处理器
 */
public class MarkdownProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MarkdownProcessor.class);
    
    private final ReasonRagConfig config;
    /**
     * Owned by this processor: it is built in the constructor with its own LLMClient and released
     * by shutdown.
     */
    private final SummaryGenerator summaryGenerator;
    
    /**
     * Constructor
     */
    public MarkdownProcessor(ReasonRagConfig config) {
        this.config = config;
        this.summaryGenerator = new SummaryGenerator(new LLMClient());
    }
    
    /**
     * 同步处理Markdown文档
     * 返回已完成的CompletableFuture
     *
     * @param markdownPath Markdown文件路径
     * @return 文档结构
     */
    public CompletableFuture<DocumentStructure> processMarkdownFile(String markdownPath) {
        // Processing finishes before this returns, so the future is already complete. Any failure
        // is thrown directly instead of being carried in the future.
        return CompletableFuture.completedFuture(doProcessMarkdownFile(markdownPath));
    }
    
    /**
     * 同步处理Markdown文档的内部实现
     *
     * @param markdownPath Markdown文件路径
     * @return 文档结构
     */
    private DocumentStructure doProcessMarkdownFile(String markdownPath) {
        try {
            logger.info("Starting markdown processing for file: {}", markdownPath);
            Path path = Paths.get(markdownPath);
            // A missing path fails fast with an unchecked exception; read errors are wrapped the
            // same way below.
            if (!Files.exists(path)) {
                throw new RuntimeException("Markdown file not found: " + markdownPath);
            }
            String markdownContent = new String(Files.readAllBytes(path), "UTF-8");
            // Only a trailing lowercase ".md" is stripped: "guide.md" becomes "guide", while
            // "notes.MD" keeps its full name.
            String docName = path.getFileName().toString().replaceFirst("\\.md$", "");
            // 同步处理内部逻辑
            return processMarkdownContent(markdownContent, docName).join();
        } catch (IOException e) {
            logger.error("Error reading markdown file: {}", e.getMessage());
            throw new RuntimeException("Failed to read markdown file", e);
        }
    }
    
    /**
     * 同步处理Markdown内容，返回已完成的CompletableFuture
     * 
     * @param markdownContent Markdown内容
     * @param docName 文档名称
     * @return CompletableFuture包含文档结构
     */
    public CompletableFuture<DocumentStructure> processMarkdownContent(String markdownContent, String docName) {
        return CompletableFuture.completedFuture(doProcessMarkdownContent(markdownContent, docName));
    }
    
    /**
     * 处理Markdown内容的内部实现
     * 
     * @param markdownContent Markdown内容
     * @param docName 文档名称
     * @return 文档结构
     */
    private DocumentStructure doProcessMarkdownContent(String markdownContent, String docName) {
        logger.info("Processing markdown content for document: {}", docName);
        // Step 1: 解析Markdown为节点列表
        List<MarkdownNode> nodeList = MarkdownParser.parseMarkdown(markdownContent);
        // Content with no recognised headers yields a structure that carries only the document
        // name. All later steps are skipped, including the description.
        if (nodeList.isEmpty()) {
            logger.warn("No headers found in markdown content");
            // 返回空结构
            return new DocumentStructure(docName);
        }
        // Step 2: 可选的树状结构精简
        if (config.isEnableThinning()) {
            logger.info("Updating nodes with token counts for thinning");
            // Token counts are attached first and thinning follows. Both work on the flat list
            // before any tree exists, and both use the configured model for counting.
            nodeList = TreeBuilder.updateNodeListWithTextTokenCount(nodeList, config.getOpenaiModel());
            logger.info("Applying tree thinning with threshold: {}", config.getThinningThreshold());
            nodeList = TreeBuilder.treeThinking(nodeList, config.getThinningThreshold(), config.getOpenaiModel());
        }
        // Step 3: 构建树状结构
        List<TreeNode> treeStructure = TreeBuilder.buildTreeFromNodes(nodeList);
        // Step 4: 可选的摘要生成
        if (config.isEnableSummaryGeneration() && config.isAddNodeSummary()) {
            logger.info("Generating node summaries");
            treeStructure = summaryGenerator.generateSummariesForStructure(
                    treeStructure, 
                    config.getSummaryTokenThreshold(), 
                    config.getOpenaiModel()).join();
        }
        // Step 5: 可选的节点ID分配
        if (config.isAddNodeId()) {
            assignNodeIds(treeStructure);
        }
        // Step 6: 构建最终结果
        DocumentStructure documentStructure = new DocumentStructure(docName);
        documentStructure.setStructure(treeStructure);
        // 可选添加文档描述
        if (config.isAddDocDescription()) {
            logger.info("Generating document description");
            String description = summaryGenerator.generateDocumentDescription(
                    docName, 
                    treeStructure, 
                    config.getOpenaiModel()).join();
            documentStructure.setDocDescription(description);
        }
        // 可选移除文本内容
        if (!config.isAddNodeText()) {
            cleanTextFields(treeStructure);
        }
        logger.info("Markdown processing completed for document: {}", docName);
        return documentStructure;
    }
    
    /**
     * 分配节点ID
     * 
     * @param structure 树状结构
     */
    private void assignNodeIds(List<TreeNode> structure) {
        NodeIdAssigner assigner = new NodeIdAssigner();
        // One assigner is shared across all roots, so numbering continues from one root's tree
        // into the next instead of restarting.
        for (TreeNode root : structure) {
            assigner.assignNodeId(root);
        }
        logger.debug("Assigned node IDs to {} root nodes", structure.size());
    }
    
    /**
     * 清理文本字段
     * 
     * @param structure 树状结构
     */
    private void cleanTextFields(List<TreeNode> structure) {
        for (TreeNode root : structure) {
            cleanTextFieldsRecursive(root);
        }
        logger.debug("Cleaned text fields from tree structure");
    }
    
    /**
     * 递归清理文本字段
     * 
     * @param node 树节点
     */
    private void cleanTextFieldsRecursive(TreeNode node) {
        // Clears this node's own text, then recurses depth-first into its children.
        node.setText(null);
        if (node.hasChildren()) {
            for (TreeNode child : node.getChildren()) {
                cleanTextFieldsRecursive(child);
            }
        }
    }
    
    /**
     * 获取处理统计信息
     * 
     * @param structure 文档结构
     * @return 统计信息
     */
    public ProcessingStats getProcessingStats(DocumentStructure structure) {
        List<TreeNode> allNodes = structure.getAllNodes();
        int totalNodes = allNodes.size();
        int totalTextLength = 0;
        int totalTokens = 0;
        for (TreeNode node : allNodes) {
            // Nodes whose text was cleared contribute nothing. After text removal the length and
            // token totals are 0, while the node counts remain.
            if (node.getText() != null) {
                totalTextLength += node.getText().length();
                totalTokens += TokenUtils.countTokens(
                        node.getText(), config.getOpenaiModel());
            }
        }
        return new ProcessingStats(structure.getRootNodeCount(), totalNodes, totalTextLength, totalTokens);
    }
    
    /**
     * 关闭处理器
     */
    public void shutdown() {
        if (summaryGenerator != null) {
            summaryGenerator.shutdown();
        }
        logger.info("MarkdownProcessor shutdown completed");
    }
    
    /**
     * 节点ID分配器
     */
    private static class NodeIdAssigner {
        /**
         * The counter is mutable, and a fresh assigner is made for each document, so each
         * document's IDs start at 0000.
         */
        private int nodeCounter = 0;
        void assignNodeId(TreeNode node) {
            // 格式化为4位数字，前面补零
            node.setNodeId(String.format("%04d", nodeCounter++));
            if (node.hasChildren()) {
                for (TreeNode child : node.getChildren()) {
                    assignNodeId(child);
                }
            }
        }
    }
    
    /**
     * 处理统计信息类
     */
    public static class ProcessingStats {
        private final int rootNodes;
        private final int totalNodes;
        private final int totalTextLength;
        private final int totalTokens;
        public ProcessingStats(int rootNodes, int totalNodes, int totalTextLength, int totalTokens) {
            this.rootNodes = rootNodes;
            this.totalNodes = totalNodes;
            this.totalTextLength = totalTextLength;
            this.totalTokens = totalTokens;
        }
        
        public int getRootNodes() { return rootNodes; }
        public int getTotalNodes() { return totalNodes; }
        public int getTotalTextLength() { return totalTextLength; }
        public int getTotalTokens() { return totalTokens; }
        
        @Override
        public String toString() {
            return String.format(
                "ProcessingStats{rootNodes=%d, totalNodes=%d, textLength=%d, tokens=%d}",
                rootNodes, totalNodes, totalTextLength, totalTokens);
        }
    }
}
