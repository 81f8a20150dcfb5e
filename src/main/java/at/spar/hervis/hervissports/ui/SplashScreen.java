/*
 * Splash screen that shows its text in the app's custom typeface, then opens the start screen
 * after a fixed delay.
 */
package at.spar.hervis.hervissports.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.splash)
public class SplashScreen extends Activity {

	@ViewById(R.id.tvSplash)
	TextView mTvSplash;
	
	/**
	 * Delay in milliseconds, so 1000 means the start screen opens one second after the views are
	 * bound.
	 */
	private static int SPLASH_TIME_OUT = 1000;

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	@AfterViews
	void launchStartActivity() {
		Typeface typeface = EvobeaconApplication.getCustomTypeface(this);
		mTvSplash.setTypeface(typeface);
		// The Handler is created on the main thread, so the launch runs there once the delay ends.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				StartActivity_.intent(SplashScreen.this).start();
			}
		}, SPLASH_TIME_OUT);
	}
}
