/*
 * Checks that CallActivity's fields, steppers and option buttons update their summaries and are
 * saved for the next start. Each call to start() builds a new activity within the same test, so a
 * value read back from the second one must have been stored by the first. type and start are
 * shared with other tests.
 */
package com.vellatia.autocallredial;

import static com.vellatia.autocallredial.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static CallActivity start() {
		return Robolectric.buildActivity(CallActivity.class).setup().get();
	}

	/**
	 * setText also runs the field's text watchers, just as typing would.
	 */
	static void type(CallActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void typedNumberComesBackAtNextStart() {
		type(start(), R.id.editTextNumber, "5550100");

		// A new activity reads back the number typed into the previous one.
		assertEquals("5550100", text(start(), R.id.editTextNumber));
	}

	@Test
	public void pickedContactFillsTheNumber() {
		CallActivity a = start();
		a.findViewById(R.id.buttonOpenContacts).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
		// Request code 1 marks the contact pick; calls use 2.
		assertEquals(1, pick.requestCode);

		Uri contact = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
		// The cursor answers a query on the picked URI with the number in column 0 and "2" in
		// column 1.
		shadowOf(a.getContentResolver()).setCursor(contact, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return new String[] { "5550100", "2" }[column]; }
			@Override public void close() {}
		});
		// The result carries the picked contact's URI, and the number read through the cursor
		// above fills the field.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));

		assertEquals("5550100", text(a, R.id.editTextNumber));
	}

	@Test
	public void numbersAreSteppedSavedAndSummed() {
		CallActivity a = start();
		a.findViewById(R.id.ButtonTriesP).performClick();
		a.findViewById(R.id.ButtonTriesP).performClick();
		a.findViewById(R.id.buttonRedialCountP).performClick();
		a.findViewById(R.id.radioButtonEndCall).performClick();
		type(a, R.id.editTextDuration, "30");

		// Two presses take tries from 0 to 2, one press takes the countdown from 3 to 4, and
		// minutes is the default unit.
		assertEquals("Auto redialing 2 times", text(a, R.id.textViewNumberTries));
		assertEquals("Call will end after 30 minutes", text(a, R.id.textViewEndCall));
		assertEquals("Redial after 4 seconds", text(a, R.id.textViewRedialAfter));
		CallActivity next = start();
		assertEquals("2", text(next, R.id.editTextTries));
		assertEquals("30", text(next, R.id.editTextDuration));
		assertEquals("4", text(next, R.id.editTextRedialCountDown));
	}

	@Test
	public void minusStopsAtZeroAndAZeroCountdownComesBackAsThree() {
		CallActivity a = start();
		// Four presses from 3 would reach -1, but the field stops at 0.
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.buttonRedialCountM).performClick();
		}
		assertEquals("0", text(a, R.id.editTextRedialCountDown));

		// A saved countdown of zero comes back as the default 3.
		assertEquals("3", text(start(), R.id.editTextRedialCountDown));
	}

	@Test
	public void optionsFoldTheirGroupsAndAreSaved() {
		CallActivity a = start();
		// The end-call group starts folded, since "don't end" is checked by default.
		assertEquals(0, a.findViewById(R.id.ViewGroupEndCall).getLayoutParams().height);
		a.findViewById(R.id.radioButtonInfinite).performClick();
		a.findViewById(R.id.radioButtonEndCall).performClick();
		a.findViewById(R.id.radioButtonSeconds).performClick();

		// Infinite replaces the count text, and seconds with an empty duration reads as 0 seconds.
		assertEquals("Auto redial infinitley", text(a, R.id.textViewNumberTries));
		assertEquals("Call will end after 0 seconds", text(a, R.id.textViewEndCall));
		// Endless mode folds the tries group to zero height and relativeBottom22 to zero width,
		// while end-call opens its own group.
		assertEquals(0, a.findViewById(R.id.ViewGroupTries).getLayoutParams().height);
		assertEquals(0, a.findViewById(R.id.relativeBottom22).getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, a.findViewById(R.id.ViewGroupEndCall).getLayoutParams().height);
		CallActivity next = start();
		assertTrue(((RadioButton) next.findViewById(R.id.radioButtonInfinite)).isChecked());
		assertTrue(((RadioButton) next.findViewById(R.id.radioButtonEndCall)).isChecked());
		assertTrue(((RadioButton) next.findViewById(R.id.radioButtonSeconds)).isChecked());
	}
}
