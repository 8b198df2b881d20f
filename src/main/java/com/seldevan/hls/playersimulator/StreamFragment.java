/*
 * Shows one playlist as a panel. onCreateView builds the header, border and info button from the
 * playlistUri and shortUri that newInstance stores and onCreate reads back. The add methods turn
 * segment events into SegmentButtonTask objects and post them, together with the info text and
 * scroll tasks, to a main-looper handler, so callers on any thread are applied in posting order.
 * Bandwidth and target duration loading instead start their own task through execute. The
 * setBorder methods only record borderColor, and applyBorderStyle paints it on the mutated
 * GradientDrawable that onCreateView installs.
 */
package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;

import playlist.MediaSegment;

/**
 * Fragment for one playlist: a header with a title and a coloured border, and a horizontal row of
 * segment buttons. Updates that may come from other threads are posted through handler.
 */
public class StreamFragment extends Fragment implements Serializable {
    /**
     * Holds the host activity, cast in onAttach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Full playlist URI; onCreateView uses it as the key into the activity's getQualities map and
     * as the fallback line of the info dialog.
     */
    String playlistUri;
    /**
     * Header title; when it is null, onCreateView removes the detail view and the info button.
     */
    String shortUri;
    /**
     * Created in onCreate, so it is null before then.
     */
    LinkedList segmentIds;
    // Starting colour, the same dark gray that onCreateView paints; the setBorder methods may
    // change it before onCreate runs.
    int borderColor = Color.DKGRAY;

    /**
     * Null until onCreateView. showInfoDialog and clearSegments check for that, but
     * applyBorderStyle must not be called before the view exists.
     */
    View rootView;

    /**
     * Bound to the main looper, so posted tasks run on the UI thread in posting order, wherever
     * the poster runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Static factory of the class
    public static StreamFragment newInstance(String playlistUri, String shortUri) {
        // Arguments go in a Bundle so that they survive recreation of the fragment; onCreate reads
        // them back under the same keys.
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();
        args.putString("playlistUri", playlistUri);
        args.putString("shortUri", shortUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only replaces the click listener of the info button; the new title and lines show on the
     * next click. Does nothing before the view exists or while detached.
     */
    void showInfoDialog(CharSequence eventTitle, CharSequence... eventText) {
        if (rootView == null || getActivity() == null) {
            return;
        }
        // After a bare onCreateView the button has been removed from the hierarchy, so this lookup
        // can return null.
        Button infoButton = (Button) rootView.findViewById(R.id.infoButton1);
        if (infoButton != null) {
            infoButton.setOnClickListener(new PlaylistInfoClickListener(this, eventTitle, eventText));
        }
    }

    /**
     * Depends on onCreateView having set the custom border drawable; without it the cast to
     * GradientDrawable fails. Paints the colour chosen by the setBorder methods.
     */
    public void applyBorderStyle() {
        GradientDrawable d = (GradientDrawable) rootView.findViewById(R.id.borderView1).getBackground();
        d.setColor(borderColor);
        // Also sets the inner layout back to black, as onCreateView does.
        rootView.findViewById(R.id.linearView1).setBackgroundColor(Color.BLACK);
    }

    /*
     *  This function shows a media segment
     */
    public void addSegment(MediaSegment mediaSegment) {
        // Posted rather than run directly because callers may be off the main thread. A
        // not-downloaded segment gets a disabled button.
        SegmentButtonTask seg = new SegmentButtonTask(this, mediaSegment);
        seg.setSegmentType(SegmentButtonTask.SEGMENT_TYPE_NOT_DOWNLOADED);
        handler.post(seg);
    }

    /*
    *  This function shows a segment download event
     */
    public void addDownloadedSegment(MediaSegment mediaSegment, long downloadTime, ByteBuffer data) {

        SegmentButtonTask seg = new SegmentButtonTask(this, mediaSegment);
        // Non-TS downloads carry a time and data but no interrupt count.
        seg.setSegmentType(SegmentButtonTask.SEGMENT_TYPE_NON_TS);
        seg.setDownloadTime(downloadTime);
        seg.setData(data);
        handler.post(seg);
    }

    /*
    *  This function shows a TS segment
     */
    public void addDownloadedTsSegment(MediaSegment mediaSegment, long downloadTime, ByteBuffer data, int interruptCount) {
        SegmentButtonTask seg = new SegmentButtonTask(this, mediaSegment);
        seg.setSegmentType(SegmentButtonTask.SEGMENT_TYPE_TS);
        seg.setDownloadTime(downloadTime);
        seg.setData(data);
        // An interruptCount above zero turns the button red for unencrypted segments.
        seg.setCount(interruptCount);
        handler.post(seg);
    }

    public void setInfoText(String txt) {
        // Goes through the same handler, so it takes effect after any segment tasks posted before
        // it.
        SetInfoTextTask task = new SetInfoTextTask(this, txt);
        handler.post(task);
    }

    public void loadPlaylistInfo(Map attributes) {
        // Not posted: the task is started with the playlist attribute map as its argument.
        BandwidthTask task = new BandwidthTask(this);
        task.execute(attributes);
    }

    /**
     * Unlike the other updates this touches views directly, so it must be called on the main
     * thread.
     */
    public void clearSegments() {
        if (rootView != null) {
            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.mediaSegmentView);
            // Only the views are removed; segmentIds keeps its entries.
            ll.removeAllViews();
        }
    }

    /*
     *  This function shows failure to download a segment
     */
    public void addErrorSegment(MediaSegment mediaSegment) {
        SegmentButtonTask seg = new SegmentButtonTask(this, mediaSegment);
        seg.setSegmentType(SegmentButtonTask.SEGMENT_TYPE_ERROR);
        handler.post(seg);
    }

    /**
     * The setBorder methods only record the colour; applyBorderStyle paints it.
     */
    public void setBorderGreen() {
        borderColor = Color.GREEN;
    }

    public void setBorderBlue() {
        borderColor = Color.BLUE;
    }

    public void setBorderRed() {
        borderColor = Color.RED;
    }

    public void setBorderGray() {
        // Light gray; setBorderDarkGray restores the starting colour.
        borderColor = Color.LTGRAY;
    }

    public void setBorderDarkGray() {
        borderColor = Color.DKGRAY;
    }

    /*
     *  This function starts the target duration task
     */
    public void startAsyncLoad() {
        // onCreateView starts this only when the target duration is above zero.
        TargetDurationTask task = new TargetDurationTask(this);
        task.execute(1);
    }

    public void scrollSegmentsToEnd() {
        // Queued behind any pending segment tasks, so the scroll runs after their buttons have
        // been added.
        ScrollToEndTask scr = new ScrollToEndTask(this);
        handler.post(scr);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener. The rethrown
            // exception names the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made without newInstance keeps both URIs null and so gets the bare view in
        // onCreateView.
        if (getArguments() != null) {
            playlistUri = getArguments().getString("playlistUri");
            shortUri = getArguments().getString("shortUri");
        }

        // Sequence numbers of the shown buttons, oldest first; SegmentButtonTask uses it to cap
        // the row.
        segmentIds = new LinkedList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_stream, container, false);
        // A null shortUri gives a bare view: the playlist detail view and the info button are
        // removed instead.
        if (shortUri != null) {
            TextView tv = (TextView) rootView.findViewById(R.id.textView1);
            tv.setText(shortUri);
            // Must come before the GradientDrawable cast below, which relies on this drawable.
            rootView.findViewById(R.id.borderView1).setBackgroundResource(R.drawable.customborder);

            // mutate() gives this panel its own drawable state, so recolouring one border leaves
            // the others' colours alone.
            GradientDrawable d = (GradientDrawable) rootView.findViewById(R.id.borderView1).getBackground().mutate();
            // Always starts dark gray, whatever borderColor holds, so a colour set earlier shows
            // only once applyBorderStyle runs.
            d.setColor(Color.DKGRAY);
            rootView.findViewById(R.id.linearView1).setBackgroundColor(Color.BLACK);
            try {
                // Any failure here (no quality entry, host not an HlsClientActivity, value not
                // above zero) falls to the catch, so the info dialog shows the playlist URI
                // instead. The target duration task only starts when the value is above zero.
                int targetDuration = ((StreamVariant) ((HlsClientActivity) getActivity()).getQualities().get(playlistUri)).getTargetDuration();
                if (targetDuration > 0) {
                    CharSequence[] s = new CharSequence[1];
                    // The single line is the first string resource, the number, then the second
                    // string resource.
                    s[0] = getActivity().getString(R.string.targetduration_part_1) + targetDuration + getActivity().getString(R.string.targetduration_part_2);
                    showInfoDialog(shortUri, s);
                    startAsyncLoad();
                } else {
                    throw new RuntimeException();
                }

            } catch (Exception e) {
                // Here the one line of text is the full playlist URI.
                showInfoDialog(shortUri, playlistUri);
            }
        } else {
            // The two views sit in different parent layouts, so each parent is looked up and the
            // view is removed from it separately.
            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.linearView21);
            ll.removeView(rootView.findViewById(R.id.mediaPlaylistDetailView));
            ll = (LinearLayout) rootView.findViewById(R.id.linearView22);
            ll.removeView(rootView.findViewById(R.id.infoButton1));
        }

        return rootView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that a detached fragment keeps no reference to the old activity.
        listener = null;
    }


}
