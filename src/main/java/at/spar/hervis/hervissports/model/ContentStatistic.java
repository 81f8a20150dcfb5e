/*
 * Carries one content view record, a content id and a formatted timestamp string, written as JSON
 * under contentId and timestamp.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentStatistic {

    @JsonProperty("contentId")
    private int mContentId;

    @JsonProperty("timestamp")
    private String mTimestamp;

    public ContentStatistic() {
    }

    public ContentStatistic(int contentId, String timestamp) {
        mContentId = contentId;
        this.mTimestamp = timestamp;
    }
}
