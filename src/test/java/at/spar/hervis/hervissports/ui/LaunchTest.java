/*
 * Launches the app the way a device launcher does, through the package's launch intent, and checks
 * the splash text and its typeface. It then checks that the start screen opens only after the main
 * looper has run for one second.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import at.spar.hervis.hervissports.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsSplashThenOpensStartActivityAfterOneSecond() {
		Context app = RuntimeEnvironment.getApplication();
		Activity splash = Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		TextView text = splash.findViewById(R.id.tvSplash);
		assertEquals("Welcome", text.getText().toString());
		assertNotNull(text.getTypeface());

		// The peek leaves the queue of started intents as it is, while getNextStartedActivity
		// below takes the intent from it, so the later read still finds the start screen.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity_.class.getName(), next.getComponent().getClassName());
	}
}
