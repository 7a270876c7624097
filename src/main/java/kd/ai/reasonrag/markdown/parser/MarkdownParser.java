/*
 * Splits Markdown text into header-delimited sections in two passes. The first pass finds ATX
 * headers outside fenced code blocks and records their titles with 1-based line numbers. The
 * second pass turns those into MarkdownNodes with a level and section text. parseMarkdown runs
 * both passes over the same content, and the second pass depends on that because it indexes lines
 * by the recorded numbers. Null or empty input, or input without headers, gives an empty list.
 */
package kd.ai.reasonrag.markdown.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.reasonrag.core.model.MarkdownNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Markdown标题解析器
 */
public class MarkdownParser {
    private static final Logger logger = LoggerFactory.getLogger(MarkdownParser.class);
    
    // 标题模式匹配（支持1-6级标题）
    private static final Pattern HEADER_PATTERN = Pattern.compile("^(#{1,6})\\s+(.+)$");
    // 代码块模式
    private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile("^```");
    
    /**
     * 从Markdown内容中提取标题节点信息
     * 
     * @param markdownContent Markdown内容
     * @return 标题信息列表
     */
    public static List<HeaderInfo> extractHeaderNodes(String markdownContent) {
        List<HeaderInfo> headerList = new ArrayList<>();
        
        if (markdownContent == null || markdownContent.isEmpty()) {
            return headerList;
        }
        // Lines are split on \n only; trim then removes a trailing \r from CRLF input.
        String[] lines = markdownContent.split("\n");
        boolean inCodeBlock = false;
        for (int lineNum = 0; lineNum < lines.length; lineNum++) {
            String line = lines[lineNum];
            String strippedLine = line.trim();
            // 检查代码块
            if (CODE_BLOCK_PATTERN.matcher(strippedLine).find()) {
                inCodeBlock = !inCodeBlock;
                continue;
            }
            if (strippedLine.isEmpty() || inCodeBlock) {
                continue;
            }
            // 匹配标题
            Matcher matcher = HEADER_PATTERN.matcher(strippedLine);
            if (matcher.find()) {
                String title = matcher.group(2).trim();
                int lineNumber = lineNum + 1; // 转换为1-based行号
                headerList.add(new HeaderInfo(title, lineNumber));
                logger.debug("Found header: {} at line {}", title, lineNumber);
            }
        }
        logger.info("Extracted {} headers from markdown content", headerList.size());
        return headerList;
    }
    
    /**
     * 从Markdown内容中提取每个标题节点的文本内容
     * 
     * @param headerList 标题信息列表
     * @param markdownContent Markdown内容
     * @return 节点列表
     */
    public static List<MarkdownNode> extractNodeTextContent(
            List<HeaderInfo> headerList, String markdownContent) {

        if (markdownContent == null || markdownContent.isEmpty() || headerList.isEmpty()) {
            return new ArrayList<>();
        }
        String[] markdownLines = markdownContent.split("\n");
        List<MarkdownNode> allNodes = new ArrayList<>(headerList.size());
        // 构建所有标题对应的对象
        for (HeaderInfo headerInfo : headerList) {
            // Line numbers must refer to this same content. The header line is matched again only
            // to read its level from the count of '#', e.g. "### Setup" gives level 3.
            String lineContent = markdownLines[headerInfo.getLineNumber() - 1];
            Matcher headerMatcher = HEADER_PATTERN.matcher(lineContent.trim());
            // A recorded line that does not match is logged and skipped, so the result can be
            // shorter than headerList.
            if (!headerMatcher.find()) {
                logger.warn("Line {} does not contain a valid header: '{}'",
                        headerInfo.getLineNumber(), lineContent);
                continue;
            }
            MarkdownNode processedNode = new MarkdownNode();
            processedNode.setTitle(headerInfo.getTitle());
            processedNode.setLineNumber(headerInfo.getLineNumber());
            processedNode.setLevel(headerMatcher.group(1).length());
            allNodes.add(processedNode);
        }

        // 设置标题对应的文本内容范围
        for (int i = 0; i < allNodes.size(); i++) {
            MarkdownNode node = allNodes.get(i);
            int startLine = node.getLineNumber() - 1; // 转换为0-based索引
            int endLine;
            // 计算文本结束行
            if (i + 1 < allNodes.size()) {
                endLine = allNodes.get(i + 1).getLineNumber() - 1; // -1排除下一个标题
            } else {
                // The last header's section runs to the end of the content.
                endLine = markdownLines.length; // 到文件末尾
            }
            // 提取文本内容
            StringBuilder textBuilder = new StringBuilder();
            // Fenced code lines, skipped when finding headers, are still included in the enclosing
            // section's text.
            for (int lineIdx = startLine; lineIdx < endLine; lineIdx++) {
                if (lineIdx < markdownLines.length) {
                    textBuilder.append(markdownLines[lineIdx]);
                    // Newlines go only between lines, and the trim below drops surrounding blank
                    // lines.
                    if (lineIdx < endLine - 1) {
                        textBuilder.append("\n");
                    }
                }
            }
            String text = textBuilder.toString().trim();
            node.setText(text);
            logger.debug("Extracted text for node '{}': {} characters", 
                node.getTitle(), text.length());
        }
        logger.info("Processed {} nodes with text content", allNodes.size());
        return allNodes;
    }
    
    /**
     * 解析Markdown内容为节点列表
     * 
     * @param markdownContent Markdown内容
     * @return 节点列表
     */
    public static List<MarkdownNode> parseMarkdown(String markdownContent) {
        logger.info("Starting markdown parsing");
        // 1. 提取标题信息
        List<HeaderInfo> headers = extractHeaderNodes(markdownContent);
        // 2. 提取节点文本内容
        List<MarkdownNode> nodes = extractNodeTextContent(headers, markdownContent);
        logger.info("Markdown parsing completed: {} nodes extracted", nodes.size());
        return nodes;
    }

    /**
     * 标题信息类
     */
    public static class HeaderInfo {
        private final String title;
        private final int lineNumber;
        
        public HeaderInfo(String title, int lineNumber) {
            this.title = title;
            this.lineNumber = lineNumber;
        }
        
        public String getTitle() { return title; }
        public int getLineNumber() { return lineNumber; }
        
        @Override
        public String toString() {
            return "HeaderInfo{" +
                    "title='" + title + '\'' +
                    ", lineNumber=" + lineNumber +
                    '}';
        }
    }
}
