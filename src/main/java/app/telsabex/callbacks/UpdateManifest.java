/*
 * Holds the three values an update must match; all are final, set once by the constructor, and
 * kept exactly as given.
 */
package app.telsabex.callbacks;

/** What an update must be: its lowercase SHA-256 hex, its size in bytes and its version code. */
public final class UpdateManifest {
    public final String sha256;
    public final long sizeBytes;
    public final long versionCode;

    public UpdateManifest(String sha256, long sizeBytes, long versionCode) {
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.versionCode = versionCode;
    }
}
