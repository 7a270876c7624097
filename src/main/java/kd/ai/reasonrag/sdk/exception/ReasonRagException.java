/*
 * The checked exception that ReasonRagClient throws, carrying an error code that names the failed
 * step (CLIENT_INIT_ERROR, PROCESS_ERROR, QUERY_ERROR, RAG_ERROR) beside the message and cause.
 */
package kd.ai.reasonrag.sdk.exception;

public class ReasonRagException extends Exception {

    private final String code;

    public ReasonRagException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
