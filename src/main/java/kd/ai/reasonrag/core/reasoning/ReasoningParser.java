/*
 * Turns raw LLM reply text into ReasoningResult objects, falling back step by step instead of
 * throwing. Each public parse method returns early on blank input. Otherwise it trims the reply to
 * its first JSON object with cleanJsonResponse, deserialises it through the shared ObjectMapper,
 * and keeps it only if the result reports itself valid. If not, it rebuilds a result by
 * regex-scanning the full original text for four-digit node IDs, a thinking string, a query type
 * and a confidence. Query classification skips JSON and reads the first word. All state is static
 * and read-only, so the methods can be called in any order.
 */
package kd.ai.reasonrag.core.reasoning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for reasoning results from LLM responses
 */
public class ReasoningParser {
    private static final Logger logger = LoggerFactory.getLogger(ReasoningParser.class);
    /**
     * Shared by every parse method; readValue on an ObjectMapper whose configuration is no longer
     * changed can be called concurrently.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // Regex patterns for extracting JSON from text
    private static final Pattern JSON_PATTERN = Pattern.compile("\\{[^{}]*\\}", Pattern.DOTALL);
    /**
     * Matches a brace pair whose body holds at most one level of inner brace pairs, so
     * {"a":{"b":1}} is matched whole; with deeper nesting the first complete match starts at an
     * inner brace and only a sub-object is returned.
     */
    private static final Pattern NESTED_JSON_PATTERN = Pattern.compile("\\{(?:[^{}]|\\{[^{}]*\\})*\\}",
            Pattern.DOTALL);
    /**
     * Captures any four consecutive digits, quoted or not; digits inside a longer number also
     * match, so "123456" yields "1234" and the trailing "56" is dropped.
     */
    private static final Pattern NODE_ID_PATTERN = Pattern.compile("\"?([0-9]{4})\"?");

    /**
     * Parse tree search reasoning result from LLM response
     */
    public static ReasoningResult.TreeSearchResult parseTreeSearchResult(String response) {
        // Blank input returns an empty-node result with thinking "Empty response" and never
        // reaches Jackson.
        if (response == null || response.trim().isEmpty()) {
            logger.warn("Empty response received for tree search parsing");
            return createFallbackResult("Empty response", new ArrayList<>());
        }

        // A JsonProcessingException, including the one raised when the reply holds no JSON at all,
        // sends the reply through the regex fallback instead of up to the caller.
        try {
            // Try to extract and parse JSON directly
            String cleanedResponse = cleanJsonResponse(response);
            ReasoningResult.TreeSearchResult result = objectMapper.readValue(cleanedResponse,
                    ReasoningResult.TreeSearchResult.class);

            // A well-formed reply that fails isValid is handled the same way as unparseable JSON.
            if (result.isValid()) {
                logger.debug("Successfully parsed tree search result: {}", result);
                return result;
            } else {
                logger.warn("Parsed result is invalid, trying fallback parsing");
                // The fallback scans the original response, not the cleaned one, so node IDs
                // outside the extracted JSON object are still found.
                return tryFallbackParsing(response);
            }

        } catch (JsonProcessingException e) {
            logger.warn("JSON parsing failed: {}, trying fallback parsing", e.getMessage());
            return tryFallbackParsing(response);
        }
    }

    /**
     * Parse enhanced reasoning result with additional metadata
     */
    public static ReasoningResult.EnhancedReasoningResult parseEnhancedReasoningResult(String response) {
        if (response == null || response.trim().isEmpty()) {
            logger.warn("Empty response received for enhanced reasoning parsing");
            return createFallbackEnhancedResult("Empty response", new ArrayList<>());
        }

        try {
            String cleanedResponse = cleanJsonResponse(response);
            ReasoningResult.EnhancedReasoningResult result = objectMapper.readValue(cleanedResponse,
                    ReasoningResult.EnhancedReasoningResult.class);

            if (result.isValid()) {
                logger.debug("Successfully parsed enhanced reasoning result: {}", result);
                return result;
            } else {
                logger.warn("Parsed enhanced result is invalid, trying fallback parsing");
                return tryEnhancedFallbackParsing(response);
            }

        } catch (JsonProcessingException e) {
            logger.warn("Enhanced JSON parsing failed: {}, trying fallback parsing", e.getMessage());
            return tryEnhancedFallbackParsing(response);
        }
    }

    /**
     * Parse hierarchical reasoning result
     */
    public static ReasoningResult.HierarchicalReasoningResult parseHierarchicalResult(String response) {
        if (response == null || response.trim().isEmpty()) {
            logger.warn("Empty response received for hierarchical reasoning parsing");
            return createFallbackHierarchicalResult("Empty response", new ArrayList<>());
        }

        try {
            String cleanedResponse = cleanJsonResponse(response);
            ReasoningResult.HierarchicalReasoningResult result = objectMapper.readValue(cleanedResponse,
                    ReasoningResult.HierarchicalReasoningResult.class);

            if (result.isValid()) {
                logger.debug("Successfully parsed hierarchical reasoning result: {}", result);
                return result;
            } else {
                logger.warn("Parsed hierarchical result is invalid, trying fallback parsing");
                // There is no separate fallback method here: the result keeps only the node IDs
                // found anywhere in the text, and needDeeperSearch is set to false.
                return createFallbackHierarchicalResult("Invalid parsed result",
                        extractNodeIdsFromText(response));
            }

        } catch (JsonProcessingException e) {
            logger.warn("Hierarchical JSON parsing failed: {}, trying fallback parsing", e.getMessage());
            return createFallbackHierarchicalResult("JSON parsing failed",
                    extractNodeIdsFromText(response));
        }
    }

    /**
     * Parse query classification result
     */
    public static ReasoningResult.QueryClassification parseQueryClassification(String response) {
        if (response == null || response.trim().isEmpty()) {
            return new ReasoningResult.QueryClassification(ReasoningResult.QueryClassification.QueryType.OTHER, 0.0);
        }

        // Simple classification without full JSON parsing
        String cleaned = response.trim().toLowerCase();
        // Only the first whitespace-separated word is used: "Factual query about pricing" becomes
        // "factual", and trailing punctuation stays attached, so "Factual." reaches fromString as
        // "factual.".
        String[] words = cleaned.split("\\s+");

        if (words.length > 0) {
            // Confidence is a fixed 0.8 for any type other than OTHER and 0.3 for OTHER; no score
            // is read from the reply.
            ReasoningResult.QueryClassification.QueryType type = ReasoningResult.QueryClassification.fromString(words[0]);
            // Higher confidence for recognized classifications
            double confidence = (type != ReasoningResult.QueryClassification.QueryType.OTHER) ? 0.8 : 0.3;

            logger.debug("Parsed query classification: {} with confidence {}", type, confidence);
            return new ReasoningResult.QueryClassification(type, confidence);
        }

        return new ReasoningResult.QueryClassification(ReasoningResult.QueryClassification.QueryType.OTHER, 0.0);
    }

    /**
     * Clean JSON response by removing markdown formatting and extra text
     */
    private static String cleanJsonResponse(String response) {
        // Remove leading/trailing whitespace
        String cleaned = response.trim();

        // Remove markdown code block markers
        cleaned = cleaned.replaceAll("```json\\s*", "").replaceAll("```\\s*$", "");

        // Try to find JSON object in the response
        Matcher matcher = NESTED_JSON_PATTERN.matcher(cleaned);
        // Tried first so that an object with a nested field, such as
        // {"meta":{...},"node_list":[...]}, is returned whole; the first match wins, so any later
        // JSON in the reply is ignored.
        if (matcher.find()) {
            return matcher.group();
        }

        // Fallback to simple JSON pattern
        matcher = JSON_PATTERN.matcher(cleaned);
        if (matcher.find()) {
            return matcher.group();
        }

        // Fallback to the span between the first '{' and the last '}'
        int start = cleaned.indexOf('{');
        int end = cleaned.lastIndexOf('}');
        if (start != -1 && end != -1 && start < end) {
            return cleaned.substring(start, end + 1);
        }

        // If no JSON found, return the cleaned response and let Jackson handle it
        return cleaned;
    }

    /**
     * Try fallback parsing when JSON parsing fails
     */
    private static ReasoningResult.TreeSearchResult tryFallbackParsing(String response) {
        String thinking = extractThinkingFromText(response);
        List<String> nodeIds = extractNodeIdsFromText(response);

        // A tree-search result built from extracted text always has at least one node ID; when
        // none are found the caller gets an empty list with the fixed thinking "Fallback parsing
        // failed" instead of the extracted text.
        if (!nodeIds.isEmpty()) {
            logger.debug("Fallback parsing extracted {} node IDs", nodeIds.size());
            return new ReasoningResult.TreeSearchResult(thinking, nodeIds);
        }

        return createFallbackResult("Fallback parsing failed", new ArrayList<>());
    }

    /**
     * Try enhanced fallback parsing
     */
    private static ReasoningResult.EnhancedReasoningResult tryEnhancedFallbackParsing(String response) {
        // Starts from the default enhanced result (type "other", confidence 0.3) and then sets
        // type and confidence from the text scan; extractQueryTypeFromText falls back to "other"
        // and extractConfidenceFromText to 0.5.
        ReasoningResult.EnhancedReasoningResult result = createFallbackEnhancedResult("Fallback parsing",
                extractNodeIdsFromText(response));

        // Try to extract query type
        String queryType = extractQueryTypeFromText(response);
        if (queryType != null) {
            result.setQueryType(queryType);
        }

        // Try to extract confidence
        Double confidence = extractConfidenceFromText(response);
        if (confidence != null) {
            result.setConfidence(confidence);
        }

        return result;
    }

    /**
     * Extract thinking/reasoning from text
     */
    private static String extractThinkingFromText(String text) {
        // Captures the quoted value after a thinking or reasoning key, so "thinking": "Node 0002
        // covers pricing" yields Node 0002 covers pricing; a quote or apostrophe inside the value
        // ends the capture early.
        Pattern thinkingPattern = Pattern.compile(
                "(?:thinking|reasoning)[\"']?\\s*[:=]\\s*[\"']([^\"']*)[\"']",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = thinkingPattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // Fallback: look for any sentences that might be the reasoning
        String[] sentences = text.split("\\. ");
        // Without such a key, the text up to the first ". " is used, which is the whole reply if
        // it has no such separator.
        return sentences.length > 0 ? sentences[0] : "Unable to extract reasoning";
    }

    /**
     * Extract node IDs (4-digit numbers) from text
     */
    private static List<String> extractNodeIdsFromText(String text) {
        List<String> nodeIds = new ArrayList<>();
        Matcher matcher = NODE_ID_PATTERN.matcher(text);

        while (matcher.find()) {
            String nodeId = matcher.group(1);
            // Duplicates are dropped and first-seen order is kept: the text 0003, "0012", 0003
            // gives [0003, 0012].
            if (!nodeIds.contains(nodeId)) {
                nodeIds.add(nodeId);
            }
        }

        logger.debug("Extracted {} node IDs from text", nodeIds.size());
        return nodeIds;
    }

    /**
     * Extract query type from text
     */
    private static String extractQueryTypeFromText(String text) {
        // The alternation also matches a bare type key, so "node_type": "x" is taken as well; the
        // value must be wrapped in ' or ".
        Pattern queryTypePattern = Pattern.compile(
                "(?:query_type|type)[\"']?\\s*[:=]\\s*[\"']([^\"']*)[\"']",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = queryTypePattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // Look for keywords
        String lowerText = text.toLowerCase();
        // Keyword order sets precedence: a reply mentioning both "overview" and "comparison" is
        // typed overview. Matching is by substring, so a word such as "nonfactual" also counts as
        // factual.
        if (lowerText.contains("factual"))
            return "factual";
        if (lowerText.contains("overview"))
            return "overview";
        if (lowerText.contains("detailed"))
            return "detailed";
        if (lowerText.contains("comparison"))
            return "comparison";
        if (lowerText.contains("analytical"))
            return "analytical";

        return "other";
    }

    /**
     * Extract confidence from text
     */
    private static Double extractConfidenceFromText(String text) {
        // The value may be unquoted digits and dots: "confidence": 0.85 yields 0.85, while a run
        // such as 0.8.1 throws NumberFormatException and falls back to 0.5. Values outside 0 to 1
        // are returned as read.
        Pattern confidencePattern = Pattern.compile(
                "confidence[\"']?\\s*[:=]\\s*([0-9.]+)",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = confidencePattern.matcher(text);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException e) {
                logger.debug("Failed to parse confidence: {}", matcher.group(1));
            }
        }

        return 0.5; // Default confidence
    }

    /**
     * Create fallback result for tree search
     */
    private static ReasoningResult.TreeSearchResult createFallbackResult(String thinking, List<String> nodeIds) {
        return new ReasoningResult.TreeSearchResult(thinking, nodeIds);
    }

    /**
     * Create fallback enhanced result
     */
    private static ReasoningResult.EnhancedReasoningResult createFallbackEnhancedResult(String thinking,
            List<String> nodeIds) {
        // Defaults used whenever the JSON cannot be used: query type other and confidence 0.3, the
        // same low score parseQueryClassification gives an OTHER classification.
        ReasoningResult.EnhancedReasoningResult result = new ReasoningResult.EnhancedReasoningResult();
        result.setThinking(thinking);
        result.setNodeList(nodeIds);
        result.setQueryType("other");
        result.setConfidence(0.3);
        return result;
    }

    /**
     * Create fallback hierarchical result
     */
    private static ReasoningResult.HierarchicalReasoningResult createFallbackHierarchicalResult(String thinking,
            List<String> nodeIds) {
        ReasoningResult.HierarchicalReasoningResult result = new ReasoningResult.HierarchicalReasoningResult();
        result.setThinking(thinking);
        result.setSelectedNodes(nodeIds);
        result.setNeedDeeperSearch(false);
        return result;
    }

    /**
     * Validate node IDs format
     */
    public static boolean isValidNodeId(String nodeId) {
        // Requires exactly four digits 0-9 and nothing else, so a padded ID such as " 0001" or a
        // quoted one fails.
        return nodeId != null && nodeId.matches("\\d{4}");
    }

    /**
     * Filter valid node IDs from a list
     */
    public static List<String> filterValidNodeIds(List<String> nodeIds) {
        // Keeps input order and duplicates, skips null and malformed entries, and returns an empty
        // list, not null, for null input.
        List<String> validIds = new ArrayList<>();
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                if (isValidNodeId(nodeId)) {
                    validIds.add(nodeId);
                }
            }
        }
        return validIds;
    }
}
