/*
 * Covers the screens around the drawer: the rating feedback flow, the promo popup, the prompts
 * shown at startup, and system search. Each test drives the real views and then reads back the
 * toasts, dialogs and started intents.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtrasTest extends AppTestBase {

	/**
	 * Each call opens a fresh feedback screen, sets the stars and presses submit.
	 */
	private FeedbackFlowActivity rateAndSubmit(int stars) {
		FeedbackFlowActivity feedback = open(FeedbackFlowActivity.class, new Intent(app, FeedbackFlowActivity.class)).get();
		((RatingBar) feedback.findViewById(R.id.feedback_rating_bar)).setRating(stars);
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		return feedback;
	}

	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void feedbackSendsALowRatingByEmailAndAHighOneToTheStore() {
		// Zero stars is rejected: an error toast appears, the bar gets a shake animation, and the
		// flow stays on the first slide.
		FeedbackFlowActivity feedback = rateAndSubmit(0);
		assertEquals(app.getString(R.string.feedback_rating_error), ShadowToast.getTextOfLatestToast());
		assertNotNull("the bar shakes", feedback.findViewById(R.id.feedback_rating_bar).getAnimation());
		SimulatedDevice.idle();
		assertEquals(View.GONE, feedback.findViewById(R.id.feedback_slide2).getVisibility());

		// Two stars takes the low branch. Its second-slide button sends an email and finishes the
		// screen.
		feedback = rateAndSubmit(2);
		SimulatedDevice.idle();
		assertEquals(app.getString(R.string.feedback_rating_2), text(feedback, R.id.feedback_rating_text));
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_slide2).getVisibility());
		assertEquals(View.GONE, feedback.findViewById(R.id.feedback_slide1).getVisibility());
		assertEquals(app.getString(R.string.feedback_bad_title), text(feedback, R.id.feedback_rating_slide2));
		feedback.findViewById(R.id.feedback_rating_btn_slide2).performClick();
		Intent email = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is built from the app's label and its version.
		assertEquals("Feedback on App Manager 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(feedback.isFinishing());

		// Four stars takes the high branch, whose button opens the app's store page instead.
		feedback = rateAndSubmit(4);
		SimulatedDevice.idle();
		assertEquals(app.getString(R.string.feedback_good_title), text(feedback, R.id.feedback_rating_slide2));
		feedback.findViewById(R.id.feedback_rating_btn_slide2).performClick();
		assertEquals("market://details?id=com.telsafen.apptoola", shadowOf(feedback).getNextStartedActivity().getDataString());
	}

	@Test
	public void promoButtonOpensTheStorePageAndClosesThePopup() {
		PromoAppActivity promo = open(PromoAppActivity.class, new Intent(app, PromoAppActivity.class)).get();
		promo.findViewById(R.id.promo_app_btn_get).performClick();
		assertEquals("market://details?id=" + app.getString(R.string.package_name_network_booster),
				shadowOf(promo).getNextStartedActivity().getDataString());
		assertTrue(promo.isFinishing());
	}

	@Test
	public void theFirstStartOffersAShortcutOnce() {
		launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.add_app_shortcut_confirmation), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SimulatedDevice.idle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The shortcut is installed with the launcher's INSTALL_SHORTCUT broadcast, which is the
		// latest one sent.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());

		// After the reset, a null latest dialog proves that the second start showed no prompt.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fromTheFifthStartTheAppAsksOnceForARating() {
		// These starts raise the stored count to 4. The first one shows the shortcut offer, and
		// with it gone later starts may prompt for a rating.
		for (int start = 1; start <= 4; start++)
			launch();
		ShadowAlertDialog.reset();
		// The count becomes 5, which meets the threshold of 5.
		AppDrawerActivity fifth = launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rate_app_body), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SimulatedDevice.idle();
		assertEquals(FeedbackFlowActivity.class.getName(), shadowOf(fifth).getNextStartedActivity().getComponent().getClassName());

		ShadowAlertDialog.reset();
		// The sixth start shows no prompt once the rating has been accepted.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void systemSearchListsMatchingAppsAndStartsTheTappedOne() throws Exception {
		launch();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MA");
		SearchActivity results = open(SearchActivity.class, search).get();
		ListView list = results.getListView();
		// Results load asynchronously, so the test idles until all three rows are there.
		SimulatedDevice.idleUntil(() -> list.getCount() == 3);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getItemAtPosition(i).toString());
		assertEquals(Arrays.asList("App Manager", "Mail", "Maps"), names);

		// Position 1 is Mail in the name-sorted results.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("com.example.mail", shadowOf(results).getNextStartedActivity().getComponent().getPackageName());
	}
}
