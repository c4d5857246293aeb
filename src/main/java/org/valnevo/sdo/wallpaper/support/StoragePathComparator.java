/*
 * Sorts path strings by their count of slash-separated segments, then ignoring case, with
 * case-sensitive order breaking ties so only identical strings compare equal.
 */
package org.valnevo.sdo.wallpaper.support;

import java.util.Comparator;

/**
 * Orders storage roots: shallower paths first, then alphabetically, ignoring case.
 */
public class StoragePathComparator implements Comparator<String> {
    @Override
    public int compare(String first, String second) {
        int depth = first.split("/").length - second.split("/").length;
        if (depth != 0) {
            return depth;
        }
        int order = first.compareToIgnoreCase(second);
        return (order != 0) ? order : first.compareTo(second);
    }
}
