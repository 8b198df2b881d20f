/*
 * Opens a dialog for a downloaded non-TS segment, titled with its sequence number and listing the
 * task's info lines, without passing the segment data.
 */
package com.seldevan.hls.playersimulator;

import android.view.View;

class NonTsClickListener implements View.OnClickListener {

    private final SegmentButtonTask segmentButton;

    NonTsClickListener(SegmentButtonTask segmentButton) {
        super();
        this.segmentButton = segmentButton;
    }

    @Override
    public void onClick(View v) {
        // Show the dialog fragment; the contents of non-TS segments are not shown
        ChoiceDialogFragment newFragment = new ChoiceDialogFragment();
        newFragment.setTitle(segmentButton.owner.getActivity().getString(R.string.media_segment_info_dialog_title_part_1) + segmentButton.segment.getSequenceNumber());
        // These are the five lines SegmentButtonTask builds in its non-TS branch.
        newFragment.setItems(segmentButton.infoLines);
        newFragment.show(segmentButton.owner.getActivity().getFragmentManager(), "mediaSegmentInfoDialogTag");

    } // onClick()

} // class NonTsClickListener
