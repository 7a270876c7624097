/*
 * One section of a document tree: its title, id, text, position and summaries, with its child
 * sections. Jackson writes only non-null fields, under the snake_case keys given here, and skips
 * unknown keys when reading. A new node has no children list; addChild creates one on first use.
 */
package kd.ai.reasonrag.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {

    @JsonProperty("title")
    private String title;

    @JsonProperty("node_id")
    private String nodeId;

    @JsonProperty("text")
    private String text;

    @JsonProperty("line_number")
    private Integer lineNumber;

    @JsonProperty("start_index")
    private Integer startIndex;

    @JsonProperty("end_index")
    private Integer endIndex;

    @JsonProperty("summary")
    private String summary;

    @JsonProperty("prefix_summary")
    private String prefixSummary;

    @JsonProperty("children")
    private List<TreeNode> children;

    // Getters and Setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPrefixSummary() {
        return prefixSummary;
    }

    public void setPrefixSummary(String prefixSummary) {
        this.prefixSummary = prefixSummary;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    // Utility methods
    public void addChild(TreeNode child) {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * This node followed by all its descendants, in pre-order.
     */
    @JsonIgnore
    public List<TreeNode> getAllNodes() {
        List<TreeNode> allNodes = new ArrayList<>();
        allNodes.add(this);
        if (children != null) {
            for (TreeNode child : children) {
                allNodes.addAll(child.getAllNodes());
            }
        }
        return allNodes;
    }

    /**
     * This node or the first descendant, in pre-order, with the given id; null when none has it.
     */
    public TreeNode findNodeById(String nodeId) {
        if (nodeId != null && nodeId.equals(this.nodeId)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.findNodeById(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A deep copy of this subtree without the text field.
     */
    public TreeNode createCleanCopy() {
        TreeNode cleanCopy = new TreeNode();
        cleanCopy.title = this.title;
        cleanCopy.nodeId = this.nodeId;
        cleanCopy.lineNumber = this.lineNumber;
        cleanCopy.startIndex = this.startIndex;
        cleanCopy.endIndex = this.endIndex;
        cleanCopy.summary = this.summary;
        cleanCopy.prefixSummary = this.prefixSummary;
        if (this.children != null) {
            cleanCopy.children = new ArrayList<>();
            for (TreeNode child : this.children) {
                cleanCopy.children.add(child.createCleanCopy());
            }
        }
        return cleanCopy;
    }
}
