/*
 * Performs one metadata read per fetch call and keeps the result for getTitle. fetch asks for
 * metadata and reads the interval from the icy-metaint header. It then skips that many audio
 * bytes, reads one length byte and a block sixteen times that long, and extracts the StreamTitle
 * value. fetch does network I/O and throws on early end of stream; getTitle only returns what the
 * last successful fetch stored.
 */
package app.tvguide.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the current title from a SHOUTcast/Icecast stream's ICY metadata. The title is returned
 * as ISO-8859-1 text; the caller decides how to reinterpret its bytes.
 */
public class StreamTitleReader {
    private final String url;
    /**
     * Starts as ""; fetch overwrites it on every normal return and leaves it unchanged when it
     * throws, so a failed read keeps the last title.
     */
    private String title = "";

    public StreamTitleReader(String url) {
        this.url = url;
    }

    public void fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Must be set before getHeaderField below, which sends the request.
            connection.setRequestProperty("Icy-MetaData", "1");

            int metaInt;
            try {
                // A stream without icy-metaint sends no metadata, so the title is cleared and
                // fetch returns without reading audio.
                metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint").trim());
            } catch (Exception e) {
                title = "";
                return;
            }

            try (InputStream in = connection.getInputStream()) {
                // Skip the audio block that precedes the first metadata block
                byte[] buffer = new byte[4096];
                int remaining = metaInt;
                while (remaining > 0) {
                    // read may return fewer bytes than asked for, so the loop counts down until
                    // exactly metaInt bytes are gone.
                    int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (count < 0) {
                        throw new EOFException();
                    }
                    remaining -= count;
                }

                int length = in.read();
                if (length < 0) {
                    throw new EOFException();
                }
                // The length byte counts 16-byte units: a byte of 3 means 48 bytes of metadata,
                // and 0 means none, which yields an empty title.
                byte[] metadata = new byte[length * 16];
                int offset = 0;
                while (offset < metadata.length) {
                    int count = in.read(metadata, offset, metadata.length - offset);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    offset += count;
                }

                String text = new String(metadata, StandardCharsets.ISO_8859_1);
                int start = text.indexOf("StreamTitle='");
                // 13 is the length of "StreamTitle='". For StreamTitle='A - B';StreamUrl=''; the
                // title is "A - B"; a title that itself contains "';" is cut off there.
                int end = start < 0 ? -1 : text.indexOf("';", start + 13);
                title = end < 0 ? "" : text.substring(start + 13, end);
            }
        } finally {
            connection.disconnect();
        }
    }

    public String getTitle() {
        return title;
    }
}
