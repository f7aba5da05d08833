/*
 * Checks the rating prompt through real starts of CallActivity, answering it by button and reading
 * it from ShadowAlertDialog. The prompt's state lives in the "apprater" preferences, which last
 * across starts within a test. So each test counts its starts and backdates the first start to
 * meet the three-day rule.
 */
package com.vellatia.autocallredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	// Starts the app and answers the rating prompt, if one shows, with the given button.
	private static boolean startAndAnswer(int button) {
		// Clears the latest dialog, so a prompt left over from an earlier start is not taken for a
		// new one.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CallActivity.class).setup();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (prompt == null || !prompt.isShowing()) {
			return false;
		}
		prompt.getButton(button).performClick();
		// Runs pending main-thread work, so the click's effects land before the next start.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private static void firstStartedDaysAgo(int days) {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).commit();
	}

	@Test
	public void asksAfterEnoughStartsAndDaysAgainLaterAndNotAfterNever() {
		// Seven starts reach the count, but the first start was just now, so no prompt shows yet.
		for (int start = 1; start <= 7; start++) {
			assertFalse(startAndAnswer(AlertDialog.BUTTON_NEUTRAL));
		}
		firstStartedDaysAgo(3);

		// With the date backdated, the eighth start prompts. Remind keeps the next start asking,
		// and refuse stops all later ones.
		assertTrue(startAndAnswer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(startAndAnswer(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(startAndAnswer(AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void rateOpensTheStorePageAndStopsAsking() {
		// Six starts here plus the asserted one make seven, the fewest that can prompt.
		for (int start = 1; start <= 6; start++) {
			startAndAnswer(AlertDialog.BUTTON_POSITIVE);
		}
		firstStartedDaysAgo(3);

		assertTrue(startAndAnswer(AlertDialog.BUTTON_POSITIVE));
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.vellatia.autocallredial", store.getDataString());
		assertFalse(startAndAnswer(AlertDialog.BUTTON_POSITIVE));
	}
}
