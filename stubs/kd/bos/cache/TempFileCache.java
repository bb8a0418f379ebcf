// Stand-in for the host platform (kd.bos): the temp file cache; files are kept in memory and written under a temp folder.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/**
 * Urls look like {@code http://localhost/tempfile/download.do?configKey=standin.tempfile&id=ID}.
 * The runner's {@code upload} goes through {@link #register}; a download's file is {@link #fileOf}.
 * The folder is setting {@code tempdir} (default: java.io.tmpdir/standin-tempfile).
 */
public class TempFileCache implements TempFileCacheDownloadable {
    public static final String CONFIG_KEY = "standin.tempfile";
    private static final String URL_HEAD = "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=";
    private static final ConcurrentHashMap<String, Entry> FILES = new ConcurrentHashMap<String, Entry>();

    private static final class Entry implements Content {
        final String name;
        final byte[] bytes;
        final File file;

        Entry(String name, byte[] bytes, File file) {
            this.name = name;
            this.bytes = bytes;
            this.file = file;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return register(name, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Content get(String configKey, String id) {
        return CONFIG_KEY.equals(configKey) ? FILES.get(id) : null;
    }

    /** Keeps {@code bytes} as file {@code name} and returns its url (also how an upload is handed in). */
    public static String register(String name, byte[] bytes) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String safe = name == null || name.isEmpty() ? "file" : name.replaceAll("[\\\\/:]", "_");
        File dir = new File(standin.Settings.get("tempdir",
            new File(System.getProperty("java.io.tmpdir"), "standin-tempfile").getPath()), id);
        File file = new File(dir, safe);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FILES.put(id, new Entry(name, bytes.clone(), file));
        return URL_HEAD + id;
    }

    /** The file written for {@code url}, or null if the url is not one of ours. */
    public static File fileOf(String url) {
        Entry e = entryOf(url);
        return e == null ? null : e.file;
    }

    private static Entry entryOf(String url) {
        if (url == null) {
            return null;
        }
        String query = URI.create(url).getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("id=")) {
                return FILES.get(pair.substring(3));
            }
        }
        return null;
    }
}
