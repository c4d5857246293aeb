/*
 * Marker interface with no members; ImageDownloader is the one implementation shown here.
 */
package org.valnevo.sdo.wallpaper;

public interface Downloader {
}
