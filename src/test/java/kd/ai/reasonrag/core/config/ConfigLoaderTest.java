/*
 * Checks how ConfigLoader layers caller Properties over the classpath file and built-in defaults,
 * and how it validates the result. The first test sets a few keys and expects every other value to
 * come from the lower layers. The second expects a blank model or a zero summary threshold to
 * throw IllegalArgumentException.
 */
package kd.ai.reasonrag.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The file layer is src/test/resources/config.properties, found on the classpath. */
class ConfigLoaderTest {

    @Test
    void userOptionsOverrideTheFileWhichOverridesDefaults() {
        Properties options = new Properties();
        options.setProperty("openai.model", "user-model");
        options.setProperty("summary.token.threshold", "150");
        // "TRUE" in upper case must still read as true.
        options.setProperty("enable.thinning", "TRUE");
        // "lots" is not a number, yet no exception is expected; the value from the lower layers
        // (20000) is kept instead.
        options.setProperty("max.token.per.node", "lots");
        // An unknown key is ignored without error.
        options.setProperty("no.such.field", "1");

        ReasonRagConfig config = new ConfigLoader().load(options);

        assertEquals("user-model", config.getOpenaiModel());
        assertEquals(150, config.getSummaryTokenThreshold());
        assertTrue(config.isEnableThinning());
        assertEquals(20000, config.getMaxTokenPerNode());
        // None of these four keys are in the options, so their values come from the file or the
        // defaults.
        assertEquals(30, config.getOpenaiTimeoutSeconds());
        assertEquals(5000, config.getThinningThreshold());
        assertFalse(config.isAddNodeSummary());
        assertEquals(10, config.getOpenaiMaxRetries());
    }

    @Test
    void aMissingModelOrBadThresholdIsRejected() {
        Properties blankModel = new Properties();
        // A single space counts as a missing model.
        blankModel.setProperty("openai.model", " ");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ConfigLoader().load(blankModel));
        assertEquals("OpenAI model is required", e.getMessage());

        Properties zeroThreshold = new Properties();
        // Zero is rejected for the threshold.
        zeroThreshold.setProperty("summary.token.threshold", "0");
        assertThrows(IllegalArgumentException.class, () -> new ConfigLoader().load(zeroThreshold));
    }
}
