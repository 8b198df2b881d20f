package hls.client;

import playlist.ByteRangeSegment;
import playlist.MediaPlaylist;
import playlist.MediaSegment;
import playlist.Playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// process media playlist and then post segments to queue
class PlaylistRefresher implements Runnable {

    final HlsClient client;

    public PlaylistRefresher(HlsClient client) {
        this.client = client;
    }

    /**
     * Reloads the playlist of the current level, reports newly seen segments, queues newer
     * segments and schedules the next refresh. On any read or parse failure, refreshing stops for
     * this level, but the client keeps running.
     */
    public void run() {
        if (client.isRunning()) {

            URL url = (URL) client.variants.get(client.currentLevel.get());
            try {
                URLConnection connection = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                List lines = new ArrayList();
                // Only the line reading is timed; the connection opens in getInputStream before
                // t1.
                long t1 = System.currentTimeMillis();
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
                in.close();
                long t2 = System.currentTimeMillis();
                long load = t2 - t1;
                Playlist list = client.parser.parse(lines);
                if (list == null) {
                    // list could not be parsed, perhaps URL does not point to HLS playlist
                    Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                            "Error parsing media playlist from URL " + url + ". Further refresh tasks will not be scheduled.");
                    client.fireEvent(HlsEvent.ofPlaylistRead(client, url));
                    client.fireEvent(HlsEvent.ofPlaylistEnd(client, url));
                } else {
                    if (list instanceof MediaPlaylist) {
                        MediaPlaylist mlist = (MediaPlaylist) list;
                        // have the playlist to assign the segment numbers
                        mlist.assignSegmentNumbers();
                        client.fireEvent(HlsEvent.ofMediaRefreshed(client, url, mlist, load));

                        int seNo = mlist.getMediaSequence();
                        List segments = mlist.getSegments();
                        int segSize = segments.size();
                        int tDuration = mlist.getTargetDuration();
                        boolean end = mlist.isEnded();
                        Logger.getLogger(HlsClient.class.getName()).log(Level.FINE,
                                "Media playlist from URL " + url + " refreshed OK. Sequence number of the first segment " + seNo + ", number of media segments "
                                + segSize + " target duration " + tDuration + ", end of list " + end);

                        // set when a segment not seen before is found
                        boolean reload = false;

                        // for a live playlist only the last three segments are considered
                        if (!end) {
                            // Example: with 8 segments only indices 5, 6 and 7 are kept.
                            if (segments.size() > 3) {
                                segments = segments.subList(segments.size() - 3, segments.size());
                            }
                        }

                        List byteRanges = new ArrayList();
                        // byte range segments are collected here and registered
                        // after the download scheduling
                        for (MediaSegment s : (List<MediaSegment>) segments) {
                            try {
                                if (!client.segmentStore.hasSegment(url.toURI(), s.getUri())) {
                                    // segment has not been seen yet
                                    reload = true;
                                } else {
                                    // do not report a segment that has already been seen
                                    continue;
                                }
                                // Byte ranges of one file share a URI. Registering them only after
                                // this loop lets every unseen range of that URI be reported in
                                // this refresh.
                                if (s instanceof ByteRangeSegment) {
                                    // just add to byte ranges processing list
                                    byteRanges.add((ByteRangeSegment) s);
                                    client.fireEvent(HlsEvent.ofTsSegment(client, url, (ByteRangeSegment) s));
                                } else {
                                    // register the segment as seen
                                    client.segmentStore.putSegment(url.toURI(), s.getUri(), s);
                                    client.fireEvent(HlsEvent.ofSegment(client, url, s));
                                }
                            } catch (URISyntaxException ex) {
                                Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING, "URISyntaxException for URL " + url + ". This should NEVER happen.");
                            }
                        }

                        // drop the segments still waiting from the previous refresh
                        client.segmentQueue.clear();

                        // schedule segments newer than the last downloaded one
                        // while preserving the playlist order
                        for (MediaSegment seg : (List<MediaSegment>) segments) {
                            // The dispatcher checks the sequence number again, since lastSegment
                            // may advance before the segment is taken.
                            if (seg.getSequenceNumber() > client.lastSegment) {
                                Logger.getLogger(HlsClient.class.getName()).log(Level.FINE, "Scheduling segment no " + seg.getSequenceNumber() + " for download.");
                                client.enqueueSegment(url, seg);
                            }
                        }

                        // register the byte range segments not seen yet
                        if (!byteRanges.isEmpty()) {
                            for (ByteRangeSegment b : (List<ByteRangeSegment>) byteRanges) {
                                try {
                                    if (!client.segmentStore.hasSegment(url.toURI(), b.getUri())) {
                                        client.segmentStore.putSegment(url.toURI(), b.getUri(), b);
                                    }
                                } catch (URISyntaxException ex) {
                                    Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING, "URISyntaxException for URL " + url + ". This should NEVER happen.");
                                }
                            }
                        }
                        // Integer seconds: a target of 10 refreshes after 10 s when new segments
                        // appeared, otherwise after 5, and never sooner than 1 s.
                        if (!end) {
                            if (reload) {
                                // something has been added, refresh after the full target duration
                                client.scheduleRefresh(tDuration);
                            } else {
                                client.scheduleRefresh(Math.max(1, tDuration / 2));
                            }
                        } else {
                            // no further refreshes on this playlist, queued
                            // segments are still downloaded
                            client.fireEvent(HlsEvent.ofPlaylistEnd(client, url));
                            Logger.getLogger(HlsClient.class.getName()).log(Level.INFO,
                                    "End of playlist on URL " + url);
                        }
                    } else {
                        // this should not happen really
                        Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                                "Media playlist from URL " + url + " not recognized as MEDIA playlist. Further refresh tasks will not be scheduled.");
                        client.fireEvent(HlsEvent.ofPlaylistRead(client, url));
                        client.fireEvent(HlsEvent.ofPlaylistEnd(client, url));
                    }
                }
            } catch (IOException ex) {
                // unable to read the media playlist at all
                Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                        "Error reading media playlist from URL " + url + ". Further refresh tasks will not be scheduled.");
                client.fireEvent(HlsEvent.ofPlaylistRead(client, url));
                client.fireEvent(HlsEvent.ofPlaylistEnd(client, url));
            }
        }

    }
}
