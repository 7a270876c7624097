/*
 * Holds every tunable value for model access, page-tree processing and output shaping as plain
 * mutable fields with initializer defaults. ConfigLoader writes them through setters or by
 * reflection, and the rest of the program reads them through getters. The only cross-field rule is
 * validate(), which checks that a model is present and that two token limits are positive; no
 * access is synchronized.
 */
package kd.ai.reasonrag.core.config;

/**
 * Configuration model for ReasonRAG.
 *
 * <p>Centralizes all configuration parameters to avoid hardcoded values throughout the codebase.
 * Configuration is loaded from multiple sources, later ones overriding earlier ones:
 * <ol>
 *   <li>Default values (defined in this class)</li>
 *   <li>Configuration file (config.properties in classpath or working directory)</li>
 *   <li>Environment variables (e.g., OPENAI_MODEL)</li>
 *   <li>User-provided Properties object</li>
 * </ol>
 */
public class ReasonRagConfig {

    // ===========================================
    // OpenAI / LLM Configuration
    // ===========================================

    /** Default LLM model name */
    private String openaiModel = "";

    /** Default LLM base URL for OpenAI-compatible API */
    private String openaiBaseUrl = "";

    /** API request timeout in seconds */
    private int openaiTimeoutSeconds = 60;

    /** Maximum number of retry attempts for API calls */
    private int openaiMaxRetries = 10;

    /** LLM provider: "openai" or "deepseek" */
    private String provider = "openai";

    // ===========================================
    // PageIndex Processing Configuration
    // ===========================================

    /**
     * Token threshold for summary generation.
     */
    private int summaryTokenThreshold = 200;

    /**
     * Token threshold for tree thinning.
     */
    private int thinningThreshold = 5000;

    /**
     * Maximum token limit per node.
     */
    private int maxTokenPerNode = 20000;

    /** Maximum number of pages per node when splitting large nodes */
    private int maxPagePerNode = 10;

    /**
     * Number of pages to scan from document top for TOC detection.
     */
    private int tocCheckPageNum = 20;

    // ===========================================
    // Output Configuration
    // ===========================================

    /** Whether to add node IDs to output tree structure */
    private boolean addNodeId = true;

    /** Whether to generate and add node summaries to output */
    private boolean addNodeSummary = true;

    /** Whether to generate and add document description to output */
    private boolean addDocDescription = false;

    /** Whether to include full text in leaf nodes */
    private boolean addNodeText = false;

    // ===========================================
    // Feature Flags
    // ===========================================

    /** Whether to enable tree thinning (merge small subtrees) */
    private boolean enableThinning = false;

    /** Whether to generate summaries for nodes */
    private boolean enableSummaryGeneration = true;

    /** Whether to enable concurrent processing */
    private boolean enableConcurrentProcessing = true;

    // ===========================================
    // Getters and Setters
    // ===========================================

    public String getOpenaiModel() {
        // Defaults to the empty string, so a model must come from openai.model, OPENAI_MODEL,
        // DEEPSEEK_MODEL or user options, or validate() rejects the config.
        return openaiModel;
    }

    public void setOpenaiModel(String openaiModel) {
        this.openaiModel = openaiModel;
    }

    public String getOpenaiBaseUrl() {
        // Empty by default and set from openai.base.url, OPENAI_BASE_URL or DEEPSEEK_BASE_URL;
        // validate() does not check it, so an empty value survives loading.
        return openaiBaseUrl;
    }

    public void setOpenaiBaseUrl(String openaiBaseUrl) {
        this.openaiBaseUrl = openaiBaseUrl;
    }
    public int getOpenaiTimeoutSeconds() {
        // Defaults to 60 seconds; validate() does not check it, so any int, including zero or
        // negative values, is kept.
        return openaiTimeoutSeconds;
    }

    public void setOpenaiTimeoutSeconds(int openaiTimeoutSeconds) {
        this.openaiTimeoutSeconds = openaiTimeoutSeconds;
    }

    public int getOpenaiMaxRetries() {
        // Defaults to 10; the file key openai.max.retries overrides it, and validate() puts no
        // bound on it.
        return openaiMaxRetries;
    }

    public void setOpenaiMaxRetries(int openaiMaxRetries) {
        this.openaiMaxRetries = openaiMaxRetries;
    }

    public int getSummaryTokenThreshold() {
        // Defaults to 200 and must stay above zero, which validate() enforces.
        return summaryTokenThreshold;
    }

    public void setSummaryTokenThreshold(int summaryTokenThreshold) {
        this.summaryTokenThreshold = summaryTokenThreshold;
    }

    public int getThinningThreshold() {
        // Defaults to 5000; unlike the other two token values, validate() does not range-check it.
        return thinningThreshold;
    }

    public void setThinningThreshold(int thinningThreshold) {
        this.thinningThreshold = thinningThreshold;
    }

    public int getMaxTokenPerNode() {
        // Defaults to 20000 and must be positive per validate().
        return maxTokenPerNode;
    }

    public void setMaxTokenPerNode(int maxTokenPerNode) {
        this.maxTokenPerNode = maxTokenPerNode;
    }

    public int getMaxPagePerNode() {
        // Defaults to 10; no file or environment key sets it, so only reflection-based user
        // options, key "max.page.per.node", can change it.
        return maxPagePerNode;
    }

    public void setMaxPagePerNode(int maxPagePerNode) {
        this.maxPagePerNode = maxPagePerNode;
    }

    public int getTocCheckPageNum() {
        // Defaults to 20; likewise it can only be changed through user options, e.g.
        // "toc.check.page.num".
        return tocCheckPageNum;
    }

    public void setTocCheckPageNum(int tocCheckPageNum) {
        this.tocCheckPageNum = tocCheckPageNum;
    }

    public boolean isAddNodeId() {
        // Defaults to true; the file key output.add.node.id sets it, and any value other than
        // "true" turns it off.
        return addNodeId;
    }

    public void setAddNodeId(boolean addNodeId) {
        this.addNodeId = addNodeId;
    }

    public boolean isAddNodeSummary() {
        return addNodeSummary;
    }

    public void setAddNodeSummary(boolean addNodeSummary) {
        this.addNodeSummary = addNodeSummary;
    }

    public boolean isAddDocDescription() {
        // Defaults to false; output.add.doc.description=true in the file turns it on.
        return addDocDescription;
    }

    public void setAddDocDescription(boolean addDocDescription) {
        this.addDocDescription = addDocDescription;
    }

    public boolean isAddNodeText() {
        return addNodeText;
    }

    public void setAddNodeText(boolean addNodeText) {
        this.addNodeText = addNodeText;
    }

    public boolean isEnableThinning() {
        // Defaults to false; like the other feature flags, it can only be changed through user
        // options such as "enable.thinning".
        return enableThinning;
    }

    public void setEnableThinning(boolean enableThinning) {
        this.enableThinning = enableThinning;
    }

    public boolean isEnableSummaryGeneration() {
        return enableSummaryGeneration;
    }

    public void setEnableSummaryGeneration(boolean enableSummaryGeneration) {
        this.enableSummaryGeneration = enableSummaryGeneration;
    }

    public boolean isEnableConcurrentProcessing() {
        return enableConcurrentProcessing;
    }

    public void setEnableConcurrentProcessing(boolean enableConcurrentProcessing) {
        this.enableConcurrentProcessing = enableConcurrentProcessing;
    }

    public String getProvider() {
        // Defaults to "openai"; the environment layer lower-cases it, while file and user values
        // are stored exactly as given.
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Validates the configuration values.
     *
     * @throws IllegalArgumentException if configuration is invalid
     */
    public void validate() throws IllegalArgumentException {
        // Only these three fields are checked, in this order, so the first failure decides the
        // message; a whitespace-only model counts as missing.
        if (openaiModel == null || openaiModel.trim().isEmpty()) {
            throw new IllegalArgumentException("OpenAI model is required");
        }
        if (summaryTokenThreshold <= 0) {
            throw new IllegalArgumentException("Summary token threshold must be positive");
        }
        if (maxTokenPerNode <= 0) {
            throw new IllegalArgumentException("Max token per node must be positive");
        }
    }

    @Override
    public String toString() {
        // Prints provider, model, processing values and two flags only; the base URL, timeout and
        // retries never appear, including in ConfigLoader's "Configuration loaded" log line.
        return "PageIndexConfig{" +
                "provider='" + provider + '\'' +
                ", openaiModel='" + openaiModel + '\'' +
                ", summaryTokenThreshold=" + summaryTokenThreshold +
                ", thinningThreshold=" + thinningThreshold +
                ", maxTokenPerNode=" + maxTokenPerNode +
                ", addNodeSummary=" + addNodeSummary +
                ", enableThinning=" + enableThinning +
                '}';
    }
}
