/*
 * STAND-IN for the maker's LLM class in kd.ai.mindstack and the hosted model behind it, neither
 * of which can be had here. generate computes every reply from the prompt it is given, by word
 * matching, for the prompts this project sends (ReasoningPrompt, SummaryGenerator), in the shape
 * their parsers read:
 * - query classification: the listed category sharing the most words with the query, else factual;
 * - tree search (basic, enhanced, hierarchical): the tree nodes whose title, summary or prefix
 *   summary share the most words with the question, as the JSON the template asks for;
 * - node summary: the section's first sentences; document description: one sentence naming the
 *   document and its top sections; context summary: the context's sentences sharing words with
 *   the question; answer: the context's sentences sharing the most words with the question.
 * Words are compared case-insensitively by their first four letters; short and common words are
 * ignored. The model name is kept but does not change the replies.
 */
package kd.ai.mindstack.agent.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.mindstack.data.message.AIMessage;

public class LLM {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MIN_WORD_LENGTH = 3;
    private static final int KEY_LENGTH = 4;
    private static final Set<String> COMMON_WORDS = Set.of(
            "the", "and", "for", "are", "was", "you", "how", "can", "its", "has", "had", "did",
            "not", "but", "all", "any", "what", "which", "does", "this", "that", "with", "from",
            "have", "about", "there", "their", "when", "where", "into", "than", "then", "they",
            "them", "were", "will", "would", "could", "should", "your", "tell");
    private static final Pattern CATEGORY_LINE = Pattern.compile("(?m)^- (\\w+): (.+)$");
    private static final Pattern SEARCH_LEVEL = Pattern.compile("This is a (\\S+) level search");
    private static final String NO_ANSWER = "The context holds no answer to this question.";

    private final String model;

    public LLM(String model) {
        this.model = model;
    }

    public AIMessage generate(String prompt) {
        return new AIMessage(reply(prompt));
    }

    private String reply(String prompt) {
        if (prompt.startsWith("Classify the following query")) {
            return classify(between(prompt, "\nQuery: ", "\n\nClassification (one word):"),
                    categories(prompt));
        }
        if (prompt.startsWith("Please provide a concise summary of the following text section")) {
            return summarizeSection(between(prompt, "':\n\n", "\n\nSummary requirements:"));
        }
        if (prompt.startsWith("Please provide a brief description of the document")) {
            return describeDocument(between(prompt, "titled '", "' based on its structure:"),
                    between(prompt, "based on its structure:\n\n", "\n\nRequirements:"));
        }
        if (prompt.startsWith("Summarize the following context")) {
            Set<String> questionKeys = keys(between(prompt, "\n\nQuestion: ", "\n\nContext: "));
            List<String> matching = new ArrayList<>();
            for (String sentence : sentences(between(prompt, "\n\nContext: ", "\n\nSummary (focused"))) {
                if (overlap(questionKeys, sentence) > 0) {
                    matching.add(sentence);
                }
            }
            return matching.isEmpty() ? NO_ANSWER : String.join(" ", matching);
        }
        if (prompt.startsWith("Answer the question based on the context")) {
            return answer(between(prompt, "\nQuestion: ", "\nContext: "),
                    between(prompt, "\nContext: ", "\n\nProvide a clear, concise answer"));
        }
        if (prompt.contains("\"node_list\"") || prompt.contains("\"selected_nodes\"")) {
            return searchTree(prompt);
        }
        throw new UnsupportedOperationException("The stand-in LLM (" + model
                + ") answers only the prompts of this library");
    }

    // ========== Replies ==========

    private static String classify(String query, Map<String, String> categories) {
        Set<String> queryKeys = keys(query);
        String best = "factual";
        int bestScore = 0;
        for (Map.Entry<String, String> category : categories.entrySet()) {
            int score = overlap(queryKeys, category.getKey() + " " + category.getValue());
            if (score > bestScore) {
                best = category.getKey();
                bestScore = score;
            }
        }
        return best;
    }

    private static Map<String, String> categories(String prompt) {
        Map<String, String> categories = new LinkedHashMap<>();
        Matcher matcher = CATEGORY_LINE.matcher(prompt);
        while (matcher.find()) {
            categories.put(matcher.group(1), matcher.group(2));
        }
        return categories;
    }

    private static String searchTree(String prompt) {
        String query = between(prompt, "Question: ", "\n\nDocument");
        Set<String> queryKeys = keys(query);
        Map<String, Integer> scores = new LinkedHashMap<>();
        scoreNodes(readTree(prompt), queryKeys, scores);

        int best = scores.values().stream().max(Integer::compare).orElse(0);
        List<String> selected = new ArrayList<>();
        for (Map.Entry<String, Integer> score : scores.entrySet()) {
            if (best > 0 && score.getValue() == best) {
                selected.add(score.getKey());
            }
        }
        String thinking = selected.isEmpty()
                ? "No node's title or summary shares a word with the question."
                : "Nodes " + String.join(", ", selected) + " share " + best + " of " + queryKeys.size()
                        + " question words " + queryKeys + " in their title or summary.";

        Map<String, Object> reply = new LinkedHashMap<>();
        Matcher level = SEARCH_LEVEL.matcher(prompt);
        if (level.find()) {
            reply.put("thinking", thinking);
            reply.put("selected_nodes", selected);
            boolean upperLevel = level.group(1).equals("top") || level.group(1).equals("mid");
            reply.put("need_deeper_search", upperLevel && !selected.isEmpty());
        } else if (prompt.contains("\"query_type\"")) {
            Map<String, String> types = new LinkedHashMap<>();
            for (String type : between(prompt, "\"query_type\": \"<", ">\"").split("\\|")) {
                types.put(type, "");
            }
            reply.put("query_type", classify(query, types));
            reply.put("thinking", thinking);
            double confidence = queryKeys.isEmpty() ? 0.0 : (double) best / queryKeys.size();
            reply.put("confidence", Math.round(confidence * 100) / 100.0);
            reply.put("node_list", selected);
        } else {
            reply.put("thinking", thinking);
            reply.put("node_list", selected);
        }
        try {
            return MAPPER.writeValueAsString(reply);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the JSON array of tree nodes that follows the document label of a search prompt.
     */
    private static JsonNode readTree(String prompt) {
        int start = prompt.indexOf('[', Math.max(0, prompt.lastIndexOf("\n\nDocument")));
        try {
            return start < 0 ? MAPPER.createArrayNode() : MAPPER.readTree(prompt.substring(start));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The prompt's tree is not JSON", e);
        }
    }

    private static void scoreNodes(JsonNode nodes, Set<String> queryKeys, Map<String, Integer> scores) {
        for (JsonNode node : nodes) {
            if (node.hasNonNull("node_id")) {
                String fields = node.path("title").asText("") + " " + node.path("summary").asText("")
                        + " " + node.path("prefix_summary").asText("");
                scores.put(node.get("node_id").asText(), overlap(queryKeys, fields));
            }
            scoreNodes(node.path("children"), queryKeys, scores);
        }
    }

    private static String summarizeSection(String text) {
        List<String> sentences = sentences(text);
        if (sentences.isEmpty()) {
            return text.trim();
        }
        return String.join(" ", sentences.subList(0, Math.min(2, sentences.size())));
    }

    private static String describeDocument(String docName, String outline) {
        List<String> sections = new ArrayList<>();
        for (String line : outline.split("\n")) {
            if (line.startsWith("- ")) {
                sections.add(line.substring(2).trim());
            }
        }
        return "The document '" + docName + "' covers " + String.join(", ", sections) + ".";
    }

    private static String answer(String question, String context) {
        Set<String> questionKeys = keys(question);
        List<String> best = new ArrayList<>();
        int bestScore = 0;
        for (String sentence : sentences(context)) {
            int score = overlap(questionKeys, sentence);
            if (score > bestScore) {
                best.clear();
                bestScore = score;
            }
            if (score == bestScore && score > 0) {
                best.add(sentence);
            }
        }
        return best.isEmpty() ? NO_ANSWER : String.join(" ", best);
    }

    // ========== Text helpers ==========

    /**
     * The text between the first start marker and the first end marker after it; the rest of the
     * prompt when the end marker is missing, and "" when the start marker is.
     */
    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to >= 0 ? text.substring(from, to) : text.substring(from);
    }

    /**
     * The sentences of Markdown text, leaving out header lines and code fences.
     */
    private static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("```")) {
                continue;
            }
            for (String sentence : trimmed.split("(?<=[.!?])\\s+")) {
                sentences.add(sentence);
            }
        }
        return sentences;
    }

    private static Set<String> keys(String text) {
        Set<String> keys = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= MIN_WORD_LENGTH && !COMMON_WORDS.contains(word)) {
                keys.add(word.substring(0, Math.min(KEY_LENGTH, word.length())));
            }
        }
        return keys;
    }

    private static int overlap(Set<String> queryKeys, String text) {
        Set<String> textKeys = keys(text);
        int count = 0;
        for (String key : queryKeys) {
            if (textKeys.contains(key)) {
                count++;
            }
        }
        return count;
    }
}
