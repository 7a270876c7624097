/*
 * Tests how ReasoningPrompt fills its templates and how ReasoningParser reads model replies.
 * Prompts must carry the query, the tree as pretty-printed JSON and a level label. Tree-search
 * replies are read from plain JSON, from fenced JSON, from JSON inside prose, or from loose text
 * with bare ids. A reply that fails validation falls back to a marker thinking text, and
 * classification looks only at the first word of the reply.
 */
package kd.ai.reasonrag.core.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.reasoning.ReasoningResult.QueryClassification.QueryType;

class ReasoningParserTest {

    @Test
    void promptsCarryTheQueryTreeAndLevel() {
        DocumentStructure doc = new DocumentStructure("doc");
        doc.addRootNode(ReasoningEngineTest.node("0007", "Fees", "fee list"));

        String prompt = ReasoningPrompt.buildEnhancedReasoningPrompt("What are the fees?", doc);
        assertTrue(prompt.contains("Question: What are the fees?"));
        // The " : " spacing comes from Jackson's pretty printer, so the tree is placed in the
        // prompt as indented JSON.
        assertTrue(prompt.contains("\"node_id\" : \"0007\""));
        assertTrue(prompt.contains("\"query_type\""));
        // No template placeholder may survive substitution.
        assertFalse(prompt.contains("{query}") || prompt.contains("{tree_structure}"));

        // Level 2 is labelled mid, and the extra guidance string appears in the prompt.
        String level = ReasoningPrompt.buildHierarchicalPrompt("q", doc, 2, "Look closer.");
        assertTrue(level.contains("This is a mid level search.") && level.contains("(Level mid)"));
        assertTrue(level.contains("Look closer."));
    }

    @Test
    void treeSearchRepliesAreReadFromJsonFencesProseOrBareIds() {
        String json = "{\"thinking\": \"fees\", \"node_list\": [\"0001\", \"0002\"]}";
        ReasoningResult.TreeSearchResult clean = ReasoningParser.parseTreeSearchResult(json);
        assertEquals("fees", clean.getThinking());
        assertEquals(List.of("0001", "0002"), clean.getNodeList());

        // Both the json fence and the surrounding prose are stripped to reach the same object.
        assertEquals(List.of("0001", "0002"),
                ReasoningParser.parseTreeSearchResult("```json\n" + json + "\n```").getNodeList());
        assertEquals(List.of("0001", "0002"),
                ReasoningParser.parseTreeSearchResult("Here you go: " + json + " Hope it helps.").getNodeList());

        // With no JSON object present, thinking comes from the quoted "thinking" entry and the ids
        // from four-digit tokens, quoted or bare. The repeated 0003 is kept once, in first-seen
        // order.
        ReasoningResult.TreeSearchResult bare = ReasoningParser.parseTreeSearchResult(
                "\"thinking\": \"pick these\", nodes 0003, \"0012\" and 0003");
        assertEquals("pick these", bare.getThinking());
        assertEquals(List.of("0003", "0012"), bare.getNodeList());

        // An empty node_list counts as a failed parse. Blank input gets its own "Empty response"
        // message.
        ReasoningResult.TreeSearchResult none = ReasoningParser.parseTreeSearchResult("{\"node_list\": []}");
        assertEquals("Fallback parsing failed", none.getThinking());
        assertTrue(none.getNodeList().isEmpty());
        assertEquals("Empty response", ReasoningParser.parseTreeSearchResult("  ").getThinking());

        // Only exact four-digit ids pass, so " 0002" with its leading space and the five-digit
        // "12345" are both dropped.
        assertEquals(List.of("0001"), ReasoningParser.filterValidNodeIds(List.of("0001", " 0002", "12345")));
    }

    @Test
    void invalidEnhancedAndHierarchicalRepliesFallBack() {
        // A confidence of 1.5 fails validation. The fallback still keeps query_type, confidence
        // and nodes, and only replaces thinking with "Fallback parsing".
        ReasoningResult.EnhancedReasoningResult enhanced = ReasoningParser.parseEnhancedReasoningResult(
                "{\"query_type\": \"comparison\", \"thinking\": \"t\", \"confidence\": 1.5, \"node_list\": [\"0004\"]}");
        assertEquals("Fallback parsing", enhanced.getThinking());
        assertEquals("comparison", enhanced.getQueryType());
        assertEquals(1.5, enhanced.getConfidence());
        assertEquals(List.of("0004"), enhanced.getNodeList());

        ReasoningResult.EnhancedReasoningResult valid = ReasoningParser.parseEnhancedReasoningResult(
                "{\"query_type\": \"overview\", \"thinking\": \"t\", \"confidence\": 0.8, \"node_list\": [\"0004\"]}");
        assertEquals("t", valid.getThinking());
        // A confidence of 0.8 passes validation and counts as high confidence.
        assertTrue(valid.isHighConfidence());

        // Without need_deeper_search the reply is invalid. Its selected nodes survive, and
        // need_deeper_search reads as false.
        ReasoningResult.HierarchicalReasoningResult hierarchical = ReasoningParser.parseHierarchicalResult(
                "{\"thinking\": \"t\", \"selected_nodes\": [\"0005\"]}");
        assertEquals("Invalid parsed result", hierarchical.getThinking());
        assertEquals(List.of("0005"), hierarchical.getSelectedNodes());
        assertFalse(hierarchical.getNeedDeeperSearch());

        // An empty selected_nodes list is still valid when need_deeper_search is present, so the
        // reply's own thinking is kept.
        ReasoningResult.HierarchicalReasoningResult empty = ReasoningParser.parseHierarchicalResult(
                "{\"thinking\": \"t\", \"selected_nodes\": [], \"need_deeper_search\": false}");
        assertEquals("t", empty.getThinking());
    }

    @Test
    void classificationReadsTheFirstWord() {
        // "Comparison" matches whatever its case and gets 0.8 confidence.
        ReasoningResult.QueryClassification comparison =
                ReasoningParser.parseQueryClassification("Comparison of two plans");
        assertEquals(QueryType.COMPARISON, comparison.getType());
        assertEquals(0.8, comparison.getConfidence());

        // The first word "Factual." with its period maps to OTHER at 0.3, and empty input gets
        // 0.0.
        ReasoningResult.QueryClassification punctuated = ReasoningParser.parseQueryClassification("Factual.");
        assertEquals(QueryType.OTHER, punctuated.getType());
        assertEquals(0.3, punctuated.getConfidence());
        assertEquals(0.0, ReasoningParser.parseQueryClassification("").getConfidence());
    }
}
