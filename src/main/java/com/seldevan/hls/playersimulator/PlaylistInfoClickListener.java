/*
 * Opens a choice dialog whose title and detail lines are fixed when the listener is built.
 */
package com.seldevan.hls.playersimulator;

import android.view.View;

class PlaylistInfoClickListener implements View.OnClickListener {

    private final StreamFragment owner;
    private final CharSequence title;
    private final CharSequence[] details;

    PlaylistInfoClickListener(StreamFragment owner, CharSequence title, CharSequence[] details) {
        super();
        this.owner = owner;
        this.title = title;
        // The array reference is stored as passed, so later changes to its elements show up in the
        // dialog.
        this.details = details;
    }

    @Override
    public void onClick(View v) {
        // Show the dialog fragment
        ChoiceDialogFragment newFragment = new ChoiceDialogFragment();
        newFragment.setTitle(this.title);
        newFragment.setItems(this.details);
        // The tag differs from the segment dialogs' mediaSegmentInfoDialogTag.
        newFragment.show(this.owner.getActivity().getFragmentManager(), "mediaPlaylistInfoDialogTag");

    } // onClick()

} // class PlaylistInfoClickListener
