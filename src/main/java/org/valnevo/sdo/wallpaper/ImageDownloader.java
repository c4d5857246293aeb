/*
 * Downloads a batch of images over HTTPS and saves each one as a JPEG file. downloadImages runs
 * four steps in order. postBrowseQuery posts a date-range form and scrapes a hash from the HTML
 * reply. waitUntilReady polls checkStatus with that hash until the JSON status reads "1".
 * openImageStream opens the archive named in that JSON, then extractImages walks its entries and
 * hands each one to saveImage. contentLength and bytesDone are instance state, reset for each
 * download and reported to the listener through onProgress, while targetSize and scaled, set by
 * chooseSize, decide whether saveImage resizes.
 */
package org.valnevo.sdo.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.valnevo.sdo.wallpaper.error.DownloadException;
import org.valnevo.sdo.wallpaper.error.ImageException;
import org.valnevo.sdo.wallpaper.error.NetworkException;
import org.valnevo.sdo.wallpaper.error.ParseException;
import org.valnevo.sdo.wallpaper.error.ServerException;
import org.valnevo.sdo.wallpaper.error.StorageException;
import org.valnevo.sdo.wallpaper.patch.ImageTile;
import org.valnevo.sdo.wallpaper.support.PinnedTlsSocketFactory;
import org.valnevo.sdo.wallpaper.support.StorageUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDownloader implements Downloader {
    /**
     * Receives progress from onProgress; while it is null, progress is still counted but not
     * published.
     */
    private SunWallpaperEngine.DownloadTask listener;
    
    /**
     * Boxed and null until openImageStream sets them, so the extractors' additions to bytesDone
     * need that call to have run first. contentLength is the archive's Content-Length in bytes,
     * and bytesDone is the sum of entry sizes handled so far.
     */
    private Long contentLength;
    private Long bytesDone;
    
    private static final String tagSuffix = ImageDownloader.class.getSimpleName();
    private static final String logTag = "SDO:" + tagSuffix;
    
    private static final String zipName = "/images" + System.currentTimeMillis() + ".zip";
    /**
     * Must stay ascending: chooseSize keeps the last entry not above the target as minSize and the
     * first entry not below it as maxSize.
     */
    private static final int[] resolutions = new int[]{512,1024,2048,4096};
    /**
     * These markers bracket the hash in the browse page's HTML, and only the first byte of
     * hashSuffix is used to find where the hash ends.
     */
    private static final byte[] hashPrefix = ("var myhash = '").getBytes();
    private static final byte[] hashSuffix = ("'").getBytes();
    /**
     * Set by chooseSize and read by saveImage: when scaled is true, every saved image is resized
     * to targetSize by targetSize pixels.
     */
    private int targetSize;
    private boolean scaled;

    /**
     * Picks the listed resolution nearest the shorter screen side and records whether it differs
     * from that side. Example: 1080x1920 gives targetSize 1080, minSize 1024 and maxSize 2048; 56
     * is less than 968, so 1024 is returned with scaled true, and saved images are later stretched
     * to 1080. An exact match such as 2048 makes minSize equal maxSize, so scaled is false.
     */
    public int chooseSize(int widthPx, int heightPx){
        targetSize = Math.min(widthPx, heightPx);
        int minSize = 0;
        int maxSize = 0;
        for (final int dim : resolutions){
            if (dim <= targetSize){
                minSize = dim;
            }
            if ( (dim >= targetSize) && (maxSize == 0) ){
                maxSize = dim;
            }
        }
        if (minSize == maxSize){
            scaled = false;
            return minSize;
        } else {
            scaled = true;
            // The test is strict, so a tie goes to maxSize: a target of 1536 sits 512 from both
            // 1024 and 2048 and returns 2048.
            if (targetSize - minSize < maxSize - targetSize){
                return minSize;
            }else {
                return maxSize;
            }
        }
    }

    public int downloadImages(String storageBaseDir, String downloadDirName, ImageSequence sequence, String startTime, String endTime, String telescope, int resolution, int cadence, List<ImageTile> missingTiles) throws StorageException, NetworkException, ServerException, DownloadException, ParseException, ImageException {
        return downloadImages(storageBaseDir, downloadDirName, sequence, startTime, endTime, telescope, String.valueOf(resolution), String.valueOf(cadence), missingTiles);
    }
    
    /**
     * Each step before extraction throws its own exception type, so a failure there writes nothing
     * to disk. Returns the number of images saved.
     */
    public int downloadImages(String storageBaseDir, String downloadDirName, ImageSequence sequence, String startTime, String endTime, String telescope, String resolution, String cadence, List<ImageTile> missingTiles) throws StorageException, NetworkException, ServerException, DownloadException, ParseException, ImageException {
        final String destDir = storageBaseDir + downloadDirName;
        Log.i(logTag, "Downloading images to " + destDir);
        Log.i(logTag, " startTime = " + startTime);
        Log.i(logTag, " endTime = " + endTime);
        Log.i(logTag, " telescope = " + telescope);
        Log.i(logTag, " resolution = " + resolution);
        Log.i(logTag, " cadence = " + cadence);
        final String hashCode = postBrowseQuery(startTime, endTime, telescope, resolution, cadence);
        final JSONObject fileInfo = waitUntilReady(hashCode);
        // Besides opening the stream, openImageStream sets contentLength and zeroes bytesDone,
        // which extraction relies on.
        final InputStream in = openImageStream(fileInfo);
        
        try {
            return extractImages(sequence, destDir, in, missingTiles);
        } catch (IOException e) {
            Log.e(logTag, "Error saving image files", e);
            // Makes sure the download directory exists again before the failure is reported as a
            // StorageException.
            StorageUtils.ensureDownloadDirectory(storageBaseDir, downloadDirName);
            throw new StorageException(e.getMessage());
        } finally {
            // The extractors have already closed this stream; an IOException from this second
            // close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Saves every entry for which isDirectory() is false and that decodes, as one image, and appends its name to the sequence.
     * Returns the number of images written.
     */
    private int extractGzip(final ImageSequence sequence, final String destDir, InputStream in, List<ImageTile> patchTiles) throws IOException {
        int imageCount = 0;
        
        // The tar stream returns only the current entry's bytes, so each saveImage call decodes
        // exactly one entry.
        final GZIPInputStream gis = new GZIPInputStream(in);
        final TarArchiveInputStream tis = new TarArchiveInputStream(gis);
        
        try {
            try {
                TarArchiveEntry tle = tis.getNextTarEntry();
                
                while (tle != null){
                    String tleName = tle.getName();
                    
                    if (!tle.isDirectory()){
                        // Keeps the text after the last slash; a name with no slash stays whole,
                        // because lastIndexOf gives -1 and the substring then starts at 0.
                        final String filename = tleName.substring(tleName.lastIndexOf("/") + 1);
                        final String destFilename = destDir + File.separator + filename;
                        // The size from the tar header is added before decoding, so an entry that
                        // fails to decode still counts toward progress.
                        bytesDone += tle.getSize();
                        if (saveImage(destFilename, tis, patchTiles)){
                            imageCount++;
                            if ( (null != sequence) && (null != filename) ){
                                sequence.add(filename);
                            }
                        }
                        onProgress(contentLength,bytesDone);
                    }
                    
                    tle = tis.getNextTarEntry();
                }
                
                return imageCount;
                
            } catch (IOException e) {
                throw e;
            }
            
        } finally {
            // Close failures are swallowed so they cannot replace the returned count or the
            // exception thrown from the loop.
            try {
                tis.close();
                in.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Walks a zip archive the same way extractGzip walks a tar, decoding each non-directory entry
     * from the zip stream, which ends at the entry's boundary. Unlike extractGzip, an IOException
     * from closing the streams here reaches the caller.
     */
    private int extractZip(final ImageSequence sequence, final String destDir, InputStream in, List<ImageTile> patchTiles) throws IOException {
        int imageCount = 0;
        
        final ZipInputStream zin = new ZipInputStream(in);
        
        try {
            try {
                ZipEntry ze = zin.getNextEntry();
        
                while (ze != null){
                    if (!ze.isDirectory()){
                        final long actualSize = ze.getSize();
                        final String filename = ze.getName().substring(ze.getName().lastIndexOf("/")+1);
                        final String destFilename = destDir + File.separator + filename;
                        bytesDone += actualSize;
                        if (saveImage(destFilename, zin, patchTiles)){
                            imageCount++;
                            if ( (null != sequence) && (null != filename) ){
                                sequence.add(filename);
                            }
                        }
                        onProgress(contentLength,bytesDone);
                    }
                    
                    ze = zin.getNextEntry();
                }
                return imageCount;
            } catch (IOException e) {
                throw e;
            }
        } finally {
            zin.close();
            in.close();
        }
    }

    /**
     * Publishes only when bytesDone is a multiple of 10 bytes, so totals that land elsewhere send
     * no update. Example: contentLength 2048000 with bytesDone 512000 publishes 2048 and 512.
     */
    public void onProgress(long contentLength, long bytesDone) {
        if ((null != listener) && (0 == bytesDone % 10)){
            listener.publishUpdate((int) (contentLength/1000), (int) (bytesDone/1000)); // contentLength && bytesDone in Kb
            Log.d(logTag, "" + bytesDone);
        }
    }

    /**
     * Sends the range form as a urlencoded POST body and returns the hash found in the HTML reply.
     * A reply other than 200 throws ParseException; a reply with no hash throws ImageException.
     */
    private String postBrowseQuery(String startTime, String endTime, String telescope, String resolution, String cadence) throws DownloadException, ParseException, ImageException {
        final HttpsURLConnection con = openConnection("https://sdo.gsfc.nasa.gov/data/aiahmi/browse/", "POST", 60000, 300000);
        con.addRequestProperty("Host", "sdo.gsfc.nasa.gov");
        con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
        con.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        con.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
        con.addRequestProperty("Referer", "https://sdo.gsfc.nasa.gov/data/aiahmi/");
        con.addRequestProperty("Connection", "keep-alive");
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        // Build query string
        final Uri.Builder b = new Uri.Builder();
        b.appendQueryParameter("browseselect","range");
        b.appendQueryParameter("form","rangeform");
        b.appendQueryParameter("start",startTime);
        b.appendQueryParameter("end",endTime);
        b.appendQueryParameter("telescope",telescope);
        b.appendQueryParameter("display","archive"); 
        b.appendQueryParameter("resolution",resolution);
        b.appendQueryParameter("cadence",cadence);
        // Despite its name, hash holds the urlencoded form body, such as
        // browseselect=range&form=rangeform&start=..., with each value escaped by Uri.Builder; it
        // is not the server's hash.
        final String hash = b.build().getEncodedQuery();
        String rc = "";
        try {
            con.connect();
            final OutputStream out = con.getOutputStream();
            final Writer writer = new BufferedWriter(
            new OutputStreamWriter(out, "UTF-8"));
            writer.write(hash);
            writer.flush();
            writer.close();
            out.close();
            // The status is checked before reading, so a reply other than 200 surfaces as
            // ParseException rather than as a read error.
            checkResponseCode(con);

            rc = readResponse(con);
        } catch (IOException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        } finally {
            // Runs on both success and failure; on success the reply has already been read to the
            // end by this point.
            con.disconnect();
        }
        return rc;
    }

    /**
     * Builds an HTTPS connection with the given method and timeouts in milliseconds, turning each
     * of the three setup failures into a logged DownloadException. Input and output are both
     * switched on, and every caller writes a body, empty for GETs, before it reads.
     */
    private HttpsURLConnection openConnection(String urlString, String method, int conTimeout, int timeout) throws DownloadException {
        URL u = null;
        try {
            u = new URL(urlString);
        } catch (MalformedURLException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        final HttpsURLConnection con;
        try {
            con = (HttpsURLConnection) u.openConnection();
        } catch (IOException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        // Each connection gets its own socket factory instance.
        PinnedTlsSocketFactory sslSocketFactory = new PinnedTlsSocketFactory();
        con.setSSLSocketFactory(sslSocketFactory);
        try {
            con.setRequestMethod(method);
        } catch (ProtocolException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setReadTimeout(timeout);
        con.setConnectTimeout(conTimeout);
        return con;
    }

    /**
     * Turns a failure to open the reply stream into ImageException; reading the stream and closing
     * it are left to readHashCode.
     */
    private String readResponse(HttpsURLConnection con) throws ImageException {
        String rc = "";
        try {
            final InputStream in = con.getInputStream();
            rc=readHashCode(in);
        } catch (IOException e) {
            final ImageException ex = new ImageException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        return rc;
    }

    private String readHashCode(InputStream in) throws ImageException {
        String rc = "";
        try {
            // The first 9000 bytes are skipped before the search, so a marker inside them is never
            // found, and the rest of the reply is held in memory.
            IOUtils.skip(in, 9000L);
            final byte[] buf = IOUtils.toByteArray(in);
            
            boolean prefixFound = false;
            // Scans byte by byte for hashPrefix; on a match, the hash runs up to the next single
            // quote. Example: a tail of var myhash = 'ab12'; gives codeStart just past the opening
            // quote, codeLength 4 and the result ab12. A prefix with no closing quote after it is
            // passed over and the scan goes on.
            for (int i = 0; i < buf.length - hashPrefix.length; i++){
                for (int j = 0; j < hashPrefix.length; j++){
                    if (buf[i + j] != hashPrefix[j]) {
                        prefixFound = false;
                        break;
                    }
                    prefixFound = true;
                }
                if (prefixFound){
                    int sufixFound = 0;
                    int codeStart = i + hashPrefix.length;
                    int codeLength = 0;
                    for (int k = codeStart; k < buf.length; k++){
                        if (buf[k] == hashSuffix[0]){
                            sufixFound = 1;
                            break;
                        }
                        codeLength++;
                    }
                    if (sufixFound == 1){
                        rc = new String(buf, codeStart, codeLength);
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            Log.e(logTag, "", e);
        } catch (IOException e) {
            Log.e(logTag, "", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (0 == rc.length()){
            final ImageException ex = new ImageException("HashCode was not found");
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        return rc;
    }

    /**
     * Any status other than 200 becomes ParseException carrying the server's reason phrase, and a
     * failure to read the status does as well.
     */
    private void checkResponseCode(HttpsURLConnection con) throws ParseException {
        final int responseCode;
		final String responseMessage;
        try {
            responseCode = con.getResponseCode();
            responseMessage = con.getResponseMessage();
            
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        }
        if (responseCode != HttpsURLConnection.HTTP_OK){
            throw new ParseException(responseMessage);
        }
    }

    /**
     * Sleeps five seconds before every poll, including the first, and stops once properties.status
     * is the string "1" or five minutes have passed. The deadline is checked only after a poll, so
     * a poll that starts just before it still runs. An interrupted sleep is ignored and polling
     * goes on. Returns the last properties object, whose filepath and filename openImageStream
     * uses.
     */
    private JSONObject waitUntilReady(String hashCode) throws DownloadException, ParseException {
        final long timeNow = System.currentTimeMillis();
        final long expirationTime = timeNow + 5* 60000; // five minutes
        boolean ready = false;
        JSONObject properties = null;
        do {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            properties = checkStatus(hashCode);
            try {
                ready = properties.getString("status").equals("1");
            } catch (JSONException e) {
                final DownloadException ex = new DownloadException(e.getMessage());
                Log.e(logTag, "Error requesting image download file from SDO web site", ex);
                throw ex;
            }
        }
        while (!ready && (System.currentTimeMillis() < expirationTime));
        if (!ready) {
            final DownloadException ex = new DownloadException("Timeout waiting for the the file to become ready to download");
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        return properties;
    }

    /**
     * Writes an empty body, then reads at most 1500 bytes of the JSON reply, stopping early at end
     * of stream. Returns the nested properties object; a reply that fails to parse or has no such
     * object becomes DownloadException.
     */
    private JSONObject checkStatus(String hash) throws DownloadException, ParseException {
        final String url = "https://sdo.gsfc.nasa.gov/data/aiahmi/browse/?browseselect=checkstatus&hash=" + hash + "&display=archive";
        final HttpsURLConnection con = openConnection(url, "GET", 60000, 300000);
        con.addRequestProperty("Host", "sdo.gsfc.nasa.gov");
        con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
        con.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        con.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
        con.addRequestProperty("Referer", "https://sdo.gsfc.nasa.gov/data/aiahmi/");
        con.addRequestProperty("Connection", "keep-alive");
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            con.connect();
            final OutputStream out = con.getOutputStream();
            final Writer writer = new BufferedWriter(
            new OutputStreamWriter(out, "UTF-8"));
            writer.close();
            out.close();
            checkResponseCode(con);

            final InputStream in = con.getInputStream();
            final byte[] buffer = new byte[1500];
            IOUtils.readFully(in, buffer);
            final String responseStr = new String(buffer);
            in.close();
            try {
                final JSONObject jsObj = new JSONObject(responseStr);
                return jsObj.getJSONObject("properties");
            } catch (JSONException e) {
                final DownloadException ex = new DownloadException(e.getMessage());
                Log.e(logTag, "Error requesting image download file from SDO web site", ex);
                throw ex;
            }
            
        } catch (IOException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        finally {
            con.disconnect();
        }
    }

    /**
     * Joins filepath and filename to the assets base exactly as given. On a 200 reply, returns the
     * open body stream without disconnecting, so the stream stays readable, and the caller must
     * close it.
     */
    private InputStream openImageStream(JSONObject fileInfo) throws DownloadException, ParseException, ImageException {
        String filepath = null;
        String filename = null;
        try {
            filepath = fileInfo.getString("filepath");
            filename = fileInfo.getString("filename");
        } catch (JSONException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        final String downloadUrl = "https://sdo.gsfc.nasa.gov/assets" + filepath + filename;
        final HttpsURLConnection con = openConnection(downloadUrl, "GET", 60000, 300000);
        con.addRequestProperty("Host", "sdo.gsfc.nasa.gov");
        con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
        con.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        con.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
        con.addRequestProperty("Referer", "https://sdo.gsfc.nasa.gov/data/aiahmi/");
        con.addRequestProperty("Connection", "keep-alive");
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            con.connect();
            final OutputStream out = con.getOutputStream();
            final Writer writer = new BufferedWriter(
            new OutputStreamWriter(out, "UTF-8"));
            writer.close();
            out.close();
            checkResponseCode(con);

            // Set before the stream is handed out, because the extractors add to bytesDone and
            // report progress against contentLength.
            contentLength = getContentLength(con);
            bytesDone = 0L;
            
            try {
                return con.getInputStream();
            } catch (IOException e) {
                final ImageException ex = new ImageException("Server returned a zero length file");
                Log.e(logTag, "Error requesting image download file from SDO web site", ex);
                throw ex;
            }
            
        } catch (IOException e) {
            final DownloadException ex = new DownloadException(e.getMessage());
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
    }

    private long getContentLength(HttpsURLConnection con) throws ImageException {
        return parseContentLength(con.getHeaderField("Content-Length"));
    }

    /**
     * Example: a header of 2048000 yields 2048000. A missing or empty header, or a value of zero
     * or less, throws ImageException, while a non-numeric value makes Long.valueOf throw
     * NumberFormatException, which is unchecked.
     */
    private long parseContentLength(String contentLengthStr) throws ImageException {
        final long rc;
        if ((null == contentLengthStr)  || (0 == contentLengthStr.length())){
            final ImageException ex = new ImageException("Server returned no content-length headers");
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        rc = Long.valueOf(contentLengthStr);
        if (rc <= 0){
            final ImageException ex = new ImageException("Server returned a zero length file");
            Log.e(logTag, "Error requesting image download file from SDO web site", ex);
            throw ex;
        }
        return rc;
    }

    /**
     * Hands the open archive stream to the extractor for its format and returns that extractor's
     * image count.
     */
    private int extractImages(final ImageSequence sequence, final String destDir, InputStream in, List<ImageTile> missingTiles) throws IOException {
        // Archive format: 0 = gzipped tar, 1 = zip
        switch (0) {
            case 0:
                return extractGzip(sequence, destDir, in, missingTiles);
            case 1:
                return extractZip(sequence, destDir, in, missingTiles);
            default:
                return 0;
        }
    }

    /**
     * Decodes one archive entry from the shared stream, optionally overlays patch tiles,
     * optionally scales, and always writes JPEG at quality 75, whatever the source format.
     * Returns false for an entry that does not decode.
     */
    private boolean saveImage(final String filename, final InputStream decompressedFileStream, List<ImageTile> patchTiles) throws IOException {
        DataOutputStream dos = null;
        try {
            // The output file is created before decoding starts, and the finally block closes it
            // on every path.
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(filename))));
            // Reads from the shared archive stream, which ends at the current entry's boundary.
            final Bitmap bm = BitmapFactory.decodeStream(decompressedFileStream);
            // An entry that is not a decodable image is skipped, and the rest are still saved.
            if (null == bm){
                return false;
            }
            Bitmap patchedBitmap;
            if (null != patchTiles){
                // Bitmaps decoded this way are immutable by default, and setPixels needs a mutable
                // one, so a copy is made first.
                patchedBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                System.gc();
                // Each tile writes columns by rows pixels at its offset, using tile.columns as the
                // row stride. A tile that throws, such as one that runs past the bitmap's edge, is
                // skipped without stopping the others.
                for (final ImageTile tile : patchTiles){
                    try {
                        patchedBitmap.setPixels(tile.pixels, 0, tile.columns, tile.xOffset, tile.yOffset, tile.columns, tile.rows);
                    } catch (Exception e) {}
                }
            } else {
                patchedBitmap = bm;
            }
            Bitmap outputBitmap;
            if (scaled){
                // Scales to a square of targetSize with filtering off; for example, a 1024 source
                // with targetSize 1080 is written as 1080 by 1080.
                outputBitmap = Bitmap.createScaledBitmap(patchedBitmap, targetSize, targetSize, false);
            } else {
                outputBitmap = patchedBitmap;
            }
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 75, dos);
            dos.flush();
        } finally {
            if (null != dos){
                dos.close();
            }
        }
        return true;
    }

    /**
     * Must be set before downloadImages for onProgress to publish anything.
     */
    public void setListener(SunWallpaperEngine.DownloadTask downloadTask){
        listener=downloadTask;
    }
}
