/*
 * Integration tests that run HlsClient as a thread against a local Origin and check the event
 * types it sends to listeners. Each test serves playlists and segments, starts the client, and
 * polls the recorded events until the expected count arrives or five seconds pass. The order of
 * types, the URLs and the payload sizes are then compared. One test calls adjustBitrate directly
 * to trace when currentLevel moves between variants. After every test, the client is stopped,
 * interrupted and joined, and the origin is closed.
 */
package hls.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import events.PlaylistEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import testsupport.Origin;
import testsupport.Ts;

public class HlsClientTest {

    /**
     * JUnit builds a new instance per test, so every test gets a fresh server on its own free
     * port.
     */
    private final Origin origin;
    /**
     * Listeners are called on the client thread while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<HlsEvent> events = new CopyOnWriteArrayList<>();
    private HlsClient client;

    public HlsClientTest() throws Exception {
        origin = new Origin();
    }

    @After
    public void stop() throws Exception {
        // stopClient alone may leave the thread blocked, so it is also interrupted. The assertion
        // then fails the test if it is still alive after five seconds.
        client.stopClient();
        client.interrupt();
        client.join(5000);
        assertFalse(client.isAlive());
        origin.close();
    }

    private HlsClient start(String url) throws Exception {
        client = new HlsClient(url);
        // Every event is cast to HlsEvent and recorded; a different event class would throw inside
        // the client.
        client.addListener((PlaylistEvent e) -> events.add((HlsEvent) e));
        client.start();
        return client;
    }

    private List<Integer> types() {
        return events.stream().map(HlsEvent::getType).toList();
    }

    private boolean waitFor(int type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for at most five seconds.
        while (types().stream().filter(t -> t == type).count() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The count is checked again after the loop, so reaching the count just at the deadline
        // still returns true.
        return types().stream().filter(t -> t == type).count() >= count;
    }

    private String master(String... variants) {
        return origin.playlist("/master.m3u8", variants);
    }

    @Test
    public void masterPlaylistIsFollowedToItsSegments() throws Exception {
        origin.put("/a/0.ts", "video/MP2T", Ts.stub("low_0.ts"));
        origin.playlist("/a/media.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:2,", "0.ts", "#EXT-X-ENDLIST");
        start(master("#EXTM3U", "#EXT-X-STREAM-INF:BANDWIDTH=1000", "a/media.m3u8"));
        // Waits for the first type-105 event, which the checks below read for the segment URL and
        // payload size.
        assertTrue(waitFor(105, 1));
        List<Integer> types = types();
        // Only the first four types are fixed in order; 103 and 107 only need to appear somewhere.
        assertEquals(List.of(111, 100, 101, 108), types.subList(0, 4));
        assertTrue(types.containsAll(List.of(103, 107)));
        HlsEvent downloaded = events.get(types.indexOf(105));
        assertEquals(origin.url("/a/media.m3u8"), downloaded.getPlaylistUrl().toString());
        // The payload buffer's capacity must equal the served file's length, so the whole segment
        // was read.
        assertEquals(Ts.stub("low_0.ts").length, downloaded.getData().capacity());
        assertEquals(1, events.get(0).getVariantCount());
    }

    @Test
    public void bitrateScoreSwitchesUpAndDown() throws Exception {
        origin.playlist("/low.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXT-X-ENDLIST");
        origin.playlist("/high.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXT-X-ENDLIST");
        start(master("#EXTM3U", "#EXT-X-STREAM-INF:BANDWIDTH=2000", "high.m3u8", "#EXT-X-STREAM-INF:BANDWIDTH=1000", "low.m3u8"));
        assertTrue(waitFor(100, 1));
        // BANDWIDTH=1000 is listed second, yet the client is expected to start on it.
        assertEquals(1000, client.currentLevel.get());

        client.adjustBitrate(10000, 2499);
        client.adjustBitrate(10000, 2499);
        // Two calls with 2499 build the score to 2, and 2500 and 4000 do not change it. That is
        // why the next 2499 below is the third and switches up.
        client.adjustBitrate(10000, 2500); // neither fast nor slow: score stays at 2
        client.adjustBitrate(10000, 4000);
        assertEquals(1000, client.currentLevel.get());
        client.adjustBitrate(10000, 2499);
        assertEquals(2000, client.currentLevel.get());
        // A switch sends an event carrying the new variant's playlist URL.
        assertEquals(origin.url("/high.m3u8"), events.get(events.size() - 1).getPlaylistUrl().toString());

        client.adjustBitrate(10000, 2499);
        client.adjustBitrate(10000, 7501); // one slow download forces the switch down at once
        assertEquals(1000, client.currentLevel.get());

        for (int i = 0; i < 3; i++) {
            client.adjustBitrate(10000, 2499);
        }
        // After three fast calls the level is up again. The test then expects two calls with 4001
        // to keep 2000 and the third to drop to 1000.
        client.adjustBitrate(10000, 4001);
        client.adjustBitrate(10000, 4001);
        assertEquals(2000, client.currentLevel.get());
        client.adjustBitrate(10000, 4001);
        assertEquals(1000, client.currentLevel.get());
        // The last type-100 event must name the low playlist, so the switch down reloaded that
        // variant.
        HlsEvent loading = events.stream().filter(e -> e.getType() == 100).reduce((a, b) -> b).get();
        assertEquals(origin.url("/low.m3u8"), loading.getPlaylistUrl().toString());
    }

    @Test
    public void shortReadGivesASegmentError() throws Exception {
        // Two 188-byte packets are sent against a Content-Length 1000 bytes larger, so the read
        // ends early.
        origin.putShort("/0.ts", "video/MP2T", new byte[376], 1000);
        start(origin.playlist("/media.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:1", "#EXTINF:1,", "0.ts", "#EXT-X-ENDLIST"));
        assertTrue(waitFor(104, 1));
        // Starting from a media playlist, without a master, gives a different first type, 112
        // instead of 111.
        assertEquals(List.of(112, 122, 100), types().subList(0, 3));
        // The short segment must never be reported with type 105.
        assertFalse(types().contains(105));
    }

    private List<String> segments(int type) {
        return events.stream().filter(e -> e.getType() == type)
                .map(e -> (type == 109 ? e.getTsSegment() : e.getSegment()).getUri().toString()).toList();
    }

    @Test
    public void byteRangesOfOneFileAreReportedAndTheNextSegmentIsDownloaded() throws Exception {
        origin.put("/all.ts", "video/MP2T", Ts.stub("low_0.ts"));
        origin.put("/next.ts", "video/MP2T", Ts.stub("low_1.ts"));
        // The two byte ranges of all.ts count as two segments. The second range has no @offset, so
        // it carries on from the first.
        start(origin.playlist("/media.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:1", "#EXT-X-BYTERANGE:1000@0", "#EXTINF:1,", "all.ts",
                "#EXT-X-BYTERANGE:1000", "#EXTINF:1,", "all.ts", "#EXTINF:1,", "next.ts", "#EXT-X-ENDLIST"));
        assertTrue(waitFor(105, 2));
        // Both ranges are reported with type 109, but all.ts is expected only once among the 105
        // downloads, followed by next.ts.
        assertEquals(List.of("all.ts", "all.ts"), segments(109));
        assertEquals(List.of("all.ts", "next.ts"), segments(105));
    }

    @Test
    public void downloadsGoOnAfterAFailingListenerAndWithoutAContentType() throws Exception {
        origin.put("/0.ts", "video/MP2T", Ts.stub("low_0.ts"));
        // A null content type makes Origin send no Content-Type header for 1.ts.
        origin.put("/1.ts", null, Ts.stub("low_1.ts"));
        start(origin.playlist("/media.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:1", "#EXTINF:1,", "0.ts", "#EXTINF:1,", "1.ts", "#EXT-X-ENDLIST"));
        AtomicBoolean failed = new AtomicBoolean();
        // This listener is added after start, so it runs alongside the recording one. It throws
        // only once, on the first event whose getIndex is 107.
        client.addListener((PlaylistEvent e) -> {
            if (e.getIndex() == 107 && !failed.getAndSet(true)) {
                throw new IllegalStateException("listener fails on the first segment start");
            }
        });
        assertTrue(waitFor(105, 1));
        // The first type-105 event recorded must be for 1.ts, with no Content-Type, and downloads
        // must go on after the listener threw.
        assertEquals(List.of("1.ts"), segments(105));
    }

    @Test
    public void unparsablePlaylistFailsAndStops() throws Exception {
        start(origin.playlist("/bad.m3u8", "not a playlist"));
        // No stopClient is called here; the join waits for the client to end on its own after the
        // parse failure.
        client.join(5000);
        // The failure must be the only event.
        assertEquals(List.of(110), types());
    }
}
