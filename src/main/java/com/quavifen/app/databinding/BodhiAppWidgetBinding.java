/*
 * Wraps an inflated bodhi_app_widget layout, exposing sixteen views as final fields: eleven
 * TextViews and the LinearLayouts widgetHeader, widgetRoot and widgetTtsBar. Both inflate
 * overloads lead to bind, which looks up each child by ID, stops at the first one it cannot find
 * and throws a NullPointerException naming it. widgetRoot is not looked up; it is the root view
 * itself, so it and rootView are the same object. A binding is created only when every lookup
 * succeeds.
 */
package com.quavifen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavifen.app.R;

public final class BodhiAppWidgetBinding implements ViewBinding {
    /**
     * Same object as widgetRoot; kept separately so getRoot can satisfy ViewBinding.
     */
    private final LinearLayout rootView;

    public final TextView widgetBtnNavEbook;

    public final TextView widgetBtnNavGuide;

    public final TextView widgetBtnNavMeditation;

    public final TextView widgetBtnNavPuja;

    public final TextView widgetBtnNavReader;

    public final TextView widgetBtnTtsPause;

    public final TextView widgetBtnTtsResume;

    public final TextView widgetBtnTtsStop;

    /**
     * Declared as LinearLayout, so the layout must use that class for widget_header, widget_root
     * and widget_tts_bar, or the casts in bind throw ClassCastException.
     */
    public final LinearLayout widgetHeader;

    public final TextView widgetMeditationBadge;

    public final TextView widgetQuoteText;

    public final LinearLayout widgetRoot;

    public final TextView widgetSuttaSource;

    public final LinearLayout widgetTtsBar;

    public final TextView widgetTtsStatus;

    public final TextView widgetTtsSubtitle;

    private BodhiAppWidgetBinding(LinearLayout rootView, TextView widgetBtnNavEbook,
                                  TextView widgetBtnNavGuide, TextView widgetBtnNavMeditation, TextView widgetBtnNavPuja,
                                  TextView widgetBtnNavReader, TextView widgetBtnTtsPause, TextView widgetBtnTtsResume,
                                  TextView widgetBtnTtsStop, LinearLayout widgetHeader, TextView widgetMeditationBadge,
                                  TextView widgetQuoteText, LinearLayout widgetRoot, TextView widgetSuttaSource,
                                  LinearLayout widgetTtsBar, TextView widgetTtsStatus, TextView widgetTtsSubtitle) {
        this.rootView = rootView;
        this.widgetBtnNavEbook = widgetBtnNavEbook;
        this.widgetBtnNavGuide = widgetBtnNavGuide;
        this.widgetBtnNavMeditation = widgetBtnNavMeditation;
        this.widgetBtnNavPuja = widgetBtnNavPuja;
        this.widgetBtnNavReader = widgetBtnNavReader;
        this.widgetBtnTtsPause = widgetBtnTtsPause;
        this.widgetBtnTtsResume = widgetBtnTtsResume;
        this.widgetBtnTtsStop = widgetBtnTtsStop;
        this.widgetHeader = widgetHeader;
        this.widgetMeditationBadge = widgetMeditationBadge;
        this.widgetQuoteText = widgetQuoteText;
        this.widgetRoot = widgetRoot;
        this.widgetSuttaSource = widgetSuttaSource;
        this.widgetTtsBar = widgetTtsBar;
        this.widgetTtsStatus = widgetTtsStatus;
        this.widgetTtsSubtitle = widgetTtsSubtitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static BodhiAppWidgetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BodhiAppWidgetBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                boolean attachToRoot) {
        // The view is always inflated unattached and added to root afterwards only if attachToRoot
        // is set, so the binding wraps the layout itself; root must be non-null in that case.
        View view = inflater.inflate(R.layout.bodhi_app_widget, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    public static BodhiAppWidgetBinding bind(View view) {
        // Holds the ID of the view being looked up, reported if it is missing.
        int id;
        // Any lookup that finds nothing breaks out here with id still set to the ID that failed;
        // lookups run in the order written, so only the first missing view is reported.
        missingId: {
            id = R.id.widget_btn_nav_ebook;
            TextView widgetBtnNavEbook = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnNavEbook == null) {
                break missingId;
            }

            id = R.id.widget_btn_nav_guide;
            TextView widgetBtnNavGuide = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnNavGuide == null) {
                break missingId;
            }

            id = R.id.widget_btn_nav_meditation;
            TextView widgetBtnNavMeditation = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnNavMeditation == null) {
                break missingId;
            }

            id = R.id.widget_btn_nav_puja;
            TextView widgetBtnNavPuja = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnNavPuja == null) {
                break missingId;
            }

            id = R.id.widget_btn_nav_reader;
            TextView widgetBtnNavReader = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnNavReader == null) {
                break missingId;
            }

            id = R.id.widget_btn_tts_pause;
            TextView widgetBtnTtsPause = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnTtsPause == null) {
                break missingId;
            }

            id = R.id.widget_btn_tts_resume;
            TextView widgetBtnTtsResume = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnTtsResume == null) {
                break missingId;
            }

            id = R.id.widget_btn_tts_stop;
            TextView widgetBtnTtsStop = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetBtnTtsStop == null) {
                break missingId;
            }

            id = R.id.widget_header;
            LinearLayout widgetHeader = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (widgetHeader == null) {
                break missingId;
            }

            id = R.id.widget_meditation_badge;
            TextView widgetMeditationBadge = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetMeditationBadge == null) {
                break missingId;
            }

            id = R.id.widget_quote_text;
            TextView widgetQuoteText = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetQuoteText == null) {
                break missingId;
            }

            // Taken from view directly rather than through findChildViewById, which searches the
            // children of view and so never matches view itself; this step cannot fail, and id is
            // left unchanged.
            LinearLayout widgetRoot = (LinearLayout) view;
            id = R.id.widget_sutta_source;
            TextView widgetSuttaSource = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetSuttaSource == null) {
                break missingId;
            }

            id = R.id.widget_tts_bar;
            LinearLayout widgetTtsBar = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (widgetTtsBar == null) {
                break missingId;
            }

            id = R.id.widget_tts_status;
            TextView widgetTtsStatus = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetTtsStatus == null) {
                break missingId;
            }

            id = R.id.widget_tts_subtitle;
            TextView widgetTtsSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (widgetTtsSubtitle == null) {
                break missingId;
            }

            // The root is cast twice, once as rootView and once as widgetRoot, so both parameters
            // receive the same object; a root that is not a LinearLayout throws ClassCastException
            // before the binding is built.
            return new BodhiAppWidgetBinding((LinearLayout) view, widgetBtnNavEbook, widgetBtnNavGuide,
                    widgetBtnNavMeditation, widgetBtnNavPuja, widgetBtnNavReader,
                    widgetBtnTtsPause, widgetBtnTtsResume, widgetBtnTtsStop,
                    widgetHeader, widgetMeditationBadge, widgetQuoteText,
                    widgetRoot, widgetSuttaSource, widgetTtsBar,
                    widgetTtsStatus, widgetTtsSubtitle);
        }
        // For example, if widget_tts_status were absent, the lookups before it succeed, id ends as
        // R.id.widget_tts_status, and its resource name ends the exception message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
