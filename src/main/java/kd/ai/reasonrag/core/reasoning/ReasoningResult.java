/*
 * Plain data holders that carry the outputs of the reasoning steps: node selections with their
 * thinking text, the classified query type with a confidence, and per-run statistics. The two
 * tree-search results and the hierarchical result bind to snake_case JSON keys through Jackson
 * annotations, so model replies can be read straight into them. Each holder has an isValid check
 * that callers can run before trusting a parsed reply. ReasoningStats records its start time when
 * it is built, and markComplete must be called later for the duration to be non-zero.
 */
package kd.ai.reasonrag.core.reasoning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Result classes for the reasoning system.
 * These classes encapsulate the outputs from various reasoning strategies
 * and provide a unified interface for downstream processing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReasoningResult {
    
    /**
     * Base result from tree search reasoning
     */
    public static class TreeSearchResult {
        /**
         * Bound to the JSON key "thinking"; toString shows at most its first 100 characters.
         */
        @JsonProperty("thinking")
        private String thinking;
        
        /**
         * Bound to the snake_case key "node_list"; isValid requires it to be non-null and
         * non-empty, while toString reports only its size.
         */
        @JsonProperty("node_list")
        private List<String> nodeList;
        
        // Constructors
        public TreeSearchResult() {}
        
        /**
         * Stores the given list reference without copying it, so later changes the caller makes to
         * that list show through getNodeList.
         */
        public TreeSearchResult(String thinking, List<String> nodeList) {
            this.thinking = thinking;
            this.nodeList = nodeList;
        }
        
        // Getters and setters
        public String getThinking() { return thinking; }
        public void setThinking(String thinking) { this.thinking = thinking; }
        
        public List<String> getNodeList() { return nodeList; }
        public void setNodeList(List<String> nodeList) { this.nodeList = nodeList; }
        
        @Override
        public String toString() {
            // Math.min keeps substring in range for text shorter than 100 characters, and "..." is
            // appended in either case; a null list is reported as a count of 0 rather than
            // failing.
            return "TreeSearchResult{" +
                    "thinking='" + (thinking != null ? thinking.substring(0, Math.min(100, thinking.length())) + "..." : "null") + '\'' +
                    ", nodeCount=" + (nodeList != null ? nodeList.size() : 0) +
                    '}';
        }
        
        /**
         * Validate the result structure
         */
        public boolean isValid() {
            // Requires at least one selected node, but thinking may be any non-null string,
            // including an empty one.
            return thinking != null && nodeList != null && !nodeList.isEmpty();
        }
    }
    
    /**
     * Enhanced reasoning result with query type and confidence metadata
     */
    public static class EnhancedReasoningResult extends TreeSearchResult {
        /**
         * Held as a free-form string rather than the QueryType enum;
         * QueryClassification.fromString can map it to the enum.
         */
        @JsonProperty("query_type")
        private String queryType;
        
        /**
         * A boxed Double, so a missing JSON key stays null, which both isValid and
         * isHighConfidence treat as failure.
         */
        @JsonProperty("confidence")
        private Double confidence;
        
        // Getters and setters
        public String getQueryType() { return queryType; }
        public void setQueryType(String queryType) { this.queryType = queryType; }
        
        public Double getConfidence() { return confidence; }
        public void setConfidence(Double confidence) { this.confidence = confidence; }
        
        @Override
        public String toString() {
            return "EnhancedReasoningResult{" +
                    "queryType='" + queryType + '\'' +
                    ", confidence=" + confidence +
                    ", thinking='" + (getThinking() != null ? getThinking().substring(0, Math.min(50, getThinking().length())) + "..." : "null") + '\'' +
                    ", nodeCount=" + (getNodeList() != null ? getNodeList().size() : 0) +
                    '}';
        }
        
        @Override
        public boolean isValid() {
            // Adds to the parent's checks a non-null type and a confidence inside the closed range
            // 0.0 to 1.0, so 1.0 passes, while 1.2 and -0.1 fail.
            return super.isValid() && queryType != null && confidence != null && 
                   confidence >= 0.0 && confidence <= 1.0;
        }
        
        /**
         * Whether the confidence is at least 0.8
         */
        public boolean isHighConfidence() {
            // Inclusive threshold: 0.8 returns true, 0.79 returns false, and null returns false.
            return confidence != null && confidence >= 0.8;
        }
    }
    
    /**
     * Result from hierarchical reasoning iterations
     */
    public static class HierarchicalReasoningResult {
        @JsonProperty("thinking")
        private String thinking;
        
        /**
         * Bound to "selected_nodes"; unlike TreeSearchResult, isValid accepts an empty list here.
         */
        @JsonProperty("selected_nodes")
        private List<String> selectedNodes;
        
        /**
         * A boxed Boolean, so a reply without "need_deeper_search" stays null and fails isValid.
         */
        @JsonProperty("need_deeper_search")
        private Boolean needDeeperSearch;
        
        // Getters and setters
        public String getThinking() { return thinking; }
        public void setThinking(String thinking) { this.thinking = thinking; }
        
        public List<String> getSelectedNodes() { return selectedNodes; }
        public void setSelectedNodes(List<String> selectedNodes) { this.selectedNodes = selectedNodes; }
        
        public Boolean getNeedDeeperSearch() { return needDeeperSearch; }
        public void setNeedDeeperSearch(Boolean needDeeperSearch) { this.needDeeperSearch = needDeeperSearch; }
        
        @Override
        public String toString() {
            return "HierarchicalReasoningResult{" +
                    "thinking='" + (thinking != null ? thinking.substring(0, Math.min(50, thinking.length())) + "..." : "null") + '\'' +
                    ", selectedNodeCount=" + (selectedNodes != null ? selectedNodes.size() : 0) +
                    ", needDeeperSearch=" + needDeeperSearch +
                    '}';
        }
        
        /**
         * Validate the result structure
         */
        public boolean isValid() {
            // Checks only that each field is present, not what it contains; an empty selection
            // with needDeeperSearch false still counts as valid.
            return thinking != null && selectedNodes != null && needDeeperSearch != null;
        }
    }
    
    /**
     * Result from query type classification
     */
    public static class QueryClassification {
        private QueryType type;
        /**
         * A primitive, so it always holds a value; the constructor stores whatever it is given
         * with no range check.
         */
        private double confidence;
        
        public enum QueryType {
            FACTUAL, OVERVIEW, DETAILED, COMPARISON, ANALYTICAL, OTHER
        }
        
        public QueryClassification(QueryType type, double confidence) {
            this.type = type;
            this.confidence = confidence;
        }
        
        // Getters
        public QueryType getType() { return type; }
        public double getConfidence() { return confidence; }
        
        @Override
        public String toString() {
            return "QueryClassification{" +
                    "type=" + type +
                    ", confidence=" + confidence +
                    '}';
        }
        
        /**
         * Parse query type from string
         */
        public static QueryType fromString(String typeStr) {
            // A null input maps to OTHER instead of throwing.
            if (typeStr == null) return QueryType.OTHER;
            
            // Lower-casing and trimming make matching case- and whitespace-insensitive, so "
            // Factual " gives FACTUAL; any unknown label falls through to OTHER.
            switch (typeStr.toLowerCase().trim()) {
                case "factual": return QueryType.FACTUAL;
                case "overview": return QueryType.OVERVIEW;
                case "detailed": return QueryType.DETAILED;
                case "comparison": return QueryType.COMPARISON;
                case "analytical": return QueryType.ANALYTICAL;
                default: return QueryType.OTHER;
            }
        }
    }
    
    /**
     * Metadata about the reasoning process
     */
    public static class ReasoningStats {
        /**
         * Wall-clock milliseconds; startTime is set in the constructor, and endTime stays 0 until
         * markComplete is called.
         */
        private long startTime;
        private long endTime;
        private int totalTokens;
        private int inputTokens;
        private int outputTokens;
        private int selectedNodeCount;
        private String queryType;
        private double confidence;
        private boolean successful;
        private String errorMessage;
        
        public ReasoningStats() {
            this.startTime = System.currentTimeMillis();
        }
        
        public void markComplete() {
            // Calling this again moves endTime forward, so the duration always reflects the last
            // call.
            this.endTime = System.currentTimeMillis();
        }
        
        public long getDurationMs() {
            // Returns 0 before markComplete, because endTime is then 0; it also returns 0 when
            // both calls fall in the same millisecond. For example, start 1000 and end 1250 give
            // 250.
            return endTime > startTime ? endTime - startTime : 0;
        }
        
        // Getters and setters
        public long getStartTime() { return startTime; }
        public long getEndTime() { return endTime; }
        
        public int getTotalTokens() { return totalTokens; }
        public void setTotalTokens(int totalTokens) { this.totalTokens = totalTokens; }
        
        public int getInputTokens() { return inputTokens; }
        public void setInputTokens(int inputTokens) { this.inputTokens = inputTokens; }
        
        public int getOutputTokens() { return outputTokens; }
        public void setOutputTokens(int outputTokens) { this.outputTokens = outputTokens; }
        
        public int getSelectedNodeCount() { return selectedNodeCount; }
        public void setSelectedNodeCount(int selectedNodeCount) { this.selectedNodeCount = selectedNodeCount; }
        
        public String getQueryType() { return queryType; }
        public void setQueryType(String queryType) { this.queryType = queryType; }
        
        public double getConfidence() { return confidence; }
        public void setConfidence(double confidence) { this.confidence = confidence; }
        
        public boolean isSuccessful() { return successful; }
        public void setSuccessful(boolean successful) { this.successful = successful; }
        
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
        
        @Override
        public String toString() {
            // The duration here is computed at call time, so it shows 0ms if the run was never
            // marked complete.
            return "ReasoningStats{" +
                    "duration=" + getDurationMs() + "ms" +
                    ", tokens=" + totalTokens +
                    ", nodes=" + selectedNodeCount +
                    ", type='" + queryType + '\'' +
                    ", confidence=" + confidence +
                    ", successful=" + successful +
                    '}';
        }
    }
}
