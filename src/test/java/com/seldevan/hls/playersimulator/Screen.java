/*
 * Helpers that let Robolectric tests read the player screen as text and wait for it to settle.
 * waitFor idles the main looper so posted UI work runs, and the tree readers walk views depth
 * first. panels and segments read a container's children in place. segment, border and colour turn
 * the drawable state of segment buttons and panel borders into words such as "3 green". Nothing is
 * cached, so every call reads the views as they are at that moment.
 */
package com.seldevan.hls.playersimulator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: reads the player screen the way a user sees it, and idles the main looper.
 */
final class Screen {

    /**
     * Only static helpers; no instances.
     */
    private Screen() {
    }

    /** Idles the main looper until the condition holds or the seconds pass; tells whether it held. */
    static boolean waitFor(BooleanSupplier condition, double seconds) {
        // The deadline is fixed once, so the time spent idling the looper counts toward it.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            // Runs the main-thread tasks that are due before each check, so the condition sees UI
            // updates posted since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so even with 0 seconds there is one
            // idle and one check.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false, just as a timeout does.
                return false;
            }
        }
    }

    /** The views of a type in a view tree, in order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: a parent comes before its children, so a dialog's title comes before its
        // buttons.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A leaf view skips the loop, because the instanceof test fails before getChildCount is
        // reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Every text in a view tree, such as a dialog's title, lines and buttons, in order. */
    static List<String> texts(View view) {
        // The list from toList cannot be modified.
        return all(view, TextView.class).stream().map(t -> t.getText().toString()).toList();
    }

    /** The panels (stream fragments' views) in screen order; the first is the default panel. */
    static ViewGroup[] panels(HlsClientActivity activity) {
        ViewGroup container = activity.findViewById(R.id.fragmentContainerView);
        // The array is sized to the current child count, so it holds exactly the panels present
        // now.
        return children(container, new ViewGroup[container.getChildCount()]);
    }

    /**
     * The cast is unchecked because T is erased. A child of the wrong type still fails when it is
     * stored into a typed array such as Button[], with ArrayStoreException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] children(ViewGroup group, T[] children) {
        for (int i = 0; i < children.length; i++) {
            children[i] = (T) group.getChildAt(i);
        }
        return children;
    }

    static String title(View panel) {
        // Throws if the panel has no textView1 or it is not a TextView.
        return ((TextView) panel.findViewById(R.id.textView1)).getText().toString();
    }

    /** The texts shown in a layout of the panel, such as the bandwidth header or the target duration. */
    static String texts(View panel, int layoutId) {
        // The texts are joined with single spaces. For example "Bandwidth" and "1000" become
        // "Bandwidth 1000".
        return String.join(" ", texts(panel.findViewById(layoutId)));
    }

    static Button[] segments(View panel) {
        ViewGroup row = panel.findViewById(R.id.mediaSegmentView);
        // Every child of the row is taken as a Button, in screen order.
        return children(row, new Button[row.getChildCount()]);
    }

    /** A segment button as "number colour", e.g. "3 green", or "3 disabled". */
    static String segment(Button b) {
        // Disabled is checked first, so a disabled button's tint is never reported.
        if (!b.isEnabled()) {
            return b.getText() + " disabled";
        }
        PorterDuffColorFilter filter = filter(b.getBackground());
        // No filter anywhere in the background gives "plain".
        return b.getText() + " " + (filter == null ? "plain" : colour(filter.getColor()));
    }

    /** The button background wraps its shape (inset, ripple), and the shape holds the tint. */
    private static PorterDuffColorFilter filter(Drawable d) {
        // Returns the first filter found from the outside in. A filter that is not a
        // PorterDuffColorFilter would throw ClassCastException here.
        if (d == null || d.getColorFilter() != null) {
            return d == null ? null : (PorterDuffColorFilter) d.getColorFilter();
        }
        // Wrappers such as an inset are unwrapped one level per call until a filter or a
        // non-wrapper is reached.
        if (d instanceof DrawableWrapper) {
            return filter(((DrawableWrapper) d).getDrawable());
        }
        // Only layer 0 is searched, so a tint on a later layer gives null.
        return d instanceof LayerDrawable && ((LayerDrawable) d).getNumberOfLayers() > 0
                ? filter(((LayerDrawable) d).getDrawable(0)) : null;
    }

    static String border(View panel) {
        // The border background must be a GradientDrawable, or the cast throws.
        GradientDrawable d = (GradientDrawable) panel.findViewById(R.id.borderView1).getBackground();
        // getColor is null when the shape has no solid colour set, which gives "none".
        return d == null || d.getColor() == null ? "none" : colour(d.getColor().getDefaultColor());
    }

    /**
     * The match is exact on all 32 bits, alpha included. Any other value is printed as hex, so
     * Color.WHITE becomes "#FFFFFFFF".
     */
    static String colour(int c) {
        return c == Color.GREEN ? "green" : c == Color.RED ? "red" : c == Color.BLUE ? "blue"
                : c == Color.LTGRAY ? "gray" : c == Color.DKGRAY ? "dark gray" : String.format("#%08X", c);
    }
}
