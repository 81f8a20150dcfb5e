/*
 * Link item of a content list, bound from JSON, whose description key carries the URL.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkContent implements Content {
    @JsonProperty("description")
    private String mUrl;

    @JsonProperty("language")
    private String mLanguage;

    @JsonProperty("identifier")
    private int mId;

    @JsonProperty("name")
    private String mName;

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getLanguage() {
        // An unset language becomes "en" and is kept in the field.
        if (mLanguage == null) { mLanguage = "en"; }
        return mLanguage;
    }

    @Override
    public String getName() {
        // Without a name the link is labelled "Link", stored back on first read, so this getter
        // never returns null.
        if (mName == null) { mName = "Link"; }
        return mName;
    }

    @Override
    public String getDescription() {
        return mUrl;
    }

    @Override
    public void setDescription(String description) {
        this.mUrl = description;
    }
}
