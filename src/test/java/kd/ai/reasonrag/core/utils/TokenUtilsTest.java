/*
 * Checks TokenUtils on fixed inputs: token counts, the limit test, model limits, truncation and
 * cost estimates.
 */
package kd.ai.reasonrag.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TokenUtilsTest {

    @Test
    void countsLimitsTruncatesAndPrices() {
        assertEquals(3, TokenUtils.countTokens("Hi, 42 ok", "gpt-4o"));
        assertEquals(0, TokenUtils.countTokens(null, "gpt-4o"));
        assertEquals(1, TokenUtils.countTokens(".", "gpt-4o"));
        // An unknown model counts more tokens for the same text than gpt-3.5-turbo does.
        assertTrue(TokenUtils.countTokens("word ".repeat(100), "gpt-3.5-turbo")
                < TokenUtils.countTokens("word ".repeat(100), "unknown-model"));

        // A text exceeds a limit only when its count is strictly above it: 3 tokens exceed 2 but
        // not 3.
        assertTrue(TokenUtils.exceedsTokenLimit("Hi, 42 ok", "gpt-4o", 2));
        assertFalse(TokenUtils.exceedsTokenLimit("Hi, 42 ok", "gpt-4o", 3));
        // The model lookup ignores case, and an unknown model gets 4096.
        assertEquals(128000, TokenUtils.getModelTokenLimit("GPT-4o"));
        assertEquals(4096, TokenUtils.getModelTokenLimit("unknown-model"));

        String text = "The quick brown fox, 12 times, jumps over the lazy dog. ".repeat(50);
        String cut = TokenUtils.truncateToTokenLimit(text, "gpt-4o", 100);
        assertTrue(text.startsWith(cut));
        assertTrue(TokenUtils.countTokens(cut, "gpt-4o") <= 100);
        assertTrue(cut.length() > 200);
        String shortText = "short";
        // Text already within the limit comes back as the same object, not a copy.
        assertSame(shortText, TokenUtils.truncateToTokenLimit(shortText, "gpt-4o", 100));

        // The price is per thousand tokens: 0.03 × 3 / 1000 gives 0.00009.
        assertEquals(0.03 * 3 / 1000, TokenUtils.estimateTokenCost("Hi, 42 ok", "gpt-4o", 0.03), 1e-12);
    }
}
