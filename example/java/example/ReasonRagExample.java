/*
 * Plays the library's caller: indexes a Markdown file with ReasonRagClient, prints the section
 * tree as JSON, then asks one question and prints how it was answered.
 * Usage: ReasonRagExample <markdown-file> <question words...>
 */
package example;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.reasonrag.core.model.DocumentStructure;
import kd.ai.reasonrag.sdk.ReasonRagClient;
import kd.ai.reasonrag.sdk.ReasonRagSdkConfig;
import kd.ai.reasonrag.sdk.model.ReasoningResult;

public class ReasonRagExample {

    public static void main(String[] args) throws Exception {
        // At least two arguments are needed: the file path and one or more question words. Exit
        // status 2 reports wrong usage before any client is built.
        if (args.length < 2) {
            System.err.println("Usage: ReasonRagExample <markdown-file> <question>");
            System.exit(2);
        }
        // Every argument after the path is joined with single spaces, so an unquoted question
        // given as several words becomes one string.
        String question = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // With node text kept, the printed JSON shows each section's text, and the query can use
        // that text as its context.
        ReasonRagClient client = new ReasonRagClient(ReasonRagSdkConfig.builder()
                .addNodeText(true)
                .build());

        // A missing or unreadable file raises ReasonRagException with code PROCESS_ERROR, which
        // main lets escape.
        DocumentStructure structure = client.processMarkdownFile(args[0]).getDocumentStructure();
        System.out.println("=== Tree ===");
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(structure));

        ReasoningResult result = client.queryWithRAG(question, structure);
        System.out.println("=== Question: " + question);
        System.out.println("Strategy: " + result.getStrategyUsed());
        System.out.println("Selected nodes: " + result.getSelectedNodeIds());
        System.out.println("Thinking: " + result.getReasoningProcess());
        System.out.println("=== Context ===");
        System.out.println(result.getRetrievedContext());
        System.out.println("=== Answer ===");
        // The answer comes as a stream of string pieces; joining them with no separator rebuilds
        // the full text and consumes the stream.
        System.out.println(result.getAnswerStream().collect(Collectors.joining()));
    }
}
