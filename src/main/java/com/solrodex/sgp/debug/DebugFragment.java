/*
 * Shows a half-transparent black text overlay with the used, total and maximum Java heap, the
 * native heap and the host activity's refresh rate. It refreshes only when created and each time
 * it is un-hidden, not on a timer.
 */
package com.solrodex.sgp.debug;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpBaseActivity;

import java.util.Locale;

/**
 * The analyze overlay: the app's memory figures and the display refresh rate, read again each
 * time it is shown.
 */
public class DebugFragment extends Fragment {

    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(getActivity());
        textView.setBackgroundColor(0x80000000);
        textView.setTextColor(Color.WHITE);
        update();
        return textView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            update();
        }
    }

    private void update() {
        Runtime rt = Runtime.getRuntime();
        // Dividing by this truncates, so 1.9 MB shows as 1.
        long mb = 1024 * 1024;
        textView.setText(String.format(Locale.US, "heap %d / %d MB (max %d MB)\nnative %d MB\nrefresh %.1f Hz",
                (rt.totalMemory() - rt.freeMemory()) / mb, rt.totalMemory() / mb, rt.maxMemory() / mb,
                Debug.getNativeHeapAllocatedSize() / mb, ((SgpBaseActivity) getActivity()).showRefreshRate()));
    }
}
