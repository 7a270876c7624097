/*
 * Selects the document nodes relevant to a query, using either one tree-search prompt or a staged
 * series of prompts, depending on how large the text-stripped document structure is. doReason
 * strips the text fields, then asks needsHierarchicalReasoning whether the structure's JSON
 * exceeds the token limit. It hands the cleaned structure to executeDirectReasoning or
 * executeHierarchicalReasoning accordingly. The staged path calls the model up to three times,
 * each on a context built for a deeper level and naming the IDs selected before. It collects every
 * level's node IDs and thinking into shared accumulators before deduplicating and validating the
 * IDs into one TreeSearchResult.
 */
package kd.ai.reasonrag.core.reasoning.strategies;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.ContextManager;
import kd.ai.reasonrag.core.reasoning.ReasoningParser;
import kd.ai.reasonrag.core.reasoning.ReasoningPrompt;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.HierarchicalReasoningResult;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification.QueryType;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.TreeSearchResult;
import kd.ai.reasonrag.core.reasoning.ReasoningStrategy;
import kd.ai.reasonrag.core.utils.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hierarchical reasoning strategy for complex queries.
 * Handles large documents and detailed analysis through level-by-level reasoning.
 */
public class HierarchicalReasoningStrategy implements ReasoningStrategy {
    
    private static final Logger logger = LoggerFactory.getLogger(HierarchicalReasoningStrategy.class);
    /**
     * Token limit for the serialized structure; only a count above it, not equal to it, sends the
     * query down the staged path.
     */
    private static final int MAX_CONTEXT_TOKENS = 8000;
    private static final int MAX_LEVELS = 3;
    
    @Override
    public CompletableFuture<TreeSearchResult> reason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        // doReason finishes before the future is built, so this call blocks for every model
        // request and throws rather than returning a failed future.
        return CompletableFuture.completedFuture(doReason(query, documentStructure, llmClient, model));
    }
    
    private TreeSearchResult doReason(
            String query,
            DocumentStructure documentStructure,
            LLMClient llmClient,
            String model) {
        logger.debug("Executing hierarchical reasoning strategy for query: {}", query);
        
        // The cleaned structure is used both for the size check and for whichever path runs, so
        // removed text fields never count toward the token total.
        try {
            // Clean document structure
            DocumentStructure cleanedStructure = ContextManager.removeTextFields(documentStructure);
            
            // Check if hierarchical reasoning is needed
            if (!needsHierarchicalReasoning(cleanedStructure, model)) {
                return executeDirectReasoning(query, cleanedStructure, llmClient, model);
            }
            
            // Execute hierarchical reasoning
            return executeHierarchicalReasoning(query, cleanedStructure, llmClient, model);
            
        } catch (Exception e) {
            logger.error("Error in hierarchical reasoning strategy: {}", e.getMessage());
            throw new RuntimeException("Hierarchical reasoning failed", e);
        }
    }
    
    /**
     * Check if hierarchical reasoning is needed based on document size.
     */
    private boolean needsHierarchicalReasoning(DocumentStructure structure, String model) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Only structure.getStructure() is serialized, and that JSON string is what TokenUtils
            // counts for the given model.
            String structureJson = objectMapper.writeValueAsString(structure.getStructure());
            int tokens = TokenUtils.countTokens(structureJson, model);
            
            // For example, 8001 tokens returns true and exactly 8000 returns false.
            boolean needsHierarchical = tokens > MAX_CONTEXT_TOKENS;
            logger.debug("Document structure tokens: {}, needs hierarchical: {}", tokens, needsHierarchical);
            
            return needsHierarchical;
        } catch (Exception e) {
            // A serialization or counting failure is treated like an oversized document, so the
            // staged path with its up to three model calls is taken.
            logger.warn("Failed to count tokens, defaulting to hierarchical reasoning");
            return true; // Default to hierarchical
        }
    }
    
    /**
     * Execute direct reasoning for smaller documents.
     */
    private TreeSearchResult executeDirectReasoning(String query, DocumentStructure cleanedStructure, 
                                                  LLMClient llmClient, String model) {
        // Same single-prompt flow as the standard strategy: one model call, parse the reply, then
        // keep only node IDs that pass ReasoningParser's validity filter.
        String prompt = ReasoningPrompt.buildTreeSearchPrompt(query, cleanedStructure);
        String response = llmClient.chatCompletion(model, prompt).getText();
        TreeSearchResult result = ReasoningParser.parseTreeSearchResult(response);
        result.setNodeList(ReasoningParser.filterValidNodeIds(result.getNodeList()));
        
        logger.debug("Direct reasoning completed: {} nodes selected", result.getNodeList().size());
        return result;
    }
    
    /**
     * Execute hierarchical reasoning for larger documents.
     */
    private TreeSearchResult executeHierarchicalReasoning(String query, DocumentStructure cleanedStructure, 
                                                       LLMClient llmClient, String model) {
        // Every level that runs appends to both accumulators, so selectedNodes may hold duplicates
        // and invalid IDs until the filtering loop at the end.
        List<String> selectedNodes = new ArrayList<>();
        StringBuilder combinedThinking = new StringBuilder();
        
        // Level 1: High-level overview
        DocumentStructure topLevelStructure = ContextManager.buildHierarchicalContext(cleanedStructure, 1);
        String level1Instruction = "Focus on high-level sections and main topics. Select broad areas that might contain the answer.";
        // Each level's prompt receives the query, that level's context, the level number and the
        // instruction text; deeper levels' instructions name the node IDs selected so far.
        String level1Prompt = ReasoningPrompt.buildHierarchicalPrompt(query, topLevelStructure, 1, level1Instruction);
        String level1Response = llmClient.chatCompletion(model, level1Prompt).getText();
        HierarchicalReasoningResult level1Result = ReasoningParser.parseHierarchicalResult(level1Response);
        
        combinedThinking.append("Level 1: ").append(level1Result.getThinking()).append("\n");
        selectedNodes.addAll(level1Result.getSelectedNodes());
        
        logger.debug("Level 1 reasoning: {} nodes selected", level1Result.getSelectedNodes().size());
        
        // Level 2: Detailed sections (if needed)
        if (level1Result.getNeedDeeperSearch() && selectedNodes.size() > 0) {
            DocumentStructure midLevelStructure = ContextManager.buildHierarchicalContext(cleanedStructure, 2);
            String level2Instruction = "Based on the high-level selection (" + String.join(", ", selectedNodes)
                    + "), examine subsections and detailed topics.";
            String level2Prompt = ReasoningPrompt.buildHierarchicalPrompt(query, midLevelStructure, 2, level2Instruction);
            String level2Response = llmClient.chatCompletion(model, level2Prompt).getText();
            HierarchicalReasoningResult level2Result = ReasoningParser.parseHierarchicalResult(level2Response);
            
            combinedThinking.append("Level 2: ").append(level2Result.getThinking()).append("\n");
            selectedNodes.addAll(level2Result.getSelectedNodes());
            
            logger.debug("Level 2 reasoning: {} additional nodes selected", level2Result.getSelectedNodes().size());
            
            // Level 3: Specific content (if still needed)
            if (level2Result.getNeedDeeperSearch() && selectedNodes.size() > 0) {
                DocumentStructure detailedStructure = ContextManager.buildHierarchicalContext(cleanedStructure, 3);
                String level3Instruction = "Within the sections selected so far (" + String.join(", ", selectedNodes)
                        + "), examine the most specific and detailed sections for precise information.";
                String level3Prompt = ReasoningPrompt.buildHierarchicalPrompt(query, detailedStructure, 3, level3Instruction);
                String level3Response = llmClient.chatCompletion(model, level3Prompt).getText();
                HierarchicalReasoningResult level3Result = ReasoningParser.parseHierarchicalResult(level3Response);
                
                // No newline follows the level 3 thinking, so the combined text is three labelled
                // lines, with the last one unterminated.
                combinedThinking.append("Level 3: ").append(level3Result.getThinking());
                selectedNodes.addAll(level3Result.getSelectedNodes());
                
                logger.debug("Level 3 reasoning: {} additional nodes selected", level3Result.getSelectedNodes().size());
            }
        }
        
        // Remove duplicates and filter valid nodes
        List<String> uniqueNodes = new ArrayList<>();
        // The contains check keeps the first occurrence of each valid ID in selection order. For
        // example, valid picks [a, b] at level 1 and [b, c] at level 2 become [a, b, c]. The cost
        // grows quadratically with the number of picks.
        for (String nodeId : selectedNodes) {
            if (ReasoningParser.isValidNodeId(nodeId) && !uniqueNodes.contains(nodeId)) {
                uniqueNodes.add(nodeId);
            }
        }
        
        TreeSearchResult finalResult = new TreeSearchResult(combinedThinking.toString(), uniqueNodes);
        logger.debug("Hierarchical reasoning completed: {} unique nodes selected", uniqueNodes.size());
        
        return finalResult;
    }
    
    @Override
    public String getStrategyName() {
        return "Hierarchical";
    }
    
    @Override
    public boolean isApplicable(QueryClassification.QueryType queryType) {
        // Applicable for detailed, analytical, and comparison queries
        return queryType == QueryType.DETAILED || 
               queryType == QueryType.ANALYTICAL || 
               queryType == QueryType.COMPARISON;
    }
    
    @Override
    public int getPriority() {
        // This is the largest value returned by the three strategies here, above Enhanced at 5 and
        // Standard at 1.
        return 8; // High priority
    }
}
