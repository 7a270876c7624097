/*
 * Builds the prompt strings sent to the LLM whose replies ReasoningParser reads. The tree-search
 * builders serialise the structure's getStructure() value to pretty-printed JSON with a shared
 * ObjectMapper. They then put it and the query into a template's {query} and {tree_structure}
 * placeholders; the hierarchical builder also fills {level} and {level_instruction}. Answer,
 * summary and classification prompts use String.format and need no serialisation. The JSON keys
 * each template asks for (thinking, node_list, query_type, confidence, selected_nodes,
 * need_deeper_search) are what ReasoningParser deserialises or scans for, so renaming one needs a
 * matching change there.
 */
package kd.ai.reasonrag.core.reasoning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.reasonrag.core.model.DocumentStructure;

/**
 * Prompt builder for reasoning-based tree search
 */
public class ReasoningPrompt {
    /**
     * Used only for serialisation; writerWithDefaultPrettyPrinter returns a new writer per call
     * and leaves this mapper's settings unchanged.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Template for basic tree search reasoning
     */
    public static final String TREE_SEARCH_TEMPLATE = 
        "You are given a question and a tree structure of a document.\n" +
        "Each node contains a node id, node title, and a corresponding summary.\n" +
        "Your task is to find all nodes that are likely to contain the answer to the question.\n\n" +
        "Question: {query}\n\n" +
        "Document tree structure:\n" +
        "{tree_structure}\n\n" +
        "Please reply in the following JSON format:\n" +
        "{\n" +
        "    \"thinking\": \"<Your thinking process on which nodes are relevant to the question>\",\n" +
        "    \"node_list\": [\"node_id_1\", \"node_id_2\", ..., \"node_id_n\"]\n" +
        "}\n" +
        "Directly return the final JSON structure. Do not output anything else.";

    /**
     * Template for enhanced reasoning with query type analysis
     */
    public static final String ENHANCED_TREE_SEARCH_TEMPLATE = 
        "You are an expert document navigator. Given a question and a hierarchical document structure, " +
        "identify the most relevant nodes that contain information to answer the question.\n\n" +
        "Analysis Instructions:\n" +
        "1. Analyze the query type (factual, overview, specific detail, comparison, etc.)\n" +
        "2. Consider the document hierarchy and node relationships\n" +
        "3. Prioritize nodes based on title relevance and summary content\n" +
        "4. Include parent nodes if child nodes are selected (for context)\n\n" +
        "Question: {query}\n\n" +
        "Document tree structure:\n" +
        "{tree_structure}\n\n" +
        "Response format (JSON only):\n" +
        "{\n" +
        "    \"query_type\": \"<factual|overview|detailed|comparison|other>\",\n" +
        "    \"thinking\": \"<Your analysis of which nodes are relevant and why>\",\n" +
        "    \"confidence\": <0.0-1.0>,\n" +
        "    \"node_list\": [\"node_id_1\", \"node_id_2\", ...]\n" +
        "}\n" +
        "Return only valid JSON. No additional text.";

    /**
     * Template for multilingual support
     */
    public static final String MULTILINGUAL_TREE_SEARCH_TEMPLATE = 
        "你是一个专业的文档导航专家。根据给定的问题和文档层次结构，找出最相关的节点来回答问题。\n\n" +
        "分析要求：\n" +
        "1. 分析查询类型和意图\n" +
        "2. 考虑文档层次关系\n" +
        "3. 基于标题相关性和摘要内容进行优先排序\n\n" +
        "问题：{query}\n\n" +
        "文档树结构：\n" +
        "{tree_structure}\n\n" +
        "请用JSON格式回复：\n" +
        "{\n" +
        "    \"thinking\": \"<你的分析过程，说明为什么选择这些节点>\",\n" +
        "    \"node_list\": [\"node_id_1\", \"node_id_2\", ...]\n" +
        "}\n" +
        "仅返回JSON格式，不要其他内容。";

    /**
     * Template for hierarchical search reasoning
     */
    public static final String HIERARCHICAL_SEARCH_TEMPLATE = 
        "You are performing hierarchical document search. This is a {level} level search.\n\n" +
        "{level_instruction}\n\n" +
        "Question: {query}\n\n" +
        "Document structure (Level {level}):\n" +
        "{tree_structure}\n\n" +
        "JSON Response:\n" +
        "{\n" +
        "    \"thinking\": \"<Your reasoning for this level>\",\n" +
        "    \"selected_nodes\": [\"node_id_1\", \"node_id_2\", ...],\n" +
        "    \"need_deeper_search\": <true|false>\n" +
        "}\n" +
        "Return only JSON.";

    /**
     * Build prompt for basic tree search
     */
    public static String buildTreeSearchPrompt(String query, DocumentStructure cleanedStructure) {
        // Defaults to TREE_SEARCH_TEMPLATE; the enhanced and multilingual builders reuse the same
        // three-argument overload with their own templates.
        return buildTreeSearchPrompt(query, cleanedStructure, TREE_SEARCH_TEMPLATE);
    }

    /**
     * Build prompt with custom template
     */
    public static String buildTreeSearchPrompt(String query, DocumentStructure cleanedStructure, String template) {
        // String.replace substitutes every occurrence, so a custom template may use a placeholder
        // more than once, and any placeholder it lacks is simply not filled. query and
        // cleanedStructure must be non-null, since replace and getStructure are called with or on
        // them.
        try {
            String treeJson = objectMapper.writerWithDefaultPrettyPrinter()
                                        .writeValueAsString(cleanedStructure.getStructure());
            
            return template.replace("{query}", query)
                          .replace("{tree_structure}", treeJson);
        } catch (JsonProcessingException e) {
            // A serialisation failure becomes an unchecked exception, so callers need no throws
            // clause but get no partial prompt.
            throw new RuntimeException("Failed to serialize tree structure", e);
        }
    }

    /**
     * Build enhanced reasoning prompt with additional context
     */
    public static String buildEnhancedReasoningPrompt(String query, DocumentStructure cleanedStructure) {
        // Uses the template that asks for query_type and confidence, the two fields
        // tryEnhancedFallbackParsing also scans the raw text for.
        return buildTreeSearchPrompt(query, cleanedStructure, ENHANCED_TREE_SEARCH_TEMPLATE);
    }

    /**
     * Build multilingual prompt
     */
    public static String buildMultilingualPrompt(String query, DocumentStructure cleanedStructure) {
        // Same placeholders as the basic template with Chinese instructions; it asks only for
        // thinking and node_list, the same reply shape as the basic template.
        return buildTreeSearchPrompt(query, cleanedStructure, MULTILINGUAL_TREE_SEARCH_TEMPLATE);
    }

    /**
     * Build hierarchical search prompt
     */
    public static String buildHierarchicalPrompt(String query, DocumentStructure partialStructure,
                                               int level, String levelInstruction) {
        try {
            String treeJson = objectMapper.writerWithDefaultPrettyPrinter()
                                        .writeValueAsString(partialStructure.getStructure());
            
            // {level} appears twice in the template and both copies get this name, so level 2
            // gives "mid level search" and "Level mid".
            String levelName = getLevelName(level);
            
            // levelInstruction is inserted as given and must be non-null; the template asks for
            // selected_nodes and need_deeper_search, the two fields parseHierarchicalResult's
            // fallback also fills.
            return HIERARCHICAL_SEARCH_TEMPLATE
                .replace("{query}", query)
                .replace("{tree_structure}", treeJson)
                .replace("{level}", levelName)
                .replace("{level_instruction}", levelInstruction);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize partial tree structure", e);
        }
    }

    /**
     * Get level name for hierarchical search
     */
    private static String getLevelName(int level) {
        // Levels 1 to 3 get words; any other value, including 0 or a negative number, becomes
        // "level-" plus the number, so 5 gives "level-5".
        switch (level) {
            case 1: return "top";
            case 2: return "mid";
            case 3: return "detailed";
            default: return "level-" + level;
        }
    }

    /**
     * Build prompt for answer generation
     */
    public static String buildAnswerPrompt(String query, String retrievedContext) {
        // The query and context are format arguments, not the format string, so a % inside them is
        // copied as is; a null value prints as "null".
        return String.format(
            "Answer the question based on the context:\n\n" +
            "Question: %s\n" +
            "Context: %s\n\n" +
            "Provide a clear, concise answer based only on the context provided.",
            query, retrievedContext
        );
    }

    /**
     * Build prompt for context summarization
     */
    public static String buildContextSummaryPrompt(String query, String longContext, int maxTokens) {
        // maxTokens only appears in the instruction text; nothing here measures or shortens
        // longContext.
        return String.format(
            "Summarize the following context to answer the question, keeping it under %d tokens:\n\n" +
            "Question: %s\n\n" +
            "Context: %s\n\n" +
            "Summary (focused on answering the question):",
            maxTokens, query, longContext
        );
    }

    /**
     * Build prompt for query classification
     */
    public static String buildQueryClassificationPrompt(String query) {
        // The reply is expected to start with one category word, which parseQueryClassification
        // reads as the first whitespace-separated token.
        return String.format(
            "Classify the following query into one of these categories:\n" +
            "- factual: Asking for specific facts or data\n" +
            "- overview: Asking for general overview or summary\n" +
            "- detailed: Asking for detailed explanation or process\n" +
            "- comparison: Asking to compare different things\n" +
            "- analytical: Asking for analysis or interpretation\n\n" +
            "Query: %s\n\n" +
            "Classification (one word):",
            query
        );
    }
}
