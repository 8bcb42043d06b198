package com.garvifen.ca;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvifen.ca.activity.BaseActivity;
import com.garvifen.ca.activity.LoginActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.SmsGateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in backend and SMS gateway for each test and points the app at them, as the
 * start does, with the helpers the screen tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;
	protected SmsGateway sms;

	@Before
	public void startServers() throws Exception {
		backend = Backend.start(0);
		sms = SmsGateway.start(0);
		Utils.SERVER_URL = backend.url();
		Utils.SMS_URL = sms.url();
		Utils.uid = -1;
		Utils.bind = "";
		Utils.salt = "";
		Utils.mobile = "";
		Utils.currentTab = "left";
		BaseActivity.allActivity.clear();
	}

	@After
	public void stopServers() {
		sms.stop();
		backend.stop();
	}

	/** Runs the main looper until done holds: replies arrive on loopj's threads. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 50 ms looper time; the short real sleep lets loopj threads post
		// their replies.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// Fails on timeout rather than returning quietly.
		assertTrue("timed out waiting", done.getAsBoolean());
	}

	/** Lets pending replies in for a while, for checks that something did not happen. */
	protected static void settle() throws InterruptedException {
		// A fixed 30 rounds, with no early exit.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		// setup runs create, start and resume.
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with exactly this text. */
	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity this one started, or null. */
	protected static Intent started(Activity activity) {
		// Consumes the intent; a second call returns the next one, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A finger drag on the view: down at fromY, a move to toY, up there. */
	protected static void drag(View view, int fromY, int toY) {
		// All three events share one down time so they form a single gesture at x = 50.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	/** Logs in through LoginActivity, as the user does. */
	protected static void login(String phone, String password) throws InterruptedException {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.editUser, phone);
		type(login, R.id.editPhone, password);
		click(login, R.id.btnLogin);
		// uid leaves -1 only on a successful login; a failed one makes waitFor time out.
		waitFor(() -> Utils.uid != -1);
	}
}
