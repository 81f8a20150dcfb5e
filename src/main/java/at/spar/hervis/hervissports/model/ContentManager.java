package at.spar.hervis.hervissports.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.rest.FileDownloader;
import at.spar.hervis.hervissports.rest.RestClient;
import at.spar.hervis.hervissports.rest.UpdateListener;
import at.spar.hervis.hervissports.util.FileUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.springframework.web.client.RestClientException;

/**
 * Process-wide singleton holding the store list, the current store, the unlocked coupons and the
 * queued statistics. mContext is only set by the fetch and resend calls, so file and preference
 * helpers need one of those to have run first.
 */
public class ContentManager {

	/* singleton */
	private static ContentManager mInstance = null;
    private boolean mSendingStatistics = false;
    public static final String TAG = "ContentManager";
    /* list of all stores for which this app was admissible */
    private ArrayList<Store> mStoreList = new ArrayList<Store>();
	/* store that is in current range */
	private Store mStore;
	/* list of all coupons the user has unlocked so far */
	private ArrayList<Coupon> mUnlockedCoupons = new ArrayList<Coupon>();
	/* true while a store update is running */
	private boolean mUpdating = false;
	private Context mContext;
    public static final String COUPON_DIRECTORY = "coupons";
    private String mCurrentStoreJson;

	private ContentManager() {
	}

	public static ContentManager getInstance() {
		if (mInstance == null) {
            mInstance = new ContentManager();
        }
		return mInstance;
	}


    /**
     * Distinct UUIDs from the store beacons, then from the paperchase beacons, in first-seen
     * order. Store beacons A, A, B and paperchase B, C give [A, B, C]. Needs a current store with
     * a paperchase.
     */
    public ArrayList<String> getBeaconUuids(){
        ArrayList<String> result = new ArrayList<>();

        for(EvoBeacon beacon : mStore.getBeacons()){
            String uuid = beacon.getUuid();
            if(!result.contains(uuid)){
                result.add(uuid);
            }
        }

        /** get paperchase UUIDs and insert those */
        for(EvoBeacon beacon : mStore.getPaperchase().getBeacons()){
            String uuid = beacon.getUuid();
            if(!result.contains(uuid)){
                result.add(uuid);
            }
        }

        return result;
    }

	/**
	 * A network error leaves result null and falls back to the cached "stores" preference. A
	 * missing cache is an empty string, which fails to parse and returns false.
	 */
	public boolean fetchStoreList(RestClient client, Context context){
        mContext = context;
		String result = null;
		try {
			result = client.getStores("beacon.example", EvobeaconApplication.USER_HERVIS);
		} catch (RestClientException e) {
			e.printStackTrace();
		}
		if(result != null){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mStoreList = new ArrayList<Store>(Arrays.asList(mapper.readValue(result, Store[].class)));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}else{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			result = preferences.getString("stores", "");
            ObjectMapper mapper = new ObjectMapper();
			try {
				mStoreList = new ArrayList<Store>(Arrays.asList(mapper.readValue(result, Store[].class)));
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Whichever JSON parsed is written back. A fresh download replaces the cache, and a
		// fallback rewrites it unchanged.
		preferences.edit().putString("stores", result).commit();
		return true;
	}
	
	/**
	 * Position of the beacon in the paperchase list order, or -1 when it is not part of the
	 * paperchase.
	 */
	public int getPlaceInPaperchase(String uuid, String major, String minor){
		ArrayList<EvoBeacon> paperChaseBeacons = mStore.getPaperchase().getBeacons();
		for(int i=0;i<paperChaseBeacons.size();i++){
			EvoBeacon beacon = paperChaseBeacons.get(i);
			if(beacon.getUuid().equals(uuid)
					&& beacon.getMajor().equals(major)
					&& beacon.getMinor().equals(minor)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Fetches the store content from the rest api, falling back to the copy saved in the app's preferences.
	 */
	public boolean fetchStore(RestClient client, int id, String tenant, Context context, UpdateListener listener){
		boolean result = true;
		if(!mUpdating){
			mUpdating = true;
            mContext = context;
            // A null value removes the key, so paperchase badges are reset on every update.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("paperchase_badges", null).commit();
			listener.onUpdateStart();
			try {
				// The raw JSON is kept so that saveCurrentStore can later persist exactly what was
				// downloaded.
				mCurrentStoreJson = client.getStoreWithId("beacon.example", tenant, id);
			} catch (RestClientException e) {
				e.printStackTrace();
                mCurrentStoreJson = null;
			}
			if(mCurrentStoreJson != null){
				// parse store json to create store object
				ObjectMapper mapper = new ObjectMapper();
				try {
					mStore = mapper.readValue(mCurrentStoreJson, Store.class);
				} catch (IOException e) {
					e.printStackTrace();
					listener.onUpdateFailed();
					mUpdating = false;
					return false;
				}
				// download data from store, update GUI
				FileDownloader downloader = new FileDownloader(context, listener, id);
				// mUpdating stays true after the download starts. It is cleared only through
				// onUpdateDone.
				downloader.downloadStoreContent(mStore);
			}else{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The key matches the one written by saveCurrentStore. With no cached copy the
				// empty string fails to parse and the update is reported as failed.
				mCurrentStoreJson = preferences.getString("store_" + id, "");
	            /**
	             * Deserialize Store with ObjectMapper
	             */
	            ObjectMapper mapper = new ObjectMapper();
	            try {
	                mStore = mapper.readValue(mCurrentStoreJson, Store.class);
	                listener.onDownloadFinished();
					mUpdating = false;
	            } catch (IOException e) {
	                e.printStackTrace();
	        		result = false;
	        		listener.onUpdateFailed();
					mUpdating = false;
	            }
			}
		}
		return result;
	}

    /**
     * Replays stat files left by saveBeaconStatistic and saveContentStatistic. A file is deleted
     * once it is sent or found unreadable. A file whose send failed stays for the next run. The
     * flag blocks re-entry only while a run is in progress.
     */
    public void resendStatistics(RestClient client, Context context){
        if(!mSendingStatistics){
            mSendingStatistics = true;
            mContext = context;
            File dataDirectory = mContext.getDir("statistics", Context.MODE_PRIVATE);
            File beaconStatisticsDir = new File(dataDirectory, "beacons");
            File contentStatisticsDir = new File(dataDirectory, "content");

            ObjectMapper mapper = new ObjectMapper();

            if(beaconStatisticsDir.exists()){
                for(File file : beaconStatisticsDir.listFiles()){
                    BeaconStatistic statistic = null;
                    try {
                        statistic = mapper.readValue(file, BeaconStatistic.class);
                    } catch (IOException e) {
                        Log.e(TAG, "Found broken stat, deleting.");
                        file.delete();
                        continue;
                    }
                    // Uses the same bound as sendBeaconStatistics, so stats rejected there are
                    // also dropped here.
                    if(statistic.getDuration() >= Integer.MAX_VALUE){
                        file.delete();
                        continue;
                    }
                    try{
                        client.sendBeaconStatistics("beacon.example", EvobeaconApplication.USER_HERVIS, statistic);
                    }catch(RestClientException e) {
                        Log.e(TAG, "Could not send stat.");
                        continue;
                    }
                    file.delete();
                }
            }

            if(contentStatisticsDir.exists()){
                for(File file : contentStatisticsDir.listFiles()){
                    ContentStatistic statistic = null;
                    try {
                        statistic = mapper.readValue(file, ContentStatistic.class);
                    } catch (IOException e) {
                        Log.e(TAG, "Found broken stat, deleting.");
                        file.delete();
                        continue;
                    }
                    try{
                        client.sendContentStatistics("beacon.example", EvobeaconApplication.USER_HERVIS, statistic);
                    }catch(RestClientException e) {
                        Log.e(TAG, "Could not send stat.");
                        continue;
                    }
                    file.delete();
                }
            }
            mSendingStatistics = false;
        }
    }

	/**
	 * timestamp is epoch milliseconds, formatted in the device time zone as "yyyy-MM-dd HH:mm:ss".
	 * A null client means offline, and the stat goes straight to disk. Durations of 2147483647 or
	 * more are dropped.
	 */
	public void sendBeaconStatistics(RestClient client, int id, long timestamp, long duration){
        // A new formatter is made per call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(duration >= Integer.MAX_VALUE){
            Log.e(TAG, "Duration value for stat is wrong.");
            return;
        }

        BeaconStatistic stat = new BeaconStatistic(id, sdf.format(new Date(timestamp)), duration);

        if(client == null){
            saveBeaconStatistic(stat);
        }else{
            try{
                client.sendBeaconStatistics("beacon.example", EvobeaconApplication.USER_HERVIS, stat);
            }catch(RestClientException e) {
                Log.e(TAG, "Could not send stat.");
                saveBeaconStatistic(stat);
            }
        }
	}
	
	/**
	 * Same flow as sendBeaconStatistics, with no duration check.
	 */
	public void sendContentStatistics(RestClient client, int id, long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentStatistic stat = new ContentStatistic(id, sdf.format(new Date(timestamp)));
        if(client == null){
            saveContentStatistic(stat);
        }else {
            try {
                client.sendContentStatistics("beacon.example", EvobeaconApplication.USER_HERVIS, stat);
            } catch (RestClientException e) {
                Log.e(TAG, "Could not send stat.");
                saveContentStatistic(stat);
            }
        }
	}

    /**
     * Each stat is one JSON file in statistics/beacons, named by the current milliseconds and a
     * random UUID, so stats saved within the same millisecond are all kept. Write failures are
     * only logged, so the stat is lost.
     */
    private void saveBeaconStatistic(BeaconStatistic stat) {
        File dataDirectory = mContext.getDir("statistics", Context.MODE_PRIVATE);
        File beaconStatisticsDir = new File(dataDirectory, "beacons");
        if(!beaconStatisticsDir.exists()){
            beaconStatisticsDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + "_" + UUID.randomUUID();
        File statsJsonFile = new File(beaconStatisticsDir, fileName);
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(statsJsonFile, stat);
        } catch (IOException e) {
            Log.e(TAG, "Could not write beacon stat file.");
        }
    }

    /**
     * Each stat is one JSON file in statistics/content, named like a beacon stat. Write
     * failures are only logged.
     */
    private void saveContentStatistic(ContentStatistic stat) {
        File dataDirectory = mContext.getDir("statistics", Context.MODE_PRIVATE);
        File contentStatisticsDir = new File(dataDirectory, "content");
        if(!contentStatisticsDir.exists()){
            contentStatisticsDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + "_" + UUID.randomUUID();
        File statsJsonFile = new File(contentStatisticsDir, fileName);
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(statsJsonFile, stat);
        } catch (IOException e) {
            Log.e(TAG, "Could not write content stat file.");
        }
    }
	
	/**
	 * Marks the running store update as done.
	 */
	public void onUpdateDone(){
		mUpdating = false;
	}
	
	/**
	 * 
	 * @return store that was fetched last, null if no store has been fetched
	 */
	public Store getCurrentStore(){
		return mStore;
	}
	
	/**
	 * Writes the json representation of the current store to the app's preferences.
	 */
	public synchronized void saveCurrentStore(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Saves the JSON from the last network fetch under the key fetchStore falls back to. Needs
		// a current store.
		preferences.edit().putString("store_" + mStore.getId(), mCurrentStoreJson).commit();
	}
	
	/**
	 * Unlocks the coupon with the given id and saves the coupon content in the app's coupon directory.
	 */
	public synchronized void unlockCouponWithId(int couponId){
		// check if coupon is not already unlocked
		for(Coupon c : mUnlockedCoupons){
			if(c.getId() == couponId)
				return;
		}
		
		// get coupon from current store
		Coupon coupon = getCouponWithId(couponId);
		if(coupon != null){
			// unlock coupon
			coupon.unlock();
			// save coupon contents in app folder
			try {
				// The list and preferences change only after every image copies. If a copy fails,
				// the coupon object has already been marked unlocked but is not recorded.
				saveCouponImage(coupon);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Could not save coupon, unlocking coupon failed.");
				return;
			}
			
			// add to unlocked coupons
			mUnlockedCoupons.add(coupon);
			saveUnlockedCoupons();
		}
	}
	
	/**
	 * Saves the coupon image in the apps's coupon directory and alters the content's description to the new filename.
	 */
	private void saveCouponImage(Coupon coupon) throws IOException{
		// Source images live in content/store_<id>, named by each content's description.
		String path = EvobeaconApplication.getAppContext().getDir(FileDownloader.CONTENT_DIRECTORY, Context.MODE_PRIVATE) + "/store_" + mStore.getId();
		ArrayList<Content> contentList = coupon.getContent();
		
		// A coupon without contents counts as a failed copy, so it is never recorded without
		// files.
		if(contentList == null)
			throw new IOException();
		
		// copy file in new directory
		for(Content coupon_content : contentList){
			// Coupon 7 with language "de" becomes coupon_7_de. refreshCouponValidity rebuilds the
			// same name to delete the file.
			String filename = "coupon_" + coupon.getId() + "_" + coupon_content.getLanguage();
			File old = new File(path, coupon_content.getDescription());
			File couponDir = mContext.getDir(COUPON_DIRECTORY, Context.MODE_PRIVATE);
			File newPath = new File(couponDir, filename);
			FileInputStream fis = new FileInputStream(old);
			FileOutputStream fos = new FileOutputStream(newPath);
			FileUtils.copyFile(fis, fos);
			// Afterwards the description points at the coupon copy rather than the store file.
			coupon_content.setDescription(filename);
		}
	}
	
	/**
	 * Saves the json representation of the list of unlocked coupons in the app's preferences.
	 */
	private void saveUnlockedCoupons(){
		ObjectMapper mapper = new ObjectMapper();
		String json = null;
		try {
			// If serialization fails, json stays null and the preference key is removed.
			json = mapper.writeValueAsString(mUnlockedCoupons);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		preferences.edit().putString("unlocked_coupons", json).commit();
	}
	
	/**
	 * Checks whether the unlocked coupons are still valid and deletes them if they're expired.
	 */
	private void refreshCouponValidity(){
		// Collects coupons whose isUnlocked is false: expired ones or ones never unlocked.
		ArrayList<Coupon> expiredCoupons = new ArrayList<Coupon>();
		for(Coupon c : mUnlockedCoupons){
			// isUnlocked also checks the expiry window, so this branch is the time-based check.
			if(c.isUnlocked()){
				// everything is fine, nothing to do
			}else{
				// expired, save for deletion
				expiredCoupons.add(c);
				// delete coupon contents
				ArrayList<Content> contentList = c.getContent();
				for(Content coupon_content : contentList){
					String filename = "coupon_" + c.getId() + "_" + coupon_content.getLanguage();
					File couponDir = mContext.getDir(COUPON_DIRECTORY, Context.MODE_PRIVATE);
					File couponPath = new File(couponDir, filename);
					couponPath.delete();
				}
			}	
		}
		// delete expired coupons
		mUnlockedCoupons.removeAll(expiredCoupons);
		saveUnlockedCoupons();
	}
	
	/**
	 * load previously unlocked coupons from the app's preferences
	 */
	private void loadUnlockedCoupons(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String json = preferences.getString("unlocked_coupons", null);
		
		if(json != null){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mUnlockedCoupons = new ArrayList<Coupon>(Arrays.asList(mapper.readValue(json, Coupon[].class)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public ArrayList<Coupon> getUnlockedCoupons(){
		// Reloads from preferences first so expiry is checked against the persisted state.
		loadUnlockedCoupons();
		refreshCouponValidity();
		return mUnlockedCoupons;
	}

    /**
     * Returns null when there is no store or no beacon matches all three ids.
     */
    public EvoBeacon getEvoBeaconWithIds(String uuid, String major, String minor){
        if(mStore != null){
            for(EvoBeacon beacon : mStore.getBeacons()){
                if(beacon.getUuid().equals(uuid)
                        && beacon.getMajor().equals(major)
                        && beacon.getMinor().equals(minor)){
                    return beacon;
                }
            }
            return null;
        }
        return null;
    }

    public EvoBeacon getPaperchaseBeaconWithIds(String uuid, String major, String minor){
        if(mStore != null){
            for(EvoBeacon beacon : mStore.getPaperchase().getBeacons()){
                if(beacon.getUuid().equals(uuid)
                        && beacon.getMajor().equals(major)
                        && beacon.getMinor().equals(minor)){
                    return beacon;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Compares the string forms of id1, id2 and id3 against uuid, major and minor. Unlike
     * getEvoBeaconWithIds, this requires a current store.
     */
    public boolean shouldMonitorBeacon(Beacon beacon, boolean includePaperchase) {
		String uuid = beacon.getId1().toString();
		String major = beacon.getId2().toString();
		String minor = beacon.getId3().toString();

        /** check beacon is in store */
		for(EvoBeacon storeBeacon : mStore.getBeacons()){
			if(storeBeacon.getUuid().equals(uuid)
					&& storeBeacon.getMajor().equals(major)
					&& storeBeacon.getMinor().equals(minor)){
				return true;
			}
		}

        if(!includePaperchase){
            return false;
        }

        /** check beacon is in paperchase */
		return isBeaconInPaperchase(beacon);
	}

    public boolean isBeaconInPaperchase(Beacon beacon){
        String uuid = beacon.getId1().toString();
        String major = beacon.getId2().toString();
        String minor = beacon.getId3().toString();

        /** check beacon is in paperchase */
        for(EvoBeacon storeBeacon : mStore.getPaperchase().getBeacons()){
            if(storeBeacon.getUuid().equals(uuid)
                    && storeBeacon.getMajor().equals(major)
                    && storeBeacon.getMinor().equals(minor)){
                return true;
            }
        }
        return false;
    }
	
	/**
	 * 
	 * @return available coupons, null if store is not set yet
	 */
	public ArrayList<Coupon> getCoupons(){
		if(mStore != null)
			return mStore.getCoupons();
		return null;
	}
	
	/**
	 * 
	 * @return paperchase of the current store, null if store is not set yet
	 */
	public Paperchase getPaperchase(){
		if(mStore != null)
			return mStore.getPaperchase();
		return null;
	}
	
	/**
	 * 
	 * @return coupon in unlocked coupons with the given id, null if not unlocked
	 */
	public Coupon getUnlockedCouponWithId(int id){
		// Works on the in-memory list only and does not reload from preferences first.
		refreshCouponValidity();
		for(Coupon c : mUnlockedCoupons){
			if(c.getId() == id){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @return coupon from current store with given id, null if not available
	 */
	public Coupon getCouponWithId(int id){
		// Returns null both without a store and when the id is absent.
		if(mStore != null){
			for(Coupon c : mStore.getCoupons()){
				if(c.getId() == id){
					return c;
				}
			}
		}else
			return null;
		return null;
	}
	
	/**
	 * 
	 * @return list of available stores
	 */
	public ArrayList<Store> getStores(){
		return mStoreList;
	}

}
