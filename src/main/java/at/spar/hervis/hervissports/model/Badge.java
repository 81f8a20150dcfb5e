/*
 * Holds a badge's id, enabled flag and image resource; only the id and flag go to and from JSON,
 * under "identifier" and "enabled". Once an ImageView is attached, it shows the image and follows
 * the enabled flag, both when attached and on each later setIsEnabled call.
 */
package at.spar.hervis.hervissports.model;

import android.widget.ImageView;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Unknown JSON keys are not ignored, so with Jackson's default settings an unexpected key makes
 * reading fail.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class Badge {

    private int mImageResource;
    private ImageView mImageView;

    private boolean mIsEnabled;

    private int mId;

	public Badge(){
        //No-Args constructor needed
    }

    public Badge(int id, boolean isEnabled, int imageResource){
		mId = id;
		mIsEnabled = isEnabled;
		mImageResource = imageResource;
	}

    @JsonSetter(value = "identifier")
    public void setId(int id){
        mId = id;
    }

    @JsonGetter(value = "identifier")
    public int getId(){
        return mId;
    }

    @JsonSetter(value = "enabled")
    public void setIsEnabled(boolean isEnabled){
        mIsEnabled = isEnabled;
        // Before a view is attached, as during JSON reading, only the flag changes.
        toggleViewState();
    }

    @JsonGetter(value = "enabled")
    public boolean isEnabled(){
        return mIsEnabled;
    }

    @JsonIgnore
    public int getImageResource() {
		return mImageResource;
	}
	
	@JsonIgnore
	public void setImageResource(int resource) {
		this.mImageResource = resource;
	}

    @JsonIgnore
    public void setImageView(ImageView imageView){
        mImageView = imageView;
        // The view must not be null, and it gets the resource current at attach time; a later
        // setImageResource does not update it.
        mImageView.setImageResource(mImageResource);
        toggleViewState();
    }

    private void toggleViewState(){
        if(mImageView != null){
            if(!mIsEnabled){
                mImageView.setEnabled(false);
            }else{
                mImageView.setEnabled(true);
            }
        }
    }
}
