/*
 * Shows the current store's message header and text in the app's custom typeface, both read from
 * ContentManager.getCurrentStore once the views are bound. On resume it resends the statistics and
 * starts scanning, and on pause it stops scanning.
 */
package at.spar.hervis.hervissports.ui;

import android.graphics.Typeface;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Store;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the current store's header and message.
 */
@EActivity(R.layout.activity_info)
public class InfoActivity extends BeaconActivity {

	@ViewById(R.id.tvHeader)
	TextView mTvHeader;

	@ViewById(R.id.tvMessage)
	TextView mTvMessage;

	@AfterViews
	void initUi() {
		Typeface typeface = EvobeaconApplication.getCustomTypeface(this);
		mTvHeader.setTypeface(typeface);
		mTvMessage.setTypeface(typeface);
		// getCurrentStore must return a store at this point. The texts are set once and are not
		// refreshed later.
		Store store = ContentManager.getInstance().getCurrentStore();
		mTvHeader.setText(store.getMessageHeader());
		mTvMessage.setText(store.getMessage());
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
