/*
 * Checks that CallActivity puts a banner ad at the bottom unless a key package is installed that
 * is signed with the same certificate as the app. installKey edits the shadow package manager
 * before the activity is built, so the signatures are in place when setup runs the screen's start
 * code. Each test builds its own activity.
 */
package com.vellatia.autocallredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	/**
	 * The bottom container holds the banner as its first child, or has no children when the ad is
	 * left out.
	 */
	private static ViewGroup banners(ActivityController<CallActivity> screen) {
		return (ViewGroup) screen.get().findViewById(R.id.relativeBottomAds);
	}

	// The phone has the app and the key package, signed with the given certificates.
	private static void installKey(String appCertificate, String keyCertificate) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The app's package already exists under Robolectric, so its info is edited in place,
		// while the key is added as a new package.
		packages.getInternalMutablePackageInfo("com.vellatia.autocallredial").signatures =
				new Signature[] { new Signature(appCertificate) };
		PackageInfo key = new PackageInfo();
		key.packageName = "com.vellatia.autocallredial.prokey";
		key.signatures = new Signature[] { new Signature(keyCertificate) };
		packages.installPackage(key);
	}

	@Test
	public void withoutTheKeyABannerIsLoadedAtTheBottom() {
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class).setup();

		AdView banner = (AdView) banners(screen).getChildAt(0);
		assertEquals(AdSize.BANNER, banner.getAdSize());
		assertTrue(banner.isLoading());
		// Walks the activity through the rest of its life, so the banner's pause, resume and
		// destroy paths run without failing.
		screen.pause().resume().pause().stop().destroy();
	}

	@Test
	public void theKeyUnderTheSameSignatureRemovesTheBanner() {
		// Equal hex certificates make a matching key, so the container must be empty.
		installKey("0a0b", "0a0b");

		assertEquals(0, banners(Robolectric.buildActivity(CallActivity.class).setup()).getChildCount());
	}

	@Test
	public void aKeyUnderAnotherSignatureKeepsTheBanner() {
		// A key whose certificate differs must not count, so the one banner stays.
		installKey("0a0b", "0c0d");

		assertEquals(1, banners(Robolectric.buildActivity(CallActivity.class).setup()).getChildCount());
	}
}
