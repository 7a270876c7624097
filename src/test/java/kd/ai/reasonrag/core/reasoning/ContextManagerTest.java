/*
 * Exercises ContextManager's tree reshaping on the four-node tree that doc() builds. The tests
 * cover cutting the tree to a token budget, copying it to a fixed depth, removing fields, mapping
 * ids to nodes and joining node texts in a given order. Each test builds its own tree, and some
 * also check that the source keeps its text, ids and order.
 */
package kd.ai.reasonrag.core.reasoning;

import static kd.ai.reasonrag.core.reasoning.ReasoningEngineTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;
import kd.ai.reasonrag.markdown.tree.TreeBuilder;

class ContextManagerTest {

    /** Roots 0000 (child 0001 with child 0002) and 0003, each with text and a summary. */
    private static DocumentStructure doc() {
        TreeNode a = node("0000", "Alpha", "alpha summary");
        TreeNode b = node("0001", "Beta", "beta summary");
        TreeNode c = node("0002", "Gamma", "gamma summary");
        TreeNode d = node("0003", "Delta", "delta summary");
        a.setText("alpha text");
        // Padding on Beta and a blank Gamma let the tests check that joined context is trimmed and
        // that blank text is skipped.
        b.setText("  beta text  ");
        c.setText("   ");
        d.setText("delta text");
        b.addChild(c);
        a.addChild(b);
        DocumentStructure doc = new DocumentStructure("doc");
        doc.addRootNode(a);
        doc.addRootNode(d);
        return doc;
    }

    /**
     * Lists the ids in pre-order to compare tree shapes; for doc() the list is 0000, 0001, 0002,
     * 0003.
     */
    private static List<String> ids(DocumentStructure doc) {
        return doc.getAllNodes().stream().map(TreeNode::getNodeId).collect(Collectors.toList());
    }

    @Test
    void truncatesToATokenBudgetAndCutsByDepth() {
        DocumentStructure doc = doc();
        // A 1000-token budget fits all four nodes, so nothing is cut, but the returned copy still
        // has no text.
        ContextManager.ContextResult all = ContextManager.dynamicContextTruncation(doc, 1000, "gpt-4o");
        assertFalse(all.isTruncated());
        assertEquals(ids(doc), ids(all.getStructure()));
        assertNull(all.getStructure().findNodeById("0000").getText());

        // Alpha's cost is counted on its title, id and summary joined with no separator. A budget
        // one token above that keeps Alpha and drops Beta, Gamma and Delta, and the reported token
        // count is Alpha's cost alone.
        int alphaCost = TokenUtils.countTokens("Alpha0000alpha summary", "gpt-4o");
        ContextManager.ContextResult cut = ContextManager.dynamicContextTruncation(doc, alphaCost + 1, "gpt-4o");
        assertTrue(cut.isTruncated());
        assertEquals(List.of("0000"), ids(cut.getStructure()));
        assertEquals(alphaCost, cut.getTokens());
        // The kept root ends with an empty children list, not null.
        assertTrue(cut.getStructure().getStructure().get(0).getChildren().isEmpty());

        // Depth 1 keeps only the two roots. Depth 2 adds 0001 and leaves its children null, so
        // 0002 is gone.
        DocumentStructure top = ContextManager.buildHierarchicalContext(doc, 1);
        assertEquals(List.of("0000", "0003"), ids(top));
        DocumentStructure two = ContextManager.buildHierarchicalContext(doc, 2);
        assertEquals(List.of("0000", "0001", "0003"), ids(two));
        assertNull(two.findNodeById("0001").getChildren());
    }

    @Test
    void removesFieldsWithoutTouchingTheSource() {
        DocumentStructure doc = doc();
        DocumentStructure noText = ContextManager.removeTextFields(doc);
        assertEquals(ids(doc), ids(noText));
        // Text is cleared on every node, nested ones too, while summaries stay and the source
        // keeps its own text.
        assertTrue(noText.getAllNodes().stream().allMatch(n -> n.getText() == null && n.getSummary() != null));
        assertEquals("alpha text", doc.findNodeById("0000").getText());

        DocumentStructure noSummary = ContextManager.removeFields(doc, Set.of("summary"));
        assertNull(noSummary.findNodeById("0002").getSummary());
        // Removing only the summary leaves Gamma's blank text exactly as it was.
        assertEquals("   ", noSummary.findNodeById("0002").getText());

        // createCleanCopy drops text on nested nodes as well as on the root it is called on.
        TreeNode copy = doc.getStructure().get(0).createCleanCopy();
        assertNull(copy.findNodeById("0001").getText());
        assertEquals("beta summary", copy.findNodeById("0001").getSummary());

        // cleanTreeForOutput works the other way here: text stays, untrimmed, summaries go, and a
        // leaf keeps null children.
        List<TreeNode> output = TreeBuilder.cleanTreeForOutput(doc.getStructure());
        TreeNode beta = output.get(0).getChildren().get(0);
        assertEquals("  beta text  ", beta.getText());
        assertNull(beta.getSummary());
        assertNull(beta.getChildren().get(0).getChildren());
    }

    @Test
    void mapsIdsToNodesAndJoinsTheirTexts() {
        DocumentStructure doc = doc();
        // The map holds every node, nested ones included, and its values are the tree's own
        // objects.
        Map<String, TreeNode> map = ContextManager.createNodeMapping(doc);
        assertEquals(4, map.size());
        assertSame(doc.findNodeById("0002"), map.get("0002"));

        // The joined order follows the id list, not the tree, so 0003 comes first. The unknown id
        // 9999 and the blank text of 0002 are skipped, and Beta's padded text is trimmed before
        // the blank-line join.
        assertEquals("delta text\n\nbeta text",
                ContextManager.buildContext(Arrays.asList("0003", "9999", "0002", "0001"), map));
        // Building the context leaves the source's titles, lookups and pre-order ids unchanged.
        assertEquals("Gamma", doc.findNodeById("0002").getTitle());
        assertNull(doc.findNodeById("0004"));
        assertEquals(List.of("0000", "0001", "0002", "0003"), ids(doc));
    }
}
