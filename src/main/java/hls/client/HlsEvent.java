/*
 * Carries the HLS client's playlist and segment notifications. Each static factory passes a fixed
 * numeric type code to PlaylistEvent and fills only the fields that kind needs, so every other
 * field stays null or zero. HlsClient, PlaylistRefresher and SegmentDownloader build these events
 * and hand them to fireEvent. Listeners tell the kinds apart through getType and read the payload
 * through the getters.
 */
package hls.client;

import events.PlaylistEvent;
import playlist.ByteRangeSegment;
import playlist.MasterPlaylist;
import playlist.MediaPlaylist;
import playlist.MediaSegment;

import java.net.URL;
import java.nio.ByteBuffer;

public class HlsEvent extends PlaylistEvent {

    /**
     * Time in milliseconds measured by the caller. ofMediaRefreshed stores how long the playlist
     * lines took to read, and the two segment-downloaded factories store how long the segment
     * bytes took; every other kind leaves 0.
     */
    private long downloadTime;
    /**
     * Set only by ofMasterPlaylist. HlsClient passes the size of its bandwidth-keyed TreeMap, so
     * variants that share a BANDWIDTH value count once.
     */
    private int variantCount;
    private URL playlistUrl;
    private MasterPlaylist masterPlaylist;
    private MediaPlaylist mediaPlaylist;
    private MediaSegment segment;
    /**
     * Kept apart from segment: ofTsSegment fills only this field, and the other segment factories
     * fill only segment.
     */
    private ByteRangeSegment tsSegment;
    /**
     * The absolute URL the segment was fetched from after resolution, while playlistUrl keeps the
     * playlist's URL.
     */
    private URL segmentUrl;
    private ByteBuffer data;
    private String label = null;

    /**
     * type is the event type code used by the factories below.
     */
    public HlsEvent(Object source, int type) {
        // The code stored here is what getType later returns through getIndex.
        super(source, type);

    }

    /**
     * Factory method for loading playlist failure event
     *
     * @param source source object
     * @param url URL to the playlist
     * @return newly created event object
     */
    public static HlsEvent ofPlaylistFailure(Object source, URL url) {
        // Sent with only the URL when the first playlist cannot be read or parsed, or when a
        // variant lacks a usable BANDWIDTH value.
        HlsEvent ev = new HlsEvent(source, 110);
        ev.setPlaylistUrl(url);
        return ev;
    }

    public static HlsEvent ofMasterPlaylist(Object source, URL url, MasterPlaylist mplaylist, int size) {
        HlsEvent ev = new HlsEvent(source, 111);
        ev.setPlaylistUrl(url);
        ev.setMasterPlaylist(mplaylist);
        ev.setVariantCount(size);
        return ev;
    }

    public static HlsEvent ofMediaPlaylist(Object source, URL url, MediaPlaylist mplaylist) {
        HlsEvent ev = new HlsEvent(source, 112);
        ev.setPlaylistUrl(url);
        ev.setMediaPlaylist(mplaylist);
        return ev;
    }

    /**
     * The duration here is the playlist read time, not a segment download time.
     */
    public static HlsEvent ofMediaRefreshed(Object source, URL url, MediaPlaylist mplaylist, long duration) {
        HlsEvent ev = new HlsEvent(source, 101);
        ev.setPlaylistUrl(url);
        ev.setMediaPlaylist(mplaylist);
        ev.setDownloadTime(duration);
        return ev;
    }

    public static HlsEvent ofSegment(Object source, URL playlistUrl, MediaSegment segment) {
        HlsEvent ev = new HlsEvent(source, 108);
        ev.setPlaylistUrl(playlistUrl);
        ev.setSegment(segment);
        return ev;
    }

    /**
     * The segment is stored in tsSegment (getTsSegment), leaving segment null for this code.
     */
    public static HlsEvent ofTsSegment(Object source, URL playlistUrl, ByteRangeSegment segment) {
        HlsEvent ev = new HlsEvent(source, 109);
        ev.setPlaylistUrl(playlistUrl);
        ev.setTsSegment(segment);
        return ev;
    }

    /**
     * Fired for segments not recognised as TS. It fills the same fields as ofSegmentDownloadedTs
     * and differs from it only in its code, 106 against 105.
     */
    public static HlsEvent ofSegmentDownloaded(Object source, URL playlistUrl, URL url, MediaSegment segment, ByteBuffer data, long downloadTime) {
        HlsEvent ev = new HlsEvent(source, 106);
        ev.setPlaylistUrl(playlistUrl);
        ev.setSegmentUrl(url);
        ev.setSegment(segment);
        ev.setData(data);
        ev.setDownloadTime(downloadTime);
        return ev;
    }

    private void setVariantCount(int size) {
        this.variantCount = size;
    }

    private void setDownloadTime(long duration) {
        this.downloadTime = duration;
    }

    private void setMasterPlaylist(MasterPlaylist mPlaylist) {
        this.masterPlaylist = mPlaylist;
    }

    private void setMediaPlaylist(MediaPlaylist mPlaylist) {
        this.mediaPlaylist = mPlaylist;
    }

    /**
     * HlsClient fires this when it starts on the lowest-bandwidth variant and again after each
     * bitrate switch, right after ofPlaylistEnd for the old variant.
     */
    public static HlsEvent ofPlaylistLoading(Object source, URL url) {
        HlsEvent ev = new HlsEvent(source, 100);
        ev.setPlaylistUrl(url);
        return ev;
    }

    /**
     * Fired once the client has slept for TARGETDURATION after a plain media playlist.
     */
    public static HlsEvent ofMediaPlaylistSleep(Object source, URL url, MediaPlaylist mplaylist) {
        HlsEvent ev = new HlsEvent(source, 122);
        ev.setPlaylistUrl(url);
        ev.setMediaPlaylist(mplaylist);
        return ev;
    }

    public static HlsEvent ofSegmentDownloadedTs(Object source, URL baseUrl, URL url, MediaSegment segment, ByteBuffer data, long downloadTime) {
        HlsEvent ev = new HlsEvent(source, 105);
        ev.setPlaylistUrl(baseUrl);
        ev.setSegmentUrl(url);
        ev.setSegment(segment);
        ev.setData(data);
        ev.setDownloadTime(downloadTime);
        return ev;
    }

    public static HlsEvent ofSegmentStart(Object source, URL baseUrl, MediaSegment segment) {
        HlsEvent ev = new HlsEvent(source, 107);
        ev.setPlaylistUrl(baseUrl);
        ev.setSegment(segment);
        return ev;
    }

    /**
     * Marks that no more refreshes follow for this URL. It is fired on a bitrate switch, on an
     * ended playlist and after refresh failures.
     */
    public static HlsEvent ofPlaylistEnd(Object source, URL url) {
        HlsEvent ev = new HlsEvent(source, 103);
        ev.setPlaylistUrl(url);
        return ev;
    }

    /**
     * Carries no data or download time. The segment and the playlist URL are all a listener gets.
     */
    public static HlsEvent ofSegmentError(Object source, URL baseUrl, MediaSegment segment) {
        HlsEvent ev = new HlsEvent(source, 104);
        ev.setPlaylistUrl(baseUrl);
        ev.setSegment(segment);
        return ev;
    }

    /**
     * In PlaylistRefresher this is fired only when a refresh fails to read or parse, and
     * ofPlaylistEnd for the same URL always follows it.
     */
    public static HlsEvent ofPlaylistRead(Object source, URL url) {
        HlsEvent ev = new HlsEvent(source, 102);
        ev.setPlaylistUrl(url);
        return ev;
    }

    public void setSegment(MediaSegment segment) {
        this.segment = segment;
    }

    public void setTsSegment(ByteRangeSegment segment) {
        this.tsSegment = segment;
    }

    public void setPlaylistUrl(URL url) {
        this.playlistUrl = url;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    /**
     * The event code given to the constructor, e.g. 111 for a master playlist.
     */
    public int getType() {
        return getIndex();
    }

    public MasterPlaylist getMasterPlaylist() {
        return masterPlaylist;
    }

    public void setSegmentUrl(URL segmentUrl) {
        this.segmentUrl = segmentUrl;
    }

    public int getVariantCount() {
        return variantCount;
    }

    public URL getPlaylistUrl() {
        return playlistUrl;
    }

    public MediaPlaylist getMediaPlaylist() {
        return mediaPlaylist;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public MediaSegment getSegment() {
        return segment;
    }

    public ByteRangeSegment getTsSegment() {
        return tsSegment;
    }

    /**
     * SegmentDownloader fills the buffer with put and does not flip it, so position equals limit;
     * a reader must flip or rewind before reading.
     */
    public ByteBuffer getData() {
        return data;
    }

}
