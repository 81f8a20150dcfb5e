/*
 * The start command's device stand-in (Robolectric is the host): starts the store server stand-in,
 * launches the launcher activity that the manifest declares, as a device would, and prints what
 * each screen shows. Run: mvn -q test -Dtest=AppStart
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StoreServer server = Device.startServer();
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity start = Device.startNext(splash);
        ListView stores = start.findViewById(at.spar.hervis.hervissports.R.id.storeList);
        Device.waitFor(() -> stores.getVisibility() == View.VISIBLE || start.findViewById(at.spar.hervis.hervissports.R.id.progressBar).getVisibility() == View.GONE);
        print(start);
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Every adapter row is built and printed, unlike a ListView on a device, which only
            // creates views for the rows that fit on screen; getView gets null here, so no row
            // view is reused.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
