/*
 * Tracks a four-badge paperchase, stored as a JSON list in the default shared preferences under
 * "paperchase_badges". Each resume turns on paperchase beacon monitoring and reloads the badges in
 * the background, then binds them to four image views on the UI thread. Each sighted beacon is
 * mapped to a badge index, and a newly found badge is enabled and saved. With all four enabled,
 * the coupon view lights up and the paperchase coupon is unlocked. A beacon seen before the badges
 * have loaded is held back and replayed once they are bound.
 */
package at.spar.hervis.hervissports.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.Badge;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Coupon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_paperchase)
public class PaperchaseActivity extends BeaconActivity {

	@ViewById(R.id.tvPaperchase)
	TextView mTvPaperchaseInfo;

	@ViewById(R.id.badge1)
	ImageView mBadgeView1;

	@ViewById(R.id.badge2)
	ImageView mBadgeView2;

	@ViewById(R.id.badge3)
	ImageView mBadgeView3;
	
	@ViewById(R.id.badge4)
	ImageView mBadgeView4;
	
	@ViewById(R.id.coupon)
	ImageView mCouponView;
	
	/**
	 * Holds only the latest beacon seen while mBadges is still null, so earlier ones in that
	 * window are overwritten.
	 */
	private Beacon mCurrentBeacon;

	private Dialog mCurrentPopup;
	
	/**
	 * Stays null until the first initBadges run assigns it, and foundBeacon uses that null to
	 * defer beacons.
	 */
	private ArrayList<Badge> mBadges;
	
	private ArrayList<ImageView> mBadgeViews;
	
	private static final String TAG = "PaperchaseActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBadgeViews = new ArrayList<ImageView>();
	}
	
	@Background
	void initBadges() {
		String badgeString = PreferenceManager.getDefaultSharedPreferences(this).getString("paperchase_badges", null);
		ObjectMapper objectMapper = new ObjectMapper();
		// No saved list yet, so four disabled badges are created and persisted as the starting
		// state.
		if(badgeString == null) {
			mBadges = new ArrayList<Badge>();
			mBadges.add(new Badge(1, false, R.drawable.badge1_selector));
			mBadges.add(new Badge(2, false, R.drawable.badge2_selector));
			mBadges.add(new Badge(3, false, R.drawable.badge3_selector));
			mBadges.add(new Badge(4, false, R.drawable.badge4_selector));
			
			try {
				badgeString = objectMapper.writeValueAsString(mBadges);
				// Reads the defaults back from their own JSON so mBadges is built the same way as
				// when it is loaded from preferences.
				mBadges = new ArrayList<Badge>(Arrays.asList(objectMapper.readValue(badgeString, Badge[].class)));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// commit writes synchronously, which is acceptable here because this method runs on a
			// background thread.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("paperchase_badges", badgeString).commit();
		} else {
			try {
				mBadges = new ArrayList<Badge>(Arrays.asList(objectMapper.readValue(badgeString, Badge[].class)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Posted to the UI thread, so binding the views and replaying a held beacon happen after
		// the list is ready.
		initBadgeUi();
	}
	
	@AfterViews
	void initUi() {
		// All badges stay disabled and the coupon stays dimmed at 0.7 alpha until initBadgeUi
		// applies the saved state.
		mBadgeView1.setEnabled(false);
		mBadgeView2.setEnabled(false);
		mBadgeView3.setEnabled(false);
		mBadgeView4.setEnabled(false);
		
		mCouponView.setEnabled(false);
		mCouponView.setAlpha(0.7f);
	}

	@UiThread
	void initBadgeUi() {
		// Needs at least four badges, one for each badge view in the layout. The JSON leaves out
		// the image resources, so each badge gets its selector again before its view is attached.
		mBadges.get(0).setImageResource(R.drawable.badge1_selector);
		mBadges.get(1).setImageResource(R.drawable.badge2_selector);
		mBadges.get(2).setImageResource(R.drawable.badge3_selector);
		mBadges.get(3).setImageResource(R.drawable.badge4_selector);
		mBadges.get(0).setImageView(mBadgeView1);
		mBadges.get(1).setImageView(mBadgeView2);
		mBadges.get(2).setImageView(mBadgeView3);
		mBadges.get(3).setImageView(mBadgeView4);
		
		// For example, two enabled badges show paperchase_text with 2, and four show the finished
		// text.
		int numEnabled = 0;
		for(Badge b : mBadges) {
			if(b.isEnabled())
				numEnabled++;
		}
		if(numEnabled == 4) {
			mTvPaperchaseInfo.setText(getString(R.string.paperchase_finished));
		} else {
			mTvPaperchaseInfo.setText(getString(R.string.paperchase_text, numEnabled));
		}
		
		// A finished chase shows paperchase_text with 4 in place of the finished text. It keeps
		// the coupon lit only if the content manager reports that coupon as unlocked, and
		// otherwise resets every badge.
		if(isPaperchaseFinished()) {
			mTvPaperchaseInfo.setText(getString(R.string.paperchase_text, 4));
			int couponId = ContentManager.getInstance().getPaperchase().getCouponId();
			Coupon coupon = ContentManager.getInstance().getUnlockedCouponWithId(couponId);
			if(coupon != null && coupon.isUnlocked()) {
				mCouponView.setEnabled(true);
				mCouponView.setAlpha(1.0f);
			} else {
				resetPaperchase();
			}
		}
		
		// Replays the beacon that arrived before loading and clears it so it is handled once.
		if(mCurrentBeacon != null) {
			foundBeacon(mCurrentBeacon);
			mCurrentBeacon = null;
		}
	}
	
	/**
	 * Disables every badge, dims the coupon, shows a count of 0 and persists the cleared list.
	 */
	private void resetPaperchase() {
		for(Badge badge : mBadges) {
			badge.setIsEnabled(false);
		}
		mCouponView.setEnabled(false);
		mCouponView.setAlpha(0.7f);
		mTvPaperchaseInfo.setText(getString(R.string.paperchase_text, 0));
		savePaperchase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resendStatistics();
		BeaconScanner.getInstance().start();
		// Turns on the paperchase flag and beacon monitoring before the badges reload, and onPause
		// turns both off again.
		mPaperChaseActive = true;
		BeaconScanner.getInstance().setMonitorPaperchaseBeacons(true);
		// Badges are re-read from preferences on every resume, replacing the list held in memory.
		initBadges();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaperChaseActive = false;
		BeaconScanner.getInstance().setMonitorPaperchaseBeacons(false);
		BeaconScanner.getInstance().stop();
	}
	
	@Override
	public void onBeaconFound(Beacon beacon) {
		super.onBeaconFound(beacon);
		foundBeacon(beacon);
	}

	@UiThread
	void foundBeacon(Beacon beacon) {
		// A beacon sighted before the badges are loaded is kept until initBadgeUi hands it on.
		if(mBadges == null) {
			mCurrentBeacon = beacon;
			return;
		}
		// The three beacon identifiers, as strings, select the badge index. Any result outside 0
		// to size minus 1 is ignored.
		int placeInPaperchase = ContentManager.getInstance().getPlaceInPaperchase(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
		
		if(placeInPaperchase < 0 || placeInPaperchase >= mBadges.size())
			return;
		
		// Saves only when a badge actually changes, so repeat sightings of a found beacon write
		// nothing.
		if(!mBadges.get(placeInPaperchase).isEnabled()) {
			mBadges.get(placeInPaperchase).setIsEnabled(true);
			savePaperchase();
		}
		
		
		int numEnabled = 0;
		for(Badge b : mBadges) {
			if(b.isEnabled())
				numEnabled++;
		}
		mTvPaperchaseInfo.setText(getString(R.string.paperchase_text, numEnabled));
		// This repeats on every sighting while all four badges are enabled, unlocking the coupon
		// and saving again each time.
		if(isPaperchaseFinished()) {
			mCouponView.setEnabled(true);
			mCouponView.setAlpha(1.0f);
			mTvPaperchaseInfo.setText(getString(R.string.paperchase_finished));
			int couponId = ContentManager.getInstance().getPaperchase().getCouponId();
			ContentManager.getInstance().unlockCouponWithId(couponId);
			savePaperchase();
		}
		
	}
	
	/**
	 * Returns true only when exactly four badges are enabled.
	 */
	private boolean isPaperchaseFinished() {
		int numEnabled = 0;
		for(Badge b : mBadges) {
			if(b.isEnabled())
				numEnabled++;
		}
		if(numEnabled == 4)
			return true;
		return false;
	}
	
	/**
	 * Serializes the current list on a background thread under the same key that initBadges reads.
	 */
	@Background
	void savePaperchase() {
		ObjectMapper objectMapper = new ObjectMapper();
		String badgeString = null;
		try {
			badgeString = objectMapper.writeValueAsString(mBadges);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("paperchase_badges", badgeString).commit();
	}
}
