/*
 * Callbacks for a content update's progress, from 0 to 100, and its outcome.
 */
package at.spar.hervis.hervissports.rest;

public interface UpdateListener {
    public void onProgress(int progress);
    public void onUpdateStart();
    public void onUpdateFailed();
    public void onDownloadFinished();
    public void onDownloadError();
}
