/*
 * Answers a query against a DocumentStructure by first asking the LLM to classify the query, then
 * running a tree-search strategy. The strategy is chosen by the classification or by name, or
 * every strategy is run in turn. The three built-in strategies are created once per engine and
 * sorted by descending priority, and that order drives selection, fallback, name lookup and result
 * order. Every public method does its work on the calling thread, blocks on each strategy's future
 * with join, and hands back an already completed future. Each run records node count, success and
 * completion in a fresh ReasoningStats and bundles it with the search result and classification.
 */
package kd.ai.reasonrag.core.reasoning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.strategies.EnhancedReasoningStrategy;
import kd.ai.reasonrag.core.reasoning.strategies.HierarchicalReasoningStrategy;
import kd.ai.reasonrag.core.reasoning.strategies.StandardReasoningStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReasoningEngine {

    private static final Logger logger = LoggerFactory.getLogger(ReasoningEngine.class);

    /**
     * Sorted by descending priority once at construction and never changed afterwards.
     */
    private final List<ReasoningStrategy> strategies;
    private final LLMClient llmClient;
    private final String model;

    public ReasoningEngine(LLMClient llmClient, String model) {
        this.llmClient = llmClient;
        this.model = model;
        this.strategies = initializeStrategies();
    }

    /**
     * Builds the fixed set of three strategies and orders them by getPriority from high to low.
     * List.sort is stable, so equal priorities keep the insertion order Standard, Enhanced,
     * Hierarchical.
     */
    private List<ReasoningStrategy> initializeStrategies() {
        List<ReasoningStrategy> strategyList = new ArrayList<>();

        // 添加所有可用的推理策略
        strategyList.add(new StandardReasoningStrategy());
        strategyList.add(new EnhancedReasoningStrategy());
        strategyList.add(new HierarchicalReasoningStrategy());

        // 按优先级排序
        strategyList.sort((s1, s2) -> Integer.compare(s2.getPriority(), s1.getPriority()));

        logger.info("Initialized {} reasoning strategies", strategyList.size());
        return strategyList;
    }

    /**
     * The work runs before the future is created, so a failure surfaces as a RuntimeException
     * thrown by this call, not as an exceptionally completed future.
     */
    public CompletableFuture<ReasoningExecutionResult> executeReasoning(String query,
                                                                        DocumentStructure documentStructure) {
        return CompletableFuture.completedFuture(doExecuteReasoning(query, documentStructure));
    }

    /**
     * Costs one LLM call for classification before the strategy runs. join rethrows a strategy
     * failure wrapped in CompletionException, and the catch wraps that again, so the original
     * error sits two causes deep.
     */
    private ReasoningExecutionResult doExecuteReasoning(String query, DocumentStructure documentStructure) {
        ReasoningResult.ReasoningStats stats = new ReasoningResult.ReasoningStats();

        try {
            logger.info("Starting reasoning execution for query: {}", query);

            // 步骤 1：分析查询
            ReasoningResult.QueryClassification classification = classifyQuery(query);
            stats.setQueryType(classification.getType().toString());
            stats.setConfidence(classification.getConfidence());

            // 步骤 2：选择合适的推理策略
            ReasoningStrategy selectedStrategy = selectStrategy(classification);
            logger.debug("Selected reasoning strategy: {}", selectedStrategy.getStrategyName());

            // 步骤 3：执行推理
            ReasoningResult.TreeSearchResult result = selectedStrategy.reason(
                    query, documentStructure, llmClient, model).join();

            // 步骤 4：完成统计
            stats.setSelectedNodeCount(result.getNodeList().size());
            stats.setSuccessful(true);
            stats.markComplete();

            logger.info("Reasoning completed successfully: {} nodes selected in {}ms",
                    result.getNodeList().size(), stats.getDurationMs());

            return new ReasoningExecutionResult(result, selectedStrategy.getStrategyName(),
                    stats, classification);

        } catch (Exception e) {
            stats.setSuccessful(false);
            stats.setErrorMessage(e.getMessage());
            stats.markComplete();

            logger.error("Reasoning execution failed: {}", e.getMessage(), e);
            // Any failure ends here and is rethrown with the original exception as its cause,
            // including an LLM or parse error during classification.
            throw new RuntimeException("Reasoning execution failed", e);
        }
    }

    /**
     * Runs eagerly and synchronously like the two-argument overload, but the strategy is picked by
     * name instead of by classification.
     */
    public CompletableFuture<ReasoningExecutionResult> executeReasoning(String query,
                                                                        DocumentStructure documentStructure,
                                                                        String strategyName) {
        return CompletableFuture.completedFuture(doExecuteReasoning(query, documentStructure, strategyName));
    }

    private ReasoningExecutionResult doExecuteReasoning(String query, DocumentStructure documentStructure,
                                                        String strategyName) {
        ReasoningResult.ReasoningStats stats = new ReasoningResult.ReasoningStats();

        try {
            logger.info("Starting reasoning execution with strategy: {}", strategyName);

            // 按名称查找策略
            ReasoningStrategy strategy = findStrategy(strategyName);
            // The name lookup runs first, so an unknown or null name fails before any LLM call.
            // The IllegalArgumentException is caught below and wrapped like any other failure.
            if (strategy == null) {
                throw new IllegalArgumentException("Unknown reasoning strategy: " + strategyName);
            }

            // 对查询进行分类
            ReasoningResult.QueryClassification classification = classifyQuery(query);
            // Classification is still requested and recorded but plays no part in which strategy
            // runs.
            stats.setQueryType(classification.getType().toString());
            stats.setConfidence(classification.getConfidence());

            // 执行推理策略
            ReasoningResult.TreeSearchResult result = strategy.reason(
                    query, documentStructure, llmClient, model).join();

            // 完成统计
            stats.setSelectedNodeCount(result.getNodeList().size());
            stats.setSuccessful(true);
            stats.markComplete();

            logger.info("Reasoning with {} completed: {} nodes selected in {}ms",
                    strategyName, result.getNodeList().size(), stats.getDurationMs());

            return new ReasoningExecutionResult(result, strategyName, stats, classification);

        } catch (Exception e) {
            stats.setSuccessful(false);
            stats.setErrorMessage(e.getMessage());
            stats.markComplete();

            // Logs only the message, without the stack trace the other overload includes.
            logger.error("Reasoning execution with {} failed: {}", strategyName, e.getMessage());
            throw new RuntimeException("Reasoning execution failed", e);
        }
    }

    /**
     * Runs every strategy one after another in priority order, each with its own classification
     * call. One query therefore costs three classification calls plus whatever each strategy
     * spends. Failed strategies are left out, so the list can be shorter than the strategy count,
     * or empty.
     */
    public CompletableFuture<List<ReasoningExecutionResult>> executeMultipleStrategies(
            String query, DocumentStructure documentStructure) {

        List<CompletableFuture<ReasoningExecutionResult>> futures = new ArrayList<>(strategies.size());

        for (ReasoningStrategy strategy : strategies) {
            CompletableFuture<ReasoningExecutionResult> future = CompletableFuture.completedFuture(doExecuteMultipleStrategies(query, documentStructure, strategy));
            futures.add(future);
        }

        // All futures are already complete, so allOf finishes at once and the combining step runs
        // immediately. Null results from failed strategies are dropped, and the rest keep priority
        // order.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    List<ReasoningExecutionResult> results = new ArrayList<>();
                    for (CompletableFuture<ReasoningExecutionResult> future : futures) {
                        try {
                            ReasoningExecutionResult result = future.join();
                            if (result != null) {
                                results.add(result);
                            }
                        } catch (Exception e) {
                            logger.debug("Failed to get strategy result: {}", e.getMessage());
                        }
                    }
                    return results;
                });
    }


    /**
     * Catches any failure, logs it at warn and returns null, so one failing strategy does not stop
     * the others. Unlike the single-run paths, it does not copy query type or confidence into
     * stats.
     */
    private ReasoningExecutionResult doExecuteMultipleStrategies(String query, DocumentStructure documentStructure,
                                                                 ReasoningStrategy strategy) {
        try {
            ReasoningResult.ReasoningStats stats = new ReasoningResult.ReasoningStats();
            ReasoningResult.QueryClassification classification = classifyQuery(query);

            ReasoningResult.TreeSearchResult result = strategy.reason(
                    query, documentStructure, llmClient, model).join();

            stats.setSelectedNodeCount(result.getNodeList().size());
            stats.setSuccessful(true);
            stats.markComplete();

            return new ReasoningExecutionResult(result, strategy.getStrategyName(),
                    stats, classification);
        } catch (Exception e) {
            logger.warn("Strategy {} failed: {}", strategy.getStrategyName(), e.getMessage());
            return null;
        }
    }

    /**
     * Builds the prompt with ReasoningPrompt, sends it through LLMClient with the engine's model,
     * and hands the reply text to ReasoningParser.
     */
    private ReasoningResult.QueryClassification classifyQuery(String query) {
        String classificationPrompt = ReasoningPrompt.buildQueryClassificationPrompt(query);
        String response = llmClient.chatCompletion(model, classificationPrompt).getText();
        return ReasoningParser.parseQueryClassification(response);
    }

    /**
     * Returns the highest-priority strategy whose isApplicable accepts the type. If none accepts
     * it, falls back to the last entry, which is the lowest-priority one.
     */
    private ReasoningStrategy selectStrategy(ReasoningResult.QueryClassification classification) {
        for (ReasoningStrategy strategy : strategies) {
            if (strategy.isApplicable(classification.getType())) {
                logger.debug("Selected strategy: {} (priority: {}) for query type: {}",
                        strategy.getStrategyName(), strategy.getPriority(), classification.getType());
                return strategy;
            }
        }

        // 降级策略：使用优先级最低的策略
        logger.warn("No applicable strategy found, using fallback: {}",
                strategies.get(strategies.size() - 1).getStrategyName());
        return strategies.get(strategies.size() - 1);
    }


    /**
     * Matches names case-insensitively and returns the first hit in priority order.
     * equalsIgnoreCase returns false for null, so a null name yields null.
     */
    private ReasoningStrategy findStrategy(String strategyName) {
        for (ReasoningStrategy strategy : strategies) {
            if (strategy.getStrategyName().equalsIgnoreCase(strategyName)) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Returns names in priority order, in a new list on each call.
     */
    public List<String> getAvailableStrategies() {
        List<String> strategyNames = new ArrayList<>(strategies.size());
        for (ReasoningStrategy strategy : strategies) {
            strategyNames.add(strategy.getStrategyName());
        }
        return strategyNames;
    }

    /**
     * Inner class to hold reasoning execution results
     */
    public static class ReasoningExecutionResult {
        /**
         * Bundles the search result with the name of the strategy that produced it, that run's
         * stats and the query classification.
         */
        private final ReasoningResult.TreeSearchResult result;
        private final String strategyUsed;
        private final ReasoningResult.ReasoningStats stats;
        private final ReasoningResult.QueryClassification classification;

        public ReasoningExecutionResult(ReasoningResult.TreeSearchResult result, String strategyUsed,
                                        ReasoningResult.ReasoningStats stats,
                                        ReasoningResult.QueryClassification classification) {
            this.result = result;
            this.strategyUsed = strategyUsed;
            this.stats = stats;
            this.classification = classification;
        }

        public ReasoningResult.TreeSearchResult getResult() {
            return result;
        }

        public String getStrategyUsed() {
            return strategyUsed;
        }

        public ReasoningResult.ReasoningStats getStats() {
            return stats;
        }

        public ReasoningResult.QueryClassification getClassification() {
            return classification;
        }

        @Override
        public String toString() {
            // Treats a null result as zero nodes but expects stats to be non-null.
            return "ReasoningExecutionResult{" +
                    "strategy='" + strategyUsed + '\'' +
                    ", nodeCount=" + (result != null ? result.getNodeList().size() : 0) +
                    ", duration=" + stats.getDurationMs() + "ms" +
                    ", successful=" + stats.isSuccessful() +
                    '}';
        }
    }
}
