/*
 * Text item of a content list, bound from JSON or built directly from an id, text and language;
 * the description key carries the text.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextContent implements Content {

    @JsonProperty("description")
    private String mText;

    @JsonProperty("language")
    private String mLanguage;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("identifier")
    private int mId;

    public TextContent() {

    }

    /**
     * Leaves the name null; a null language passed here still reads as "en" through getLanguage.
     */
    public TextContent(int id, String text, String language) {
        this.mId = id;
        this.mText = text;
        this.mLanguage = language;
    }


    public void setText(String text) {
        this.mText = text;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getLanguage() {
        // Defaults to "en" and stores it, which Store relies on when it matches languages
        // case-insensitively.
        if (mLanguage == null) { mLanguage = "en"; }
        return mLanguage;
    }

    @Override
    public String getDescription() {
        return mText;
    }

    @Override
    public void setDescription(String description) {
        this.mText = description;
    }
}
