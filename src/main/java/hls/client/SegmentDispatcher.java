package hls.client;

// just a simple thread to process the queue
class SegmentDispatcher implements Runnable {

    final HlsClient client;

    SegmentDispatcher(HlsClient client) {
        this.client = client;
    }

    /**
     * Takes one download, waiting until one is queued. Only segments newer than lastSegment are
     * downloaded. It then resubmits itself, so downloads run one at a time in queue order.
     */
    public void run() {
        try {
            SegmentDownloader t = (SegmentDownloader) client.segmentQueue.take();
            if (t.getSegment().getSequenceNumber() > client.lastSegment) {
                // notify that we have a fresh segment, then download it
                client.fireEvent(HlsEvent.ofSegmentStart(client, t.getBaseUrl(), t.getSegment()));
                t.run();
                // the download has finished here, remember the segment number
                // so that it is not scheduled again
                client.lastSegment = t.getSegment().getSequenceNumber();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // schedule another run if the client is still running, also after a failed one
            if (client.isRunning()) {
                client.executor.submit(client.segmentTask);
            }
        }
    }
}
