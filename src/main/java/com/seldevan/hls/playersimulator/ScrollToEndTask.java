package com.seldevan.hls.playersimulator;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Scrolls the segment row to its right end. It runs through the same handler queue as the button
 * tasks, so a scroll posted after them sees the new buttons.
 */
class ScrollToEndTask implements Runnable {

    private final StreamFragment owner;

    ScrollToEndTask(StreamFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        try {

            if (owner.rootView == null) {
                // The view may already be removed; nothing to scroll
                return;
            }

            HorizontalScrollView scr = (HorizontalScrollView) owner.rootView.findViewById(R.id.mediaSegmentHorizontalScroller);
            scr.fullScroll(View.FOCUS_RIGHT);

        } catch (Exception e) {
            // Do not report failure if the UI doesn't accept the request
        } // try ...
    } // run()
} // class ScrollToEndTask
