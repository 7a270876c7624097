/*
 * Turns a query and a parsed document tree into a bounded context, then into an answer stream.
 * performRAG chains performReasoning, where the ReasoningEngine picks node ids, ContextManager
 * joins their text and handleContextSize keeps it under a model-based token budget, with
 * generateAnswer, which prompts the LLM with that context. The context is first summarized by the
 * LLM; if that is still too long, it is rebuilt from the selected nodes in order and cut at the
 * budget. All work runs synchronously on the caller's thread, and the returned futures are already
 * complete.
 */
package kd.ai.reasonrag.core.reasoning;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoning-based retrieval: selects relevant document nodes through the
 * reasoning engine, builds a size-limited context and generates answers from it.
 */
public class ReasoningRetrieval {
    private static final Logger logger = LoggerFactory.getLogger(ReasoningRetrieval.class);
    
    /**
     * Built in the constructor from the same client and model, so node selection, summarization
     * and answer generation all share one LLM configuration.
     */
    private final ReasoningEngine reasoningEngine;
    private final LLMClient llmClient;
    private final String model;
    
    public ReasoningRetrieval(LLMClient llmClient, String model) {
        this.llmClient = llmClient;
        this.model = model;
        this.reasoningEngine = new ReasoningEngine(llmClient, model);
    }
    
    /**
     * Perform reasoning-based retrieval
     * 
     * @param query The user query
     * @param documentStructure The complete document structure
     * @return CompletableFuture containing RetrievalResult with context and reasoning information
     */
    public CompletableFuture<RetrievalResult> performReasoning(String query, DocumentStructure documentStructure) {
        // doPerformReasoning runs before the future is created, so the future is always already
        // complete, and failures are thrown from this call instead of completing the future
        // exceptionally.
        return CompletableFuture.completedFuture(doPerformReasoning(query, documentStructure));
    }
    
    /**
     * Synchronous implementation of performReasoning
     */
    private RetrievalResult doPerformReasoning(String query, DocumentStructure documentStructure) {
        logger.info("Starting reasoning-based retrieval for query: {}", query);
        
        try {
            // Step 1: Use reasoning engine to select relevant nodes
            ReasoningEngine.ReasoningExecutionResult reasoningResult = reasoningEngine
                .executeReasoning(query, documentStructure).join();
            
            // A failed reasoning run is reported through its stats rather than an exception, so
            // the check is needed to stop an empty or partial selection from reaching context
            // building.
            if (!reasoningResult.getStats().isSuccessful()) {
                throw new RuntimeException("Reasoning failed: " + reasoningResult.getStats().getErrorMessage());
            }
            
            // Step 2: Extract selected nodes
            List<String> selectedNodeIds = reasoningResult.getResult().getNodeList();
            // A null node list throws here; the catch below rewraps the exception like any other
            // failure.
            logger.info("Reasoning selected {} nodes", selectedNodeIds.size());
            
            // Step 3: Context management and optimization
            Map<String, TreeNode> nodeMap = ContextManager.createNodeMapping(documentStructure);
            // The map lets both buildContext and selectPriorityNodes look up node text by id, so
            // any ids missing from the document are simply skipped later.
            String retrievedContext = ContextManager.buildContext(selectedNodeIds, nodeMap);
            
            // Step 4: Handle context size limitations
            RetrievalContext context = handleContextSize(query, retrievedContext, selectedNodeIds, nodeMap);
            
            // Step 5: Create final result
            RetrievalResult result = new RetrievalResult(
                query, 
                selectedNodeIds, 
                context.getContext(),
                reasoningResult.getResult().getThinking(),
                reasoningResult.getStrategyUsed(),
                reasoningResult.getStats(),
                context.isTruncated(),
                context.getOriginalTokenCount(),
                context.getFinalTokenCount()
            );
            
            logger.info("Reasoning retrieval completed: {} characters context, {} tokens", 
                context.getContext().length(), context.getFinalTokenCount());
            
            return result;
            
        } catch (Exception e) {
            logger.error("Error in reasoning retrieval: {}", e.getMessage(), e);
            // Every failure, including the failed-reasoning exception above and any error from
            // join, is rewrapped, so callers always see this message with the first exception as
            // its cause.
            throw new RuntimeException("Reasoning retrieval failed", e);
        }
    }
    
    /**
     * Generate final answer using retrieved context
     */
    public CompletableFuture<Stream<String>> generateAnswer(String query, String retrievedContext) {
        // The same synchronous pattern as performReasoning: the LLM call finishes before the
        // already-completed future is returned.
        return CompletableFuture.completedFuture(doGenerateAnswer(query, retrievedContext));
    }
    
    /**
     * Synchronous implementation of generateAnswer
     */
    private Stream<String> doGenerateAnswer(String query, String retrievedContext) {
        logger.debug("Generating answer for query with {} characters context", retrievedContext.length());
        
        try {
            // Build answer generation prompt
            String answerPrompt = ReasoningPrompt.buildAnswerPrompt(query, retrievedContext);
            
            // Returns the stream produced by the client's response; it is handed to the caller
            // unread, and it can only be consumed once.
            Stream<String> answerStream = llmClient.chatCompletion(model, answerPrompt).stream();
            
            logger.debug("Answer generation completed");
            return answerStream;
            
        } catch (Exception e) {
            logger.error("Error generating answer: {}", e.getMessage());
            throw new RuntimeException("Answer generation failed", e);
        }
    }
    
    /**
     * Complete RAG pipeline combining retrieval and generation
     */
    public CompletableFuture<RAGResult> performRAG(String query, DocumentStructure documentStructure) {
        // Both futures are already complete, so thenCompose runs at once; a retrieval failure is
        // thrown out of performReasoning before thenCompose is ever reached.
        return performReasoning(query, documentStructure)
            .thenCompose(retrievalResult -> 
                generateAnswer(query, retrievalResult.getRetrievedContext())
                    .thenApply(answerStream -> new RAGResult(retrievalResult, answerStream))
            );
    }
    
    /**
     * Context size handling: summarization first, then node-by-node truncation
     */
    private RetrievalContext handleContextSize(String query, String context, List<String> nodeIds, Map<String, TreeNode> nodeMap) {
        // Tokens are counted with the same model that will receive the context, so the check below
        // matches that model's budget.
        int originalTokens = TokenUtils.countTokens(context, model);
        int maxContextTokens = getMaxContextTokens();
        
        // Fits the budget, so the context is returned unchanged with truncated false and equal
        // original and final counts.
        if (originalTokens <= maxContextTokens) {
            logger.debug("Context size OK: {} tokens", originalTokens);
            return new RetrievalContext(context, false, originalTokens, originalTokens);
        }
        
        logger.info("Context too large ({} tokens), applying smart truncation", originalTokens);
        
        // Strategy 1: Try context summarization first
        String summarizedContext = tryContextSummarization(query, context, maxContextTokens);
        // If summarization failed, the original context comes back with the same token count, so
        // control always reaches the node-selection fallback below.
        int summarizedTokens = TokenUtils.countTokens(summarizedContext, model);
        
        if (summarizedTokens <= maxContextTokens) {
            logger.debug("Context summarization successful: {} -> {} tokens", originalTokens, summarizedTokens);
            // Marked truncated even though the text was summarized rather than cut; the flag means
            // only that the original exceeded the budget.
            return new RetrievalContext(summarizedContext, true, originalTokens, summarizedTokens);
        }
        
        // Strategy 2: Priority-based node selection
        String prioritizedContext = selectPriorityNodes(nodeIds, nodeMap, maxContextTokens);
        // The final count is measured on the assembled text, which includes the blank-line
        // separators that selectPriorityNodes does not count.
        int finalTokens = TokenUtils.countTokens(prioritizedContext, model);
        
        logger.debug("Priority-based selection: {} -> {} tokens", originalTokens, finalTokens);
        return new RetrievalContext(prioritizedContext, true, originalTokens, finalTokens);
    }
    
    /**
     * Try to summarize context while preserving important information
     */
    private String tryContextSummarization(String query, String context, int maxTokens) {
        try {
            // With a 4000-token budget the summary prompt asks for 3800 tokens, which leaves room
            // in case the model overshoots its target.
            int targetTokens = maxTokens - 200; // Aim 200 tokens below the limit
            String summaryPrompt = ReasoningPrompt.buildContextSummaryPrompt(query, context, targetTokens);
            return llmClient.chatCompletion(model, summaryPrompt).getText();
        } catch (Exception e) {
            logger.warn("Context summarization failed: {}", e.getMessage());
            // Swallowing the error is safe here because handleContextSize re-measures the text and
            // falls back to node selection when it is still too large.
            return context; // Return original on failure
        }
    }
    
    /**
     * Select nodes in the given order until the token limit is reached,
     * truncating the first node that does not fit
     */
    private String selectPriorityNodes(List<String> nodeIds, Map<String, TreeNode> nodeMap, int maxTokens) {
        StringBuilder contextBuilder = new StringBuilder();
        int usedTokens = 0;
        
        for (String nodeId : nodeIds) {
            TreeNode node = nodeMap.get(nodeId);
            // Ids without a node or without text are skipped without ending the loop, so a missing
            // node does not block the nodes after it.
            if (node == null || node.getText() == null) {
                continue;
            }
            
            String nodeText = node.getText().trim();
            int nodeTokens = TokenUtils.countTokens(nodeText, model);
            
            // Nodes are taken in the order the reasoning step returned them, so earlier ids have
            // priority when the budget runs out.
            if (usedTokens + nodeTokens <= maxTokens) {
                if (contextBuilder.length() > 0) {
                    contextBuilder.append("\n\n");
                }
                contextBuilder.append(nodeText);
                usedTokens += nodeTokens;
            } else {
                // Try to fit partial content
                int remainingTokens = maxTokens - usedTokens - 10; // Reserve buffer
                // Example: with a 4000 budget and 3000 tokens used, 990 tokens remain after the
                // 10-token buffer, so the node is cut to 990 tokens; with 80 tokens remaining,
                // nothing more is added.
                if (remainingTokens > 100) { // Only if meaningful content can fit
                    String truncatedText = TokenUtils.truncateToTokenLimit(nodeText, model, remainingTokens);
                    if (contextBuilder.length() > 0) {
                        contextBuilder.append("\n\n");
                    }
                    contextBuilder.append(truncatedText);
                }
                // The loop stops at the first node that does not fit, even if later, smaller nodes
                // would fit, which keeps the output a prefix of the selection order.
                break;
            }
        }
        
        return contextBuilder.toString();
    }
    
    /**
     * Get maximum context tokens based on model
     */
    private int getMaxContextTokens() {
        // 6000 tokens below the model limit, but at least 4000
        int modelLimit = TokenUtils.getModelTokenLimit(model);
        // Example: a 128000-token model gives 122000, while an 8000-token model gives max(4000,
        // 2000) = 4000, so small models keep a floor of 4000.
        return Math.max(4000, modelLimit - 6000);
    }
    
    /**
     * Internal class for context handling
     */
    private static class RetrievalContext {
        private final String context;
        /**
         * True whenever the original context exceeded the budget, whether it was then summarized
         * or cut node by node.
         */
        private final boolean truncated;
        private final int originalTokenCount;
        private final int finalTokenCount;
        
        public RetrievalContext(String context, boolean truncated, int originalTokenCount, int finalTokenCount) {
            this.context = context;
            this.truncated = truncated;
            this.originalTokenCount = originalTokenCount;
            this.finalTokenCount = finalTokenCount;
        }
        
        public String getContext() { return context; }
        public boolean isTruncated() { return truncated; }
        public int getOriginalTokenCount() { return originalTokenCount; }
        public int getFinalTokenCount() { return finalTokenCount; }
    }
    
    /**
     * Complete retrieval result with comprehensive information
     */
    public static class RetrievalResult {
        private final String query;
        private final List<String> selectedNodeIds;
        private final String retrievedContext;
        private final String reasoningProcess;
        private final String strategyUsed;
        private final ReasoningResult.ReasoningStats stats;
        /**
         * Copied from RetrievalContext, so it is true for both summarized and cut contexts.
         */
        private final boolean contextTruncated;
        private final int originalTokenCount;
        private final int finalTokenCount;
        
        public RetrievalResult(String query, List<String> selectedNodeIds, String retrievedContext, 
                             String reasoningProcess, String strategyUsed, ReasoningResult.ReasoningStats stats,
                             boolean contextTruncated, int originalTokenCount, int finalTokenCount) {
            this.query = query;
            this.selectedNodeIds = selectedNodeIds;
            this.retrievedContext = retrievedContext;
            this.reasoningProcess = reasoningProcess;
            this.strategyUsed = strategyUsed;
            this.stats = stats;
            this.contextTruncated = contextTruncated;
            this.originalTokenCount = originalTokenCount;
            this.finalTokenCount = finalTokenCount;
        }
        
        // Getters
        public String getQuery() { return query; }
        public List<String> getSelectedNodeIds() { return selectedNodeIds; }
        public String getRetrievedContext() { return retrievedContext; }
        public String getReasoningProcess() { return reasoningProcess; }
        public String getStrategyUsed() { return strategyUsed; }
        public ReasoningResult.ReasoningStats getStats() { return stats; }
        public boolean isContextTruncated() { return contextTruncated; }
        public int getOriginalTokenCount() { return originalTokenCount; }
        public int getFinalTokenCount() { return finalTokenCount; }
        
        @Override
        public String toString() {
            return "RetrievalResult{" +
                    "nodeCount=" + selectedNodeIds.size() +
                    ", contextLength=" + retrievedContext.length() +
                    ", strategy='" + strategyUsed + '\'' +
                    ", truncated=" + contextTruncated +
                    ", tokens=" + finalTokenCount +
                    '}';
        }
    }
    
    /**
     * Complete RAG result combining retrieval and generation
     */
    public static class RAGResult {
        private final RetrievalResult retrievalResult;
        /**
         * Produced by generateAnswer and left unread, so the holder of this result decides when to
         * consume it.
         */
        private final Stream<String> answerStream;
        
        public RAGResult(RetrievalResult retrievalResult, Stream<String> answerStream) {
            this.retrievalResult = retrievalResult;
            this.answerStream = answerStream;
        }
        
        // Getters
        public RetrievalResult getRetrievalResult() { return retrievalResult; }
        public Stream<String> getAnswerStream() { return answerStream; }
        
        // Convenience getters
        public String getQuery() { return retrievalResult.getQuery(); }
        public List<String> getSelectedNodeIds() { return retrievalResult.getSelectedNodeIds(); }
        public String getRetrievedContext() { return retrievalResult.getRetrievedContext(); }
        public String getReasoningProcess() { return retrievalResult.getReasoningProcess(); }
        public String getStrategyUsed() { return retrievalResult.getStrategyUsed(); }
    }
}
