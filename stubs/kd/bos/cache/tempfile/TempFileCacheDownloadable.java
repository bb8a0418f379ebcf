// Stand-in for the host platform (kd.bos): reading a file back from the temp file cache.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    /** The file saved under {@code configKey} and {@code id} (the query of its url); null if none. */
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
