/*
 * Opens a choice dialog for a segment whose download failed, titled with the segment's sequence
 * number and showing one highlighted failure line.
 */
package com.seldevan.hls.playersimulator;

import android.view.View;

class DownloadFailedClickListener implements View.OnClickListener {

    private final SegmentButtonTask segmentButton;

    DownloadFailedClickListener(SegmentButtonTask segmentButton) {
        super();
        this.segmentButton = segmentButton;
    }

    @Override
    public void onClick(View v) {
        // Show the dialog fragment
        ChoiceDialogFragment newFragment = new ChoiceDialogFragment();
        newFragment.setTitle(segmentButton.owner.getActivity().getString(R.string.media_segment_info_dialog_title_part_1) + segmentButton.segment.getSequenceNumber());
        // Replaces the task's infoLines with a one-element array, so after this click the shared
        // array holds only the failure message.
        segmentButton.infoLines = new CharSequence[1];
        // The #HIGHLIGHT# prefix is the same marker SegmentButtonTask puts on the lines it flags.
        segmentButton.infoLines[0] = "#HIGHLIGHT#" + segmentButton.owner.getActivity().getString(R.string.media_segment_info_download_failed);
        newFragment.setItems(segmentButton.infoLines);
        newFragment.show(segmentButton.owner.getActivity().getFragmentManager(), "mediaSegmentInfoDialogTag");

    } // onClick()

} // class DownloadFailedClickListener
