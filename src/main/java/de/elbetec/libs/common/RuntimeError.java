package de.elbetec.libs.common;

/**
 * An app error with a numeric code, reported to the crash log; its severity tells whether the app
 * can go on.
 */
public class RuntimeError extends RuntimeException {
    public enum Severity { RECOVERABLE }

    public RuntimeError(int code, String message, Severity severity) {
        // The message reads e.g. "RECOVERABLE 12: text" for code 12.
        super(severity + " " + code + ": " + message);
    }
}
