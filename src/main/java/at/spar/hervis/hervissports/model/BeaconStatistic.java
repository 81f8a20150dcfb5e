/*
 * Carries one beacon visit record (beacon id, formatted timestamp string and duration) as JSON
 * under beaconId, timestamp and duration, ignoring unknown keys when read back.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BeaconStatistic {

    @JsonProperty("beaconId")
    private int mId;

    @JsonProperty("timestamp")
    private String mTimestamp;

    @JsonProperty("duration")
    private long mDuration;

    /**
     * Lets Jackson create instances when stored stats are read back.
     */
    public BeaconStatistic(){
    }

    public BeaconStatistic(int beaconId, String timestamp, long duration) {
        mId = beaconId;

        mTimestamp = timestamp;
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
