/*
 * Holds one document's name, description and list of root TreeNodes as a JSON-mapped object, and
 * offers whole-tree queries that fan out to each root's own TreeNode methods. Jackson writes only
 * non-null fields, under the snake_case keys given here, and skips unknown keys when reading. The
 * root list starts empty in every constructor, and setStructure swaps null for an empty list.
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
public class DocumentStructure {

    @JsonProperty("doc_name")
    private String docName;

    @JsonProperty("doc_description")
    private String docDescription;

    @JsonProperty("structure")
    private List<TreeNode> structure;

    /**
     * Every constructor chains here, so structure begins as an empty mutable list rather than
     * null.
     */
    public DocumentStructure() {
        this.structure = new ArrayList<>();
    }

    public DocumentStructure(String docName) {
        this();
        this.docName = docName;
    }

    public DocumentStructure(String docName, String docDescription) {
        this(docName);
        this.docDescription = docDescription;
    }

    // Getters and Setters
    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocDescription() {
        return docDescription;
    }

    public void setDocDescription(String docDescription) {
        this.docDescription = docDescription;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it changes this document.
     */
    public List<TreeNode> getStructure() {
        return structure;
    }

    public void setStructure(List<TreeNode> structure) {
        this.structure = structure != null ? structure : new ArrayList<>();
    }

    // Utility methods
    public void addRootNode(TreeNode node) {
        if (this.structure == null) {
            this.structure = new ArrayList<>();
        }
        this.structure.add(node);
    }

    public boolean hasStructure() {
        return structure != null && !structure.isEmpty();
    }

    @JsonIgnore
    public int getRootNodeCount() {
        return structure != null ? structure.size() : 0;
    }

    @JsonIgnore
    public List<TreeNode> getAllNodes() {
        List<TreeNode> allNodes = new ArrayList<>();
        if (structure != null) {
            for (TreeNode root : structure) {
                allNodes.addAll(root.getAllNodes());
            }
        }
        return allNodes;
    }

    /**
     * Searches roots in order and returns the first non-null hit, so if two roots both contain the
     * id, the earlier root wins. Returns null when nothing matches or structure is null.
     */
    @JsonIgnore
    public TreeNode findNodeById(String nodeId) {
        if (structure != null) {
            for (TreeNode root : structure) {
                TreeNode found = root.findNodeById(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public DocumentStructure createCleanCopy() {
        DocumentStructure cleanCopy = new DocumentStructure();
        cleanCopy.docName = this.docName;
        cleanCopy.docDescription = this.docDescription;
        
        if (this.structure != null) {
            cleanCopy.structure = new ArrayList<>();
            for (TreeNode root : this.structure) {
                cleanCopy.structure.add(root.createCleanCopy());
            }
        }
        
        return cleanCopy;
    }

    @JsonIgnore
    public int getTotalTextLength() {
        int total = 0;
        List<TreeNode> allNodes = getAllNodes();
        for (TreeNode node : allNodes) {
            if (node.getText() != null) {
                total += node.getText().length();
            }
        }
        return total;
    }

    @Override
    public String toString() {
        return "DocumentStructure{" +
                "docName='" + docName + '\'' +
                ", rootNodeCount=" + getRootNodeCount() +
                ", totalNodes=" + getAllNodes().size() +
                '}';
    }
}
