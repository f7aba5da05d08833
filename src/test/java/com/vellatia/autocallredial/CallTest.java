/*
 * Exercises CallActivity's dialing loop: the call, the redial countdown, tries left, endless mode,
 * stop, the end-call timer and the speaker. A dial is an activity started for result, which the
 * tests read from the shadow and answer with callReturns as if the call had ended. wait moves the
 * main looper's clock so timed steps run on demand. Each test starts with the number 5550100 and
 * two tries typed in by open.
 */
package com.vellatia.autocallredial;

import static com.vellatia.autocallredial.SettingsTest.type;
import static com.vellatia.autocallredial.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	// Records what the end-call timer finishes; all else is CallActivity's own.
	public static class EndCallActivity extends CallActivity {
		/**
		 * The last index passed to stopfinishActivity; it stays 0 until the end-call timer fires.
		 */
		int finished;

		@Override
		public void stopfinishActivity(int i) {
			finished = i;
			super.stopfinishActivity(i);
		}
	}

	CallActivity a;

	@Before
	public void start() {
		a = open(CallActivity.class);
	}

	private static CallActivity open(Class<? extends CallActivity> type) {
		CallActivity a = Robolectric.buildActivity(type).setup().get();
		type(a, R.id.editTextNumber, "5550100");
		type(a, R.id.editTextTries, "2");
		return a;
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private IntentForResult dialed() {
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private void callReturns() {
		// Delivers RESULT_OK for the latest dial, and that result moves the activity on to its
		// next redial step.
		shadowOf(a).receiveResult(dialed().intent, Activity.RESULT_OK, null);
	}

	private static void wait(int millis) {
		// Advances the paused main looper, so posted countdown steps run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int callingGroupHeight() {
		return a.findViewById(R.id.linearBottom1).getLayoutParams().height;
	}

	@Test
	public void callNowDialsTheNumberAndListensToTheLine() {
		click(R.id.buttonCallStart);

		IntentForResult call = dialed();
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		assertEquals("tel:5550100", call.intent.getDataString());
		// Request code 2 marks a call; the contact pick uses 1.
		assertEquals(2, call.requestCode);
		TelephonyManager line = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		assertTrue(shadowOf(line).getListener() instanceof CallActivity.StatePhoneReceiver);
	}

	@Test
	public void anEmptyNumberDialsNothing() {
		type(a, R.id.editTextNumber, "");
		click(R.id.buttonCallStart);

		assertEquals("Please input a number to call", ShadowToast.getTextOfLatestToast());
		assertNull(dialed());
	}

	@Test
	public void redialsAfterTheCountdownUntilNoTriesAreLeft() {
		click(R.id.buttonCallStart);
		callReturns();

		// Two tries with one used leave one, and the calling group is shown.
		assertEquals("1", text(a, R.id.textViewTriesLeft));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, callingGroupHeight());
		wait(1000);
		assertEquals("Redialing 1...", text(a, R.id.textViewCountDownNumber));
		// Three seconds in all reach the default countdown, and the number is dialed again.
		wait(2000);
		assertEquals("Calling..", text(a, R.id.textViewCountDownNumber));
		callReturns();
		assertEquals("0", text(a, R.id.textViewTriesLeft));
		// With no tries left the group folds to zero height, and nothing more is dialed even after
		// five seconds.
		assertEquals(0, callingGroupHeight());
		wait(5000);
		assertNull(dialed());
	}

	@Test
	public void endlessModeGoesOnRedialing() {
		click(R.id.radioButtonInfinite);
		click(R.id.buttonCallStart);
		callReturns();
		wait(3000);
		callReturns();

		// Endless mode counts calls up instead of down, so two returned calls show 2.
		assertEquals("2", text(a, R.id.textViewTriesLeft));
		wait(3000);
		assertEquals("tel:5550100", dialed().intent.getDataString());
	}

	@Test
	public void callNowDuringTheCountdownDialsAtOnceAndKeepsTriesLeft() {
		click(R.id.buttonCallStart);
		callReturns();
		wait(1000);
		// Pressing call during the countdown dials at once without spending a try, and the
		// countdown does not dial a second time.
		click(R.id.buttonCallStart);

		assertEquals(2, dialed().requestCode);
		assertEquals("1", text(a, R.id.textViewTriesLeft));
		wait(5000);
		assertNull(dialed());
	}

	@Test
	public void stopCancelsTheCountdownAndFoldsTheCallingGroup() {
		click(R.id.buttonCallStart);
		callReturns();
		click(R.id.buttonCallEnd);

		assertEquals(0, callingGroupHeight());
		wait(5000);
		assertNull(dialed());
	}

	@Test
	public void triesLeftCanBeRaisedWhileRedialing() {
		click(R.id.buttonCallStart);
		callReturns();
		// Plus raises tries left from 1 to 2 during redialing, so the group stays open after the
		// next return.
		click(R.id.buttonRedialCountViewP);
		assertEquals("2", text(a, R.id.textViewTriesLeft));
		wait(3000);
		callReturns();

		assertEquals("1", text(a, R.id.textViewTriesLeft));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, callingGroupHeight());
	}

	private void endsTheCallAfter(String duration, int unit, int millis) {
		a = open(EndCallActivity.class);
		click(R.id.radioButtonEndCall);
		click(unit);
		type(a, R.id.editTextDuration, duration);
		click(R.id.buttonCallStart);

		// One millisecond short of the duration nothing has finished. The last millisecond fires
		// the timer with index 2.
		wait(millis - 1);
		assertEquals(0, ((EndCallActivity) a).finished);
		wait(1);
		assertEquals(2, ((EndCallActivity) a).finished);
	}

	@Test
	public void endsTheCallAfterTheSetSeconds() {
		endsTheCallAfter("2", R.id.radioButtonSeconds, 2000);
	}

	@Test
	public void endsTheCallAfterTheSetMinutes() {
		endsTheCallAfter("1", R.id.radioButtonMinutes, 60000);
	}

	@Test
	public void blankFieldsCountAsZero() {
		a = open(EndCallActivity.class);
		click(R.id.radioButtonEndCall);
		type(a, R.id.editTextDuration, "");
		type(a, R.id.editTextRedialCountDown, "");
		type(a, R.id.editTextTries, "");
		click(R.id.buttonCallStart);
		// With a blank duration the end-call timer has already fired, before any wait.
		assertEquals(2, ((EndCallActivity) a).finished);
		callReturns();

		// A blank countdown and blank tries read as zero, so no countdown runs and the group
		// folds.
		assertEquals("0", text(a, R.id.textViewCountDownNumber));
		assertEquals(0, callingGroupHeight());
	}

	@Test
	public void speakerGoesOnOffHookAndTheAppComesBackWhenIdle() {
		click(R.id.toggleButtonSpeaker);
		click(R.id.buttonCallStart);
		TelephonyManager line = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);

		// Off hook switches audio to in-call with the speaker on. Idle restores normal mode and
		// brings the app back through a launcher intent. It needs NEW_TASK because it is started
		// from the application, not from an activity.
		shadowOf(line).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());
		shadowOf(line).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		Intent front = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), front.getComponent().getClassName());
		assertTrue(front.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
