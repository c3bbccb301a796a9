/*
 * Receives download progress as bytes read divided by the reported length.
 */
package sk.lanlenex.commons.updater.update;

public interface DownloadStatusCallback {
    void percentDone(double value);
}
