/*
 * The device's BitmapFactory where Robolectric's differs from it: on a device, decoding a null
 * stream gives no bitmap, where Robolectric's legacy graphics throw. The rest is Robolectric's.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class DeviceShadowBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        return is == null ? null : ShadowBitmapFactory.decodeStream(is, null, null);
    }
}
