/*
 * Holds one beacon entry bound from JSON by Jackson: its identifiers, timing values, coupon link
 * and content list, with unknown keys ignored. It also carries two runtime values that callers
 * set, the popup-shown flag and the last active time. getMessage wraps the content list in a
 * Message.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EvoBeacon {
	/**
	 * Has no JSON key annotation; starts false and changes only through setDisplayedPopup.
	 */
	private boolean mDisplayedPopup;
	
    public boolean getDisplayedPopup() {
		return mDisplayedPopup;
	}

	public void setDisplayedPopup(boolean displayedPopup) {
		this.mDisplayedPopup = displayedPopup;
	}

	@JsonProperty("identifier")
    private int mId;

    @JsonProperty("uuid")
    private String mUuid;

    @JsonProperty("minor")
    private String mMinor;

    @JsonProperty("major")
    private String mMajor;
    
    @JsonProperty("delay")
    private int mDelay;
    
    @JsonProperty("distance")
    private String mTriggerDistance;
    
    @JsonProperty("renew_delay")
    private int mRenewDelay;
    
    @JsonProperty("show_coupon")
    private boolean mShowCoupon;
    
    @JsonProperty("coupon_id")
    private int mCouponId;

    @JsonProperty("contents")
    private ArrayList<Content> mContent;
    
    /**
     * Has no JSON key annotation; stays 0 until setLastTimeActive is called.
     */
    private long mLastTimeActive;

    public int getId() {
        return mId;
    }

    public String getUuid() {
        // The uuid must be present in the JSON, because a null value throws here; the result is
        // always lowercase.
        return mUuid.toLowerCase();
    }
    
    public void setLastTimeActive(long time) {
    	mLastTimeActive = time;
    }
    
    public long getLastTimeActive() {
    	return mLastTimeActive;
    }

    public String getMajor() {
        return mMajor;
    }

    public String getMinor() {
        return mMinor;
    }
    
    public Message getMessage() {
    	// Each call builds a new Message around the same list, so changes to that list show
    	// through every Message.
    	return new Message(mContent);
    }
    
    public boolean hasCoupon() {
    	return mShowCoupon;
    }
    
    public int getCouponId() {
    	return mCouponId;
    }
    
    public int getDelay() {
    	return mDelay;
    }

    public int getRenewDelay() {
    	return mRenewDelay;
    }
    
    @JsonSetter("distance")
    public void setTriggerDistance(String triggerDistance) {
    	// An explicit JSON null becomes "near". A missing key never calls this setter, so the
    	// getter applies the same default.
    	if(triggerDistance == null) {
    		mTriggerDistance = "near";
    	} else {
    		mTriggerDistance = triggerDistance;
    	}
    }
    
    public String getTriggerDistance() {
    	return mTriggerDistance == null ? "near" : mTriggerDistance;
    }
}
