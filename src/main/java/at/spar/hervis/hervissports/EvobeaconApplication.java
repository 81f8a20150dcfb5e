/*
 * Stores the application context in a static field when the Application is created, so
 * getAppContext returns null until onCreate has run. It also loads a font from the app's assets
 * and reports the device's default language code. User-type and server constants are declared
 * alongside.
 */
package at.spar.hervis.hervissports;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Keeps the application context and gives the app's font and language.
 */
public class EvobeaconApplication extends Application
{

    public static final String USER_INTERSPAR = "1";
    public static final String USER_HERVIS = "2";

    public static final String SERVER_URL = "api.service.example";

    private static Context context;

    public void onCreate()
    {
        super.onCreate();
        EvobeaconApplication.context = getApplicationContext();
    }

    public static Context getAppContext()
    {
        return EvobeaconApplication.context;
    }


    public static Typeface getCustomTypeface(Context context) {
        // Builds a new Typeface from the asset on every call; nothing is cached.
        return Typeface.createFromAsset(context.getAssets(), "helvetica_neue_mdcn.otf");
    }

    public static String getApplicationLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
}
