/*
 * Drives ReasonRagClient end to end on a small Markdown guide. The tests cover indexing files and
 * text into a section tree, the error code for a missing file, code fences, document descriptions,
 * thinning, Standard retrieval, and the RAG answer path. GUIDE nests Booking and Safety under
 * Guide and Deposits under Booking, which gives ids 0000 to 0003 in pre-order. indexGuide builds
 * that tree for the retrieval and RAG tests.
 */
package kd.ai.reasonrag.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.reasonrag.core.config.ReasonRagConfig;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.markdown.MarkdownProcessor;
import kd.ai.reasonrag.sdk.exception.ReasonRagException;
import kd.ai.reasonrag.sdk.model.ReasoningResult;

class ReasonRagClientTest {

    /**
     * Only the last line is repeated twelve times, because repeat binds to that string alone. That
     * makes Safety long enough that its summary is expected to be just its opening line.
     */
    private static final String LONG_SECTION = "## Safety\n\n"
            + "Wear a helmet on every ride. Check the brakes before leaving.\n"
            + "Lights stay on after dark and in heavy rain or fog along the coast road.\n".repeat(12);

    static final String GUIDE = "# Guide\n\nThe guide covers rentals.\n\n"
            + "## Booking\n\nBook a bike at the counter or by phone.\n\n"
            + "### Deposits\n\nA deposit of 50 euros is taken at pickup.\n\n"
            + LONG_SECTION;

    @TempDir
    Path dir;

    /**
     * Each call builds a new client, and the builder is passed open so each test can set its own
     * options.
     */
    private static ReasonRagClient client(ReasonRagSdkConfig.Builder builder) throws ReasonRagException {
        return new ReasonRagClient(builder.build());
    }

    /**
     * keepText decides whether node text survives indexing; the retrieval and RAG tests pass true
     * because their context is read from that text.
     */
    static DocumentStructure indexGuide(boolean keepText) throws ReasonRagException {
        return client(ReasonRagSdkConfig.builder().addNodeText(keepText))
                .processMarkdownContent(GUIDE, "guide").getDocumentStructure();
    }

    @Test
    void indexesFileIntoNestedSectionsWithIdsAndSummaries() throws Exception {
        Path file = dir.resolve("guide.md");
        Files.writeString(file, GUIDE);

        DocumentStructure doc = client(ReasonRagSdkConfig.builder()).processMarkdownFile(file.toString())
                .getDocumentStructure();

        // The document name is the file name without ".md".
        assertEquals("guide", doc.getDocName());
        TreeNode root = doc.getStructure().get(0);
        assertEquals(List.of("0000", "0001", "0002", "0003"),
                doc.getAllNodes().stream().map(TreeNode::getNodeId).collect(Collectors.toList()));
        assertEquals(List.of("Booking", "Safety"),
                root.getChildren().stream().map(TreeNode::getTitle).collect(Collectors.toList()));
        assertEquals("Deposits", root.getChildren().get(0).getChildren().get(0).getTitle());
        // Default options drop every node's text.
        assertTrue(doc.getAllNodes().stream().allMatch(node -> node.getText() == null));

        // The root's prefix summary is its own header and paragraph before the first subsection,
        // trimmed.
        assertEquals("# Guide\n\nThe guide covers rentals.", root.getPrefixSummary());
        String safetySummary = doc.findNodeById("0003").getSummary();
        assertEquals("Wear a helmet on every ride. Check the brakes before leaving.", safetySummary);

        DocumentStructure withText = client(ReasonRagSdkConfig.builder().addNodeText(true))
                .processMarkdownFile(file.toString()).getDocumentStructure();
        // With text kept, Safety's text is its whole section, header included, trimmed of the
        // final newline.
        assertEquals(LONG_SECTION.trim(), withText.findNodeById("0003").getText());
    }

    @Test
    void missingFileIsAProcessError() throws Exception {
        ReasonRagException e = assertThrows(ReasonRagException.class,
                () -> client(ReasonRagSdkConfig.builder()).processMarkdownFile(dir.resolve("none.md").toString()));
        // A file that cannot be read surfaces as ReasonRagException with code PROCESS_ERROR.
        assertEquals("PROCESS_ERROR", e.getCode());
    }

    @Test
    void indexesMarkdownTextWithFencesDescriptionAndThinning() throws Exception {
        ReasonRagClient plain = client(ReasonRagSdkConfig.builder().addNodeText(true));
        DocumentStructure noHeaders = plain.processMarkdownContent("Only a paragraph.", "notes")
                .getDocumentStructure();
        assertEquals("notes", noHeaders.getDocName());
        // Text with no headers still gives a named document, but one with no structure.
        assertFalse(noHeaders.hasStructure());

        // The "#" line inside the sh fence is code, not a header, and "### Deep" still nests under
        // "# Setup" even though level 2 is skipped.
        String fenced = "# Setup\n\n```sh\n# not a header\n```\n\n### Deep\n\nText.";
        DocumentStructure doc = plain.processMarkdownContent(fenced, "setup").getDocumentStructure();
        assertEquals(2, doc.getAllNodes().size());
        TreeNode setup = doc.getStructure().get(0);
        assertTrue(setup.getText().contains("# not a header"));
        assertEquals("Deep", setup.getChildren().get(0).getTitle());

        DocumentStructure described = client(ReasonRagSdkConfig.builder().addDocDescription(true))
                .processMarkdownContent(GUIDE, "guide").getDocumentStructure();
        // The description is expected to name the document and its root title.
        assertEquals("The document 'guide' covers Guide.", described.getDocDescription());

        // With thinning at a 5000 threshold, the small guide collapses to a single node whose text
        // includes the deposit line.
        DocumentStructure thinned = client(ReasonRagSdkConfig.builder().addNodeText(true).enableThinning(true)
                .thinningThreshold(5000)).processMarkdownContent(GUIDE, "guide").getDocumentStructure();
        assertEquals(1, thinned.getAllNodes().size());
        assertTrue(thinned.getStructure().get(0).getText().contains("A deposit of 50 euros"));

        // MarkdownProcessor is built straight from a ReasonRagConfig here so the test can reach
        // getProcessingStats.
        ReasonRagConfig config = new ReasonRagConfig();
        config.setOpenaiModel("gpt-4o");
        config.setAddNodeText(true);
        MarkdownProcessor processor = new MarkdownProcessor(config);
        MarkdownProcessor.ProcessingStats stats = processor.getProcessingStats(
                processor.processMarkdownContent(fenced, "setup").join());
        assertEquals(1, stats.getRootNodes());
        assertEquals(2, stats.getTotalNodes());
        // The two section texts add up to the input minus two characters, which matches the two
        // newlines before "### Deep" belonging to neither section.
        assertEquals(fenced.length() - 2, stats.getTotalTextLength());
        assertTrue(stats.getTotalTokens() > 0);
    }

    @Test
    void retrievalSelectsTheMatchingSectionAndUsesItsTextAsContext() throws Exception {
        // Standard retrieval picks Deposits and returns that section's text as context.
        // queryWithRetrieval produces no answer.
        ReasoningResult result = client(ReasonRagSdkConfig.builder())
                .queryWithRetrieval("How large is the deposit?", indexGuide(true));

        assertEquals("Standard", result.getStrategyUsed());
        assertEquals(List.of("0002"), result.getSelectedNodeIds());
        assertEquals("### Deposits\n\nA deposit of 50 euros is taken at pickup.", result.getRetrievedContext());
        assertFalse(result.getStats().isContextTruncated());
        assertFalse(result.hasAnswer());
    }

    @Test
    void ragAnswersFromTheContextAndStillAnswersWhenNothingMatches() throws Exception {
        ReasonRagClient client = client(ReasonRagSdkConfig.builder());
        DocumentStructure doc = indexGuide(true);

        // queryWithRAG also streams an answer; for the helmet question the answer is the first
        // sentence of the Safety section.
        ReasoningResult answered = client.queryWithRAG("Must I wear a helmet?", doc);
        assertEquals(List.of("0003"), answered.getSelectedNodeIds());
        String answer = answered.getAnswerStream().collect(Collectors.joining());
        assertEquals("Wear a helmet on every ride.", answer);

        // When no node matches, the context is empty but an answer is still produced.
        ReasoningResult unmatched = client.queryWithRAG("Is parking free?", doc);
        assertTrue(unmatched.getSelectedNodeIds().isEmpty());
        assertEquals("", unmatched.getRetrievedContext());
        assertNotEquals("", unmatched.getAnswerStream().collect(Collectors.joining()));
    }
}
