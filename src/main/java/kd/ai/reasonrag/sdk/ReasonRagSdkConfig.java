/*
 * Holds the SDK settings, with defaults in the field initializers; a fluent Builder sets them and
 * the client reads them through getters. The builder writes straight into the single instance that
 * build returns, and every value is stored exactly as given, with no range checks. Provider has no
 * Builder method, so it always keeps its initializer value.
 */
package kd.ai.reasonrag.sdk;

/**
 * PageIndex SDK配置类
 * 提供简化的配置接口，支持Builder模式
 */
public class ReasonRagSdkConfig {
    
    // ========== LLM配置 ==========
    private String provider = "openai";
    /**
     * Used both as the core config's model and as the model given to each ReasoningRetrieval the
     * client creates.
     */
    private String model = "gpt-4o-2024-11-20";
    /**
     * Has no default: it stays null unless set, and is copied into the core config as is.
     */
    private String baseUrl;
    
    // ========== 性能配置 ==========
    private int timeoutSeconds = 60;
    private int maxRetries = 3;
    private int summaryTokenThreshold = 200;
    
    // ========== 功能配置 ==========
    private int thinningThreshold = 5000;
    private boolean enableThinning = false;
    private boolean addNodeSummary = true;
    private boolean addDocDescription = false;
    private boolean addNodeText = false;
    
    // ========== 并发配置 ==========
    private int maxConcurrentRequests = 5;
    private long retryDelayMs = 1000;
    
    /**
     * Private, so configs come only from builder(); this is why fields without a Builder method
     * keep their defaults.
     */
    private ReasonRagSdkConfig() {
        // 私有构造函数，只能通过Builder创建
    }
    
    /**
     * 配置构建器
     */
    public static class Builder {
        /**
         * Created together with the builder and returned by build without copying. Calling setters
         * after build therefore changes the config already handed out, and two build calls on one
         * Builder return the same object.
         */
        private ReasonRagSdkConfig config = new ReasonRagSdkConfig();
        
        public Builder model(String model) {
            config.model = model;
            return this;
        }
        
        public Builder baseUrl(String baseUrl) {
            config.baseUrl = baseUrl;
            return this;
        }
        
        public Builder timeoutSeconds(int timeoutSeconds) {
            config.timeoutSeconds = timeoutSeconds;
            return this;
        }
        
        public Builder maxRetries(int maxRetries) {
            config.maxRetries = maxRetries;
            return this;
        }
        
        public Builder summaryTokenThreshold(int summaryTokenThreshold) {
            config.summaryTokenThreshold = summaryTokenThreshold;
            return this;
        }
        
        public Builder thinningThreshold(int thinningThreshold) {
            config.thinningThreshold = thinningThreshold;
            return this;
        }
        
        public Builder enableThinning(boolean enableThinning) {
            config.enableThinning = enableThinning;
            return this;
        }
        
        public Builder addNodeSummary(boolean addNodeSummary) {
            config.addNodeSummary = addNodeSummary;
            return this;
        }
        
        public Builder addDocDescription(boolean addDocDescription) {
            config.addDocDescription = addDocDescription;
            return this;
        }
        
        public Builder addNodeText(boolean addNodeText) {
            config.addNodeText = addNodeText;
            return this;
        }
        
        public Builder maxConcurrentRequests(int maxConcurrentRequests) {
            config.maxConcurrentRequests = maxConcurrentRequests;
            return this;
        }
        
        public Builder retryDelayMs(long retryDelayMs) {
            config.retryDelayMs = retryDelayMs;
            return this;
        }
        
        public ReasonRagSdkConfig build() {
            return config;
        }
    }
    
    /**
     * 创建配置构建器
     */
    public static Builder builder() {
        return new Builder();
    }
    
    // ========== Getter方法 ==========
    
    public String getProvider() {
        return provider;
    }
    
    public String getModel() {
        return model;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }
    
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }
    
    public int getSummaryTokenThreshold() {
        return summaryTokenThreshold;
    }
    
    public int getThinningThreshold() {
        return thinningThreshold;
    }
    
    public boolean isEnableThinning() {
        return enableThinning;
    }
    
    public boolean isAddNodeSummary() {
        return addNodeSummary;
    }
    
    public boolean isAddDocDescription() {
        return addDocDescription;
    }
    
    public boolean isAddNodeText() {
        return addNodeText;
    }
    
    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }
    
    public long getRetryDelayMs() {
        return retryDelayMs;
    }
    
    
    @Override
    public String toString() {
        // Omits baseUrl, timeouts, thresholds and concurrency settings, so the client's startup
        // log shows only these four values.
        return "PageIndexSdkConfig{" +
                "provider='" + provider + '\'' +
                ", model='" + model + '\'' +
                ", enableThinning=" + enableThinning +
                ", addNodeSummary=" + addNodeSummary +
                '}';
    }
}
