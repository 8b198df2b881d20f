/*
 * Opens a dialog for a downloaded TS segment, titled with its sequence number and listing the info
 * lines SegmentButtonTask built. For unencrypted segments it also hands over the segment data.
 */
package com.seldevan.hls.playersimulator;

import android.view.View;

class DownloadOkClickListener implements View.OnClickListener {

    private final SegmentButtonTask segmentButton;

    DownloadOkClickListener(SegmentButtonTask segmentButton) {
        super();
        this.segmentButton = segmentButton;
    }

    @Override
    public void onClick(View v) {
        // Show the dialog fragment
        ChoiceDialogFragment newFragment = new ChoiceDialogFragment();
        newFragment.setTitle(segmentButton.owner.getActivity().getString(R.string.media_segment_info_dialog_title_part_1) + segmentButton.segment.getSequenceNumber());
        // Reads infoLines when clicked, so the dialog shows whatever array the task holds at that
        // moment.
        newFragment.setItems(segmentButton.infoLines);
        // The segment data is only offered for unencrypted segments
        if (!segmentButton.segment.isEncrypted()) {
            // Passes the downloaded buffer, the segment URI as a string and the owning fragment's
            // playlist URI.
            newFragment.setSource(segmentButton.data           , segmentButton.segment.getUri().toString(), segmentButton.owner.playlistUri);
        }
        newFragment.show(segmentButton.owner.getActivity().getFragmentManager(), "mediaSegmentInfoDialogTag");

    } // onClick()

} // class DownloadOkClickListener
