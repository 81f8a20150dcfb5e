/*
 * Represents a store bound from JSON, with its location, visibility, archive URL, beacons,
 * coupons, paperchase and a mixed content list. getMessage and getMessageHeader each pick one text
 * or header item from that list by the app language, falling back to English. getGeofence turns
 * the location into a Play services geofence that fires on entering and leaving the store area.
 */
package at.spar.hervis.hervissports.model;

import at.spar.hervis.hervissports.EvobeaconApplication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Store {
    @JsonProperty("identifier")
    private int mId;

    @JsonProperty("beacons")
    private ArrayList<EvoBeacon> mBeacons;

    @JsonProperty("latitude")
    private double mLatitude;

    @JsonProperty("longitude")
    private double mLongitude;

    @JsonProperty("radius")
    private float mRadius;

    @JsonProperty("name")
    private String mName;

    /**
     * The JSON key is mobileVisible; the value is read back through shouldShow.
     */
    @JsonProperty("mobileVisible")
    private boolean mShow;

    @JsonProperty("archiveUrl")
    private String mArchiveUrl;

    @JsonProperty("paperchase")
    private Paperchase mPaperchase;

    @JsonProperty("coupons")
    private ArrayList<Coupon> mCoupons;

    @JsonProperty("contents")
    private ArrayList<Content> mContent;


    /**
     * Among TextContent items the result prefers the app language, then "en", then the first text
     * item. For example, with language "de", [fr, en] gives en, [en, de] gives de and [fr, it]
     * gives fr. A null list or no text item yields an empty string, and items without a language
     * count as "en" because getLanguage defaults them.
     */
    public String getMessage() {
        String language = EvobeaconApplication.getApplicationLanguage(), description;
        Content best = null, fallback = null;
        if(null != mContent) {
            for (Content content : mContent) {
                if (content instanceof TextContent) {
                    if (content.getLanguage().equalsIgnoreCase(language)) {
                        best = content;
                    }
                    if (content.getLanguage().equalsIgnoreCase("en")) {
                        fallback = content;
                    }
                    if (best == null) {
                        best = content;
                    } else if (fallback != null && !best.getLanguage().equalsIgnoreCase(language)) {
                        best = fallback;
                    }
                }
            }
            description = "";
            if (best != null) {
                description = best.getDescription();
            }
        } else {
            description = "";
        }
        return description;
    }


	/**
	 * Same selection as getMessage, applied only to HeaderContent items.
	 */
	public String getMessageHeader() {
        String language = EvobeaconApplication.getApplicationLanguage(), description;
        Content best = null, fallback = null;
        if(null != mContent) {
	        for (Content content : mContent) {
	            if (content instanceof HeaderContent) {
	                if (content.getLanguage().equalsIgnoreCase(language)) {
	                    best = content;
	                }
	                if (content.getLanguage().equalsIgnoreCase("en")) {
	                    fallback = content;
	                }
	                if (best == null) {
	                    best = content;
	                } else if (fallback != null && !best.getLanguage().equalsIgnoreCase(language)) {
	                    best = fallback;
	                }
	            }
	        }
            description = "";
            if (best != null) {
                description = best.getDescription();
            }
        } else {
            description = "";
        }
        return description;
    }

    public boolean shouldShow() {
        return mShow;
    }

    public int getId() {
        return mId;
    }

    public ArrayList<EvoBeacon> getBeacons() {
        return this.mBeacons;
    }

    public String getArchiveUrl() {
        return mArchiveUrl;
    }

    public Paperchase getPaperchase() { return mPaperchase; }

    public ArrayList<Coupon> getCoupons() {return mCoupons; }
    
    public String getName() { return mName; }
    
    /**
     * The request id is the store id as text, so id 42 gives "42". The circle uses the JSON
     * latitude, longitude and radius, and the fence never expires.
     */
    public Geofence getGeofence() {
    	return new Geofence.Builder()
    		.setRequestId(String.valueOf(mId))
    		.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
    		.setCircularRegion(mLatitude, mLongitude, mRadius)
    		.setExpirationDuration(Geofence.NEVER_EXPIRE)
    		.build();
    }

    @Override
    public String toString() {
        return mName;
    }
}
