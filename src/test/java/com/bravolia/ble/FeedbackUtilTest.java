/*
 * Checks FeedbackUtil against the Pgyer stubs. feedback must show a dialog once the main looper
 * runs. A launch must install a crash handler that logs under FeedbackUtil.appId and passes the
 * crash on to the handler that was installed before it.
 */
package com.bravolia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUtilTest {

	@Test
	public void feedbackShowsTheFormOnTheUiThread() {
		SimulatedDevice.launch(true, true);
		FeedbackUtil.feedback();
		// The form is posted to the main looper, so it exists only after the looper has been
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog form = ShadowDialog.getLatestDialog();
		assertNotNull(form);
		assertTrue(form.isShowing());
	}

	@Test
	public void aCrashAfterTheStartIsReportedUnderTheAppIdAndHandedOn() {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before launch, so that the handler registered during launch keeps this one as
		// the handler to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable crash) {
				handedOn.add(crash);
			}
		});
		RuntimeException crash = new RuntimeException("boom");
		try {
			SimulatedDevice.launch(true, true);
			// The crash is delivered by hand instead of being thrown, so the test thread survives.
			// At this point the default handler is the one set during launch.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		} finally {
			// The default handler is JVM-wide, so it is restored to keep later tests from passing
			// their crashes into this list.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		ShadowLog.LogItem report = ShadowLog.getLogsForTag("PgyCrashManager").get(0);
		assertTrue(report.msg.contains(FeedbackUtil.appId));
		assertSame(crash, report.throwable);
		assertEquals(1, handedOn.size());
		assertSame(crash, handedOn.get(0));
	}
}
