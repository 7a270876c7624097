/*
 * Carries the outcome of processing one document: the resulting DocumentStructure paired with a
 * ProcessStats record of elapsed time, node and token totals, and flags for whether thinning and
 * summary generation ran. Both classes are immutable value holders filled once through their
 * constructors, which accept nulls and unchecked numbers exactly as given.
 */
package kd.ai.reasonrag.sdk.model;

import kd.ai.reasonrag.core.model.DocumentStructure;

/**
 * 文档处理结果。
 */
public class ProcessResult {

    /** 处理后的文档结构 */
    private final DocumentStructure documentStructure;

    /** 统计信息 */
    private final ProcessStats stats;

    /**
     * Neither argument is checked, so a null structure or null stats is kept as is and only
     * surfaces later through the getters.
     */
    public ProcessResult(DocumentStructure documentStructure, ProcessStats stats) {
        this.documentStructure = documentStructure;
        this.stats = stats;
    }

    public DocumentStructure getDocumentStructure() {
        return documentStructure;
    }

    public ProcessStats getStats() {
        return stats;
    }

    /**
     * 统计信息。
     */
    public static class ProcessStats {
        private final long processingTimeMs;
        private final int totalNodes;
        private final int totalTokens;
        private final boolean thinningApplied;
        private final boolean summariesGenerated;

        /**
         * Values are stored exactly as passed, so negative durations or counts are not rejected
         * here.
         */
        public ProcessStats(long processingTimeMs, int totalNodes, int totalTokens,
                           boolean thinningApplied, boolean summariesGenerated) {
            this.processingTimeMs = processingTimeMs;
            this.totalNodes = totalNodes;
            this.totalTokens = totalTokens;
            this.thinningApplied = thinningApplied;
            this.summariesGenerated = summariesGenerated;
        }

        public long getProcessingTimeMs() {
            return processingTimeMs;
        }

        public int getTotalNodes() {
            return totalNodes;
        }

        public int getTotalTokens() {
            return totalTokens;
        }

        public boolean isThinningApplied() {
            return thinningApplied;
        }

        public boolean isSummariesGenerated() {
            return summariesGenerated;
        }

        @Override
        public String toString() {
            return "ProcessStats{" +
                    "processingTimeMs=" + processingTimeMs +
                    ", totalNodes=" + totalNodes +
                    ", totalTokens=" + totalTokens +
                    ", thinningApplied=" + thinningApplied +
                    ", summariesGenerated=" + summariesGenerated +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Prints only the document name, not the whole structure, and falls back to the text null
        // when no structure was supplied; stats is rendered through ProcessStats.toString, or as
        // null if absent.
        return "ProcessResult{" +
                "documentName='" + (documentStructure != null ? documentStructure.getDocName() : "null") + '\'' +
                ", stats=" + stats +
                '}';
    }
}
