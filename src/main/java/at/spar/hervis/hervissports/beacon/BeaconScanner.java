/*
 * Turns ranged Bluetooth beacons into found and lost events for registered listeners, or into
 * statistics uploads when no listener is registered. One shared instance binds the AltBeacon
 * manager, and the manager then calls onBeaconServiceConnect. That method installs the range and
 * monitor callbacks and starts one region per known UUID. On each ranging pass, a beacon's
 * estimated distance is compared with its content trigger distance to choose a single current
 * beacon. The previous-beacon fields hold the last beacon reported as found, so that region exit,
 * stop or a newly found beacon can report it lost.
 */
package at.spar.hervis.hervissports.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.util.Log;

import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.EvoBeacon;
import at.spar.hervis.hervissports.rest.UpdateListener;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconScanner implements BeaconConsumer, UpdateListener
{

    private static BeaconScanner mInstance;
    private static final String KONTAKT_IO_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private static final String TAG = "BeaconScanner";
    /**
     * Trigger distances in meters, compared with Beacon.getDistance. Content names them immediate,
     * near and far, and any other name falls back to near.
     */
    private static final double TRIGGER_DISTANCE_FAR = 30;
    private static final double TRIGGER_DISTANCE_NEAR = 2;
    private static final double TRIGGER_DISTANCE_IMMEDIATE = 0.5;

    private Context mContext;

    /**
     * The last beacon reported as found to listeners. It stays set after the current beacon is
     * cleared, so region exit, stop or the next found beacon can still report it lost. An id of 0
     * means there is none.
     */
    private EvoBeacon mPreviousEvoBeacon;
    private int mPreviousEvoBeaconId = 0;
    private boolean mDownloadFinished = false;

    private BeaconManager beaconManager;
    /**
     * Set when start or a finished download runs before any listener exists, so the next
     * registerListener calls init. Only stop clears it.
     */
    private boolean mInitOnListener;

    /**
     * The beacon currently inside its trigger distance, or null. When no listener is registered it
     * is reset right after being found.
     */
    private Beacon mCurrentBeacon = null;
    private EvoBeacon mCurrentEvoBeacon;
    private ArrayList<BeaconListener> mListeners;
    private boolean mIsBound = false;

    /**
     * Entry time of the current beacon in epoch milliseconds, used to compute how long the visit
     * lasted.
     */
    private long mTimeEntered;
    private boolean mMonitorPaperchaseBeacons = false;
    private boolean mKeepPaperchaseBeaconUntilLost;
    private Beacon mPreviousBeacon;
    private long mPreviousEvoBeaconTimeEntered;
    private CountDownTimer mTimer;

    private BeaconScanner()
    {
        mListeners = new ArrayList<BeaconListener>();
    }

    public static BeaconScanner getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new BeaconScanner();
        }

        return mInstance;
    }


    public void setContext(Context context)
    {
        mContext = context;
    }

    public void registerListener(BeaconListener listener)
    {
        // The flag is not cleared here, so every registration while it is set calls init again,
        // which unbinds and rebinds the manager.
        if (mInitOnListener)
            init();

        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void setMonitorPaperchaseBeacons(boolean value)
    {
        mMonitorPaperchaseBeacons = value;
    }

    public void unregisterListener(BeaconListener listener)
    {
        mListeners.remove(listener);
    }

    public void init()
    {
        initBeaconManager();
    }

    @Override
    public void onBeaconServiceConnect()
    {
        // Runs once per ranging pass with the beacons seen in one region. At most one beacon is
        // current at a time.
        beaconManager.setRangeNotifier((beacons, region) -> {

            boolean currentBeaconIsRanged = false;
            for (Beacon beacon : beacons)
            {
                boolean isCurrentBeacon = false;

                if (mCurrentBeacon != null)
                {
                    // Compares all three identifiers by their string form, so a beacon with the
                    // same UUID but a different major or minor counts as a different beacon.
                    if (beacon.getId1().toString().equals(mCurrentBeacon.getId1().toString()) &&
                            beacon.getId2().toString().equals(mCurrentBeacon.getId2().toString()) &&
                            beacon.getId3().toString().equals(mCurrentBeacon.getId3().toString()))
                    {
                        isCurrentBeacon = true;
                    }
                    else
                        isCurrentBeacon = false;
                }

                // Skips beacons the content does not monitor, except the current one, which must
                // still be checked to notice that it moved away.
                if (!ContentManager.getInstance().shouldMonitorBeacon(beacon, mMonitorPaperchaseBeacons) && !isCurrentBeacon)
                    continue;
                else
                {
                    if (isCurrentBeacon)
                        currentBeaconIsRanged = true;
                    EvoBeacon evoBeacon = ContentManager.getInstance().getEvoBeaconWithIds(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
                    EvoBeacon paperchaseBeacon = ContentManager.getInstance().getPaperchaseBeaconWithIds(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());

                    // In paperchase mode, a paperchase entry takes precedence over a normal entry
                    // with the same ids. The current beacon falls back to its paperchase entry
                    // when it has no normal one.
                    if (mMonitorPaperchaseBeacons && paperchaseBeacon != null)
                        evoBeacon = paperchaseBeacon;

                    if (evoBeacon == null && isCurrentBeacon)
                    {
                        evoBeacon = paperchaseBeacon;
                        mKeepPaperchaseBeaconUntilLost = true;
                    }

                    String triggerDistanceString = evoBeacon.getTriggerDistance();
                    double triggerDistance;

                    // For example, "immediate" gives 0.5, so a beacon estimated at 0.8 m is out of
                    // range; with "near" (2) the same beacon would be in range.
                    if (triggerDistanceString.equals("immediate"))
                        triggerDistance = TRIGGER_DISTANCE_IMMEDIATE;
                    else if (triggerDistanceString.equals("near"))
                        triggerDistance = TRIGGER_DISTANCE_NEAR;
                    else if (triggerDistanceString.equals("far"))
                        triggerDistance = TRIGGER_DISTANCE_FAR;
                    else
                        triggerDistance = TRIGGER_DISTANCE_NEAR;

                    // In range: the return below leaves the whole callback, skipping the rest of
                    // the batch and the reset after the loop. A beacon that is already current
                    // changes nothing.
                    if (beacon.getDistance() <= triggerDistance)
                    {
                        if (mCurrentBeacon == null)
                        {
                            Log.i(TAG, "Found beacon (" + beacon.getId1() + ", " + beacon.getId2() + ", " + beacon.getId3() + ")");

                            mCurrentBeacon = beacon;
                            mCurrentEvoBeacon = evoBeacon;
                            mTimeEntered = System.currentTimeMillis();

                            // With no listeners nothing is reported and the beacon is not kept as
                            // current, so it is found again on the next pass.
                            if (mListeners.size() == 0)
                                mCurrentBeacon = null;

                            // Compares object identity. The previous-beacon fields are updated
                            // after this loop, so every listener sees the change.
                            boolean isNewBeacon = mCurrentEvoBeacon != mPreviousEvoBeacon;
                            // Example: beacon A with id 5 was found, then beacon B comes in range.
                            // Each listener first gets onBeaconLost with A's beacon, 5 and A's
                            // entry time, then onBeaconFound with B. Finding the same EvoBeacon
                            // again reports nothing.
                            for (BeaconListener listener : mListeners)
                            {
                                if (isNewBeacon)
                                {
                                    if (mPreviousEvoBeaconId > 0)
                                        listener.onBeaconLost(mPreviousBeacon, mPreviousEvoBeacon.getId(), mPreviousEvoBeaconTimeEntered);

                                    listener.onBeaconFound(beacon);
                                }
                            }

                            // The previous fields are only set when listeners were told, so exit
                            // and stop report only beacons that a listener saw found.
                            if (isNewBeacon && mListeners.size() > 0)
                            {
                                mPreviousEvoBeacon = mCurrentEvoBeacon;
                                mPreviousEvoBeaconId = mCurrentEvoBeacon.getId();
                                mPreviousEvoBeaconTimeEntered = mTimeEntered;
                                mPreviousBeacon = mCurrentBeacon;
                            }
                        }

                        return;
                    }
                    else
                    {
                        // Out of range: only the current beacon matters here. It is cleared and
                        // its visit is reported as lost.
                        if (mCurrentBeacon != null && beacon.getId1().equals(mCurrentBeacon.getId1()) && beacon.getId2().equals(mCurrentBeacon.getId2()) && beacon.getId3().equals(mCurrentBeacon.getId3()))
                        {
                            Log.i(TAG, "Lost beacon (" + beacon.getId1() + ", " + beacon.getId2() + ", " + beacon.getId3() + ")");

                            int evoBeaconId = mCurrentEvoBeacon.getId();
                            mCurrentBeacon = null;
                            mCurrentEvoBeacon = null;
                            mKeepPaperchaseBeaconUntilLost = false;

                            // If listeners were removed after the beacon was found, the visit goes
                            // straight to statistics. For example, entered at 1,000,000 and left
                            // at 1,045,000 gives a duration of 45,000 ms.
                            if (mListeners == null || mListeners.size() == 0)
                            {
                                long timeLeft = System.currentTimeMillis();
                                if (mTimeEntered != 0)
                                {
                                    long duration = (timeLeft - mTimeEntered);

                                    ContentManager.getInstance().sendBeaconStatistics(null, evoBeacon.getId(), timeLeft, duration);
                                }
                               
                            }
                            else
                            {
                                for (BeaconListener listener : mListeners)
                                {
                                    listener.onBeaconLost(beacon, evoBeaconId, mTimeEntered);
                                }
                            }
                        }
                    }
                }
            }

            // The current beacon was not among the ranged ones
            if (mCurrentEvoBeacon != null && !currentBeaconIsRanged)
            {
                // Clears the current beacon without any callback. The previous fields stay set, so
                // a later exit or stop still reports it lost.
                mCurrentBeacon = null;
                mCurrentEvoBeacon = null;
                mKeepPaperchaseBeaconUntilLost = false;
            }
        });

        // Region entry and state changes are only logged. Region exit reports the last found
        // beacon as lost, or sends its statistics when no listener is registered, and then forgets
        // it.
        beaconManager.setMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                Log.i(TAG, "There are beacons around!");
            }

            @Override
            public void didExitRegion(Region region)
            {
                Log.i(TAG, "You just left the beacon region.");

                if (mListeners == null || mListeners.size() == 0)
                {
                    long timeLeft = System.currentTimeMillis();
                    // A zero entry time means no beacon has been recorded as found since the last
                    // reset, so nothing is sent.
                    if (mPreviousEvoBeaconTimeEntered != 0)
                    {
                        long duration = (timeLeft - mPreviousEvoBeaconTimeEntered);

                        ContentManager.getInstance().sendBeaconStatistics(null, mPreviousEvoBeacon.getId(), timeLeft, duration);
                    }
                    
                }
                else
                {
                    for (BeaconListener listener : mListeners)
                    {
                        if (mPreviousEvoBeaconId != 0)
                        {
                            listener.onBeaconLost(mPreviousBeacon, mPreviousEvoBeacon.getId(), mPreviousEvoBeaconTimeEntered);
                        }
                    }
                }

                mPreviousBeacon = null;
                mPreviousEvoBeaconId = 0;
                mPreviousEvoBeacon = null;
                mPreviousEvoBeaconTimeEntered = 0;
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                Log.i(TAG, "I have just switched from seeing/not seeing beacons: " + state);
            }
        });

        // Creates one region per UUID from the content, with major and minor left null so any
        // beacon with that UUID matches. A failed start is printed and the loop moves on to the
        // next UUID.
        for (String uuid : ContentManager.getInstance().getBeaconUuids())
        {
            try
            {
                Region region = new Region(uuid, Identifier.parse(uuid), null, null);
                beaconManager.startMonitoringBeaconsInRegion(region);
                beaconManager.startRangingBeaconsInRegion(region);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }

        }
    }



    /**
     * BeaconConsumer callbacks the library uses to bind its scanning service. They go through the
     * application context of the context passed to setContext, so setContext must be called before
     * init.
     */
    @Override
    public Context getApplicationContext()
    {
        return mContext.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection)
    {
        if (mIsBound)
        {
            getApplicationContext().unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    public void startTimer(EvoBeacon evoBeacon)
    {
        // The delay is treated as minutes: a delay of 2 gives 120,000 ms with a log line every
        // second, after which every listener gets onMessageTimerFinished. A second call replaces
        // mTimer, so cancelTimer cancels only the latest timer.
        mTimer = new CountDownTimer(evoBeacon.getDelay() * 60000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                Log.d(TAG, "Timer running. Time left " + millisUntilFinished);
            }

            public void onFinish()
            {
                Log.d(TAG, "Delay has passed, popup message time!");
                for (BeaconListener listener : mListeners)
                {
                    listener.onMessageTimerFinished(evoBeacon);
                }
            }
        };
        mTimer.start();
    }

    public void cancelTimer()
    {

        if (mTimer != null)
            mTimer.cancel();

    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags)
    {
        mIsBound = getApplicationContext().bindService(intent, serviceConnection, flags);
        return mIsBound;
    }

    private void initBeaconManager()
    {
        Log.i(TAG, "Initializing BeaconManager.");

        // Tries to switch Bluetooth on when it is off; enableBluetooth does nothing when the
        // device has no adapter.
        if (!isBluetoothEnabled())
            enableBluetooth();

        // Unbinds a manager left from an earlier init, so the bind below opens a fresh connection
        // and onBeaconServiceConnect runs again.
        if (beaconManager != null && beaconManager.isBound(this))
        {
            beaconManager.unbind(this);
            beaconManager = null;
        }

        beaconManager = BeaconManager.getInstanceForApplication(mContext);
        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Binding completes asynchronously; the callbacks and regions are set up only when the
        // library calls onBeaconServiceConnect.
        beaconManager.bind(this);
    }

    private boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return false;

        return true;
    }

    private void enableBluetooth()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
    }

    /**
     * Cancels the delay timer and reports the last found beacon as lost, or sends its statistics
     * when there are no listeners. It then resets all beacon state and unbinds the manager. The
     * download flag is kept, so start can call init again without a new download.
     */
    public void stop()
    {
        cancelTimer();

        if (mPreviousEvoBeacon != null && mPreviousBeacon != null)
        {
            if (mListeners == null || mListeners.size() == 0)
            {
                long timeLeft = System.currentTimeMillis();
                if (mPreviousEvoBeaconTimeEntered != 0)
                {
                    long duration = (timeLeft - mPreviousEvoBeaconTimeEntered);
                    Log.i(TAG, "--------------------------------------------------- BeaconsEvent: BeaconScanner LINE 401 ");
                    ContentManager.getInstance().sendBeaconStatistics(null, mPreviousEvoBeacon.getId(), timeLeft, duration);
                }
            }
            else
            {
                for (BeaconListener listener : mListeners)
                {
                    if (mPreviousEvoBeaconId != 0)
                    {
                        Log.i(TAG, "--------------------------------------------------- BeaconsEvent: BeaconScanner LINE 407");
                        listener.onBeaconLost(mPreviousBeacon, mPreviousEvoBeacon.getId(), mPreviousEvoBeaconTimeEntered);
                    }
                }
            }
        }

        mCurrentBeacon = null;
        mCurrentEvoBeacon = null;
        // Once this is cleared, a later listener no longer triggers init; start or a finished
        // download has to set it again.
        mInitOnListener = false;
        mPreviousBeacon = null;
        mPreviousEvoBeaconId = 0;
        mPreviousEvoBeacon = null;
        mPreviousEvoBeaconTimeEntered = 0;

        if (beaconManager != null && beaconManager.isBound(this))
        {
            Log.i(TAG, "Stopping BeaconManager.");

            beaconManager.unbind(this);
            beaconManager = null;
        }
    }

    @Override
    public void onUpdateStart()
    {
        // A content update stops scanning; a finished download can start it again through
        // onDownloadFinished.
        stop();
    }

    @Override
    public void onUpdateFailed()
    {

    }

    /**
     * With no listener yet, init is deferred to registerListener; otherwise init runs only once a
     * download has finished.
     */
    public void start()
    {

        if (mListeners.size() == 0)
            mInitOnListener = true;
        else
        {
            if (mDownloadFinished)
                init();
        }
    }

    @Override
    public void onDownloadFinished()
    {
        // Deferring here leaves mDownloadFinished false, so a later start with listeners does not
        // call init, while the first registerListener does.
        if (mListeners.size() == 0)
            mInitOnListener = true;
        else
        {
            init();
            mDownloadFinished = true;
        }
    }

    @Override
    public void onDownloadError()
    {
        Log.i(TAG, "Download failed. What now?");

    }

    @Override
    public void onProgress(int progress)
    {

    }

    /**
     * Marks content as not downloaded, so start skips init until onDownloadFinished runs with a
     * listener registered.
     */
    public void setDownloadNotFinished()
    {
        mDownloadFinished = false;
    }
}
