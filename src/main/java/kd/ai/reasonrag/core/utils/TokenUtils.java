/*
 * Estimates token counts from character statistics rather than a tokenizer, and builds limit
 * checks, truncation and cost estimates on that estimate. Every public method goes through
 * countTokens, which returns 0 for null or empty text and otherwise scales an adjusted character
 * length by a per-model ratio from MODEL_RATIOS. Unknown model names fall back to the "default"
 * ratio. The shared map and patterns are filled once during static initialization and only read
 * afterwards.
 */
package kd.ai.reasonrag.core.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 令牌计数工具类
 */
public class TokenUtils {
    private static final Logger logger = LoggerFactory.getLogger(TokenUtils.class);
    
    /**
     * Characters-to-tokens multipliers keyed by exact, case-sensitive model name; the "default"
     * entry must stay because every lookup falls back to it.
     */
    private static final Map<String, Double> MODEL_RATIOS;
    static {
        MODEL_RATIOS = new HashMap<>();
        MODEL_RATIOS.put("gpt-4o", 0.3);
        MODEL_RATIOS.put("gpt-4o-2024-11-20", 0.3);
        MODEL_RATIOS.put("gpt-4", 0.3);
        MODEL_RATIOS.put("gpt-4-turbo", 0.3);
        MODEL_RATIOS.put("gpt-3.5-turbo", 0.25);
        MODEL_RATIOS.put("default", 0.3);
    }
    
    // 预编译正则表达式模式
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern PUNCTUATION = Pattern.compile("[\\p{P}\\p{S}]+");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern WORD_BOUNDARIES = Pattern.compile("\\b");
    
    /**
     * 使用指定模型计算令牌数
     * 
     * @param text 要计算的文本
     * @param model 模型名称
     * @return 令牌数量
     */
    public static int countTokens(String text, String model) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return approximateTokenCount(text, model);
        } catch (Exception e) {
            // If the estimate throws for any reason, it is logged and the same text is
            // re-estimated with the "default" ratio.
            logger.warn("Error counting tokens for model {}: {}", model, e.getMessage());
            // 出错时回退到默认估算
            return approximateTokenCount(text, "default");
        }
    }
    
    /**
     * 使用默认模型计算令牌数的重载方法
     */
    public static int countTokens(String text) {
        return countTokens(text, "gpt-4o");
    }
    
    /**
     * 使用更复杂的方法来近似计算令牌数量
     */
    private static int approximateTokenCount(String text, String model) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // 获取模型比率，如果不存在则使用默认的
        double ratio = MODEL_RATIOS.getOrDefault(model, MODEL_RATIOS.get("default"));
        // Worked example for "Hi, 42 ok" with gpt-4o: 9 chars, 2 whitespace runs, 1 punctuation
        // run and 1 digit run give 9 - 0.6 + 0.2 + 0.1 = 8.7, times 0.3 is 2.61, which rounds up
        // to 3.
        int charCount = text.length();
        // 统计各种字符类型
        int whitespaceCount = countMatches(text, WHITESPACE);
        int punctuationCount = countMatches(text, PUNCTUATION);
        int numberCount = countMatches(text, DIGITS);
        // 根据字符类型调整有效长度计算
        double adjustedLength = charCount;
        // 空白字符影响较小
        adjustedLength -= (whitespaceCount * 0.3);
        // 标点符号影响适中
        adjustedLength += (punctuationCount * 0.2);
        // 数字影响较小
        adjustedLength += (numberCount * 0.1);
        // 应用模型特定比率并确保最小值为1
        int tokenCount = (int) Math.ceil(adjustedLength * ratio);
        // Non-empty text is never reported as fewer than one token.
        return Math.max(1, tokenCount);
    }
    
    /**
     * 使用正则表达式拆分文本来统计匹配次数
     */
    private static int countMatches(String text, Pattern pattern) {
        // Counts runs of the pattern as pieces minus one. No match gives one piece and so 0.
        // Because split drops trailing empty pieces, a run at the very end, like the digits in
        // "abc 12", adds nothing.
        return pattern.split(text).length - 1;
    }
    
    /**
     * 检查文本是否超过令牌限制
     * 
     * @param text 要检查的文本
     * @param model 模型名称
     * @param limit 令牌限制
     * @return 如果超过限制返回true，否则返回false
     */
    public static boolean exceedsTokenLimit(String text, String model, int limit) {
        return countTokens(text, model) > limit;
    }
    
    /**
     * 获取模型的最大令牌数量
     * 
     * @param model 模型名称
     * @return 最大令牌数量
     */
    public static int getModelTokenLimit(String model) {
        // Matching here ignores case, unlike the ratio lookup; unlisted models get the
        // conservative 4096.
        switch (model.toLowerCase()) {
            case "gpt-4o":
            case "gpt-4o-2024-11-20":
                return 128000;
            case "gpt-4":
            case "gpt-4-turbo":
                return 8192;
            case "gpt-3.5-turbo":
                return 4096;
            default:
                return 4096; // 默认保守值
        }
    }
    
    /**
     * 将文本截断到指定的令牌限制内
     * 
     * @param text 原始文本
     * @param model 模型名称
     * @param maxTokens 最大令牌数
     * @return 截断后的文本
     */
    public static String truncateToTokenLimit(String text, String model, int maxTokens) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Text already within the limit is returned unchanged, as the same instance.
        int currentTokens = countTokens(text, model);
        if (currentTokens <= maxTokens) {
            return text;
        }
        
        // 根据模型比率估算字符截断位置
        double ratio = MODEL_RATIOS.getOrDefault(model, MODEL_RATIOS.get("default"));
        // The inverse ratio gives a first character cut: 100 tokens for gpt-4o is 100 / 0.3,
        // truncated to 333 characters.
        int targetChars = (int) (maxTokens / ratio);
        
        if (targetChars >= text.length()) {
            return text;
        }
        
        String truncated = text.substring(0, Math.max(1, targetChars));
        
        // 微调确保不超过令牌限制
        while (truncated != null && countTokens(truncated, model) > maxTokens && truncated.length() > 1) {
            truncated = truncated.substring(0, Math.max(1, truncated.length() - 10));
        }
        
        return truncated;
    }
    
    /**
     * 估算令牌成本（假设每1000令牌的成本）
     * 
     * @param text 文本
     * @param model 模型名称
     * @param costPerThousandTokens 每1000令牌的成本
     * @return 估算成本
     */
    public static double estimateTokenCost(String text, String model, double costPerThousandTokens) {
        int tokenCount = countTokens(text, model);
        // Dividing by 1000.0 keeps fractional thousands: 2500 tokens at 0.01 per thousand cost
        // 0.025.
        return (tokenCount / 1000.0) * costPerThousandTokens;
    }
}
