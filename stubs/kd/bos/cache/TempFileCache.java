// Stand-in for the Kingdee Cosmic platform: keeps a file for download in a temporary folder; its url is the file's URI.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {

    /** Writes the stream to a new folder under its file name; the url reads the bytes back (Path.of(URI.create(url))). */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(fileName);
            Files.copy(in, file);
            file.toFile().deleteOnExit();
            file.getParent().toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
