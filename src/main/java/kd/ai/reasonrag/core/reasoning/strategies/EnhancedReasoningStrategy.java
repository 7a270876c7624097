/*
 * Answers a query by sending one enhanced reasoning prompt to the language model. The prompt is
 * built from a copy of the document structure with its text fields removed. The reply is parsed
 * into an EnhancedReasoningResult, and its node list is filtered to valid IDs. Only the thinking
 * and the node list are copied into the returned TreeSearchResult; confidence and query type reach
 * the debug log and nothing else.
 */
package kd.ai.reasonrag.core.reasoning.strategies;

import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.ContextManager;
import kd.ai.reasonrag.core.reasoning.ReasoningParser;
import kd.ai.reasonrag.core.reasoning.ReasoningPrompt;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.EnhancedReasoningResult;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification.QueryType;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.TreeSearchResult;
import kd.ai.reasonrag.core.reasoning.ReasoningStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced reasoning strategy using the enhanced reasoning prompt and parser.
 */
public class EnhancedReasoningStrategy implements ReasoningStrategy {
    
    private static final Logger logger = LoggerFactory.getLogger(EnhancedReasoningStrategy.class);
    
    @Override
    public CompletableFuture<TreeSearchResult> reason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        // doReason runs on the calling thread before the future is created, so the returned future
        // is already complete. Any failure surfaces as a RuntimeException thrown from this call,
        // not as an exceptionally completed future.
        return CompletableFuture.completedFuture(doReason(query, documentStructure, llmClient, model));
    }
    
    private TreeSearchResult doReason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        logger.debug("Executing enhanced reasoning strategy for query: {}", query);
        
        try {
            // Clean document structure
            DocumentStructure cleanedStructure = ContextManager.removeTextFields(documentStructure);
            
            // Build enhanced prompt
            String prompt = ReasoningPrompt.buildEnhancedReasoningPrompt(query, cleanedStructure);
            
            // Get reasoning result
            String response = llmClient.chatCompletion(model, prompt).getText();
            
            // Parse with enhanced parser
            EnhancedReasoningResult enhancedResult = ReasoningParser.parseEnhancedReasoningResult(response);
            
            // Filter valid node IDs
            enhancedResult.setNodeList(ReasoningParser.filterValidNodeIds(enhancedResult.getNodeList()));
            
            // Convert to standard result
            TreeSearchResult result = new TreeSearchResult(
                enhancedResult.getThinking(),
                enhancedResult.getNodeList()
            );
            
            logger.debug("Enhanced reasoning completed: {} nodes selected, confidence: {}, type: {}", 
                result.getNodeList().size(), enhancedResult.getConfidence(), enhancedResult.getQueryType());
            
            return result;
            
        } catch (Exception e) {
            // Only the message is logged here. The original exception travels as the cause of the
            // wrapping RuntimeException, and this one catch covers failures from cleaning, prompt
            // building, the model call, parsing and filtering alike.
            logger.error("Error in enhanced reasoning strategy: {}", e.getMessage());
            throw new RuntimeException("Enhanced reasoning failed", e);
        }
    }
    
    @Override
    public String getStrategyName() {
        return "Enhanced";
    }
    
    /**
     * The test is only inequality with FACTUAL, so every other type, and also a null argument,
     * makes this strategy applicable.
     */
    @Override
    public boolean isApplicable(QueryClassification.QueryType queryType) {
        // Applicable for all but factual queries
        return queryType != QueryType.FACTUAL;
    }
    
    @Override
    public int getPriority() {
        // Among the three strategies here, this value sits between Standard at 1 and Hierarchical
        // at 8.
        return 5; // Medium priority
    }
}
