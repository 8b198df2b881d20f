/*
 * When run, adds one button for a media segment to the fragment's mediaSegmentView layout,
 * labelled with the sequence number and using it as the view id. The caller fills the fields
 * through the setters before run. The segment type then picks the look: disabled, red on failure,
 * or green that turns red when any check flags a line. For downloaded types, run builds the
 * infoLines array that the attached click listener later shows in a dialog. The owner's segmentIds
 * list keeps the shown ids in insertion order, and the oldest button is pruned once 100 are
 * stored.
 */
package com.seldevan.hls.playersimulator;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.ByteBuffer;
import java.util.Locale;

import playlist.MediaSegment;

class SegmentButtonTask implements Runnable {

    /**
     * Fragment whose rootView, activity, playlistUri and segmentIds run reads and updates.
     */
    final StreamFragment owner;
    /**
     * Zero until setSegmentType is called, and run refuses to build a button while it is zero.
     */
    private int segmentType;

    /**
     * Allowed segmentType values; any other non-zero value makes run throw, so no button is added.
     */
    static final int SEGMENT_TYPE_NOT_DOWNLOADED = 10;
    static final int SEGMENT_TYPE_ERROR = 20;
    static final int SEGMENT_TYPE_TS = 30;
    static final int SEGMENT_TYPE_NON_TS = 40;
    MediaSegment segment;
    long downloadTimeMs;
    /**
     * Downloaded bytes; its capacity() is taken as the segment size. It must be set for the TS and
     * non-TS types, since run calls capacity() on it and a null would end run without a button.
     */
    ByteBuffer data;
    /**
     * Shown only for unencrypted TS segments; any value above zero is highlighted and turns the
     * button red.
     */
    int count;
    /**
     * Built by run for downloaded types and read by the click listeners when clicked;
     * DownloadFailedClickListener overwrites it with its own one-line array.
     */
    CharSequence[] infoLines;

    /**
     * Starts with type 0 and no data, so setSegmentType must be called before the task runs.
     */
    SegmentButtonTask(StreamFragment owner, MediaSegment mediaSegment) {
        this.owner = owner;
        segmentType = 0;
        segment = mediaSegment;
        downloadTimeMs = 0;
        data = null;
        count = 0;
        infoLines = null;
    }

    public void setSegmentType(int type) {
        segmentType = type;
    }

    public void setDownloadTime(long downloadTime) {
        downloadTimeMs = downloadTime;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void run() {

        // The outer catch swallows every exception, including the two thrown here for an unset or
        // unknown type, so such a run leaves the layout unchanged.
        try {

            if (segmentType == 0) {
                throw new RuntimeException("Segment type not set");
            }
            if (owner.rootView == null) {
                // The view may already be removed; nothing to show
                return;
            }

            LinearLayout ll = (LinearLayout) owner.rootView.findViewById(R.id.mediaSegmentView);
            Button b = new Button(owner.getActivity());

            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            b.setText(segment.getSequenceNumber() + "");
            // The sequence number doubles as the view id, which is how the pruning step below
            // finds the oldest button again.
            b.setId(segment.getSequenceNumber());

            if (segmentType == SEGMENT_TYPE_NOT_DOWNLOADED) {
                // Not-downloaded segments get only a disabled button, with no color and no
                // listener.
                b.setEnabled(false);
            } else
                if (segmentType == SEGMENT_TYPE_ERROR) {
                    // SRC_ATOP paints the red over the background's existing pixels, keeping its
                    // shape.
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    b.getBackground().setColorFilter(colorFilter);
                    b.setOnClickListener(new DownloadFailedClickListener(this));
                } else
                    if (segmentType == SEGMENT_TYPE_TS) {
                        // Starts green; each check below that flags a line swaps in a red filter,
                        // and the last value set is applied at the end.
                        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                        infoLines = new CharSequence[5];
                        // The time goes through %,.2f with Locale.US and then '.' becomes ','. For
                        // example, 1234 ms gives 1.234 s, which prints as 1,23.
                        infoLines[0] = owner.getActivity().getString(R.string.media_segment_info_download_ok_part_1) + String.format(Locale.US, "%,.2f", (float)downloadTimeMs/1000).replace('.', ',') + owner.getActivity().getString(R.string.media_segment_info_download_ok_part_2);
                        float duration = segment.getDuration();
                        infoLines[1] = owner.getActivity().getString(R.string.media_segment_info_segment_duration_part_1) + String.format(Locale.US, "%,.2f", duration).replace('.', ',')+ owner.getActivity().getString(R.string.media_segment_info_segment_duration_part_2);
                        // The buffer capacity is used as the segment size for both the size line
                        // and the bandwidth line.
                        int capacity = data.capacity();
                        StringBuffer prefix = new StringBuffer("");
                        if (capacity < 188) { // Less than one TS packet
                            prefix.append("#HIGHLIGHT#");
                            colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        }
                        // Grouping commas become dots, so a capacity of 1316 prints as 1.316.
                        infoLines[2] = prefix + owner.getActivity().getString(R.string.media_segment_info_data_size_part_1) + String.format(Locale.US, "%,d", capacity).replace(',', '.') + owner.getActivity().getString(R.string.media_segment_info_data_size_part_2);
                        // Bits over the playlist duration. For example, 750,000 bytes over 6.0 s
                        // gives 1,000,000, printed as 1.000.000 after the int cast drops any
                        // fraction.
                        float bandwidth = 8.0F * capacity / duration;
                        prefix = new StringBuffer("");
                        try {
                            String playlistUri = owner.playlistUri;
                            // The check divides the size in bits by one more than
                            // getTargetDuration() and compares it with getBandwidth(). With
                            // 1,000,000 and 5 the limit is 6 s, so more than 750,000 bytes is
                            // flagged. Any failure in the lookup leaves the line unflagged.
                            int maxBandwidth = ((StreamVariant) ((HlsClientActivity) owner.getActivity()).getQualities().get(playlistUri)).getBandwidth();
                            // A bandwidth or target duration of zero or less skips the check,
                            // leaving the line unflagged.
                            if (maxBandwidth > 0) {
                                float maxBandwidthFloat = maxBandwidth;
                                int targetDuration = ((StreamVariant) ((HlsClientActivity) owner.getActivity()).getQualities().get(playlistUri)).getTargetDuration();
                                if (targetDuration > 0) {
                                    targetDuration ++;
                                    if (8.0F * capacity / targetDuration > maxBandwidthFloat) {
                                        prefix.append("#HIGHLIGHT#");
                                        colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Suppress
                        }

                        infoLines[3] = prefix.toString() + owner.getActivity().getString(R.string.media_segment_info_data_bandwidth_part_1) + String.format(Locale.US, "%,d", (int)bandwidth).replace(',', '.') + owner.getActivity().getString(R.string.media_segment_info_data_bandwidth_part_2);
                        // Encrypted segments get a fixed fifth line, so count is neither shown nor
                        // checked for them.
                        if (segment.isEncrypted()) {
                            infoLines[4] = owner.getActivity().getString(R.string.media_segment_info_ts_encrypted);
                        } else {
                            prefix = new StringBuffer("");
                            if (count > 0) {
                                prefix.append("#HIGHLIGHT#");
                                colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                            }
                            infoLines[4] = prefix + owner.getActivity().getString(R.string.media_segment_info_ts) + String.format(Locale.US, "%,d", count).replace(',', '.');
                        }


                        // Applies whichever filter the checks left; the button stays green only
                        // when nothing was flagged.
                        b.getBackground().setColorFilter(colorFilter);
                        // The listener keeps this task and reads infoLines, segment and data when
                        // clicked.
                        b.setOnClickListener(new DownloadOkClickListener(this));
                    } else
                        if (segmentType == SEGMENT_TYPE_NON_TS) {
                            // Builds the same time, duration, size and bandwidth lines as the TS
                            // branch. The size check here flags only an empty buffer, not one
                            // under 188 bytes.
                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                            infoLines = new CharSequence[5];
                            infoLines[0] = owner.getActivity().getString(R.string.media_segment_info_download_ok_part_1) + String.format(Locale.US, "%,.2f", (float)downloadTimeMs/1000).replace('.', ',') + owner.getActivity().getString(R.string.media_segment_info_download_ok_part_2);
                            float duration = segment.getDuration();
                            infoLines[1] = owner.getActivity().getString(R.string.media_segment_info_segment_duration_part_1) + String.format(Locale.US, "%,.2f", duration).replace('.', ',')+ owner.getActivity().getString(R.string.media_segment_info_segment_duration_part_2);
                            int capacity = data.capacity();
                            StringBuffer prefix = new StringBuffer("");

                            if (capacity <= 0) {
                                prefix.append("#HIGHLIGHT#");
                                colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                            }
                            infoLines[2] = prefix + owner.getActivity().getString(R.string.media_segment_info_data_size_part_1) + String.format(Locale.US, "%,d", capacity).replace(',', '.') + owner.getActivity().getString(R.string.media_segment_info_data_size_part_2);

                            float bandwidth = 8.0F * capacity / duration;
                            prefix = new StringBuffer("");
                            try {
                                String playlistUri = owner.playlistUri;
                                // Same variant check as the TS branch: size in bits over target
                                // duration plus one, compared with the variant bandwidth. Any
                                // lookup failure leaves the line plain.
                                int maxBandwidth = ((StreamVariant) ((HlsClientActivity) owner.getActivity()).getQualities().get(playlistUri)).getBandwidth();
                                if (maxBandwidth > 0) {
                                    float maxBandwidthFloat = maxBandwidth;
                                    int targetDuration = ((StreamVariant) ((HlsClientActivity) owner.getActivity()).getQualities().get(playlistUri)).getTargetDuration();
                                    if (targetDuration > 0) {
                                        targetDuration ++;
                                        if (8.0F * capacity / targetDuration > maxBandwidthFloat) {
                                            prefix.append("#HIGHLIGHT#");
                                            colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Suppress
                            }
                            infoLines[3] = prefix.toString() + owner.getActivity().getString(R.string.media_segment_info_data_bandwidth_part_1) + String.format(Locale.US, "%,d", (int) bandwidth).replace(',', '.') + owner.getActivity().getString(R.string.media_segment_info_data_bandwidth_part_2);
                            // The fifth line only states whether the non-TS segment is encrypted,
                            // and nothing is flagged here.
                            if (segment.isEncrypted()) {
                                infoLines[4] = owner.getActivity().getString(R.string.media_segment_info_non_ts_encrypted);
                            } else {
                                infoLines[4] = owner.getActivity().getString(R.string.media_segment_info_non_ts);
                            }
                            b.getBackground().setColorFilter(colorFilter);
                            // NonTsClickListener shows these lines without offering the segment
                            // data.
                            b.setOnClickListener(new NonTsClickListener(this));
                        } else {
                            throw new RuntimeException("Segment type set to value which is not allowed");
                        } // if ...


            // Only remove old segment if the number of segments shown are above a certain threshold
                if (owner.segmentIds.size() >= 100) {
                    // With 100 ids stored, adding the next segment first removes the oldest id
                    // from the front and the view carrying that id, so the count stays at 100.
                    ll.removeView(ll.findViewById((Integer) (owner.segmentIds.removeFirst())));
                }
            // Recorded after pruning, so the list keeps the order in which buttons were added.
            owner.segmentIds.addLast(segment.getSequenceNumber());


            // Added last, so a button reaches the layout only if every earlier step succeeded.
            ll.addView(b);

        } catch (Exception e) {
            // Do not report failure if the UI doesn't accept the request
        } // try ...
    } // run()
} // class SegmentButtonTask
