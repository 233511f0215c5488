// Stand-in for the rate-app dialog library (not served here): a small dialog built in code.
package com.rating.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateAppDialog {
    public final Dialog dialog;
    public final RatingBar ratingBar;
    public final EditText feedbackText;
    public final Button submitButton;
    private final Builder builder;
    private final SharedPreferences prefs;

    RateAppDialog(Builder b) {
        builder = b;
        Context context = b.context;
        prefs = context.getSharedPreferences("RateAppDialog", Context.MODE_PRIVATE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(b.title);
        layout.addView(titleView);

        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        // Wrap content, or the bar stretches to more than five stars.
        layout.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        feedbackText = new EditText(context);
        feedbackText.setHint(b.formHint);
        feedbackText.setVisibility(View.GONE);
        layout.addView(feedbackText);
        submitButton = new Button(context);
        submitButton.setText(b.formSubmitText);
        submitButton.setVisibility(View.GONE);
        layout.addView(submitButton);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (builder.ratingChangeListener != null) {
                    builder.ratingChangeListener.onRatingChanged(rating);
                }
                if (rating >= builder.threshold) {
                    markRated();
                    if (builder.ratingSubmitListener != null) {
                        builder.ratingSubmitListener.onRatingSubmitted(RateAppDialog.this, rating);
                    }
                } else {
                    ratingBar.setVisibility(View.GONE);
                    feedbackText.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = feedbackText.getText().toString().trim();
                if (feedback.length() == 0) {
                    feedbackText.setError(builder.formHint);
                    return;
                }
                markRated();
                if (builder.feedbackListener != null) {
                    builder.feedbackListener.onFeedbackSubmitted(feedback);
                }
                dismiss();
            }
        });

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
    }

    private void markRated() {
        prefs.edit().putBoolean("rated", true).apply();
    }

    // Without a session, every call (asked for now); with one, only on every session-th call
    // across launches, and never once rated.
    public void show() {
        if (builder.session > 0) {
            if (prefs.getBoolean("rated", false)) {
                return;
            }
            int count = prefs.getInt("count", 0) + 1;
            prefs.edit().putInt("count", count % builder.session).apply();
            if (count < builder.session) {
                return;
            }
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        public int threshold;
        public int session;
        public String title;
        public String formSubmitText;
        public String formHint;
        public RatingChangeListener ratingChangeListener;
        public FeedbackListener feedbackListener;
        public RatingSubmitListener ratingSubmitListener;
        final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public RateAppDialog build() {
            return new RateAppDialog(this);
        }

        public interface RatingChangeListener {
            void onRatingChanged(float rating);
        }

        public interface FeedbackListener {
            void onFeedbackSubmitted(String feedback);
        }

        public interface RatingSubmitListener {
            void onRatingSubmitted(RateAppDialog dialog, float rating);
        }
    }
}
