/*
 * Builds a ReasonRagConfig by layering four sources onto one fresh instance: field initializer
 * defaults, then a config.properties file, then environment variables, then an optional caller
 * Properties object. Each later layer overwrites what earlier ones set. The file and environment
 * layers go through fixed keys and typed setters. Caller options are instead mapped to camelCase
 * field names and written by reflection, so any matching field can be set. Parse and I/O failures
 * in single entries are logged and skipped; only validate() can abort the load, and it runs after
 * all layers are applied.
 */
package kd.ai.reasonrag.core.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.lang.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration loader for ReasonRAG.
 *
 * <p>Loads configuration from multiple sources in the following priority order
 * (highest to lowest):
 * <ol>
 *   <li>User configuration object (passed as parameter)</li>
 *   <li>Environment variables (e.g., OPENAI_MODEL)</li>
 *   <li>Configuration properties file (config.properties in classpath or working directory)</li>
 *   <li>Default values (defined in {@link ReasonRagConfig})</li>
 * </ol>
 *
 * <p>Configuration properties file format (config.properties):
 * <pre>
 * openai.model=deepseek-v4-pro
 * openai.base.url=https://api.deepseek.com
 * openai.timeout.seconds=60
 * openai.max.retries=3
 * processing.summary.token.threshold=200
 * output.add.node.summary=true
 * </pre>
 */
public class ConfigLoader {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);

    /** Default configuration file name. */
    private static final String USER_CONFIG_FILE = "config.properties";

    /**
     * Loads configuration from a user-provided Properties object.
     *
     * @param userOptions user-provided configuration options (can be null)
     * @return loaded and validated configuration
     */
    public ReasonRagConfig load(Properties userOptions) {
        // A fresh instance per call, so separate loads share no state; its field initializers
        // supply the lowest-priority values.
        ReasonRagConfig config = new ReasonRagConfig();

        // 1. Load defaults from ReasonRagConfig class initialization
        loadDefaults(config);

        // 2. Load from configuration file if exists
        loadFromFile(config, USER_CONFIG_FILE);

        // 3. Override with environment variables
        loadFromEnvironment(config);

        // 4. Override with user properties if provided
        if (userOptions != null) {
            // Applied last so caller values overwrite file and environment values; a null argument
            // simply skips this layer.
            applyUserOptions(config, userOptions);
        }

        // 5. Validate configuration
        try {
            // Validation runs once on the merged result, so a required value may come from any
            // layer; for example, OPENAI_MODEL set with no file present still passes.
            config.validate();
        } catch (IllegalArgumentException e) {
            logger.error("Configuration validation failed: {}", e.getMessage());
            // Rethrown after logging, so callers of load() get the IllegalArgumentException and no
            // config object.
            throw e;
        }

        logger.info("Configuration loaded: {}", config);
        return config;
    }

    /**
     * Loads configuration from default sources (file, environment, defaults).
     *
     * @return loaded and validated configuration
     */
    public ReasonRagConfig load() {
        // Same layering without the caller layer; the file and environment alone must supply a
        // model or validation fails.
        return load(null);
    }

    /**
     * Loads default values from ReasonRagConfig.
     */
    private void loadDefaults(ReasonRagConfig config) {
        // Default values are already set in field initializers
        // This method exists for explicit clarity
        logger.debug("Default configuration loaded");
    }

    /**
     * Loads configuration from a properties file.
     *
     * @param config configuration to populate
     * @param filename properties file name
     */
    private void loadFromFile(ReasonRagConfig config, String filename) {
        Properties props = new Properties();

        // Try to load from classpath
        try (InputStream is = getClass().getResourceAsStream("/" + filename)) {
            // getResourceAsStream yields null instead of throwing when the resource is absent,
            // which is what lets control fall through to the working-directory attempt.
            if (is != null) {
                props.load(is);
                applyProperties(config, props);
                logger.info("Configuration loaded from classpath: {}", filename);
                // Returning here means a classpath copy shadows any file in the working directory;
                // the two are never merged.
                return;
            }
        } catch (IOException e) {
            logger.debug("Could not load config from classpath: {}", e.getMessage());
        }

        // Try to load from file system
        try (InputStream is = new FileInputStream(filename)) {
            props.load(is);
            applyProperties(config, props);
            logger.info("Configuration loaded from file: {}", filename);
        } catch (IOException e) {
            // A missing working-directory file raises FileNotFoundException, an IOException, so
            // having no config file at all is only logged at debug level and the defaults stand.
            logger.debug("Could not load config from file: {}", e.getMessage());
        }
    }

    /**
     * Loads configuration from environment variables.
     * Environment variables take precedence over file configuration.
     */
    private void loadFromEnvironment(ReasonRagConfig config) {
        // AI Provider configuration
        String provider = System.getenv("AI_PROVIDER");
        // Blank values are ignored, leaving the file or default value; only this layer lower-cases
        // the provider, e.g. AI_PROVIDER=DeepSeek is stored as "deepseek".
        if (provider != null && !provider.trim().isEmpty()) {
            config.setProvider(provider.toLowerCase());
            logger.debug("AI provider set to: {}", provider);
        }

        // AI model - check both OpenAI and DeepSeek variants
        String openaiModel = System.getenv("OPENAI_MODEL");
        // DEEPSEEK_MODEL is read only when OPENAI_MODEL is undefined; an OPENAI_MODEL set to blank
        // text is not null, so it blocks the fallback and then fails the blank check, keeping the
        // earlier value.
        if (openaiModel == null) {
            openaiModel = System.getenv("DEEPSEEK_MODEL");
        }
        if (openaiModel != null && !openaiModel.trim().isEmpty()) {
            config.setOpenaiModel(openaiModel);
        }

        // AI Base URL configuration
        String openaiBaseUrl = System.getenv("OPENAI_BASE_URL");
        // Same precedence as the model: OPENAI_BASE_URL wins whenever it is defined at all.
        if (openaiBaseUrl == null) {
            openaiBaseUrl = System.getenv("DEEPSEEK_BASE_URL");
        }
        if (openaiBaseUrl != null && !openaiBaseUrl.trim().isEmpty()) {
            config.setOpenaiBaseUrl(openaiBaseUrl);
        }
    }

    /**
     * Applies properties from a Properties object to the configuration.
     */
    private void applyProperties(ReasonRagConfig config, Properties props) {
        // Fixed key-to-setter table for the file layer; keys not listed are ignored even when
        // ReasonRagConfig has a matching field, and each helper leaves the current value untouched
        // when its key is missing or blank.
        setIfPresent(props, "ai.provider", config::setProvider);
        setIfPresent(props, "openai.model", config::setOpenaiModel);
        setIfPresent(props, "openai.base.url", config::setOpenaiBaseUrl);
        setIntIfPresent(props, "openai.timeout.seconds", config::setOpenaiTimeoutSeconds);
        setIntIfPresent(props, "openai.max.retries", config::setOpenaiMaxRetries);
        setIntIfPresent(props, "processing.summary.token.threshold", config::setSummaryTokenThreshold);
        setIntIfPresent(props, "processing.thinning.threshold", config::setThinningThreshold);
        setIntIfPresent(props, "processing.max.token.per.node", config::setMaxTokenPerNode);
        setBooleanIfPresent(props, "output.add.node.id", config::setAddNodeId);
        setBooleanIfPresent(props, "output.add.node.summary", config::setAddNodeSummary);
        setBooleanIfPresent(props, "output.add.doc.description", config::setAddDocDescription);
        setBooleanIfPresent(props, "output.add.node.text", config::setAddNodeText);
    }

    /**
     * Applies user-provided options with highest priority.
     * User options override all other configuration sources.
     *
     * <p>Config option keys are automatically converted to Java field names:
     * e.g., "openai.base.url" -> "openaiBaseUrl"
     */
    private void applyUserOptions(ReasonRagConfig config, Properties userOptions) {
        // Iterate over all user-provided options and set them on the config object
        for (String key : userOptions.stringPropertyNames()) {
            // stringPropertyNames also returns keys from the object's defaults and skips entries
            // whose key or value is not a String; if two keys map to the same field, e.g.
            // "openai.model" and "openaiModel", whichever is iterated last wins.
            String value = userOptions.getProperty(key);
            applyConfigOption(config, key, value);
        }
    }

    /**
     * Applies a single configuration option to the config object.
     * Uses Apache Commons Lang reflection utilities to set the field value.
     *
     * <p>The method maps option keys to Java field names:
     * <ul>
     *   <li>String fields: value is set directly</li>
     *   <li>int fields: value is parsed as Integer</li>
     *   <li>boolean fields: value is parsed as Boolean ("true" -> true)</li>
     *   <li>double fields: value is parsed as Double</li>
     * </ul>
     *
     * @param config config object to set the option on
     * @param key option key (e.g., "openai.base.url", "summary.token.threshold")
     * @param value option value as string
     */
    private void applyConfigOption(ReasonRagConfig config, String key, String value) {
        try {
            // For example, "max.page.per.node" becomes "maxPagePerNode", a field no file or
            // environment key reaches; a name matching no field only produces the warning below.
            String fieldName = propertyKeyToFieldName(key);
            // forceAccess true lets the private fields be written; FieldUtils also searches
            // superclasses for the name.
            Field field = FieldUtils.getField(ReasonRagConfig.class, fieldName, true);

            if (field == null) {
                logger.warn("Field '{}' not found in ReasonRagConfig", fieldName);
                return;
            }

            Class<?> fieldType = field.getType();

            // Values are used untrimmed here, unlike the file layer, so " 5" fails
            // Integer.parseInt and is reported by the catch below; field types outside these four
            // branches are not written.
            if (fieldType == String.class) {
                // Direct string assignment
                field.set(config, value);
            } else if (fieldType == int.class || fieldType == Integer.class) {
                // Parse as Integer
                field.set(config, Integer.parseInt(value));
            } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                // Parse as Boolean (only "true", case-insensitive, gives true)
                field.set(config, Boolean.parseBoolean(value));
            } else if (fieldType == double.class || fieldType == Double.class) {
                // Parse as Double
                field.set(config, Double.parseDouble(value));
            }

            logger.debug("Applied user option: {} = {}", key, value);
        } catch (Exception e) {
            // Any failure, whether a bad number, an empty key segment or a reflection error, only
            // logs a warning; the field keeps its earlier value and the remaining options still
            // apply.
            logger.warn("Could not apply user option {}: {}", key, e.getMessage());
        }
    }

    /**
     * Converts property key to Java field name.
     *
     * <p>Examples:
     * <ul>
     *   <li>"openai.base.url" -> "openaiBaseUrl"</li>
     *   <li>"summary.token.threshold" -> "summaryTokenThreshold"</li>
     *   <li>"enable.thinning" -> "enableThinning"</li>
     * </ul>
     *
     * @param propertyKey property key (dot-separated)
     * @return camelCase field name
     */
    private String propertyKeyToFieldName(String propertyKey) {
        // split drops trailing empty strings, so "a.b." gives "aB", while a leading dot keeps an
        // empty first part and ".a" gives "A".
        String[] parts = propertyKey.split("\\.");
        StringBuilder fieldName = new StringBuilder();

        // An empty middle segment, as in "a..b", reaches charAt(0) and throws
        // StringIndexOutOfBoundsException, which applyConfigOption catches.
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i == 0) {
                // First part: keep as is (e.g., "openai" -> "openai")
                fieldName.append(part);
            } else {
                // Subsequent parts: capitalize first letter (e.g., "base" -> "Base")
                fieldName.append(Character.toUpperCase(part.charAt(0)));
                // A one-letter part is complete after its upper-cased letter, e.g. "x" becomes
                // "X".
                if (part.length() > 1) {
                    fieldName.append(part.substring(1));
                }
            }
        }

        return fieldName.toString();
    }

    // Helper methods for safe property setting

    private void setIfPresent(Properties props, String key, Consumer<String> setter) {
        // Values are trimmed before use, and blank ones count as absent, so a file line
        // "openai.model=" keeps the earlier value.
        String value = props.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            setter.accept(value.trim());
        }
    }

    private void setIntIfPresent(Properties props, String key,
                                  Consumer<Integer> setter) {
        String value = props.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            try {
                // For example, " 60 " yields 60, while "sixty" is logged and the setter is never
                // called, so the earlier value stays.
                setter.accept(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                logger.warn("Invalid integer value for {}: {}", key, value);
            }
        }
    }

    private void setBooleanIfPresent(Properties props, String key,
                                      Consumer<Boolean> setter) {
        String value = props.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // sets false rather than being skipped.
            setter.accept(Boolean.parseBoolean(value.trim()));
        }
    }
}
