package com.garvifen.ca.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.SmsGateway;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stand-in backend and SMS gateway on loopback, points the app at them and
 * has Robolectric, the Android host here, launch the manifest's launcher activity. It prints what
 * the home screen shows once the first replies are in. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 takes any free port; url() carries the one chosen.
		Backend backend = Backend.start(0);
		SmsGateway sms = SmsGateway.start(0);
		try {
			// Set before the launch so the first requests already go to the local servers.
			Utils.SERVER_URL = backend.url();
			Utils.SMS_URL = sms.url();
			Context context = RuntimeEnvironment.getApplication();
			// The launcher comes from the manifest, so nothing here names an activity.
			Intent launch = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class
					.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			TextView caption = activity.findViewById(R.id.title);
			String bundled = caption.getText().toString();
			// Ad photos and the update check arrive on loopj's threads; Picasso holds its results
			// on the looper's clock, so the clock is moved in small steps.
			for (int i = 0; i < 200 && bundled.equals(caption.getText().toString()); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
			// Then 20 fixed rounds so replies that arrive after the caption are shown too.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			System.out.println("banner caption: " + caption.getText());
			System.out.println("selected tab: " + Utils.currentTab);
		} finally {
			sms.stop();
			backend.stop();
		}
	}

	/**
	 * Depth-first. A view that is not VISIBLE is skipped together with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
