package hls.client;

import events.PlaylistEventSource;
import playlist.MasterPlaylist;
import playlist.MediaPlaylist;
import playlist.MediaSegment;
import playlist.Playlist;
import playlist.PlaylistParser;
import playlist.SegmentRegistry;
import playlist.VariantStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as a thread: reads the playlist at the given URL once, keeps its variants by bandwidth,
 * then downloads segments on one single-thread executor and refreshes the current media playlist
 * on a scheduled executor until stopped.
 */
public class HlsClient extends PlaylistEventSource {

    /**
     * One instance is reused; it resubmits itself to executor after each segment.
     */
    final SegmentDispatcher segmentTask = new SegmentDispatcher(this);
    ExecutorService executor = null;
    private ScheduledExecutorService refreshExecutor = null;
    /**
     * Stays null until run() starts the download loop; holds the variants key of the playlist
     * being refreshed.
     */
    AtomicInteger currentLevel = null;
    /**
     * Score for switching: reaching +3 switches up, reaching -3 switches down, and both reset it
     * to 0.
     */
    private AtomicInteger bitrateScore = new AtomicInteger(0);

    /**
     * Segments waiting for download, taken by SegmentDispatcher
     */
    BlockingQueue segmentQueue = new LinkedBlockingQueue();
    // sequence number of the last segment handed over for download
    int lastSegment = -1;
    private URLConnection connection;
    PlaylistParser parser;
    /**
     * Maps bandwidth to playlist URL in ascending key order, so firstEntry() is the lowest
     * bandwidth; a plain media playlist is stored under key 0.
     */
    TreeMap variants;
    SegmentRegistry segmentStore;

    /**
     * HlsClient constructor
     * 
     * Following parameters are used to construct an object
     * which will be later executed in thread
     * 
     * @param url url parameter
     */
    public HlsClient(String url) throws HlsException {
        // Any failure here, including a response without a Content-Type, is rethrown as
        // HlsException carrying only the message.
        try {
            URLConnection c = new URI(url).toURL().openConnection();

            // check for proper URL extension and Content-Type here
            String contentType = c.getContentType();

            // The URL is rejected only when both the exact Content-Type and the file extension
            // fail; a type with parameters such as a charset falls back to the extension check.
            if (!(contentType.equals("application/vnd.apple.mpegurl")
                    || contentType.equals("audio/mpegurl"))) {
                if (!(url.trim().endsWith(".m3u8") || url.trim().endsWith(".m3u"))) {
                    throw new Exception("Both HTTP Content-Type "
                            + contentType
                            + " and URI file extenstion is incorrect for a HLS playlist");
                }
            }

            connection = c;
            parser = new PlaylistParser();
            variants = new TreeMap();
            segmentStore = new SegmentRegistry();
            super.setName("HlsPlayerSimulator");
        } catch (Exception ex) {
            throw new HlsException(ex.getMessage());
        }
    }

    /**
     * Asks the client to stop; interrupting the thread afterwards wakes it from its wait.
     */
    public void stopClient() {
        super.requestStop();
    }

    /**
     * Delay s is in seconds; 0 refreshes at once. Nothing is scheduled once the client has
     * stopped.
     */
    void scheduleRefresh(int s) {
        if (super.isRunning()) {
            // schedule another refresh event only if the thread is still running
            try {
                refreshExecutor.schedule(new PlaylistRefresher(this), s, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ex) {
                // occurs when refreshExecutor is shut down as part of 
                // bitrate switch
                Logger.getLogger(HlsClient.class.getName()).log(Level.FINE, "HLS client cannot schedule a media playlist read task.");
            }
        }
    }

    /**
     * Both arguments are in milliseconds and use integer arithmetic. Example for a 10000 ms
     * segment: over 7500 forces -3 (switch down now), over 4000 subtracts 1, under 2500 adds 1,
     * and 2500..4000 leaves the score unchanged.
     */
    void adjustBitrate(long segmentDuration, long load) {
        Logger.getLogger(HlsClient.class.getName()).log(Level.FINE, "HLS client checking for bitrwate switch. "
                + "Segment duration = " + segmentDuration + ", download time = " + load);
        if (load > (3 * segmentDuration / 4)) {
            // download took more than 3/4 of a segment duration, force a switch down
            bitrateScore.set(-3);
        } else if (load > (4 * segmentDuration / 10)) {
            // download took more than 40%, decrement score
            bitrateScore.addAndGet(-1);
        } else if (load < (25 * segmentDuration / 100)) {
            // download took less than 25%, increment score
            bitrateScore.addAndGet(1);
        }
        int score = bitrateScore.get();
        if (score >= 3) {
            // switch up, reset scoring
            switchUp();
            // Reset even when no higher variant exists, so scoring restarts at the top level.
            bitrateScore.set(0);
        } else if (score <= -3) {
            // switch down, reset scoring
            switchDown();
            bitrateScore.set(0);
        }
    }

    void enqueueSegment(URL playlistUrl, MediaSegment seg) {
        segmentQueue.offer(new SegmentDownloader(this, playlistUrl, seg));
    }

    /**
     * Moves to the next higher bandwidth key; does nothing at the highest one.
     */
    private void switchUp() {
        Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "HLS client wants to switch to higher bitrate. Current=" + currentLevel);
        Map.Entry entry = variants.higherEntry(currentLevel.get());
        if (entry != null) {
            // Order matters: cancel pending refreshes of the old level, report its end, change
            // level, report loading, then refresh the new level at once.
            refreshExecutor.shutdownNow(); // cancel all upcoming refresh until switch is complete
            super.fireEvent(HlsEvent.ofPlaylistEnd(this, (URL) variants.get(currentLevel.get())));

            currentLevel.set((Integer) entry.getKey());
            super.fireEvent(HlsEvent.ofPlaylistLoading(this, (URL) variants.get(currentLevel.get())));
            // A shut-down executor rejects new tasks, so a fresh one is needed before
            // scheduleRefresh.
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            this.scheduleRefresh(0);
        }
    }

    private void switchDown() {
        Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "HLS client wants to switch to lower bitrate. Current=" + currentLevel);
        // Moves to the next lower bandwidth key; does nothing at the lowest one.
        Map.Entry entry = variants.lowerEntry(currentLevel.get());
        if (entry != null) {
            refreshExecutor.shutdownNow(); // cancel all upcoming refresh until switch is complete
            super.fireEvent(HlsEvent.ofPlaylistEnd(this, (URL) variants.get(currentLevel.get())));

            currentLevel.set((Integer) entry.getKey());
            super.fireEvent(HlsEvent.ofPlaylistLoading(this, (URL) variants.get(currentLevel.get())));
            // Same ordering as in switchUp.
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            this.scheduleRefresh(0);
        }
    }

    /**
     * Reads the initial URL once. A master playlist fills variants; a media playlist is stored
     * under key 0 after sleeping for its target duration. Every failure fires a failure event and
     * stops. On success, downloading starts at the lowest bandwidth and the thread waits until
     * stopped.
     */
    @Override
    public void run() {
        Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "HLS client started. URL=" + connection.getURL().toString());
        // read playlist and start downloading segments
        // if master playlist is found
        // - construct dictionary with <BANDWIDTH, URL> pairs of variants
        // - enter loop with while condition supported by thread running mark
        //   scheduled task based on TARGETDURATION attribute
        // - download segment and ship stream for processing - spawn new threads,
        //   during which test bandwidth according to BANDWIDTH parameter in variant
        //   streams and change to different variant stream if appropriate.
        //   Sleep for TARGETDURATION if MediaPlaylist end is not specified.
        // if media playlist is found, expect it to be the correct one and sleep for
        // TARGETDURATION.
        try {
            // The whole body is read before parsing.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            List lines = new ArrayList();

            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            in.close();
            Playlist list = parser.parse(lines);
            if (list == null) {
                // list could not be parsed, perhaps URL does not point to HLS playlist
                Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                        "Unable to parse playlist found on passed URL. Client shall STOP.");
                // fresh HLS object must be constructed in order to start fresh download
                super.fireEvent(HlsEvent.ofPlaylistFailure(this, connection.getURL()));
                super.requestStop();
            } else {
                // determine of where do we go from here
                if (list instanceof MasterPlaylist) {
                    // - construct dictionary with <BANDWIDTH, URL> pairs of variants
                    List variantStreams = ((MasterPlaylist) list).getVariants();
                    if (variantStreams.size() > 0) {
                        for (VariantStream v : (List<VariantStream>) variantStreams) {
                            // prepare absolute variant location URL
                            URI uri = v.getUri();
                            if (!uri.isAbsolute()) {
                                // Relative variant URIs are resolved against the master playlist
                                // URL.
                                uri = connection.getURL().toURI().resolve(uri);
                            }
                            URL url = uri.toURL();
                            // BANDWIDTH must be readable, fail otherwise
                            try {
                                // A missing or non-numeric BANDWIDTH fails the whole playlist
                                // through the HlsException handler. Two variants with equal
                                // bandwidth keep only the later URL.
                                Integer bandwidth = Integer.valueOf((String) v.getAttributes().get("BANDWIDTH"));
                                variants.put(bandwidth, url);
                            } catch (Exception ex) {
                                throw new HlsException(ex.getMessage());
                            }
                        }
                        // note that a master playlist is processed and continue
                        super.fireEvent(HlsEvent.ofMasterPlaylist(this, connection.getURL(), (MasterPlaylist) list, variants.size()));
                        Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "Playlist is a MASTER playlist with " + variants.size() + " variant streams.");
                    } else {
                        Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                                "Unable to parse variant streams from passed URL presumed to be a MASTER playlist. Client shall STOP.");
                        // fresh HLS object must be constructed in order to start fresh download
                        super.fireEvent(HlsEvent.ofPlaylistFailure(this, connection.getURL()));
                        super.requestStop();
                    }
                } else if (list instanceof MediaPlaylist) {
                    // just insert non-null URL into our treemap with key 0 since
                    // we are going to do nothing until sleeping TARGETDURATION,
                    // the URL will be subsequently used in refresh task
                    variants.put(0, connection.getURL());
                    // expect that just one media playlist has been passed
                    int seconds = ((MediaPlaylist) list).getTargetDuration();
                    super.fireEvent(HlsEvent.ofMediaPlaylist(this, connection.getURL(), (MediaPlaylist) list));
                    Logger.getLogger(HlsClient.class.getName()).log(Level.INFO,
                            "Playlist is a MEDIA playlist. This HLS client is a nice client and shall therefore sleep for TARGETDURATION:" + seconds + "s.");
                    // Target duration is in seconds, e.g. 6 sleeps 6000 ms.
                    Thread.sleep(seconds * 1000);
                    super.fireEvent(HlsEvent.ofMediaPlaylistSleep(this, connection.getURL(), (MediaPlaylist) list));
                } else {
                    // this should never happen
                    Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                            "Unable to recognize playlist for MASTER or MEDIA. This should NEVER happen. Client shall STOP.");
                    // fresh HLS object must be constructed in order to start fresh download
                    super.requestStop();
                }
            }
        } catch (HlsException ex) {
            Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                    "HLS client is unable to read BANDWIDTH parameter of a variant stream. This qualifies as unable to resolve playlist.");
            super.fireEvent(HlsEvent.ofPlaylistFailure(this, connection.getURL()));
            // we did read some URLConnection but not correctly - form FAILURE event
            // client is unable to read playlist and shall therefore stop
            super.requestStop();
        } catch (IOException ex) {
            Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING,
                    "HLS client is unable to read from URL and shall therefore stop.");
            super.fireEvent(HlsEvent.ofPlaylistFailure(this, connection.getURL()));
            // just stop as we have nothing to do here
            // fresh HLS object must be constructed in order to start fresh download
            super.requestStop();
        } catch (InterruptedException ex) {
            // client stopped while sleeping, just allow no refresh on any playlist
            super.requestStop();
        } catch (Exception ex) {
            Logger.getLogger(HlsClient.class.getName()).log(Level.WARNING, "Generic exception instantiating HLS packet reader. Please report to ExampleTeam. Details:", ex);
            super.requestStop();
        }

        // On every path that leaves the client running, variants has at least one entry.
        if (super.isRunning()) {
            // since the stop has not been requested, start downloading segments
            // and refreshing the playlist of the lowest bandwidth
            executor = Executors.newSingleThreadExecutor();
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            // Playback always starts from the lowest bandwidth.
            currentLevel = new AtomicInteger((Integer) variants.firstEntry().getKey());

            super.fireEvent(HlsEvent.ofPlaylistLoading(this, (URL) variants.get(currentLevel.get())));
            executor.submit(segmentTask);
            scheduleRefresh(0);

            // Wakes on notify or interrupt and checks the running flag again; an interrupt stops
            // the client.
            while (super.isRunning()) {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        super.requestStop();
                    }
                }
            }
        }
        // shutdownNow also interrupts a refresh or download in progress.
        if (refreshExecutor != null) {
            refreshExecutor.shutdownNow();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        Logger.getLogger(HlsClient.class.getName()).log(Level.INFO, "HLS client stopped. URL=" + connection.getURL().toString());

    }
}
