/*
 * Two-step feedback screen: the user picks a star rating and is then sent either to an email form
 * or to the app's store page. Each rating change updates a caption at once. The submit button
 * accepts only a rating above zero, records it with UsageTracker and calls nextSlide. nextSlide
 * sets the second slide's text and button from the rating, then cross-fades from the first slide
 * to the second.
 */
package com.telsafen.apptoola;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telsafen.apptoola.utils.Logcat;
import com.telsafen.apptoola.utils.UsageTracker;

public class FeedbackFlowActivity extends BaseActivity {

	private static final String TAG = "FeedbackFlowActivity";
	private RatingBar mRatingStars;
	private Button mBtnSubmit;
	private TextView mTextRating;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableTitleBar();
		setContentView(R.layout.feedback_flow);
		
		mRatingStars = (RatingBar) findViewById(R.id.feedback_rating_bar);
		mBtnSubmit = (Button) findViewById(R.id.feedback_btn_submit);
		mTextRating = (TextView) findViewById(R.id.feedback_rating_text);
		
		mBtnSubmit.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				float rate = mRatingStars.getRating();
				Logcat.Log(TAG, "Rating " + rate);
				// A rating of zero means no star was picked, so the bar shakes and an error toast
				// is shown instead of moving on.
				if (rate > 0) {
					UsageTracker.getInstance(FeedbackFlowActivity.this).trackEvent("Feedback", "Rate", ""+rate, 0);
					nextSlide(rate);
				} else {
					shakeView(mRatingStars);
					showToastMessage(getString(R.string.feedback_rating_error), 0);
				}
			}
		});
		
		mRatingStars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				Logcat.Log(TAG, "New rating " + rating);
				onRateChanged(rating);
			}
		});
		
		UsageTracker.getInstance(this).trackPageView(TAG);
	}
	
	private void nextSlide(float rate) {
		TextView slideText = (TextView) findViewById(R.id.feedback_rating_slide2);
		Button slideBtn = (Button) findViewById(R.id.feedback_rating_btn_slide2);
		// Ratings under 4, e.g. 3.5, lead to the feedback email; 4 and above lead to the store
		// page.
		if (rate < 4) {
			slideText.setText(getString(R.string.feedback_bad_title));
			slideBtn.setText(getString(R.string.send_feedback));
			slideBtn.setOnClickListener(new View.OnClickListener () {

				@Override
				public void onClick(View v) {
					sendEmail(getString(R.string.contact_email), getString(R.string.feedback_email_subject) + " " + getString(R.string.version_name), "");
					finish();
				}
			});
		} else {
			slideText.setText(getString(R.string.feedback_good_title));
			slideBtn.setText(getString(R.string.rate_app));
			slideBtn.setOnClickListener(new View.OnClickListener () {

				@Override
				public void onClick(View v) {
					searchMarket("com.telsafen.apptoola");
					UsageTracker.getInstance(FeedbackFlowActivity.this).trackEvent("Feedback", "Popup", "Rate App", 0);
					finish();
				}
			});
		}
		fadeOutView(findViewById(R.id.feedback_slide1));
		fadeInView(findViewById(R.id.feedback_slide2));
		// 500 ms after the fades start, slide 2 is made visible and slide 1 hidden.
		Handler h = new Handler();
		h.postDelayed(new Runnable () {
			@Override
			public void run() {
				showViewById(R.id.feedback_slide2);
				hideViewById(R.id.feedback_slide1);
			}
		}, 500);
	}
	
	private void onRateChanged(float rating) {
		String feedback = "";
		
		// Only the whole values 1 to 5 get a caption; any other value, such as 0 or 2.5, clears
		// the text.
		if (rating == 1) {
			feedback = getString(R.string.feedback_rating_1);
		} else if (rating == 2) {
			feedback = getString(R.string.feedback_rating_2);
		} else if (rating == 3) {
			feedback = getString(R.string.feedback_rating_3);
		} else if (rating == 4) {
			feedback = getString(R.string.feedback_rating_4);
		} else if (rating == 5) {
			feedback = getString(R.string.feedback_rating_5);
		}
		mTextRating.setText(feedback);
	}
}
