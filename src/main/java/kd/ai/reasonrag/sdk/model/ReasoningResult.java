/*
 * Bundles what one reasoning query produced: the ReasoningRetrieval retrieval result, an optional
 * stream of answer text, and a ReasoningStats record of timings and sizes. The query, node ID,
 * context, reasoning process and strategy getters all delegate to the retrieval result and yield
 * null when it is absent instead of throwing. Which constructor was used decides hasAnswer, since
 * only the three-argument form can set a stream.
 */
package kd.ai.reasonrag.sdk.model;

import java.util.List;
import java.util.stream.Stream;

import kd.ai.reasonrag.core.reasoning.ReasoningRetrieval;

/**
 * 推理结果模型。
 *
 * <p>封装了推理检索和答案生成的完整结果。</p>
 *
 */
public class ReasoningResult {

    /** 推理检索结果 */
    private final ReasoningRetrieval.RetrievalResult retrievalResult;

    /** 答案流（如果使用了流式输出） */
    private final Stream<String> answerStream;

    /** 统计信息 */
    private final ReasoningStats stats;

    /**
     * 构造函数（无答案流）。
     *
     * @param retrievalResult 检索结果
     * @param stats           统计信息
     */
    public ReasoningResult(ReasoningRetrieval.RetrievalResult retrievalResult, ReasoningStats stats) {
        // The two-argument form always leaves the stream null, so hasAnswer reports false for
        // results built without answer generation.
        this.retrievalResult = retrievalResult;
        this.answerStream = null;
        this.stats = stats;
    }

    /**
     * 构造函数（带答案流）。
     *
     * @param retrievalResult 检索结果
     * @param answerStream    答案流
     * @param stats           统计信息
     */
    public ReasoningResult(ReasoningRetrieval.RetrievalResult retrievalResult, Stream<String> answerStream,
            ReasoningStats stats) {
        // Passing a null stream here gives the same state as the two-argument constructor.
        this.retrievalResult = retrievalResult;
        this.answerStream = answerStream;
        this.stats = stats;
    }

    /**
     * 获取查询文本。
     */
    public String getQuery() {
        // Null-safe delegation, repeated in the four getters below, so every one of them can
        // return null and callers must check.
        return retrievalResult != null ? retrievalResult.getQuery() : null;
    }

    /**
     * 获取选中的节点 ID 列表。
     */
    public List<String> getSelectedNodeIds() {
        return retrievalResult != null ? retrievalResult.getSelectedNodeIds() : null;
    }

    /**
     * 获取检索到的文本上下文。
     */
    public String getRetrievedContext() {
        return retrievalResult != null ? retrievalResult.getRetrievedContext() : null;
    }

    /**
     * 获取推理过程说明。
     */
    public String getReasoningProcess() {
        return retrievalResult != null ? retrievalResult.getReasoningProcess() : null;
    }

    /**
     * 获取策略名称。
     */
    public String getStrategyUsed() {
        return retrievalResult != null ? retrievalResult.getStrategyUsed() : null;
    }

    /**
     * 是否有答案流。
     */
    public boolean hasAnswer() {
        // True only when a non-null stream was supplied; it says nothing about whether that stream
        // is empty or has already been consumed.
        return answerStream != null;
    }

    /**
     * 获取检索结果。
     */
    public ReasoningRetrieval.RetrievalResult getRetrievalResult() {
        return retrievalResult;
    }

    /**
     * 获取答案流。
     */
    public Stream<String> getAnswerStream() {
        // Returns the same Stream instance on every call, and a Java Stream supports a single
        // terminal operation, so only the first consumer can read the answer; a second traversal
        // throws IllegalStateException.
        return answerStream;
    }

    /**
     * 获取统计信息。
     */
    public ReasoningStats getStats() {
        return stats;
    }

    /**
     * 推理统计信息。
     */
    public static class ReasoningStats {
        private final long totalTimeMs;
        private final long reasoningTimeMs;
        private final long answerGenerationTimeMs;
        private final int selectedNodesCount;
        private final int contextTokens;
        private final boolean contextTruncated;

        /**
         * Durations are stored independently, with no check that reasoning time plus answer
         * generation time adds up to the total.
         */
        public ReasoningStats(long totalTimeMs, long reasoningTimeMs, long answerGenerationTimeMs,
                             int selectedNodesCount, int contextTokens, boolean contextTruncated) {
            this.totalTimeMs = totalTimeMs;
            this.reasoningTimeMs = reasoningTimeMs;
            this.answerGenerationTimeMs = answerGenerationTimeMs;
            this.selectedNodesCount = selectedNodesCount;
            this.contextTokens = contextTokens;
            this.contextTruncated = contextTruncated;
        }

        public long getTotalTimeMs() {
            return totalTimeMs;
        }

        public long getReasoningTimeMs() {
            return reasoningTimeMs;
        }

        public long getAnswerGenerationTimeMs() {
            return answerGenerationTimeMs;
        }

        public int getSelectedNodesCount() {
            return selectedNodesCount;
        }

        public int getContextTokens() {
            return contextTokens;
        }

        public boolean isContextTruncated() {
            return contextTruncated;
        }

        @Override
        public String toString() {
            return "ReasoningStats{" +
                    "totalTimeMs=" + totalTimeMs +
                    ", reasoningTimeMs=" + reasoningTimeMs +
                    ", answerGenerationTimeMs=" + answerGenerationTimeMs +
                    ", selectedNodesCount=" + selectedNodesCount +
                    ", contextTokens=" + contextTokens +
                    ", contextTruncated=" + contextTruncated +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Never touches the answer stream, so logging a result does not consume the answer; the
        // node count is the list size, or 0 when no list is available.
        return "ReasoningResult{" +
                "query='" + getQuery() + '\'' +
                ", selectedNodes=" + (getSelectedNodeIds() != null ? getSelectedNodeIds().size() : 0) +
                ", hasAnswer=" + hasAnswer() +
                ", strategy='" + getStrategyUsed() + '\'' +
                ", stats=" + stats +
                '}';
    }
}
