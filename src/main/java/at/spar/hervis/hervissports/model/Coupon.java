/*
 * Models a store coupon read from JSON, with id, name, contents and an expiry window in minutes
 * counted from the time unlock() records. isUnlocked checks both the flag and that window, so a
 * coupon stops counting as unlocked once the window passes. getName prefers the name of a matching
 * image content over the top-level name.
 */
package at.spar.hervis.hervissports.model;

import at.spar.hervis.hervissports.EvobeaconApplication;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Coupon {

	// amount of time in minutes the coupon should be valid for
    @JsonProperty("expiry_time")
	private int mExpiryTime;

    @JsonProperty("unlocked")
    private boolean mIsUnlocked;

    /**
     * Read and written as "timeUnlocked" through its getter and setter, so the unlock time
     * survives a JSON round trip.
     */
    private long mTimeUnlocked;

    @JsonProperty("identifier")
    private int mId;

    @JsonProperty("contents")
    private ArrayList<Content> mContent;

    @JsonProperty("name")
    private String mName;

	/**
	 * Copy-constructor, keeps only the image contents.
	 */
	public Coupon(Coupon coupon){
		// The source coupon's content list must not be null.
		mId = coupon.getId();
		mName = coupon.getName();
		mExpiryTime = coupon.getExpiryTime();
		mTimeUnlocked = coupon.getTimeUnlocked();
		mIsUnlocked = coupon.mIsUnlocked;
        mContent = new ArrayList<>();
		for(Content c : coupon.getContent()){
            if(c instanceof ImageContent){
            	mContent.add(new ImageContent(c));
            }
        }
	}
	
	public Coupon(){}
	
	public int getExpiryTime(){
		return mExpiryTime;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
        if(mContent != null){
            String language = EvobeaconApplication.getApplicationLanguage();
            Content selectedContent = null;
            Content englishContent = null;
            // Keeps the first image content unless a language match or English appears. For app
            // language "de" and contents fr, en, de, the pick goes fr, then en, then de. For fr,
            // it it stays fr.
            for(Content c : mContent){
                if(c instanceof ImageContent){
                	if(c.getLanguage().equalsIgnoreCase(language)){
                		selectedContent = c;
                	}
                	
                	if(c.getLanguage().equalsIgnoreCase("en")){
                		englishContent = c;
                	}
                	
                	if(selectedContent == null){
                		selectedContent = c;
                	}else{
                		if(englishContent != null){
                			if(!selectedContent.getLanguage().equalsIgnoreCase(language)){
                				selectedContent = englishContent;
                			}
                		}
                	}
                }
            }

            if(selectedContent != null
            		&& selectedContent.getName()!= null){
            	// A name stored as the text "null" also falls back to mName.
            	if(!selectedContent.getName().equals("null")){
            		return selectedContent.getName();
            	}
            }
        }
        return mName;
    }
	
	public boolean isUnlocked(){
		// The L suffix makes the product a long, so large minute counts do not overflow int; 60
		// minutes gives 3,600,000 ms.
		return mIsUnlocked && ((System.currentTimeMillis() - mTimeUnlocked) <= mExpiryTime*60000L);
	}

    @JsonSetter(value = "timeUnlocked")
    private void setTimeUnlocked(long timeUnlocked){
        this.mTimeUnlocked = timeUnlocked;
    }

    @JsonGetter(value = "timeUnlocked")
	public long getTimeUnlocked(){
		return mTimeUnlocked;
	}

    @JsonSetter(value = "expiry_time")
	public void setExpiryTime(int expiryTime){
        // A JSON value of 0 gives a 60-minute window.
        if(expiryTime == 0){
            this.mExpiryTime = 60;
        }else {
            this.mExpiryTime = expiryTime;
        }
	}
	
	public void unlock(){
		mTimeUnlocked = System.currentTimeMillis();
		mIsUnlocked = true;
	}

	@JsonIgnore
	public ArrayList<Content> getContent() {
		return mContent;
	}
}
