package kd.ai.reasonrag.core.reasoning;

import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;

/**
 * Interface for different reasoning strategies in ReasonRAG.
 * Implementations provide specific reasoning approaches for different query types.
 */
public interface ReasoningStrategy {
    
    /**
     * Perform reasoning for tree search to select relevant nodes
     * 
     * @param query The user query
     * @param documentStructure The complete document structure
     * @param llmClient LLM client for reasoning
     * @param model Model to use for reasoning
     * @return CompletableFuture containing the reasoning result with selected nodes and thinking process
     */
    CompletableFuture<ReasoningResult.TreeSearchResult> reason(
        String query, 
        DocumentStructure documentStructure, 
        LLMClient llmClient, 
        String model
    );
    
    /**
     * Get the name of this reasoning strategy
     * 
     * @return Strategy name
     */
    String getStrategyName();
    
    /**
     * Check if this strategy is suitable for the given query type
     * 
     * @param queryType The classified query type
     * @return true if this strategy should be used for this query type
     */
    boolean isApplicable(ReasoningResult.QueryClassification.QueryType queryType);
    
    /**
     * Get the priority level of this strategy
     * 
     * @return Priority level
     */
    int getPriority();
}
