package com.solrodex.sgp.debug;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Clears views when a screen ends or changes. Every method takes null, as findViewById may give.
 */
public final class TextViewUtils {

    /** Empties a text view and takes it out of its parent. */
    public static void cleanTextView(TextView view) {
        if (view != null) {
            view.setText("");
            // Removing it from its parent lets the emptied view be dropped or added elsewhere.
            releaseView(view);
        }
    }

    /** Drops the texts, images and backgrounds of a view and of everything under it. */
    public static void cleanUpViews(View view) {
        if (view == null) {
            return;
        }
        // The background is dropped for every view, groups included, before the type-specific
        // step.
        view.setBackground(null);
        if (view instanceof TextView) {
            ((TextView) view).setText("");
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleared, not removed, so getChildCount stays fixed through the loop.
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanUpViews(group.getChildAt(i));
            }
        }
    }

    /**
     * GONE also gives up the view's layout space, unlike INVISIBLE.
     */
    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Takes a view out of its parent. */
    public static void releaseView(View view) {
        // A parent that is not a ViewGroup, such as the view root, has no removeView, so such a
        // view stays attached.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
