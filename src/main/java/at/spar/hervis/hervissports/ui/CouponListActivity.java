/*
 * Shows the unlocked coupons as a list. initUi attaches a CouponAdapter built from
 * ContentManager.getUnlockedCoupons. Each row gets the coupon's name in the app's typeface and a
 * bitmap decoded from a file in the coupon directory; the file is chosen from the coupon's
 * contents by language. Scanning runs only while the screen is in front: it starts in onResume
 * after the statistics resend and stops in onPause.
 */
package at.spar.hervis.hervissports.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.Content;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Coupon;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Lists the unlocked coupons that have not expired, each with its name and its image from the
 * app's coupon directory.
 */
@EActivity(R.layout.activity_coupon_list)
public class CouponListActivity extends BeaconActivity {

	@ViewById(R.id.couponList)
	ListView mCouponList;

	@AfterViews
	void initUi() {
		mCouponList.setAdapter(new CouponAdapter(this));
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

	private class CouponAdapter extends ArrayAdapter<Coupon> {

		public CouponAdapter(Context context) {
			super(context, R.layout.coupon_list_item, ContentManager.getInstance().getUnlockedCoupons());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row; convertView is not used.
			View rowView = getLayoutInflater().inflate(R.layout.coupon_list_item, parent, false);
			Coupon coupon = getItem(position);
			TextView tv = rowView.findViewById(R.id.tvName);
			tv.setText(coupon.getName());
			Typeface typeface = EvobeaconApplication.getCustomTypeface(CouponListActivity.this);
			tv.setTypeface(typeface);

			// The image in the app language, else in English, else the first
			String language = EvobeaconApplication.getApplicationLanguage();
			Content image = null;
			for (Content c : coupon.getContent()) {
				// Trace with app language de and contents fr, en, de: fr is taken because nothing
				// is chosen yet, en replaces it because fr is not de, and de then replaces en.
				// With only fr and it, fr stays, since neither later rule matches it.
				if (image == null || c.getLanguage().equalsIgnoreCase(language)
						|| (c.getLanguage().equalsIgnoreCase("en") && !image.getLanguage().equalsIgnoreCase(language)))
					image = c;
			}
			if (image != null) {
				// getDescription names the file inside the private coupon directory. If the file
				// cannot be decoded, decodeFile returns null and the ImageView is left empty.
				File file = new File(getDir(ContentManager.COUPON_DIRECTORY, Context.MODE_PRIVATE), image.getDescription());
				((ImageView) rowView.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			}
			return rowView;
		}
	}
}
