/*
 * Downloads one media segment for the HLS client. run resolves the segment URI against its
 * playlist URL, reads exactly Content-Length bytes and times the read. It passes that time to
 * adjustBitrate and then fires a downloaded event with the bytes, or fires a segment error.
 * SegmentDispatcher calls run directly after taking the object from the queue, so segments are
 * fetched one at a time on the executor thread. TS and other content go through the same steps and
 * differ only in the event code.
 */
package hls.client;

import playlist.MediaSegment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

// downloads one media segment and reports it to the client
class SegmentDownloader implements Runnable {

    final HlsClient client;
    /**
     * Playlist URL the segment came from, used both to resolve relative segment URIs and as the
     * events' playlist URL.
     */
    URL baseUrl;
    MediaSegment segment;

    public SegmentDownloader(HlsClient client, URL playlistUrl, MediaSegment segment) {
        this.client = client;
        this.baseUrl = playlistUrl;
        this.segment = segment;
    }

    public MediaSegment getSegment() {
        return this.segment;
    }

    public URL getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Reads at most contentLength bytes. An early end of stream returns a shorter array, which the
     * caller compares. A negative length (unknown) is rejected, and 0 yields an empty array. The
     * stream is closed on every path.
     */
    private static byte[] readSegment(InputStream in, int contentLength) throws IOException {
        try {
            if (contentLength < 0) {
                throw new IOException("Missing or invalid Content-Length " + contentLength);
            }
            // Capping the initial capacity keeps a large declared length from being allocated up
            // front; the stream grows as bytes arrive.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, 8192));
            byte[] chunk = new byte[8192];
            int remaining = contentLength;
            while (remaining > 0) {
                // Asking for no more than remaining means extra bytes sent past Content-Length are
                // never read.
                int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read == -1) {
                    // With a length of 20000 and a stream that ends after 16384 bytes, 16384 bytes
                    // come back and run raises the mismatch.
                    break;
                }
                out.write(chunk, 0, read);
                remaining -= read;
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public void run() {
        try {
            URI uri = segment.getUri();
            if (!uri.isAbsolute()) {
                // A relative segment path is resolved against the playlist URL by URI.resolve, so
                // it ends up beside the playlist.
                uri = baseUrl.toURI().resolve(uri);
            }
            URL url = uri.toURL();
            URLConnection connection = url.openConnection();
            int length = 0;
            String contentType = connection.getContentType();
            // URLConnection gives -1 when the length is unknown or beyond int range; readSegment
            // then throws, which ends as a segment error.
            int contentLength = connection.getContentLength();
            // The TS branch is taken when the content type contains MP2T in any case, or when the
            // URL ends in .ts in any case.
            if ((contentType != null && (contentType.contains("MP2T") || contentType.toUpperCase().contains("MP2T")))
                    || url.toString().trim().endsWith(".ts") || url.toString().toLowerCase().trim().endsWith(".ts")) {
                InputStream raw = connection.getInputStream();
                InputStream in = new BufferedInputStream(raw);
                long t1 = System.currentTimeMillis();
                byte[] data = readSegment(in, contentLength);
                length = data.length;
                long t2 = System.currentTimeMillis();
                long load = t2 - t1;
                // On a short read nothing is scored for bitrate and no data event is sent; the
                // IOException becomes a segment error.
                if (length != contentLength) {
                    throw new IOException("Only read " + length + " bytes; Expected " + contentLength + " bytes");
                } else {
                    // now that the whole segment is downloaded, calculate ratio
                    // between download time and duration and schedule bitrate switch
                    client.adjustBitrate((long) (segment.getDuration() * 1000), load);

                    ByteBuffer buffer = ByteBuffer.allocate(length);
                    buffer.put(data);
                    client.fireEvent(HlsEvent.ofSegmentDownloadedTs(client, baseUrl, url, segment, buffer, load));
                }
            } else {
                Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "Media segment from URL " + url + " with content type " + contentType + " not recognized as TS segment.");
                // new InputStream for each segment is used
                InputStream raw = connection.getInputStream();
                InputStream in = new BufferedInputStream(raw);

                long t1 = System.currentTimeMillis();
                byte[] data = readSegment(in, contentLength);
                length = data.length;
                long t2 = System.currentTimeMillis();
                long load = t2 - t1;
                if (length != contentLength) {
                    throw new IOException("Only read " + length + " bytes; Expected " + contentLength + " bytes");
                } else {
                    // Seconds become milliseconds. For a 10 s segment read in 8000 ms, 8000
                    // exceeds 7500 (three quarters), so the score is forced to -3 and the client
                    // switches down.
                    client.adjustBitrate((long) (segment.getDuration() * 1000), load);

                    ByteBuffer buffer = ByteBuffer.allocate(length);
                    buffer.put(data);

                    client.fireEvent(HlsEvent.ofSegmentDownloaded(client, baseUrl, url, segment, buffer, load));
                }
            }
        } catch (URISyntaxException ex) {
            // These exceptions are caught here and not rethrown. SegmentDispatcher therefore still
            // records this segment's sequence number after a failure, and the segment is not
            // queued again.
            client.fireEvent(HlsEvent.ofSegmentError(client, baseUrl, segment));
        } catch (MalformedURLException ex) {
            client.fireEvent(HlsEvent.ofSegmentError(client, baseUrl, segment));
        } catch (IOException ex) {
            client.fireEvent(HlsEvent.ofSegmentError(client, baseUrl, segment));
        }
    }
}
