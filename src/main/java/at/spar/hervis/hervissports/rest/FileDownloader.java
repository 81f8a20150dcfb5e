/*
 * Downloads a store's content archive through the Android DownloadManager and unpacks it into the
 * app-private content directory under store_<id>. downloadAndExtractArchive enqueues the download
 * to the public Downloads folder and starts a thread that polls its status. On success that thread
 * calls extract, which streams the zip through saveContentFromZip. Progress runs 0–50 for the
 * download and 50–100 for extraction, and each outcome ends with a listener call and
 * ContentManager.onUpdateDone. extract reads mTargetFolder, so it only works after
 * downloadAndExtractArchive has set it.
 */
package at.spar.hervis.hervissports.rest;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileDownloader {
    public static final String CONTENT_DIRECTORY = "content";
    private Context mContext;
    private UpdateListener mListener;
    private String mTargetFolder;
    /**
     * Holds the download size in bytes first; extract then replaces it with the zip's entry count
     * for extraction progress.
     */
    private long mCurrentProgress = 0, mTotalLength = 0;
    /**
     * Names the extraction folder store_<id>, independent of the targetFolder passed to
     * downloadAndExtractArchive.
     */
    private int mStoreId;
    
    public FileDownloader(Context context, UpdateListener listener, int storeId) {
        mContext = context;
        mListener = listener;
        mStoreId = storeId;
        // Create directory
        final File contentDirectory = new File(CONTENT_DIRECTORY);
        if (!contentDirectory.exists()) {
            contentDirectory.mkdirs();
        }
    }

    public void downloadStoreContent(Store store) {
        String archiveURL = store.getArchiveUrl();
        // An archive URL on localhost is rewritten to another host before download. The store id
        // names the zip, so store 7 downloads to store_7.zip.
        if (archiveURL.startsWith("http://localhost")) {
            archiveURL = archiveURL.replace("localhost", "content-server.example");
        }
        downloadAndExtractArchive(mContext, archiveURL, "store_" + store.getId());
    }

    public void downloadAndExtractArchive(Context context, String contentUrl, String targetFolder) {
        mTargetFolder = targetFolder;
        Uri uri;
        try {
            // A null URL makes parsing throw; the failure is reported and the update closed
            // without enqueuing anything.
            uri = Uri.parse(contentUrl);
        } catch(NullPointerException e) {
            e.printStackTrace();
            mListener.onDownloadError();
            ContentManager.getInstance().onUpdateDone();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setDescription("Evobeacon");
        request.setTitle("Downloading content");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Saved as <targetFolder>.zip in the public Downloads folder, the same path extract reads
        // back.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetFolder + ".zip");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);

        // Check progress
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listener callbacks from this point run on this background thread, not on the
                // caller's thread.
                boolean downloading = true;
                long oldProgress = 0;
                // Polls until the download succeeds, the query finds no row, or the status turns
                // FAILED; pending and running statuses loop again.
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor cursor = manager.query(q);
                    if (cursor.moveToFirst()) {
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        mTotalLength = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // Extraction runs on this same thread right after success, and the
                            // store is saved before the listener hears of the finish.
                            if (extract()) {
                                ContentManager.getInstance().saveCurrentStore();
                                mListener.onDownloadFinished();
                                ContentManager.getInstance().onUpdateDone();
                            } else {
                                mListener.onDownloadError();
                                ContentManager.getInstance().onUpdateDone();
                            }
                            cursor.close();
                            break;
                        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            mListener.onDownloadError();
                            ContentManager.getInstance().onUpdateDone();
                        }

                        // Download covers the first half of the progress, extraction the second
                        mCurrentProgress = (bytes_downloaded * 50L / mTotalLength);
                        // The 50L factor widens the int byte count before the multiply; for
                        // example, 3,000,000 of 6,000,000 bytes gives 25. Only increases are
                        // reported, so polls that bring no new bytes stay silent.
                        if (mCurrentProgress > oldProgress) {
                            oldProgress = mCurrentProgress;
                            mListener.onProgress((int) mCurrentProgress);
                        }
                        cursor.close();
                    } else {
                        cursor.close();
                        mListener.onDownloadError();
                        ContentManager.getInstance().onUpdateDone();
                        break;
                    }
                }
            }
        }).start();

    }

    public boolean extract() {
        boolean success = false;
        // Must match the download destination: external storage, then Downloads, then
        // <mTargetFolder>.zip.
        final String zipPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mTargetFolder + ".zip";
        File zip = new File(zipPath);
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            // The entry count replaces the byte total so that extraction progress counts entries.
            // If opening fails, the earlier byte total stays in place.
            mTotalLength = zipFile.size();
            zipFile.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        InputStream in;
        try {
            in = new FileInputStream(zip);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return success;
        }
        ZipInputStream zipStream = new ZipInputStream(in);
        File storeDir = mContext.getDir(CONTENT_DIRECTORY, Context.MODE_PRIVATE);
        File contentDir = new File(storeDir, "store_" + mStoreId);
        if(!contentDir.exists()) {
            contentDir.mkdirs();
        }
        String storeContentPath = contentDir.getAbsolutePath();

        // The downloaded zip is deleted whether or not extraction succeeds, so a failed extraction
        // needs a fresh download.
        if(!saveContentFromZip(storeContentPath, zipStream)) {
            if(zip.exists()) {
                zip.delete();
            }

        } else {
            if(zip.exists()) {
                zip.delete();
            }
            success = true;
        }
        return success;
    }

    public boolean saveContentFromZip(String path, ZipInputStream stream) {
        mCurrentProgress = 0;
        try (stream) {
            String targetRoot = new File(path).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                File file = new File(path, entry.getName());
                // Skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(targetRoot)) {
                    stream.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Needs the file's parent directory to exist, as created by directory entries
                    // earlier in the archive; otherwise opening throws and the whole extraction
                    // returns false.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = stream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    mCurrentProgress++;
                    if(mTotalLength > 0) {
                        // Maps the file count onto 50–100: for example, 5 files of 20 entries
                        // gives 12 and reports 62. The zero check avoids dividing by an empty
                        // count.
                        long currentProgress = (mCurrentProgress * 50) / mTotalLength;
                        mListener.onProgress((int) currentProgress + 50);
                    }
                    stream.closeEntry();
                }
            }
        } catch(IOException e) {
        	e.printStackTrace();
            return false;
        }
        return true;
    }
}
