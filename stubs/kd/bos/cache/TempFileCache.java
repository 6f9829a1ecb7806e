// Stand-in for the Kingdee Cosmic platform: temporary files written to a temporary folder, downloaded by their url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, Path> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes as a file and returns the url that downloads it. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        // The timeout is ignored here, so the file lasts until the process ends rather than
        // expiring.
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(fileName);
            Files.copy(in, file);
            file.toFile().deleteOnExit();
            file.getParent().toFile().deleteOnExit();
            String url = file.toUri().toString();
            files.put(url, file);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes behind a url, as a download gets them. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(files.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
