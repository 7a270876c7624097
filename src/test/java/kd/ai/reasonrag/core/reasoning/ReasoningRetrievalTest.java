/*
 * Checks how ReasoningRetrieval shrinks retrieved context that is over a model's context budget.
 * Both tests use one node whose text is far above the 4000-token floor. The first expects the
 * context to be replaced by a summary that fits. The second expects, when no summary fits, a
 * prefix of the original text that stays within the budget.
 */
package kd.ai.reasonrag.core.reasoning;

import static kd.ai.reasonrag.core.reasoning.ReasoningEngineTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;

class ReasoningRetrievalTest {

    /** An unlisted model: its context budget is the 4000-token floor. */
    private static final String MODEL = "test-model";

    /**
     * The tree has one node, so 0000 is the only id that retrieval can select and its text is the
     * whole context.
     */
    private static DocumentStructure tideTable(String text) {
        TreeNode node = node("0000", "Tides", "High tide times");
        node.setText(text);
        DocumentStructure doc = new DocumentStructure("harbor");
        doc.addRootNode(node);
        return doc;
    }

    @Test
    void contextOverTheBudgetIsSummarisedWhenTheSummaryFits() {
        // The 400 repeats push the text well past 4000 tokens, and the closing sentence is what
        // the summarised context is expected to be.
        String text = "Gulls circle over the quay at dawn. ".repeat(400) + "High tide is at noon.";
        ReasoningRetrieval.RetrievalResult result = new ReasoningRetrieval(new LLMClient(), MODEL)
                .performReasoning("When is high tide?", tideTable(text)).join();

        assertEquals(List.of("0000"), result.getSelectedNodeIds());
        assertEquals("High tide is at noon.", result.getRetrievedContext());
        assertTrue(result.isContextTruncated());
        // The original count is taken on the node text alone, and the final count on the
        // replacement sentence.
        assertEquals(TokenUtils.countTokens(text, MODEL), result.getOriginalTokenCount());
        assertTrue(result.getOriginalTokenCount() > 4000);
        assertEquals(TokenUtils.countTokens("High tide is at noon.", MODEL), result.getFinalTokenCount());
    }

    @Test
    void contextOverTheBudgetIsCutWhenTheSummaryDoesNotFit() {
        String text = ("The high tide turns at the harbor wall. ".repeat(500)).trim();
        ReasoningRetrieval.RetrievalResult result = new ReasoningRetrieval(new LLMClient(), MODEL)
                .performReasoning("When is high tide?", tideTable(text)).join();

        assertTrue(result.isContextTruncated());
        assertTrue(result.getOriginalTokenCount() > 4000);
        // The final count must be at or under 3990, which is below the 4000 floor. The context
        // must also be a real prefix of the text, over 1000 characters long.
        assertTrue(result.getFinalTokenCount() <= 3990, "final tokens " + result.getFinalTokenCount());
        assertTrue(text.startsWith(result.getRetrievedContext()));
        assertTrue(result.getRetrievedContext().length() > 1000);
    }
}
