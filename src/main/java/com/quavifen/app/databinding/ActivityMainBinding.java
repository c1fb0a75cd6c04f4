/*
 * Wraps an inflated activity_main layout whose FrameLayout root holds two WebViews and a
 * ProgressBar, exposing them as final fields. Both inflate overloads lead to bind, which finds the
 * three children by ID and fails with a NullPointerException naming the first one it cannot find.
 */
package com.quavifen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavifen.app.R;

public final class ActivityMainBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final WebView libraryWebview;

    public final ProgressBar loadingProgress;

    public final WebView mainWebview;

    private ActivityMainBinding(FrameLayout rootView, WebView libraryWebview,
                                ProgressBar loadingProgress, WebView mainWebview) {
        this.rootView = rootView;
        this.libraryWebview = libraryWebview;
        this.loadingProgress = loadingProgress;
        this.mainWebview = mainWebview;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup root,
                                              boolean attachToRoot) {
        // Passing false and then calling addView means the returned binding always wraps the
        // inflated layout, not root; root must be non-null when attachToRoot is true.
        View view = inflater.inflate(R.layout.activity_main, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    public static ActivityMainBinding bind(View view) {
        // Holds the ID of the view being looked up, reported if it is missing.
        int id;
        // Lookups run in the order library_webview, loading_progress, main_webview, so if several
        // are missing only the first one is reported.
        missingId: {
            id = R.id.library_webview;
            WebView libraryWebview = (WebView) ViewBindings.findChildViewById(view, id);
            if (libraryWebview == null) {
                break missingId;
            }

            id = R.id.loading_progress;
            ProgressBar loadingProgress = (ProgressBar) ViewBindings.findChildViewById(view, id);
            if (loadingProgress == null) {
                break missingId;
            }

            id = R.id.main_webview;
            WebView mainWebview = (WebView) ViewBindings.findChildViewById(view, id);
            if (mainWebview == null) {
                break missingId;
            }

            // Reached only when all three children were found; a root that is not a FrameLayout
            // throws ClassCastException here.
            return new ActivityMainBinding((FrameLayout) view, libraryWebview, loadingProgress,
                    mainWebview);
        }
        // id still holds the failed lookup, so the message names the view that was missing.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
