package app.telsabex.callbacks;

/**
 * Exception carrying an update error code plus a human readable message.
 */
public final class UpdateException extends Exception {
    public final String errorCode;

    /**
     * The code is kept apart from the message so callers can branch without parsing text.
     */
    public UpdateException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
