package com.nd.ndbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ndbgActivityTest {

	/** What the engine stand-in was handed, one line a call. */
	static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		// ShadowLog keeps every log call made during the test; only "ndbg" entries are taken, in
		// call order, and each message is compared whole against the expected call text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ndbg")) {
			calls.add(item.msg);
		}
		return calls;
	}

	static Object field(Object owner, String name) throws Exception {
		// The name is looked up on ndbgActivity, not on the owner's class; a null owner reads a
		// static field, as the web dialog test does for "progressDialog".
		Field f = ndbgActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	// Robolectric's default screen is a portrait 320x470: swapped to 470x320, the width ratio is the
	// smaller one.
	@Test
	public void startExtractsAssetsAndInitsEngine() throws Exception {
		ActivityController<ndbgActivity> controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "51ndbg/readme.txt").isFile());
		// 470/960 is 0.489583 and 320/640 is 0.5, so the smaller of the two is passed.
		assertEquals(List.of("InitEngine(470, 320, 960, 640, 0.489583)"), engineCalls());
		assertTrue(field(controller.get(), "mTimer") instanceof Timer);
		controller.destroy();
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void startScalesByTheHeightWhenItIsSmaller() {
		Robolectric.buildActivity(ndbgActivity.class).setup().destroy();
		// 1280/960 is 1.333 and 720/640 is 1.125, so here the height ratio is the one passed.
		assertEquals(List.of("InitEngine(1280, 720, 960, 640, 1.125)"), engineCalls());
	}

	@Test
	public void failedExtractionStartsNoEngine() throws Exception {
		File dest = new File(Environment.getExternalStorageDirectory(), "51ndbg");
		// A plain file sitting where the destination folder should be leaves nowhere to copy into,
		// so extraction fails; the activity must then neither call InitEngine nor create the
		// timer.
		assertTrue(dest.createNewFile());
		ActivityController<ndbgActivity> controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		assertTrue(engineCalls().isEmpty());
		assertNull(field(controller.get(), "mTimer"));
		controller.destroy();
	}

	@Test
	public void longPauseDisconnectsOnceAndResumeReconnects() throws Exception {
		ActivityController<ndbgActivity> controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		// The ticks are driven by hand instead of by the 1 s timer.
		((Timer) field(controller.get(), "mTimer")).cancel();
		TimerTask tick = (TimerTask) field(controller.get(), "mTimerTask");
		ShadowLog.clear();

		for (int i = 0; i < 1000; i++) {
			tick.run();
		}
		controller.pause();
		// Ticks while resumed do nothing. The 900 paused ticks before the next resume are
		// forgotten, because the count starts over at each pause.
		for (int i = 0; i < 900; i++) {
			tick.run();
		}
		controller.resume().pause();
		for (int i = 0; i < 900; i++) {
			tick.run();
		}
		assertTrue(engineCalls().isEmpty());

		// Only these two ticks past a further 900 cross the limit, and two ticks still give a
		// single OnPause.
		tick.run();
		tick.run();
		assertEquals(List.of("OnPause()"), engineCalls());
		controller.resume();
		assertEquals(List.of("OnPause()", "OnResume()"), engineCalls());
		// With no disconnect pending, a plain pause, resume and destroy send nothing to the
		// engine.
		controller.pause().resume().destroy();
		assertEquals(List.of("OnPause()", "OnResume()"), engineCalls());
	}

	@Test
	public void quitCancelsTheTimer() throws Exception {
		ActivityController<ndbgActivity> controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		Timer timer = (Timer) field(controller.get(), "mTimer");
		controller.pause().stop().destroy();
		// A cancelled Timer rejects new tasks with IllegalStateException, which proves the quit
		// path cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void loadingIndicatorShowsAndHides() {
		ActivityController<ndbgActivity> controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		ndbgActivity.showLoading();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The indicator must not be cancelable, so the user cannot dismiss it with Back.
		assertFalse(shadowOf(loading).isCancelable());
		ndbgActivity.hideLoading();
		assertFalse(loading.isShowing());
		controller.destroy();
	}
}
