/*
 * Introduction screen for the paperchase. It applies the app's custom typeface to both headlines,
 * the text and the start button, and the button opens the paperchase screen. On each resume it
 * resends statistics and starts the shared beacon scanner, and it stops the scanner on pause.
 */
package at.spar.hervis.hervissports.ui;

import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_paperchaseinfo)
public class PaperchaseInfoActivity extends BeaconActivity {

	@ViewById(R.id.btnStart)
	Button mBtnStart;

	@ViewById(R.id.tvInfoHeadline)
	TextView mTvHeadline1;

	@ViewById(R.id.tvInfoHeadline2)
	TextView mTvHeadline2;
	
	@ViewById(R.id.tvInfo)
	TextView mTvInfo;
	
	
	@AfterViews
	void initUi() {
		// Runs once the injected views are bound, so all four fields are non-null here.
		Typeface typeface = EvobeaconApplication.getCustomTypeface(this);
		mTvHeadline1.setTypeface(typeface);
		mTvHeadline2.setTypeface(typeface);
		mTvInfo.setTypeface(typeface);
		mBtnStart.setTypeface(typeface);
	}
	
	@Click(R.id.btnStart)
	void startPaperchase() {
		PaperchaseActivity_.intent(this).start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resendStatistics();
		BeaconScanner.getInstance().start();
	}

	@Override
	public void onPause() {
		super.onPause();
		BeaconScanner.getInstance().stop();
	}
	
	
}
