/*
 * Stand-in for the device's download service: Robolectric's DownloadManager never downloads, so
 * this shadow does the download that the device would do when a request is enqueued. It fetches
 * the request's URI (through the JVM's proxy setting, as the app's REST calls) to the request's
 * destination and marks the request successful with its sizes, or failed.
 */
package stubs;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadingShadowDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadowRequest = Shadow.extract(request);
        // On a device the public directories lie in the external storage directory; Robolectric
        // keeps them apart, so the file goes where the device would put it.
        Path publicRoot = Environment.getExternalStoragePublicDirectory(null).toPath();
        Path destination = Environment.getExternalStorageDirectory().toPath()
                .resolve(publicRoot.relativize(Paths.get(shadowRequest.getDestination().getPath())));
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            Files.createDirectories(destination.getParent());
            long size = Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            shadowRequest.setTotalSize(size);
            shadowRequest.setBytesSoFar(size);
            shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }
}
