/*
 * Wraps an inflated activity_lockscreen layout in an object whose final fields point at its twelve
 * required child views, so callers reach them without repeated lookups. Both inflate overloads
 * lead to bind, which finds each child by ID and passes them all to the private constructor. bind
 * can also be called directly on a view that was inflated elsewhere. A binding is created only
 * when every child is found and the root is a LinearLayout, so none of its fields is ever null.
 */
package com.quavifen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavifen.app.R;

public final class ActivityLockscreenBinding implements ViewBinding {
    /**
     * The view that bind was given; getRoot returns this same object.
     */
    private final LinearLayout rootView;

    public final TextView btnEmergencyUnlock;

    public final Button btnOption1;

    public final Button btnOption2;

    public final Button btnOption3;

    public final Button btnOption4;

    /**
     * Typed as plain View, so bind stores them without a cast and the layout may use any view
     * class for these IDs.
     */
    public final View dotStreak1;

    public final View dotStreak2;

    public final View dotStreak3;

    public final TextView tvFeedback;

    public final TextView tvQuestionCategory;

    public final TextView tvQuestionText;

    public final TextView tvStreakCount;

    private ActivityLockscreenBinding(LinearLayout rootView, TextView btnEmergencyUnlock,
                                      Button btnOption1, Button btnOption2, Button btnOption3, Button btnOption4,
                                      View dotStreak1, View dotStreak2, View dotStreak3, TextView tvFeedback,
                                      TextView tvQuestionCategory, TextView tvQuestionText, TextView tvStreakCount) {
        this.rootView = rootView;
        this.btnEmergencyUnlock = btnEmergencyUnlock;
        this.btnOption1 = btnOption1;
        this.btnOption2 = btnOption2;
        this.btnOption3 = btnOption3;
        this.btnOption4 = btnOption4;
        this.dotStreak1 = dotStreak1;
        this.dotStreak2 = dotStreak2;
        this.dotStreak3 = dotStreak3;
        this.tvFeedback = tvFeedback;
        this.tvQuestionCategory = tvQuestionCategory;
        this.tvQuestionText = tvQuestionText;
        this.tvStreakCount = tvStreakCount;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout_* attributes on the layout's root element get no parent
     * to build layout params from until the view is added to a container.
     */
    public static ActivityLockscreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLockscreenBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                    boolean attachToRoot) {
        // The inflater is always told not to attach, and the view is added by hand afterwards, so
        // the method returns the inflated layout rather than the parent; root must be non-null
        // whenever attachToRoot is true.
        View view = inflater.inflate(R.layout.activity_lockscreen, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Looks up each required child in a fixed order and returns a binding only if all of them are
     * present; it throws instead of returning null.
     */
    public static ActivityLockscreenBinding bind(View view) {
        // Holds the ID of the view being looked up, reported if it is missing.
        int id;
        // Each failed lookup breaks out of this labeled block; reaching the code after it means id
        // holds the first ID, in the order below, that was not found.
        missingId: {
            id = R.id.btn_emergency_unlock;
            TextView btnEmergencyUnlock = (TextView) ViewBindings.findChildViewById(view, id);
            if (btnEmergencyUnlock == null) {
                break missingId;
            }

            id = R.id.btn_option_1;
            Button btnOption1 = (Button) ViewBindings.findChildViewById(view, id);
            if (btnOption1 == null) {
                break missingId;
            }

            id = R.id.btn_option_2;
            Button btnOption2 = (Button) ViewBindings.findChildViewById(view, id);
            if (btnOption2 == null) {
                break missingId;
            }

            id = R.id.btn_option_3;
            Button btnOption3 = (Button) ViewBindings.findChildViewById(view, id);
            if (btnOption3 == null) {
                break missingId;
            }

            id = R.id.btn_option_4;
            Button btnOption4 = (Button) ViewBindings.findChildViewById(view, id);
            if (btnOption4 == null) {
                break missingId;
            }

            id = R.id.dot_streak_1;
            View dotStreak1 = ViewBindings.findChildViewById(view, id);
            if (dotStreak1 == null) {
                break missingId;
            }

            id = R.id.dot_streak_2;
            View dotStreak2 = ViewBindings.findChildViewById(view, id);
            if (dotStreak2 == null) {
                break missingId;
            }

            id = R.id.dot_streak_3;
            View dotStreak3 = ViewBindings.findChildViewById(view, id);
            if (dotStreak3 == null) {
                break missingId;
            }

            id = R.id.tv_feedback;
            TextView tvFeedback = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvFeedback == null) {
                break missingId;
            }

            id = R.id.tv_question_category;
            TextView tvQuestionCategory = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvQuestionCategory == null) {
                break missingId;
            }

            id = R.id.tv_question_text;
            TextView tvQuestionText = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvQuestionText == null) {
                break missingId;
            }

            id = R.id.tv_streak_count;
            TextView tvStreakCount = (TextView) ViewBindings.findChildViewById(view, id);
            if (tvStreakCount == null) {
                break missingId;
            }

            // The cast assumes the root element is a LinearLayout; any other root type throws
            // ClassCastException here even after every child was found.
            return new ActivityLockscreenBinding((LinearLayout) view, btnEmergencyUnlock, btnOption1,
                    btnOption2, btnOption3, btnOption4, dotStreak1, dotStreak2, dotStreak3,
                    tvFeedback, tvQuestionCategory, tvQuestionText, tvStreakCount);
        }
        // For example, if btn_option_3 were absent, id still holds R.id.btn_option_3,
        // getResourceName turns it into a name such as com.quavifen.app:id/btn_option_3, and that
        // name ends the exception message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
