/*
 * Checks the first start from the launcher intent. The manifest points it at CallActivity, the
 * application is GlobalClass, the action bar shows the title without the home icon, and each
 * option shows its default. text is shared with other tests for reading a view's text.
 */
package com.vellatia.autocallredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsCallActivityWithDefaults() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CallActivity.class.getName(), launch.getComponent().getClassName());

		CallActivity a = Robolectric.buildActivity(CallActivity.class, launch).setup().get();

		assertTrue(a.getApplication() instanceof GlobalClass);
		assertEquals("Auto Call Redial", a.getSupportActionBar().getTitle());
		// Masking leaves DISPLAY_SHOW_HOME unset, so the home icon is hidden.
		assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME);
		// With empty preferences the countdown starts at 3 and the tries at 0. The fixed-count
		// option is checked, "don't end" is checked and minutes is the chosen unit.
		assertEquals("3", text(a, R.id.editTextRedialCountDown));
		assertEquals("", text(a, R.id.editTextNumber));
		assertTrue(((RadioButton) a.findViewById(R.id.radioButtonFixed)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.radioButtonDontEnd)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.radioButtonMinutes)).isChecked());
		assertEquals("Auto redialing 0 times", text(a, R.id.textViewNumberTries));
		assertEquals("Call will not end", text(a, R.id.textViewEndCall));
		assertEquals("Redial after 3 seconds", text(a, R.id.textViewRedialAfter));
	}

	static String text(CallActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
