package app.telsabex.callbacks;

import java.io.IOException;

import org.json.JSONException;

/** Side-effecting work (no result) that may throw an {@link UpdateException}. */
public interface ActionTask {
    /**
     * Unlike ResultTask, this may also throw IOException and JSONException.
     */
    void run() throws UpdateException, IOException, JSONException;
}
