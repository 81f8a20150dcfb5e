/*
 * Paperchase data bound from a store's JSON: a coupon id and its list of beacons, with unknown
 * keys ignored.
 */
package at.spar.hervis.hervissports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Paperchase {
	@JsonProperty("coupon_id")
	private int mCouponId;
	
	@JsonProperty("beacons")
	private ArrayList<EvoBeacon> mBeacons;

	public int getCouponId() {
		return mCouponId;
	}
	
	public ArrayList<EvoBeacon> getBeacons() {
		return mBeacons;
	}
}
