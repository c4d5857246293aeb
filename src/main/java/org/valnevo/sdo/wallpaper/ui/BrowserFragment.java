package org.valnevo.sdo.wallpaper.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valnevo.sdo.wallpaper.R;

/**
 * A fragment that inflates the browser layout for the downloaded SDO images.
 */
public class BrowserFragment extends Fragment {

    /**
     * Keeps an empty public constructor so the framework can recreate the fragment.
     */
    public BrowserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container here; the returned view is attached by the caller.
        View browserFrame = inflater.inflate(R.layout.browser_fragment, container, false);

        return browserFrame;
    }
}
