/*
 * Wraps an inflated notification_tts_controls layout, exposing its LinearLayout root and five
 * TextViews as final fields. Both inflate overloads lead to bind, which looks up the five children
 * by ID in a fixed order. If one is missing, bind throws a NullPointerException naming the first
 * ID it could not find; otherwise it builds the binding through the private constructor, so no
 * field is ever null.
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

public final class NotificationTtsControlsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView notifBtnPause;

    public final TextView notifBtnResume;

    public final TextView notifBtnStop;

    public final TextView notifTtsSubtitle;

    public final TextView notifTtsTitle;

    private NotificationTtsControlsBinding(LinearLayout rootView, TextView notifBtnPause,
                                           TextView notifBtnResume, TextView notifBtnStop, TextView notifTtsSubtitle,
                                           TextView notifTtsTitle) {
        this.rootView = rootView;
        this.notifBtnPause = notifBtnPause;
        this.notifBtnResume = notifBtnResume;
        this.notifBtnStop = notifBtnStop;
        this.notifTtsSubtitle = notifTtsSubtitle;
        this.notifTtsTitle = notifTtsTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static NotificationTtsControlsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static NotificationTtsControlsBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                         boolean attachToRoot) {
        // The inflater never attaches the view; when attachToRoot is true the view is added to
        // root by hand, which requires a non-null root, and the inflated layout rather than root
        // is what gets bound.
        View view = inflater.inflate(R.layout.notification_tts_controls, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    public static NotificationTtsControlsBinding bind(View view) {
        // Holds the ID of the view being looked up, reported if it is missing.
        int id;
        // Lookups run pause, resume, stop, subtitle, title; a failure at any step breaks out with
        // id still holding that step's ID.
        missingId: {
            id = R.id.notif_btn_pause;
            TextView notifBtnPause = (TextView) ViewBindings.findChildViewById(view, id);
            if (notifBtnPause == null) {
                break missingId;
            }

            id = R.id.notif_btn_resume;
            TextView notifBtnResume = (TextView) ViewBindings.findChildViewById(view, id);
            if (notifBtnResume == null) {
                break missingId;
            }

            id = R.id.notif_btn_stop;
            TextView notifBtnStop = (TextView) ViewBindings.findChildViewById(view, id);
            if (notifBtnStop == null) {
                break missingId;
            }

            id = R.id.notif_tts_subtitle;
            TextView notifTtsSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (notifTtsSubtitle == null) {
                break missingId;
            }

            id = R.id.notif_tts_title;
            TextView notifTtsTitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (notifTtsTitle == null) {
                break missingId;
            }

            // Reached only after all five lookups succeed; the root must be a LinearLayout or this
            // cast throws ClassCastException.
            return new NotificationTtsControlsBinding((LinearLayout) view, notifBtnPause,
                    notifBtnResume, notifBtnStop, notifTtsSubtitle, notifTtsTitle);
        }
        // getResourceName turns the failed ID into its full resource name; for example, a missing
        // notif_tts_title is reported by that name instead of by its number.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
