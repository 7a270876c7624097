/*
 * Answers a query with a single tree-search prompt over the document structure after its text
 * fields are removed. The model's reply is parsed into a TreeSearchResult, and its node list is
 * then reduced to valid IDs. The strategy accepts every query type and returns the lowest priority
 * value of the three strategies here.
 */
package kd.ai.reasonrag.core.reasoning.strategies;

import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.ContextManager;
import kd.ai.reasonrag.core.reasoning.ReasoningParser;
import kd.ai.reasonrag.core.reasoning.ReasoningPrompt;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.TreeSearchResult;
import kd.ai.reasonrag.core.reasoning.ReasoningStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard reasoning strategy.
 * Uses a single tree search prompt over the document structure.
 */
public class StandardReasoningStrategy implements ReasoningStrategy {
    
    private static final Logger logger = LoggerFactory.getLogger(StandardReasoningStrategy.class);
    
    @Override
    public CompletableFuture<TreeSearchResult> reason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        // doReason runs to completion first, so the future is already complete and errors are
        // thrown from this call directly.
        return CompletableFuture.completedFuture(doReason(query, documentStructure, llmClient, model));
    }
    
    private TreeSearchResult doReason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        logger.debug("Executing standard reasoning strategy for query: {}", query);
        
        // Every step inside the try, including the model call, is wrapped in one RuntimeException
        // whose cause is the original exception; only its message goes to the log.
        try {
            // Clean document structure
            DocumentStructure cleanedStructure = ContextManager.removeTextFields(documentStructure);
            
            // Build standard prompt
            String prompt = ReasoningPrompt.buildTreeSearchPrompt(query, cleanedStructure);
            
            // Get reasoning result
            String response = llmClient.chatCompletion(model, prompt).getText();
            
            // Parse result
            TreeSearchResult result = ReasoningParser.parseTreeSearchResult(response);
            
            // Filter valid node IDs
            result.setNodeList(ReasoningParser.filterValidNodeIds(result.getNodeList()));
            
            logger.debug("Standard reasoning completed: {} nodes selected", result.getNodeList().size());
            return result;
            
        } catch (Exception e) {
            logger.error("Error in standard reasoning strategy: {}", e.getMessage());
            throw new RuntimeException("Standard reasoning failed", e);
        }
    }
    
    @Override
    public String getStrategyName() {
        return "Standard";
    }
    
    @Override
    public boolean isApplicable(QueryClassification.QueryType queryType) {
        // Applicable for all query types
        return true;
    }
    
    @Override
    public int getPriority() {
        // This is lower than Enhanced at 5 and Hierarchical at 8.
        return 1; // Lowest priority
    }
}
