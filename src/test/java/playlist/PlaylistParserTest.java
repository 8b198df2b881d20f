/*
 * Unit tests that feed PlaylistParser lines directly and check what it builds. A master playlist
 * yields variants with their URIs and raw attributes. A media playlist yields target duration,
 * media sequence, end flag and segment kinds, plus encryption per segment and for the whole list.
 * Numbers come from a later assignSegmentNumbers call. Malformed input must make parse return null
 * rather than throw.
 */
package playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlaylistParserTest {

    private static Playlist parse(String... lines) {
        // The parser takes the lines as a list, with no line breaks inside them.
        return new PlaylistParser().parse(Arrays.asList(lines));
    }

    @Test
    public void masterPlaylistKeepsVariantsWithTheirAttributes() {
        MasterPlaylist master = (MasterPlaylist) parse("#EXTM3U",
                "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"",
                "low/index.m3u8",
                "#EXT-X-STREAM-INF:BANDWIDTH=2560000",
                "http://origin.example/high.m3u8");
        List<VariantStream> variants = master.getVariants();
        assertEquals(2, variants.size());
        // A relative variant URI is kept as written, not resolved against any base.
        assertEquals(URI.create("low/index.m3u8"), variants.get(0).getUri());
        assertEquals("1280000", variants.get(0).getAttributes().get("BANDWIDTH"));
        assertEquals("640x360", variants.get(0).getAttributes().get("RESOLUTION"));
        // The quotes stay in the value, and the comma inside them does not split the attribute
        // list.
        assertEquals("\"avc1.4d401e,mp4a.40.2\"", variants.get(0).getAttributes().get("CODECS"));
        assertTrue(variants.get(1).getUri().isAbsolute());
    }

    @Test
    public void mediaPlaylistHasSegmentsRangesEncryptionAndEnd() {
        MediaPlaylist media = (MediaPlaylist) parse("#EXTM3U", "#EXT-X-VERSION:4", "#EXT-X-TARGETDURATION:10",
                "#EXT-X-MEDIA-SEQUENCE:7",
                "#EXTINF:9.5,first", "a.ts",
                "#EXT-X-DISCONTINUITY",
                "#EXT-X-BYTERANGE:1000@0", "#EXTINF:10,", "all.ts",
                "#EXT-X-BYTERANGE:1000", "#EXTINF:10,", "all.ts",
                "#EXT-X-KEY:METHOD=AES-128,URI=\"key\"",
                "#EXTINF:4,", "c.ts",
                "#EXT-X-ENDLIST");
        assertEquals(10, media.getTargetDuration());
        assertEquals(7, media.getMediaSequence());
        assertTrue(media.isEnded());
        List<MediaSegment> segments = media.getSegments();
        assertEquals(4, segments.size());
        assertEquals(9.5f, segments.get(0).getDuration(), 0f);
        // A plain URI line gives a MediaSegment; a segment after #EXT-X-BYTERANGE gives a
        // ByteRangeSegment.
        assertFalse(segments.get(0) instanceof ByteRangeSegment);
        assertTrue(segments.get(1) instanceof ByteRangeSegment);
        assertTrue(segments.get(2) instanceof ByteRangeSegment);
        // The key line comes after both ranges, so only c.ts is encrypted. One encrypted segment
        // is enough to make the playlist report encryption.
        assertFalse(segments.get(2).isEncrypted());
        assertTrue(segments.get(3).isEncrypted());
        assertTrue(media.isEncrypted());

        // Ranges of one file share the number of the first one.
        media.assignSegmentNumbers();
        // Numbering starts at the media sequence, 7. The two ranges of all.ts both get 8, so c.ts
        // gets 9 rather than 10.
        assertEquals(7, segments.get(0).getSequenceNumber());
        assertEquals(8, segments.get(1).getSequenceNumber());
        assertEquals(8, segments.get(2).getSequenceNumber());
        assertEquals(9, segments.get(3).getSequenceNumber());
    }

    @Test
    public void invalidPlaylistsGiveNull() {
        // Each case gets its own message, so a failing assertion names the rule that broke.
        assertNull("second version", parse("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-VERSION:3"));
        assertNull("version above 6", parse("#EXTM3U", "#EXT-X-VERSION:7"));
        assertNull("second target duration", parse("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXT-X-TARGETDURATION:2"));
        assertNull("variant in media playlist", parse("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXT-X-STREAM-INF:BANDWIDTH=1", "a.m3u8"));
        assertNull("segment duration", parse("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:two,", "a.ts"));
        assertNull("segment without URI", parse("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:2,"));
        // #EXTM3U must be the first line, even when every tag is otherwise valid.
        assertNull("first line", parse("#EXT-X-TARGETDURATION:2", "#EXTM3U"));
        // A space in a URI line is not valid URI syntax, so the whole playlist is rejected.
        assertNull("URI syntax", parse("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:2,", "a b.ts"));
        assertNull("end list in master", parse("#EXTM3U", "#EXT-X-ENDLIST"));
    }
}
