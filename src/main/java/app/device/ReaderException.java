/*
 * Carries the failure's description as the exception message.
 */
package app.device;

/**
 * Thrown by a reader session when an exchange with the reader fails.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
