/*
 * Turns a flat, document-ordered list of markdown headings into a nested tree and provides the
 * passes that prepare and export it. updateNodeListWithTextTokenCount stores on each node the
 * token count of its own text plus all its descendants' text. treeThinking reads those stored
 * counts, folds the descendants of any node under a minimum into that node and drops them from the
 * list. buildTreeFromNodes links nodes by level with a stack and numbers them, and
 * cleanTreeForOutput copies a subset of fields recursively. Every pass relies on a node's
 * descendants being the unbroken run of deeper-level entries right after it.
 */
package kd.ai.reasonrag.markdown.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import kd.ai.reasonrag.core.model.MarkdownNode;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for constructing hierarchical tree structure from markdown nodes
 */
public class TreeBuilder {

    private static final Logger logger = LoggerFactory.getLogger(TreeBuilder.class);

    /**
     * Build tree structure from flat markdown node list
     * @param nodeList Flat list of markdown nodes
     * @return Hierarchical tree structure
     */
    public static List<TreeNode> buildTreeFromNodes(List<MarkdownNode> nodeList) {
        if (nodeList == null || nodeList.isEmpty()) {
            return new ArrayList<>();
        }
        
        // Holds the chain from the current root down to the latest node, with levels strictly
        // increasing from bottom to top.
        Stack<NodeLevel> stack = new Stack<>();
        List<TreeNode> rootNodes = new ArrayList<>();
        int nodeCounter = 1;
        
        logger.info("Building tree from {} markdown nodes", nodeList.size());
        
        for (MarkdownNode node : nodeList) {
            int currentLevel = node.getLevel();
            
            // Create tree node
            TreeNode treeNode = new TreeNode();
            treeNode.setTitle(node.getTitle());
            // Ids are assigned in input order and zero-padded to four digits ("0001", "0002", and
            // so on). From 10000 on, the format simply prints all the digits.
            treeNode.setNodeId(String.format("%04d", nodeCounter));
            treeNode.setText(node.getText());
            treeNode.setLineNumber(node.getLineNumber());
            treeNode.setChildren(new ArrayList<>());
            
            nodeCounter++;
            
            // Pop stack until we find the parent level
            while (!stack.isEmpty() && stack.peek().getLevel() >= currentLevel) {
                stack.pop();
            }
            
            // After popping every entry at the same or a deeper level, the top is the nearest
            // earlier shallower heading. Levels 1, 2, 2, 1 give: root, child of it, sibling child,
            // then a new root once the stack is emptied. A jump from 1 to 3 attaches the level-3
            // node directly under the level-1 one.
            if (stack.isEmpty()) {
                // This is a root node
                rootNodes.add(treeNode);
                logger.debug("Added root node: {}", treeNode.getTitle());
            } else {
                // Add as child to parent
                NodeLevel parent = stack.peek();
                parent.getNode().addChild(treeNode);
                logger.debug("Added child node '{}' to parent '{}'", 
                        treeNode.getTitle(), parent.getNode().getTitle());
            }
            
            // Push current node to stack
            stack.push(new NodeLevel(treeNode, currentLevel));
        }
        
        // nodeCounter starts at 1 and is raised once per node, so nodeCounter - 1 is the number of
        // nodes built.
        logger.info("Tree building completed: {} root nodes, {} total nodes", 
                rootNodes.size(), nodeCounter - 1);
        
        return rootNodes;
    }

    /**
     * Update node list with token counts
     * @param nodeList List of markdown nodes
     * @param model GPT model for token counting
     * @return Updated node list with token counts
     */
    public static List<MarkdownNode> updateNodeListWithTextTokenCount(
            List<MarkdownNode> nodeList, String model) {

        // Null or empty input is returned as the same reference, with nothing computed.
        if (nodeList == null || nodeList.isEmpty()) {
            return nodeList;
        }

        // Copy the list so the original list is not modified
        List<MarkdownNode> result = new ArrayList<>(nodeList);

        // Only the list is copied. setTextTokenCount changes the same MarkdownNode objects the
        // caller still holds.
        logger.info("Updating {} nodes with token counts", result.size());

        // Calculate token counts including all sub-nodes (process from bottom up)
        for (int i = result.size() - 1; i >= 0; i--) {
            MarkdownNode currentNode = result.get(i);
            int currentLevel = currentNode.getLevel();

            // Find all children of current node
            List<Integer> childrenIndices = findAllChildren(i, currentLevel, result);

            // Start with current node's text
            String nodeText = currentNode.getText() != null ? currentNode.getText() : "";
            // The counted text is the node's own text followed by each descendant's text, joined
            // with "\n". Levels 1 "a", 2 "b", 2 "c" count "a\nb\nc" for the first node and only
            // "b" or "c" for the others. Null or empty descendant text adds no separator.
            StringBuilder totalTextBuilder = new StringBuilder(nodeText);

            // Add all children's text
            for (int childIndex : childrenIndices) {
                String childText = result.get(childIndex).getText();
                if (childText != null && !childText.isEmpty()) {
                    totalTextBuilder.append("\n").append(childText);
                }
            }

            String totalText = totalTextBuilder.toString();
            // The count is stored, not the text, so later steps compare thresholds against the
            // whole subtree's size.
            int tokenCount = TokenUtils.countTokens(totalText,model);
            result.get(i).setTextTokenCount(tokenCount);
            logger.debug("Node '{}': {} tokens", currentNode.getTitle(), tokenCount);
        }

        logger.info("Token count update completed");
        return result;
    }

    /**
     * Perform tree thinning for summary generation
     * @param nodeList List of markdown nodes
     * @param minNodeToken Minimum tokens to keep a node separate
     * @param model GPT model for token counting
     * @return Thinned node list
     */
    public static List<MarkdownNode> treeThinking(
            List<MarkdownNode> nodeList, int minNodeToken, String model) {

        if (nodeList == null || nodeList.isEmpty()) {
            return nodeList;
        }

        // Copy the list so the original list is not modified
        List<MarkdownNode> result = new ArrayList<>(nodeList);
        // Holds positions in result, removed together after the loop so indices stay valid while
        // scanning.
        Set<Integer> nodesToRemove = new HashSet<>(16);

        logger.info("Starting tree thinning with minimum token threshold: {}", minNodeToken);

        // Process from bottom up to handle children before parents
        for (int i = result.size() - 1; i >= 0; i--) {
            // Skip if already marked for removal
            if (nodesToRemove.contains(i)) {
                continue;
            }

            MarkdownNode currentNode = result.get(i);
            int currentLevel = currentNode.getLevel();
            // This is the subtree count from updateNodeListWithTextTokenCount, so a node absorbs
            // its descendants only when the whole subtree is under minNodeToken.
            int totalTokens = currentNode.getTextTokenCount();

            // If node is small enough, check if we can merge children
            if (totalTokens < minNodeToken) {
                List<Integer> childrenIndices = findAllChildren(i, currentLevel, result);

                // Collect all children's text
                List<String> childrenTexts = new ArrayList<>();
                for (int childIndex : childrenIndices) {
                    // Bottom-up order means a deeper small node has already absorbed its own
                    // descendants and marked them. Skipping marked ones keeps their text from
                    // being added twice. With levels 1, 2, 3 all small, the level-2 entry takes
                    // the level-3 text, then the level-1 entry takes the merged level-2 text.
                    if (!nodesToRemove.contains(childIndex)) {
                        String childText = result.get(childIndex).getText();
                        if (childText != null && !childText.trim().isEmpty()) {
                            childrenTexts.add(childText);
                        }
                        // Descendants with blank text are marked too, so they disappear even
                        // though they add no text.
                        nodesToRemove.add(childIndex);
                    }
                }

                // Merge children's text into parent
                if (!childrenTexts.isEmpty()) {
                    StringBuilder mergedTextBuilder = new StringBuilder();
                    String parentText = currentNode.getText() != null ? currentNode.getText() : "";
                    mergedTextBuilder.append(parentText);

                    for (String childText : childrenTexts) {
                        // Parts are joined with a blank line unless the text so far already ends
                        // in a newline or is empty. "Intro" + "Body" gives "Intro\n\nBody", while
                        // "Intro\n" + "Body" gives "Intro\nBody".
                        if (mergedTextBuilder.length() > 0 && !mergedTextBuilder.toString().endsWith("\n")) {
                            mergedTextBuilder.append("\n\n");
                        }
                        mergedTextBuilder.append(childText);
                    }

                    String mergedText = mergedTextBuilder.toString();
                    // The token count is recomputed from the merged text rather than kept from the
                    // subtree estimate.
                    result.get(i).setText(mergedText);
                    result.get(i).setTextTokenCount(
                            TokenUtils.countTokens(mergedText, model));

                    logger.debug("Merged {} children into node '{}', new token count: {}",
                            childrenTexts.size(), currentNode.getTitle(),
                            result.get(i).getTextTokenCount());
                }
            }
        }

        // Remove marked nodes in reverse order to maintain indices
        List<Integer> sortedIndicesToRemove = new ArrayList<>(nodesToRemove);
        // Descending order means each removal only shifts entries that are already handled. The
        // int loop variable selects remove(int), which removes by position rather than by value.
        Collections.sort(sortedIndicesToRemove, Collections.reverseOrder());

        for (int index : sortedIndicesToRemove) {
            result.remove(index);
        }

        logger.info("Tree thinning completed: removed {} nodes, {} nodes remaining",
                nodesToRemove.size(), result.size());

        return result;
    }

    /**
     * Find all children of a node based on its level
     * @param parentIndex Index of parent node in the list
     * @param parentLevel Level of parent node
     * @param nodeList Complete node list
     * @return List of child node indices
     */
    private static List<Integer> findAllChildren(int parentIndex, int parentLevel, List<MarkdownNode> nodeList) {
        List<Integer> childrenIndices = new ArrayList<>();

        // Look for children starting from the next index
        for (int i = parentIndex + 1; i < nodeList.size(); i++) {
            int currentLevel = nodeList.get(i).getLevel();

            // If we encounter a node at the same or higher level, we've found all children
            if (currentLevel <= parentLevel) {
                break;
            }

            // This is a child or descendant of the parent
            childrenIndices.add(i);
        }

        return childrenIndices;
    }

    /**
     * Clean tree structure for output by copying only the title, node id,
     * text, line number and children of each node.
     * 
     * @param treeNodes List of tree nodes
     * @return Cleaned tree nodes
     */
    public static List<TreeNode> cleanTreeForOutput(List<TreeNode> treeNodes) {
        // Null or empty input yields a new empty list, never null.
        if (treeNodes == null || treeNodes.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<TreeNode> cleanedNodes = new ArrayList<>(treeNodes.size());
        
        for (TreeNode node : treeNodes) {
            // Summary and prefix summary values are not carried into the copy.
            TreeNode cleanedNode = new TreeNode();
            cleanedNode.setTitle(node.getTitle());
            cleanedNode.setNodeId(node.getNodeId());
            cleanedNode.setText(node.getText()); // Keep text
            
            cleanedNode.setLineNumber(node.getLineNumber());
            
            // Recursively clean children
            if (node.hasChildren()) {
                // setChildren is called only for nodes that have children, so leaf copies keep
                // whatever children field a new TreeNode starts with.
                cleanedNode.setChildren(cleanTreeForOutput(node.getChildren()));
            }
            
            cleanedNodes.add(cleanedNode);
        }
        
        return cleanedNodes;
    }

    /**
     * Helper class to track node level
     */
    private static class NodeLevel {
        /**
         * Keeps the markdown heading level beside the tree node, because buildTreeFromNodes
         * compares stack entries by this level.
         */
        private final TreeNode node;
        private final int level;

        public NodeLevel(TreeNode node, int level) {
            this.node = node;
            this.level = level;
        }

        public TreeNode getNode() { return node; }
        public int getLevel() { return level; }
    }
}
