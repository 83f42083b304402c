package app.telsabex.callbacks;

import com.getcapacitor.JSObject;

/** Work that produces a {@link JSObject} result and may throw an {@link UpdateException}. */
public interface ResultTask {
    /**
     * Checked UpdateException lets callers map failures to an error code.
     */
    JSObject run() throws UpdateException;
}
