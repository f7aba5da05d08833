/*
 * Checks that starting CallActivity and pressing call send a screen view and an event to the
 * tracker, under the property ID set in GlobalClass. Dry-run mode keeps hits local and logs each
 * one. sent scans the shadow log until a line holds every given field.
 */
package com.vellatia.autocallredial;

import static com.vellatia.autocallredial.SettingsTest.type;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	// The analytics library logs each hit that its dry-run mode keeps from sending.
	private static boolean sent(String... fields) throws InterruptedException {
		// Polls up to 50 times with 100 ms sleeps, about five seconds, since a hit may be logged
		// some time after the action.
		for (int wait = 0; wait < 50; wait++, Thread.sleep(100)) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				boolean all = item.msg.startsWith("Dry run enabled. Would have sent hit");
				for (String field : fields) {
					all &= item.msg.contains(field);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void screenViewAndCallEventReachTheAppTracker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GoogleAnalytics.getInstance(app).setDryRun(true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CallActivity a = Robolectric.buildActivity(CallActivity.class, launch).setup().get();

		assertTrue(sent("cd=Main Call Activity", "t=screenview", "tid=UA-00000000-0"));
		type(a, R.id.editTextNumber, "5550100");
		type(a, R.id.editTextTries, "3");
		a.findViewById(R.id.buttonCallStart).performClick();
		// The event label carries the tries count typed above.
		assertTrue(sent("ec=Auto Call", "ea=Calling", "el=3 tries"));
	}
}
