package org.valnevo.sdo.wallpaper.support;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valnevo.sdo.wallpaper.error.NetworkException;
import org.valnevo.sdo.wallpaper.error.ServerException;

/**
 * Static helpers for finding external storage mount points, checking writability, and moving or
 * deleting downloaded files.
 */
public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();
    private static final String logTag = "SDO:" + TAG;

    /**
     * Read once at class load. getStorageLocations always puts this path first.
     */
    private static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    // Returns the number of bytes available for use under the specified path.
    public static long getAvailableBytes(String path) {
        StatFs f;
        try {
            f = new StatFs(path);
        } catch (Exception e) {
            return -1;
        }
        // -1 means unknown: either StatFs could not read the path, or it is not an existing
        // writable directory.
        if (isWritableDirectory(path)) {
            long blockSize = f.getBlockSize();
            long blocksAvailable = f.getAvailableBlocks();
            // Both factors are long, so the product does not wrap at int range. For example,
            // 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
            return blocksAvailable * blockSize;
        }
        return -1;
    }

    /**
     * Read a list of filesystem mount points. Return set of directories where
     * external storage can be accessed by the application.
     *
     * @param initFile     The mount table file to read.
     * @param useVoldProps True to parse vold.fstab dev_mount lines, false to parse mount table lines.
     * @return The set of mount points found.
     */
    public static HashSet<String> readMountPoints(File initFile, boolean useVoldProps) {
        // Never returns null. Duplicate mount points collapse in the set. Any exception while
        // reading ends the scan and keeps the paths collected so far.
        HashSet<String> paths = new HashSet<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(initFile)));
            String line;
            String mnt;
            while ((line = br.readLine()) != null) {
                mnt = useVoldProps ? parseDevMountLine(line) : parseMntLine(line);
                if (mnt != null) {
                    paths.add(mnt);
                }
            }
        } catch (Exception ignore) {
            // Fail silently. If problems, do nothing in response.
        } finally {
            try {
                br.close();
            } catch (Exception ignore) {
                // Nothing to do on a close exception.
            }
        }
        return paths;
    }

    /**
     * Return a list of storage locations supported by the device.
     * The list is ordered with the primary external storage on top.
     *
     * @return A list of storage locations on the device.
     */
    public static List<String> getStorageLocations() {
        // First, prepare a hash set of mount points
        HashSet<String> paths = readMountPoints(new File("/system/etc/vold.fstab"), true);
        // If vold.fstab is absent or has no dev_mount entries, only the primary external storage
        // is offered.
        if (paths == null || paths.isEmpty()) {
            paths = new HashSet<>();
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        List<String> roots = new ArrayList<>();
        roots.addAll(paths);
        // The primary path is removed before sorting and put back at index 0, so it appears
        // exactly once and on top even when vold.fstab also lists it.
        roots.remove(externalRoot);
        Collections.sort(roots, new StoragePathComparator());

        roots.add(0, externalRoot);
        return roots;
    }

    /**
     * Depth first: a directory's contents go before the directory itself. Progress advances once
     * per deleted regular file, never per directory, and p may be null. The first file or
     * directory that won't delete throws with its path and stops the walk, leaving the rest in
     * place.
     */
    public static void deleteRecursively(ProgressDialog p, File f) throws FileNotFoundException {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.delete()) {
                        if (p != null) {
                            p.setProgress(p.getProgress() + 1);
                        }
                    } else {
                        throw new FileNotFoundException(file.getPath());
                    }

                } else if (file.isDirectory()) {
                    deleteRecursively(p, file);
                }
            }
        }
        // The exists check means a directory that is already gone is not an error.
        if (f.exists() && !f.delete()) {
            throw new FileNotFoundException(f.getPath());
        }
    }

    /**
     * Only top-level regular files are handled; subdirectories are skipped. Each file is moved, so
     * the source is deleted. p must not be null here, unlike in deleteRecursively.
     */
    public static void copyFiles(ProgressDialog p, File oldRoot, File newRoot) throws IOException {
        File[] files = oldRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // The file keeps its name. An existing file of that name under newRoot is
                    // overwritten, because FileOutputStream truncates it.
                    File newFile = new File(newRoot + File.separator + file.getName());
                    moveFile(file, newFile);
                    p.setProgress(p.getProgress() + 1);
                }
            }
        }
    }

    /**
     * Copies the bytes through channel transfers, then deletes the source. The delete only runs
     * if the transfer returns without an exception.
     */
    public static void moveFile(File from, File to) throws IOException {
        FileInputStream fisChannel = new FileInputStream(from);
        FileOutputStream foschannel = new FileOutputStream(to);
        FileChannel inChannel = fisChannel.getChannel();
        FileChannel outChannel = foschannel.getChannel();
        try {
            // One transfer may copy fewer bytes than asked, so it goes on until the whole file is in.
            long done = 0;
            while (done < inChannel.size()) {
                done += inChannel.transferTo(done, inChannel.size() - done, outChannel);
            }
            // inChannel is closed here and again in finally. A second close on a FileChannel has
            // no effect.
            inChannel.close();
            from.delete();
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * This is plain string concatenation, so subDirectory needs its own leading separator, e.g.
     * "/sdcard" + "/Pictures/x".
     */
    public static boolean isWritableSubdirectory(String rootDir, String subDirectory) {
        File file = new File(rootDir + subDirectory);
        return (file.exists() && file.isDirectory() && file.canWrite());
    }

    /**
     * Get a flag for the writability for each of the directories in the list.
     *
     * @param roots The list of storage directories
     * @return An array of Boolean flags indicating whether each storage location is writable.
     */
    public static boolean[] areWritable(List<String> roots) {
        // Flag i belongs to roots.get(i).
        boolean[] ret = new boolean[roots.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = StorageUtils.isWritableDirectory(roots.get(i));
        }
        return ret;
    }

    /**
     * The .nomedia file is created only when the download directory itself did not exist yet. An
     * IOException from createNewFile goes to the caller.
     */
    public static void createDownloadDirectory(String storageDir, String downloadDirectory) throws IOException {
        String newPicturesDir = storageDir + downloadDirectory;
        File f = new File(newPicturesDir);
        if (!f.exists()) {
            f.mkdirs();
            Log.i(logTag, "Created download directory " + newPicturesDir);
            // The .nomedia file goes into the parent of the download directory
            f = new File(f.getParent() + File.separator + ".nomedia");
            if (!f.exists()) {
                f.createNewFile();
                Log.i(logTag, "Created .nomedia file " + f.toString());
            }
        }
    }

    public static boolean isWritableDirectory(String dir) {
        File file = new File(dir);
        return (file.exists() && file.isDirectory() && file.canWrite());
    }

    /**
     * Parse vold.fstab dev_mount entries. Return a mount point.
     *
     * @param line The mount entry from the file.
     * @return The parsed mount point.
     */
    private static String parseDevMountLine(String line) {
        String ret = null;
        line = line.trim();
        if (line != null && line.length() != 0) {
            // Comment
            if (!line.startsWith("#")) {
                // Fields are split on any run of spaces or tabs.
                String[] tokens = line.split("\\s+");
                // This is a substring match on the first field. In "dev_mount sdcard /mnt/sdcard
                // auto ...", tokens[2] is "/mnt/sdcard".
                if (tokens[0].contains("dev_mount") && tokens.length > 2) {
                    ret = tokens[2];
                }
            }
        }
        return ret;
    }

    /**
     * Parse a mount table entry for a vold vfat mount. Return a mount point.
     *
     * @param line The mount entry from the file.
     * @return The parsed mount point.
     */
    private static String parseMntLine(String line) {
        String ret = null;
        line = line.trim();
        line = line.replaceAll(" {2,}", " ");
        if (line != null && line.length() != 0) {
            // Comment
            if (!line.startsWith("#")) {
                // Search the line for a dev block mount record.
                Pattern p = Pattern.compile("/dev/block/vold.*?(/mnt/.+?) vfat .*");
                Matcher m = p.matcher(line);
                if (m.find()) {
                    ret = m.group(1);
                }
            }
        }
        return ret;
    }

    /**
     * Ensure the image download directory is present and writable
     *
     * @throws ServerException  if the storage location is not writable
     * @throws NetworkException if the download directory cannot be created
     */
    public static void ensureDownloadDirectory(String storageDirectory, String imageDownloadDirectory) throws NetworkException, ServerException {
        // The storage root is checked first. An unwritable root raises ServerException; a
        // subdirectory that can't be created raises NetworkException.
        if (!StorageUtils.isWritableDirectory(storageDirectory)) {
            String msg = "The storage location " + storageDirectory + " is off-line";
            throw new ServerException(msg);
        } else {
            // An existing writable subdirectory is left as it is.
            if (!StorageUtils.isWritableSubdirectory(storageDirectory, imageDownloadDirectory)) {
                // Create the subdirectory if missing. Throw error message if failed.
                try {
                    createDownloadDirectory(storageDirectory, imageDownloadDirectory);
                } catch (IOException e) {
                    String msg = "The image download directory " + storageDirectory + imageDownloadDirectory + " is missing and unable to create a new one";
                    throw new NetworkException(msg);
                }
            }
        }
    }
}
