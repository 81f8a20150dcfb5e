/*
 * Image item of a content list, bound from JSON, whose description key holds an image path; it can
 * also be built by copying another Content.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageContent implements Content {
    @JsonProperty("description")
    private String mPath;

    @JsonProperty("language")
    private String mLanguage;

    @JsonProperty("identifier")
    private int mId;

    @JsonProperty("name")
    private String mName;

    public ImageContent() {

    }

    /**
     * Copies through the source's getters, so the content classes here pass on "en" when their
     * language was unset; setDescription afterwards changes only this copy's path.
     */
    public ImageContent(Content content) {
        this.mId = content.getId();
        this.mPath = content.getDescription();
        this.mLanguage = content.getLanguage();
        this.mName = content.getName();
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getLanguage() {
        if (mLanguage == null) { mLanguage = "en";}
        return mLanguage;
    }

    @Override
    public String getDescription() {
        return mPath;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setDescription(String description) {
        this.mPath = description;
    }
}
