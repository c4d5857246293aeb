/*
 * Keeps a sorted list of image file names and a cursor that steps through it forward or backward.
 * loadDirectory fills the list from disk, add appends names as the downloader saves them, and
 * move, setIndex and resetIndex steer the cursor, which wraps to its direction's start when it
 * runs off either end. loadBitmap decodes the file at the cursor and drops unreadable names until
 * one decodes. Changes to the list lock on the list itself.
 */
package org.valnevo.sdo.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.valnevo.sdo.wallpaper.error.NetworkException;
import org.valnevo.sdo.wallpaper.error.ServerException;
import org.valnevo.sdo.wallpaper.support.StorageUtils;

public class ImageSequence {
    private static final String tagSuffix = ImageSequence.class.getSimpleName();
    private static final String logTag = "SDO:" + tagSuffix;
    /**
     * A direction of 0 walks forward from index 0; any other value walks backward from the last
     * name.
     */
    private int direction = 0;
    private long lastUpdate = System.currentTimeMillis();
    private final List<String> files = new ArrayList<String>(500);
    private int index = 0;

    private void resetIndex() {
        lastUpdate = System.currentTimeMillis();
        // On an empty list a backward reset gives -1, which loadBitmap reads as having no file to
        // decode.
        index = (direction==0)?0:files.size()-1;
    }

    public int count() {
        return files.size();
    }

    /**
     * With postProcessing on, the loop needs at least two names, so a single remaining name
     * returns null without being decoded. Example: names a, b, c with the cursor on b; if b fails
     * to decode it is removed, and the cursor now points at c.
     */
    public Bitmap loadBitmap(String storageBaseDir, String downloadDirName, boolean postProcessing, int sampleSize) throws NetworkException, ServerException {
        Bitmap wallpaperBitmap = null; 
        while( (files.size() - (postProcessing?1:0) ) > 0 ){
            if (index >= 0){
                final String fileName;
                synchronized (files){
                    fileName = storageBaseDir + downloadDirName + File.separator + files.get(index);
                }
                
                wallpaperBitmap = BitmapFactory.decodeFile(fileName, null);
            } else {
                wallpaperBitmap = null;
            }
            
            if (null == wallpaperBitmap){
                StorageUtils.ensureDownloadDirectory(storageBaseDir, downloadDirName);
                // A cursor left at -1 by an emptied list first goes back to its direction's start.
                if (index >= 0){
                    removeAt(index);
                } else {
                    resetIndex();
                }
            } else {
                break;
            }
        }
        return wallpaperBitmap;
    }

    /**
     * Later names shift down, so the cursor lands on the next name. If it falls past the end, it
     * resets: removing the last of 3 names from index 2 leaves 2 names and moves the cursor to 0
     * going forward, or 1 going backward.
     */
    public void removeAt(int index) {
        synchronized (files){
            files.remove(index);
        }
        if (this.index >= files.size()){
            resetIndex();
        }
    }

    public void add(final String name) {
        synchronized (files){
            files.add(name);
        }
    }

    /**
     * Keeps only names ending in _channelCode.jpg and sorts them as strings. The cursor goes to 0
     * whatever the direction.
     */
    public void loadDirectory(String storageBaseDir, String downloadDirName, final String channelCode) throws NetworkException, ServerException {
        StorageUtils.ensureDownloadDirectory(storageBaseDir, downloadDirName);
        final File downloadDir = new File(storageBaseDir + downloadDirName);
        final FilenameFilter fnf = new FilenameFilter() {
            public boolean accept(File file, String name){
                if (name.endsWith("_" + channelCode + ".jpg")){
                    return true;
                }
                return false;
            }
        };
        synchronized (files){
            files.clear();
            index = 0;
            if (null != downloadDir.list()){
                files.addAll(Arrays.asList(downloadDir.list(fnf)));
                Collections.sort(files);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void moveToFirst() {
        setIndex(0);
    }

    /**
     * Wraps instead of clamping: with 10 names, index 8 moved forward by 3 resets to 0, and index
     * 1 moved backward by 3 resets to 9.
     */
    public void move(final int steps){
        if (direction == 0){
            if (index + steps >= files.size()){
                resetIndex();
            } else {
                index += steps;
            }
        } else {
            if (index - steps < 0){
                resetIndex();
            } else {
                index -= steps;
            }
        }
    }

    public String get(int i) {
        synchronized (files){
            return files.get(i);
        }
    }

    public void moveToLast() {
        setIndex((files.size() - 1 < 0)?0:(files.size() - 1));
    }

    public void setIndex(int i) {
        index = i;
    }

    public boolean isAtEnd() {
        // Checks only the upper end, whatever the direction; on an empty list index 0 is at least
        // -1, so this returns true.
        return (index >= files.size() - 1); 
    }

    /**
     * Compares the first 8 characters of the current name with the previous name's; at index 0 the
     * name is compared with itself, so the result is false.
     */
    public boolean isDateChanged() {
        if (files.size() == 0){
            return false;
        }
        final String filename = files.get(index);
        String prevFilename;
        if (index > 0){ 
            prevFilename = files.get(index - 1);
        } else {
            prevFilename = filename;
        }
        final String date = filename.substring(0,8);
        final String prevDate = prevFilename.substring(0,8);
        return (!date.equals(prevDate));
    }
}
