/*
 * STAND-IN for the maker's message class in kd.ai.mindstack, which can't be had here: the reply
 * text of the stand-in LLM, readable whole or as a stream of pieces that join back to it.
 */
package kd.ai.mindstack.data.message;

import java.util.Arrays;
import java.util.stream.Stream;

public class AIMessage {

    private final String text;

    public AIMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The reply in pieces of one word each, every piece keeping the whitespace that follows it.
     */
    public Stream<String> stream() {
        return Arrays.stream(text.split("(?<=\\s)(?=\\S)"));
    }
}
