/*
 * Turns tree nodes into short texts by asking the LLM client for a summary only when a node's text
 * reaches a token threshold. Shorter text is kept as it is, and any model failure falls back to
 * the original text. generateSummariesForStructure flattens the tree depth-first and computes each
 * node's result. It then writes the result back as a prefix summary on nodes with children or as a
 * summary on leaves, changing the caller's nodes in place. generateDocumentDescription sends the
 * model an outline of root titles and small child lists and yields null on failure. Although
 * futures are returned, all model calls run on the calling thread before the future is created.
 */
package kd.ai.reasonrag.markdown.summary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kd.ai.reasonrag.core.llm.LLMClient;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates summaries for tree nodes
 */
public class SummaryGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SummaryGenerator.class);

    private final LLMClient llmClient;
    /**
     * Created with five threads for each instance and stopped through shutdown, which callers
     * invoke once they are done with the generator.
     */
    private final ExecutorService executorService;

    /**
     * Constructor
     */
    public SummaryGenerator(LLMClient llmClient) {
        this.llmClient = llmClient;
        // 线程池
        this.executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Generate summary for a single node
     * @param node The tree node
     * @param summaryTokenThreshold Token threshold for summary generation
     * @return Future containing the summary
     */
    public CompletableFuture<String> getNodeSummary(TreeNode node, int summaryTokenThreshold,String model) {
        // doGetNodeSummary runs here, before the completed future is built, so the caller waits
        // for any LLM call even though the return type is a future.
        return CompletableFuture.completedFuture(doGetNodeSummary(node, summaryTokenThreshold,model));
    }

    /**
     * Blank or null text returns "" at once, with no token counting and no model call.
     */
    private String doGetNodeSummary(TreeNode node, int summaryTokenThreshold,String model) {
        String nodeText = node.getText();
        if (nodeText == null || nodeText.trim().isEmpty()) {
            return "";
        }
        //计算 表达式中内容的token数
        int numTokens =TokenUtils.countTokens(nodeText,model);


        // The comparison is strict and counts tokens for the given model. With a threshold of 200,
        // text of 150 tokens is returned unchanged, while text of exactly 200 tokens goes to the
        // LLM.
        if (numTokens < summaryTokenThreshold) {
            logger.debug("Node '{}' text is short enough ({} tokens), using original text", 
                    node.getTitle(), numTokens);
            return nodeText;
        } else {
            logger.debug("Generating summary for node '{}' ({} tokens)", 
                    node.getTitle(), numTokens);
            return generateNodeSummary(node,model);
        }
    }

    /**
     * Generate summary using LLM
     */
    private String generateNodeSummary(TreeNode node, String model) {
        String prompt = createSummaryPrompt(node);
        
        // Failures never reach the caller. A null reply, the exact reply "Error" or any exception
        // all return the node's own text, so a node that reached this point never gets a null
        // summary.
        try {
            String summary = llmClient.chatCompletion(model,prompt).getText();
            
            if (summary != null && !summary.equals("Error")) {
                logger.debug("Generated summary for node '{}': {} characters", 
                        node.getTitle(), summary.length());
                return summary;
            } else {
                logger.warn("Failed to generate summary for node '{}', using original text", 
                        node.getTitle());
                return node.getText();
            }
        } catch (Exception e) {
            logger.error("Error generating summary for node '{}': {}", 
                    node.getTitle(), e.getMessage());
            return node.getText();
        }
    }

    /**
     * Create prompt for summary generation
     */
    private String createSummaryPrompt(TreeNode node) {
        // Embeds the section title and its full text into a fixed instruction, so prompt size
        // grows with the node's own text. Children's text is not included.
        return String.format(
            "Please provide a concise summary of the following text section titled '%s':\n\n%s\n\n" +
            "Summary requirements:\n" +
            "- Keep it concise but informative\n" +
            "- Capture the main points and key information\n" +
            "- Maintain the technical accuracy\n" +
            "- Limit to 2-3 sentences if possible\n\n" +
            "Summary:",
            node.getTitle(),
            node.getText()
        );
    }

    /**
     * Generate summaries for all nodes in the tree structure
     * @param structure The tree structure
     * @param summaryTokenThreshold Token threshold for summary generation
     * @return Future containing the updated structure with summaries
     */
    public CompletableFuture<List<TreeNode>> generateSummariesForStructure(
            List<TreeNode> structure, int summaryTokenThreshold, String model) {

        logger.info("Starting summary generation for tree structure");
        
        // Collect all nodes
        List<TreeNode> allNodes = new ArrayList<>();
        // Pre-order collection: each parent comes before its children, and every node in the tree
        // is summarized once.
        collectAllNodes(structure, allNodes);
        
        logger.info("Generating summaries for {} nodes", allNodes.size());
        
        // Create futures for each node summary generation
        List<CompletableFuture<NodeSummaryResult>> summaryTasks = allNodes.stream()
                .map(node -> getNodeSummary(node, summaryTokenThreshold,model)
                        .thenApply(summary -> new NodeSummaryResult(node, summary)))
                .collect(Collectors.toList());
        
        // Wait for all summaries to complete
        CompletableFuture<Void> allSummaries = CompletableFuture.allOf(
                summaryTasks.toArray(new CompletableFuture[0]));
        
        // Every task is already complete, so allOf finishes at once and this callback runs
        // straight away on the calling thread.
        return allSummaries.thenApply(v -> {
            // Apply summaries to nodes
            for (CompletableFuture<NodeSummaryResult> task : summaryTasks) {
                try {
                    // get does not block here. An exception for one node is logged and the loop
                    // moves on, so that node keeps its previous fields while the others are still
                    // updated.
                    NodeSummaryResult result = task.get();
                    TreeNode node = result.getNode();
                    String summary = result.getSummary();
                    
                    // A parent's prefix summary comes from its own text only, not from its
                    // descendants' text or summaries.
                    if (node.hasChildren()) {
                        node.setPrefixSummary(summary);
                        logger.debug("Set prefix summary for parent node: {}", node.getTitle());
                    } else {
                        node.setSummary(summary);
                        logger.debug("Set summary for leaf node: {}", node.getTitle());
                    }
                } catch (Exception e) {
                    logger.error("Error applying summary: {}", e.getMessage());
                }
            }
            
            logger.info("Summary generation completed for {} nodes", allNodes.size());
            // Returns the same list instance the caller passed in, now with summary fields set on
            // its nodes.
            return structure;
        });
    }

    /**
     * Collect all nodes in the tree
     */
    private void collectAllNodes(List<TreeNode> nodes, List<TreeNode> collector) {
        // A null list adds nothing. Roots A (with children B and C) and D produce A, B, C, D.
        if (nodes == null) return;
        
        for (TreeNode node : nodes) {
            collector.add(node);
            if (node.hasChildren()) {
                collectAllNodes(node.getChildren(), collector);
            }
        }
    }

    /**
     * Generate a brief description of the document
     * @param docName Document name
     * @param structure Tree structure
     * @return Future containing the description
     */
    public CompletableFuture<String> generateDocumentDescription(String docName, 
            List<TreeNode> structure,String model) {
        return CompletableFuture.completedFuture(
                doGenerateDocumentDescription( docName, structure,model)
        );
    }

    private String doGenerateDocumentDescription(String docName, List<TreeNode> structure,String model) {
        // Create a condensed version of the structure for description generation
        StringBuilder structureOverview = new StringBuilder();
        // The structure must not be null. Only root titles, and sometimes their direct children,
        // go into the outline, never node text.
        for (TreeNode root : structure) {
            structureOverview.append("- ").append(root.getTitle()).append("\n");

            // Add first level children if available
            if (root.hasChildren() && root.getChildren().size() <= 5) {
                // Children are listed only for a root with at most five of them. A root with six
                // children contributes just its own title line.
                for (TreeNode child : root.getChildren()) {
                    structureOverview.append("  - ").append(child.getTitle()).append("\n");
                }
            }
        }



        String prompt = String.format(
            "Please provide a brief description of the document titled '%s' based on its structure:\n\n%s\n\n" +
            "Requirements:\n" +
            "- 1-2 sentences describing what this document covers\n" +
            "- Keep it professional and informative\n" +
            "- Focus on the main topic and scope\n\n" +
            "Description:",
            docName,
            structureOverview.toString()
        );
        // Unlike node summaries, there is no text to fall back on here, so a null or "Error" reply
        // or an exception yields null.
        try {
            String description = llmClient.chatCompletion(model,prompt).getText();

            if (description != null && !description.equals("Error")) {
                logger.info("Generated document description for: {}", docName);
                return description;
            } else {
                logger.warn("Failed to generate document description for: {}", docName);
                return null;
            }
        } catch (Exception e) {
            logger.error("Error generating document description: {}", e.getMessage());
            return null;
        }

    }

    /**
     * Shutdown the executor service
     */
    public void shutdown() {
        // The guard makes repeated calls harmless. shutdown lets tasks already running finish but
        // accepts no new ones.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            logger.info("Summary generator executor service shutdown");
        }
    }

    /**
     * Result holder for node summary generation
     */
    private static class NodeSummaryResult {
        /**
         * Pairs a node with its computed text, so the apply step knows which node and which field
         * to write to.
         */
        private final TreeNode node;
        private final String summary;
        
        public NodeSummaryResult(TreeNode node, String summary) {
            this.node = node;
            this.summary = summary;
        }
        
        public TreeNode getNode() {
            return node;
        }
        
        public String getSummary() {
            return summary;
        }
    }
}
