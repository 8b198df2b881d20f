package com.seldevan.hls.playersimulator;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the header text in bold and makes that text the only line of the info dialog.
 */
class SetInfoTextTask implements Runnable {

    private final StreamFragment owner;
    String text;

    public SetInfoTextTask(StreamFragment owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {

        try {

            if (owner.rootView == null) {
                // The view may already be removed; nothing to update
                return;
            }

            TextView tv = (TextView) owner.rootView.findViewById(R.id.textView1);
            tv.setText(text);
            tv.setTypeface(null, Typeface.BOLD);
            CharSequence[] s = new CharSequence[1];
            s[0] = text;
            // Replaces the info button listener, so the target duration line set up in
            // onCreateView no longer shows.
            owner.showInfoDialog(owner.shortUri, s);


        } catch (Exception e) {
            // Do not report failure if the UI doesn't accept the request
        } // try ...
    } // run()
} // class SetInfoTextTask
