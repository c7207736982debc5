// Small replacement for the I/O library's path: the path's text, kept as UTF-8 bytes.
package paths;

import java.nio.charset.StandardCharsets;

public final class FilePath {
    public final Bytes raw;

    public FilePath(String path) {
        this.raw = new Bytes(path.getBytes(StandardCharsets.UTF_8));
    }

    public static final class Bytes {
        private final byte[] data;

        Bytes(byte[] data) {
            this.data = data;
        }

        public String asText() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
