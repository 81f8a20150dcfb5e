/*
 * Receives scanner events: a beacon came in range, a beacon was lost along with its id and entry
 * time, or a message delay ended.
 */
package at.spar.hervis.hervissports.beacon;

import at.spar.hervis.hervissports.model.EvoBeacon;

import org.altbeacon.beacon.Beacon;

public interface BeaconListener
{
    public void onBeaconFound(Beacon beacon);
    public void onBeaconLost(Beacon beacon, int beaconId, long timeEntered);
    public void onMessageTimerFinished(EvoBeacon beaconData);

}
