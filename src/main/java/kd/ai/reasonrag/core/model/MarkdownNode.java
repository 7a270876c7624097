/*
 * One Markdown header as the parser finds it: its title, 1-based line number, header level (the
 * count of '#'), the section text under it and, once counted, the token count of that section
 * with its descendants.
 */
package kd.ai.reasonrag.core.model;

public class MarkdownNode {

    private String title;
    private int lineNumber;
    private int level;
    private String text;
    private int textTokenCount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextTokenCount() {
        return textTokenCount;
    }

    public void setTextTokenCount(int textTokenCount) {
        this.textTokenCount = textTokenCount;
    }
}
