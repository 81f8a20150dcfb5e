package at.spar.hervis.hervissports.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Store;
import at.spar.hervis.hervissports.rest.RestClient;
import at.spar.hervis.hervissports.store.GeofenceRemover;
import at.spar.hervis.hervissports.store.GeofenceRequester;
import at.spar.hervis.hervissports.store.GeofenceUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

/**
 * The Activity with which the user interacts.
 */
@EActivity(R.layout.activity_start)
public class StartActivity extends FragmentActivity {


	@ViewById(R.id.storeList)
	ListView mStoreList;

	@ViewById(R.id.progressBar)
	ProgressBar mProgressBar;

	@ViewById(R.id.tvStores)
	TextView mTvStores;
	
	@RestService
	RestClient mRestClient;

	private ArrayList<Store> mStores;
	
	private IntentFilter mIntentFilter;

	// Internal List of Geofence objects.
	List<Geofence> mCurrentGeofences;

	// These will contain just the IDs of Geofences to be removed, in a format
	// that Location Services uses.
	private List<String> mGeofenceIdsToRemove;

	// Store the current request type (ADD or REMOVE)
	private GeofenceUtils.REQUEST_TYPE mRequestType;

	// Store the current type of removal
	private GeofenceUtils.REMOVE_TYPE mRemoveType;

	// Add geofences handler
	private GeofenceRequester mGeofenceRequester;
	// Remove geofences handler
	private GeofenceRemover mGeofenceRemover;

	// Decimal formats for latitude, longitude, and radius
	private DecimalFormat mLatLngFormat;
	private DecimalFormat mRadiusFormat;

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
			
	/**
	 * The spinner stays visible and the list hidden until fetchStores reports back.
	 */
	@AfterViews
	void initUi() {
		Typeface typeface = EvobeaconApplication.getCustomTypeface(this);
		mTvStores.setTypeface(typeface);
		mProgressBar.setVisibility(View.VISIBLE);
		mStoreList.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create new decimal formats for latitude, longitude, and radius
		String latLngPattern = getString(R.string.lat_lng_pattern);
		mLatLngFormat = new DecimalFormat(latLngPattern);
		mLatLngFormat.applyLocalizedPattern(mLatLngFormat.toLocalizedPattern());

		String radiusPattern = getString(R.string.radius_pattern);
		mRadiusFormat = new DecimalFormat(radiusPattern);
		mRadiusFormat.applyLocalizedPattern(mRadiusFormat.toLocalizedPattern());

		// Create an intent filter for the geofence broadcasts
		mIntentFilter = new IntentFilter();

		// Action for broadcast Intents when geofences were added
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");

		// Action for broadcast Intents when geofences were deleted
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");

		// Action for broadcast Intents containing various types of geofencing errors
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");

		mIntentFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

		// Instantiate the current List of geofences
		mCurrentGeofences = new ArrayList<Geofence>();

		// Instantiate a Geofence requester
		mGeofenceRequester = new GeofenceRequester(this);

		// Instantiate a Geofence remover
		mGeofenceRemover = new GeofenceRemover(this);
		
		// fetchStores runs in the background. Its @UiThread callbacks are posted to the main
		// thread, so they cannot run before onCreate returns and the views are injected.
		getStores();	
		
		
	}
	
	private void getStores() {
		fetchStores();
	}
	
	@Background
	void fetchStores() {
		boolean success = ContentManager.getInstance().fetchStoreList(mRestClient, this);
		// On failure the spinner is hidden but the list stays hidden, so only the toast reports
		// the problem.
		if(!success) {
			displayToast(getString(R.string.get_stores_failed));
			hideProgressBar();
		}else {
			initStoreList();
		}
	}
	
	@UiThread
	void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}
	
	@UiThread
	void initStoreList() {
		mStores = new ArrayList<Store>();
		// Only stores with shouldShow() are listed and get geofences. None are registered when no
		// store qualifies.
		for(Store s : ContentManager.getInstance().getStores())
			if(s.shouldShow())
				mStores.add(s);
		if(mStores.size() > 0)
			registerGeofences();
		mProgressBar.setVisibility(View.GONE);
		mStoreList.setVisibility(View.VISIBLE);
		
		// The adapter and the click listener share mStores, so a clicked position maps straight to
		// the listed store. That store's id goes to MainActivity as the mStoreId extra.
		mStoreList.setAdapter(new StoreAdapter(this, R.layout.store_list_item, mStores));
		mStoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int storeId = mStores.get(position).getId();
				MainActivity_.intent(StartActivity.this).mStoreId(storeId).start();
				
			}
			
		});
		
	}
	
	@UiThread
	void displayToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Choose what to do based on the request code
		switch (requestCode) {

		// Request code of the Google Play services connection resolution
		case GeofenceUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST:

			// Only RESULT_OK leads to a retry. The retry path is chosen by mRequestType and
			// mRemoveType as the last request left them.
			switch (resultCode) {
			// If Google Play services resolved the problem
			case Activity.RESULT_OK:

				// If the request was to add geofences
				if (GeofenceUtils.REQUEST_TYPE.ADD == mRequestType) {

					// Toggle the request flag and send a new request
					mGeofenceRequester.setInProgressFlag(false);

					// Restart the process of adding the current geofences
					mGeofenceRequester.addGeofences(mCurrentGeofences);

					// If the request was to remove geofences
				} else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType) {

					// Toggle the removal flag and send a new removal request
					mGeofenceRemover.setInProgressFlag(false);

					// If the removal was by Intent
					if (GeofenceUtils.REMOVE_TYPE.INTENT == mRemoveType) {

						// Restart the removal of all geofences for the
						// PendingIntent
						mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());

						// If the removal was by a List of geofence IDs
					} else {

						// Restart the removal of the geofence list
						mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
					}
				}
				break;

			// If any other result was returned by Google Play services
			default:

				// Report that Google Play services was unable to resolve the problem.
				Log.d("Evobeacon Geofence",
						getString(R.string.no_resolution));
			}

		// Falls through: the request code is always logged
		default:
			Log.d("Evobeacon Geofence",
					getString(R.string.unknown_activity_request_code, requestCode));

			break;
		}
	}
	
	/**
	 * The adapter keeps its own reference to the list given to super, so getView reads the same
	 * stores that the adapter counts.
	 */
	private class StoreAdapter extends ArrayAdapter<Store> {
	
		private Context mContext;
		private ArrayList<Store> mStores;
		public StoreAdapter(Context context, int resource, ArrayList<Store> stores) {
			super(context, resource, stores);
			mContext = context;
			mStores = stores;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call, showing only the store name in the custom
			// typeface.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.store_list_item, parent, false);
			TextView tv = rowView.findViewById(R.id.tvName);
			tv.setText(mStores.get(position).getName());
			Typeface typeface = EvobeaconApplication.getCustomTypeface(StartActivity.this);
			tv.setTypeface(typeface);
			return rowView;
		}
		
	}
	

	/**
	 * Each listed store's geofence is appended to mCurrentGeofences. This is the list that
	 * onActivityResult resends after Play services resolves an error.
	 */
	@Background
	public void registerGeofences() {
		mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
		if (!servicesConnected())
			return;
		for (Store s : mStores) {
			mCurrentGeofences.add(s.getGeofence());
		}
		try {
			// Try to add geofences
			mGeofenceRequester.addGeofences(mCurrentGeofences);
		} catch (UnsupportedOperationException e) {
			// Notify user that previous request hasn't finished.
			displayToast(getString(R.string.add_geofences_already_requested_error));
	}
	}
	
	/**
	 * The removal type is set first so that a retry in onActivityResult removes by PendingIntent.
	 * This drops every geofence added through mGeofenceRequester's intent.
	 */
	public void unregisterGeofences() {
		mRequestType = GeofenceUtils.REQUEST_TYPE.REMOVE;
		mRemoveType = GeofenceUtils.REMOVE_TYPE.INTENT;
		
		if (!servicesConnected())
			return;
		try {
			mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());
		} catch (UnsupportedOperationException e) {
			displayToast(getString(R.string.remove_geofences_already_requested_error));
		}
	}
	
	
	
	/**
	 * This screen does not scan. Returning here from a beacon screen, or leaving the app, keeps
	 * the scanner off.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BeaconScanner.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BeaconScanner.getInstance().stop();
	}
	
	/**
	 * Verify that Google Play services is available before making a request.
	 * 
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("Evobeacon Geofence", getString(R.string.play_services_available));

			// Continue
			return true;
			// Google Play services was not available for some reason.
		} else {
			// Display an error dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			// getErrorDialog returns null when the user cannot resolve the error. In that case
			// nothing is shown, but false is still returned.
			if (dialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(dialog);
				errorFragment.show(getSupportFragmentManager(), "Evobeacon Geofence");
			}
			return false;
		}
	}
	
	/**
	 * Define a DialogFragment that displays the error dialog
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;

		/**
		 * Set the dialog to display
		 * 
		 * @param dialog
		 *            An error dialog
		 */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// setDialog must be called before show(). The dialog lives only in this field and is
			// not kept in arguments or saved state.
			return mDialog;
		}
	}
	
}
