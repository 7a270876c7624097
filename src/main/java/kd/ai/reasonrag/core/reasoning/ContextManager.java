/*
 * Derives reduced copies of a DocumentStructure for prompt building: copies with chosen fields
 * dropped, copies cut to a token budget and copies cut to a depth. It also builds an id-to-node
 * map and joins node texts into one context string for chosen ids. Every reducer builds new
 * DocumentStructure and TreeNode objects and leaves the input tree unchanged, while
 * createNodeMapping keeps references to the original nodes. A typical path is createNodeMapping
 * over the full tree, then buildContext with the ids a search picked. The budget and depth copies
 * keep only title, id, summary and prefix summary per node, never text or positions.
 */
package kd.ai.reasonrag.core.reasoning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.core.model.TreeNode;
import kd.ai.reasonrag.core.utils.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextManager {

    private static final Logger logger = LoggerFactory.getLogger(ContextManager.class);

    /**
     * Used by removeTextFields; "text" is the only key that strips node text.
     */
    private static final Set<String> DEFAULT_REMOVED_FIELDS = new HashSet<>(Collections.singletonList("text"));


    /***
     * 移除结构中的某字段
     */
    public static DocumentStructure removeFields(DocumentStructure structure, Set<String> fieldsToRemove) {
        // Null input gives null. fieldsToRemove must be non-null once any non-null node is
        // processed, since each such node calls contains on it.
        if (structure == null) {
            return null;
        }

        DocumentStructure cleanedStructure = new DocumentStructure();
        cleanedStructure.setDocName(structure.getDocName());
        cleanedStructure.setDocDescription(structure.getDocDescription());

        if (structure.getStructure() != null) {
            // Null roots map to null and stay in the list as null entries, so positions line up
            // with the input.
            List<TreeNode> cleanedNodes = structure.getStructure().stream()
                    .map(node -> removeFieldsFromNode(node, fieldsToRemove))
                    .collect(Collectors.toList());
            cleanedStructure.setStructure(cleanedNodes);
        }

        logger.debug("Removed fields {} from document structure", fieldsToRemove);
        return cleanedStructure;
    }

    public static DocumentStructure removeTextFields(DocumentStructure structure) {
        return removeFields(structure, DEFAULT_REMOVED_FIELDS);
    }

    /**
     * Builds a new node for each input node and always copies title, id, line number and start/end
     * indexes. Only the keys text, summary and prefix_summary are honoured, so any other name in
     * fieldsToRemove has no effect. For example, {"summary"} keeps text and prefix summary but
     * leaves summary unset.
     */
    private static TreeNode removeFieldsFromNode(TreeNode node, Set<String> fieldsToRemove) {
        if (node == null) {
            return null;
        }

        TreeNode cleanedNode = new TreeNode();
        cleanedNode.setTitle(node.getTitle());
        cleanedNode.setNodeId(node.getNodeId());
        cleanedNode.setLineNumber(node.getLineNumber());
        cleanedNode.setStartIndex(node.getStartIndex());
        cleanedNode.setEndIndex(node.getEndIndex());

        // 只在未指定要移除时才保留字段
        if (!fieldsToRemove.contains("text")) {
            cleanedNode.setText(node.getText());
        }
        if (!fieldsToRemove.contains("summary")) {
            cleanedNode.setSummary(node.getSummary());
        }
        if (!fieldsToRemove.contains("prefix_summary")) {
            cleanedNode.setPrefixSummary(node.getPrefixSummary());
        }

        // 递归处理子节点
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            // A node whose children list is null or empty gets no children set on its copy.
            List<TreeNode> cleanedChildren = node.getChildren().stream()
                    .map(child -> removeFieldsFromNode(child, fieldsToRemove))
                    .collect(Collectors.toList());
            cleanedNode.setChildren(cleanedChildren);
        }

        return cleanedNode;
    }


    /**
     * Values are the original nodes, not copies, so edits through the map reach the source tree. A
     * null structure or null root list yields an empty map.
     */
    public static Map<String, TreeNode> createNodeMapping(DocumentStructure structure) {
        Map<String, TreeNode> nodeMap = new HashMap<>();

        if (structure != null && structure.getStructure() != null) {
            for (TreeNode root : structure.getStructure()) {
                collectNodesRecursively(root, nodeMap);
            }
        }

        logger.debug("Created node mapping with {} nodes", nodeMap.size());
        return nodeMap;
    }


    /**
     * Walks the tree in pre-order. A node with a null id is skipped together with its whole
     * subtree, and a repeated id is overwritten by the later node in walk order.
     */
    private static void collectNodesRecursively(TreeNode node, Map<String, TreeNode> nodeMap) {
        if (node == null || node.getNodeId() == null) {
            return;
        }

        nodeMap.put(node.getNodeId(), node);

        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectNodesRecursively(child, nodeMap);
            }
        }
    }

    // 根据文档树搜索的信息获得嵌入的上文内容
    public static String buildContext(List<String> nodeIds, Map<String, TreeNode> nodeMap) {
        // Delegates with a blank line as the separator between parts.
        return buildContext(nodeIds, nodeMap, "\n\n");
    }


    /**
     * Output follows nodeIds order, not tree order, and nodeIds must be non-null. Ids missing from
     * the map and nodes with null or whitespace-only text are skipped, each text is trimmed, and a
     * repeated id is emitted twice. For example, ids [a, b, c] with b unmapped give a's text, the
     * separator, then c's text.
     */
    public static String buildContext(List<String> nodeIds, Map<String, TreeNode> nodeMap, String separator) {
        List<String> contextParts = new ArrayList<>();

        for (String nodeId : nodeIds) {
            TreeNode node = nodeMap.get(nodeId);
            if (node != null && node.getText() != null && !node.getText().trim().isEmpty()) {
                contextParts.add(node.getText().trim());
            }
        }

        String context = String.join(separator, contextParts);
        // Logs the number of requested ids, which can be larger than the number of parts actually
        // joined.
        logger.debug("Built context from {} nodes, total length: {} characters",
                nodeIds.size(), context.length());

        return context;
    }

    /**
     * Fills the budget greedily in pre-order: each root gets whatever budget is left. The loop
     * stops at the first root whose subtree was cut, or once the budget is spent, so later roots
     * are dropped even if they would fit. Null input gives an empty structure, 0 tokens and not
     * truncated.
     */
    public static ContextResult dynamicContextTruncation(DocumentStructure structure, int maxTokens, String model) {
        if (structure == null || structure.getStructure() == null) {
            return new ContextResult(new DocumentStructure(), 0, false);
        }

        DocumentStructure result = new DocumentStructure();
        result.setDocName(structure.getDocName());
        result.setDocDescription(structure.getDocDescription());

        List<TreeNode> truncatedStructure = new ArrayList<>();
        int usedTokens = 0;
        boolean truncated = false;

        for (TreeNode root : structure.getStructure()) {
            // For example, with maxTokens 100 and a first root of base 30 whose children cost 20
            // and 60: the root leaves 70, the first child uses 20, and the second needs 60 of the
            // remaining 50, so it is dropped. The root then reports 50 tokens and truncated, and
            // no further roots are tried.
            ContextNodeResult nodeResult = truncateNodeWithinLimit(root, maxTokens - usedTokens, model);

            if (nodeResult.getNode() != null) {
                truncatedStructure.add(nodeResult.getNode());
                usedTokens += nodeResult.getTokens();
            }

            if (nodeResult.isTruncated() || usedTokens >= maxTokens) {
                truncated = true;
                break;
            }
        }

        result.setStructure(truncatedStructure);

        logger.info("Dynamic context truncation: {} tokens used, truncated: {}", usedTokens, truncated);
        return new ContextResult(result, usedTokens, truncated);
    }


    /**
     * Returns a null node with truncated set when the node is null or the budget is already gone,
     * which makes the caller stop. A null child therefore also ends its parent's child loop.
     */
    private static ContextNodeResult truncateNodeWithinLimit(TreeNode node, int remainingTokens, String model) {
        if (node == null || remainingTokens <= 0) {
            return new ContextNodeResult(null, 0, true);
        }

        TreeNode truncatedNode = new TreeNode();
        truncatedNode.setTitle(node.getTitle());
        truncatedNode.setNodeId(node.getNodeId());
        truncatedNode.setSummary(node.getSummary());
        truncatedNode.setPrefixSummary(node.getPrefixSummary());

        // The base cost covers only the four copied fields; children are charged separately out of
        // what remains.
        int baseTokens = calculateBaseTokens(truncatedNode, model);

        // A node must fit strictly below the remaining budget; a cost equal to it drops the node.
        if (baseTokens >= remainingTokens) {
            return new ContextNodeResult(null, 0, true);
        }

        int availableTokens = remainingTokens - baseTokens;
        boolean childrenTruncated = false;

        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            List<TreeNode> truncatedChildren = new ArrayList<>();

            for (TreeNode child : node.getChildren()) {
                ContextNodeResult childResult = truncateNodeWithinLimit(child, availableTokens, model);

                if (childResult.getNode() != null) {
                    truncatedChildren.add(childResult.getNode());
                    availableTokens -= childResult.getTokens();
                }

                if (childResult.isTruncated() || availableTokens <= 0) {
                    childrenTruncated = true;
                    break;
                }
            }

            // Set even when empty, so a node whose first child was dropped carries an empty list
            // rather than none.
            truncatedNode.setChildren(truncatedChildren);
        }

        // 已用量包含本节点基础令牌和子节点令牌
        int totalTokens = remainingTokens - availableTokens;
        // The truncated flag comes only from the child loop, since reaching here means the node
        // itself was kept.
        return new ContextNodeResult(truncatedNode, totalTokens, childrenTruncated);
    }


    /**
     * Concatenates title, id, summary and prefix summary with no separators and counts the result
     * with TokenUtils for the given model. Text is not included.
     */
    private static int calculateBaseTokens(TreeNode node, String model) {
        StringBuilder baseContent = new StringBuilder();

        if (node.getTitle() != null) {
            baseContent.append(node.getTitle());
        }
        if (node.getNodeId() != null) {
            baseContent.append(node.getNodeId());
        }
        if (node.getSummary() != null) {
            baseContent.append(node.getSummary());
        }
        if (node.getPrefixSummary() != null) {
            baseContent.append(node.getPrefixSummary());
        }

        return TokenUtils.countTokens(baseContent.toString(), model);
    }


    /**
     * A null structure or null root list returns the input object itself, not a copy. Roots count
     * as level 1, so level 1 keeps roots without children, level 2 adds their direct children, and
     * level 0 or below behaves like 1.
     */
    public static DocumentStructure buildHierarchicalContext(DocumentStructure structure, int level) {
        if (structure == null || structure.getStructure() == null) {
            return structure;
        }

        DocumentStructure hierarchicalStructure = new DocumentStructure();
        hierarchicalStructure.setDocName(structure.getDocName());
        hierarchicalStructure.setDocDescription(structure.getDocDescription());

        // Null roots are filtered out here, whereas removeFields keeps them as null entries.
        List<TreeNode> hierarchicalNodes = structure.getStructure().stream()
                .map(root -> extractHierarchicalLevel(root, level, 1))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        hierarchicalStructure.setStructure(hierarchicalNodes);

        logger.debug("Built hierarchical context for level {}, {} nodes", level, hierarchicalNodes.size());
        return hierarchicalStructure;
    }


    /**
     * Each recursive call passes currentLevel + 1, and children stop being added once currentLevel
     * reaches targetLevel. Nodes at the cut leave their children unset.
     */
    private static TreeNode extractHierarchicalLevel(TreeNode node, int targetLevel, int currentLevel) {
        if (node == null) {
            return null;
        }

        TreeNode hierarchicalNode = new TreeNode();
        hierarchicalNode.setTitle(node.getTitle());
        hierarchicalNode.setNodeId(node.getNodeId());
        hierarchicalNode.setSummary(node.getSummary());
        hierarchicalNode.setPrefixSummary(node.getPrefixSummary());

        if (currentLevel < targetLevel && node.getChildren() != null) {
            List<TreeNode> hierarchicalChildren = node.getChildren().stream()
                    .map(child -> extractHierarchicalLevel(child, targetLevel, currentLevel + 1))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            hierarchicalNode.setChildren(hierarchicalChildren);
        }

        return hierarchicalNode;
    }


    /**
     * Outcome of dynamicContextTruncation: the reduced copy, the sum of tokens charged to kept
     * roots, and whether anything was left out.
     */
    public static class ContextResult {
        private final DocumentStructure structure;
        private final int tokens;
        private final boolean truncated;

        public ContextResult(DocumentStructure structure, int tokens, boolean truncated) {
            this.structure = structure;
            this.tokens = tokens;
            this.truncated = truncated;
        }

        public DocumentStructure getStructure() {
            return structure;
        }

        public int getTokens() {
            return tokens;
        }

        public boolean isTruncated() {
            return truncated;
        }
    }


    /**
     * Outcome for one subtree: node is null when the subtree was dropped, and tokens covers the
     * node plus its kept descendants. truncated is true when a child was dropped or the budget ran
     * out inside the subtree.
     */
    private static class ContextNodeResult {
        private final TreeNode node;
        private final int tokens;
        private final boolean truncated;

        public ContextNodeResult(TreeNode node, int tokens, boolean truncated) {
            this.node = node;
            this.tokens = tokens;
            this.truncated = truncated;
        }

        public TreeNode getNode() {
            return node;
        }

        public int getTokens() {
            return tokens;
        }

        public boolean isTruncated() {
            return truncated;
        }
    }
}
