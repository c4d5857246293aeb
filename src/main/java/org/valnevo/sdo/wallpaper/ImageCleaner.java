/*
 * Deletes one file tag's images that are older than a cutoff or of another resolution from a
 * download directory, and drops each deleted name from an ImageSequence. removeOldImages lists the
 * tag's files and tests each name's leading time and third underscore field. It deletes every file
 * that fails either test, then updates the sequence and the listener set through setListener, if
 * there is one.
 */
package org.valnevo.sdo.wallpaper;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;

import org.valnevo.sdo.wallpaper.error.NetworkException;
import org.valnevo.sdo.wallpaper.error.ServerException;
import org.valnevo.sdo.wallpaper.error.StorageException;
import org.valnevo.sdo.wallpaper.support.DateUtils;
import org.valnevo.sdo.wallpaper.support.StorageUtils;

/**
 * Removes a telescope's images that are older than the history to keep, or of another resolution,
 * from the download directory and from the image sequence. Image names are
 * yyyyMMdd_HHmmss_<resolution>_<fileTag>.jpg, in UTC.
 */
public class ImageCleaner implements Downloader {
    private static final String tagSuffix = ImageCleaner.class.getSimpleName();
    private static final String logTag = "SDO:" + tagSuffix;

    private SunWallpaperEngine.DownloadTask listener;

    /**
     * Returns the number of images removed. Names whose time can't be read are left alone.
     */
    public int removeOldImages(String storageBaseDir, String downloadDirName, ImageSequence sequence, String fileTag, int resolution, long oldestToKeepMS) throws ServerException, NetworkException, StorageException {
        StorageUtils.ensureDownloadDirectory(storageBaseDir, downloadDirName);
        // Plain concatenation, so downloadDirName needs its leading separator, as in "/SDO/data".
        final File downloadDir = new File(storageBaseDir + downloadDirName);
        final String[] names = downloadDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only this tag's files are seen: tag 0171 matches x_512_0171.jpg but not
                // x_512_0304.jpg.
                return name.endsWith("_" + fileTag + ".jpg");
            }
        });
        if (names == null) {
            throw new StorageException("The image download directory " + downloadDir + " can't be read");
        }
        int removed = 0;
        for (final String name : names) {
            final long timeMS;
            try {
                // A name shorter than 15 characters throws IndexOutOfBoundsException and is
                // skipped like an unparsable time.
                timeMS = DateUtils.fileNameFormat.parse(name.substring(0, 15)).getTime();
            } catch (ParseException | IndexOutOfBoundsException e) {
                Log.w(logTag, "Skipping image with an unreadable time " + name);
                continue;
            }
            final String[] parts = name.split("_");
            // For example "..._512_0171.jpg" splits into the two time fields, "512" and
            // "0171.jpg"; a name with fewer than four fields counts as another resolution and is
            // removed.
            final boolean otherResolution = parts.length < 4 || !parts[2].equals(String.valueOf(resolution));
            // A time equal to the cutoff is kept.
            if (timeMS >= oldestToKeepMS && !otherResolution) {
                continue;
            }
            // A failed delete, for example of a non-empty directory with this name, throws; files
            // deleted earlier in the loop stay deleted.
            if (!new File(downloadDir, name).delete()) {
                throw new StorageException("Unable to delete the image " + downloadDir + File.separator + name);
            }
            // Walks backwards so removeAt doesn't shift indices not yet visited; every copy of the
            // name is removed.
            for (int i = sequence.count() - 1; i >= 0; i--) {
                if (sequence.get(i).equals(name)) {
                    sequence.removeAt(i);
                }
            }
            removed++;
            if (listener != null) {
                // Progress is counted against all matching names, kept ones included, so it can
                // end below the total.
                listener.publishUpdate(names.length, removed);
            }
        }
        return removed;
    }

    /**
     * Passing null turns progress reporting off.
     */
    public void setListener(SunWallpaperEngine.DownloadTask downloadTask) {
        listener = downloadTask;
    }
}
