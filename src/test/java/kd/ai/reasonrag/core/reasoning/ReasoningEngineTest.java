/*
 * Runs ReasoningEngine against CountingClient, which records each prompt before passing the call
 * on to LLMClient. The first test covers the priority order of the three strategies, a failed
 * lookup by name, a lookup that ignores case, automatic choice after query classification, and
 * running all strategies together. The second builds a tree large enough that the engine is
 * expected to pick Hierarchical and search it level by level. The recorded prompts show how many
 * model calls each path makes and what each deeper level is told.
 */
package kd.ai.reasonrag.core.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;

class ReasoningEngineTest {

    /**
     * Used three times over as each boathouse node's summary, so the second test's tree is large
     * in tokens.
     */
    private static final String FILLER = "Ropes, sails and anchors are stored in the boathouse beside the jetty. ";

    /** Keeps the prompts sent, then lets the stand-in answer them. */
    static class CountingClient extends LLMClient {
        /**
         * Holds every prompt in call order; tests read its size to count model calls and index
         * into it to inspect a given call.
         */
        final List<String> prompts = new ArrayList<>();

        @Override
        public AIMessage chatCompletion(String model, String prompt) {
            prompts.add(prompt);
            // The prompt goes on unchanged, so each reply is whatever LLMClient itself returns.
            return super.chatCompletion(model, prompt);
        }
    }

    /**
     * Sets only id, title and summary, leaving text and children null; other test classes import
     * it statically.
     */
    static TreeNode node(String id, String title, String summary) {
        TreeNode node = new TreeNode();
        node.setNodeId(id);
        node.setTitle(title);
        node.setSummary(summary);
        return node;
    }

    private static DocumentStructure smallDoc() {
        DocumentStructure doc = new DocumentStructure("harbor");
        TreeNode root = node("0000", "Harbor", "The harbor");
        root.addChild(node("0001", "Mooring fees", "Mooring costs 20 euros a night"));
        root.addChild(node("0002", "Fuel dock", "Diesel is sold on the fuel dock"));
        doc.addRootNode(root);
        return doc;
    }

    @Test
    void strategiesRunByPriorityByNameAndAllTogether() {
        CountingClient client = new CountingClient();
        ReasoningEngine engine = new ReasoningEngine(client, "gpt-4o");
        // Strategy names come back in priority order.
        assertEquals(List.of("Hierarchical", "Enhanced", "Standard"), engine.getAvailableStrategies());

        // An unknown name fails inside executeReasoning itself, before join and before any prompt
        // is sent. The exception is a RuntimeException whose cause is IllegalArgumentException.
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> engine.executeReasoning("Mooring fees?", smallDoc(), "Fastest"));
        assertInstanceOf(IllegalArgumentException.class, unknown.getCause());
        assertEquals(0, client.prompts.size());

        // The lookup ignores case, since "enhanced" finds Enhanced, and getStrategyUsed reports
        // the name as the caller gave it. This run sends exactly two prompts.
        ReasoningEngine.ReasoningExecutionResult byName = engine
                .executeReasoning("What does mooring cost?", smallDoc(), "enhanced").join();
        assertEquals("enhanced", byName.getStrategyUsed());
        assertEquals(List.of("0001"), byName.getResult().getNodeList());
        assertTrue(byName.getStats().isSuccessful());
        assertEquals(2, client.prompts.size());

        // With no name given, the overview question is classified as OVERVIEW and sent to
        // Enhanced, which is reported under its own capitalised name.
        ReasoningEngine.ReasoningExecutionResult classified = engine
                .executeReasoning("Give an overview of the fuel dock", smallDoc()).join();
        assertEquals(ReasoningResult.QueryClassification.QueryType.OVERVIEW,
                classified.getClassification().getType());
        assertEquals("Enhanced", classified.getStrategyUsed());
        assertEquals(List.of("0002"), classified.getResult().getNodeList());

        // The result has one entry per strategy, in priority order, and each entry selects only
        // 0001.
        List<ReasoningEngine.ReasoningExecutionResult> all = engine
                .executeMultipleStrategies("What does mooring cost?", smallDoc()).join();
        assertEquals(List.of("Hierarchical", "Enhanced", "Standard"),
                all.stream().map(ReasoningEngine.ReasoningExecutionResult::getStrategyUsed)
                        .collect(Collectors.toList()));
        assertTrue(all.stream().allMatch(r -> r.getResult().getNodeList().equals(List.of("0001"))));
    }

    @Test
    void largeTreeGoesThroughTheHierarchicalLevels() {
        DocumentStructure doc = new DocumentStructure("coast");
        // Thirty boathouse roots with four sheds each use ids 0100 to 0394. Together with the
        // lighthouse branch 0001 to 0003 the tree holds 153 nodes.
        for (int i = 0; i < 30; i++) {
            TreeNode root = node(String.format("%04d", 100 + i * 10), "Boathouse " + i, FILLER.repeat(3));
            for (int j = 1; j <= 4; j++) {
                root.addChild(node(String.format("%04d", 100 + i * 10 + j), "Shed " + j, FILLER.repeat(3)));
            }
            doc.addRootNode(root);
        }
        TreeNode care = node("0001", "Lighthouse care", "Looking after the tower");
        TreeNode steps = node("0002", "Lighthouse maintenance steps", "Yearly work on the tower");
        steps.addChild(node("0003", "Lamp maintenance", "The lamp is cleaned monthly"));
        care.addChild(steps);
        doc.addRootNode(care);

        CountingClient client = new CountingClient();
        ReasoningEngine.ReasoningExecutionResult result = new ReasoningEngine(client, "gpt-4o")
                .executeReasoning("Explain the detailed process of lighthouse maintenance", doc).join();

        assertEquals("Hierarchical", result.getStrategyUsed());
        // This run makes four model calls, and the thinking text must name levels 1, 2 and 3.
        assertEquals(4, client.prompts.size());
        String thinking = result.getResult().getThinking();
        assertTrue(thinking.contains("Level 1: ") && thinking.contains("Level 2: ") && thinking.contains("Level 3: "),
                thinking);
        // The final list holds 0001 and 0002 but not the lamp node 0003.
        assertEquals(List.of("0001", "0002"), result.getResult().getNodeList());
        // Deeper levels are told what the levels above them selected.
        assertTrue(client.prompts.get(2).split("Question: ")[0].contains("(0001)"), client.prompts.get(2));
        // Splitting at "Question: " keeps only the text before the question, so the ids are found
        // in the level context and not in the question. The third prompt carries (0001) and the
        // fourth carries (0001, 0002).
        assertTrue(client.prompts.get(3).split("Question: ")[0].contains("(0001, 0002)"), client.prompts.get(3));
    }
}
