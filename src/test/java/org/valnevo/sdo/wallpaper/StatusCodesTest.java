/*
 * Checks WallpaperSettings' static mapping of result codes to a category, a ticker string and a
 * result message.
 */
package org.valnevo.sdo.wallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;

/** WallpaperSettings' status codes: their categories, tickers and messages. */
@RunWith(RobolectricTestRunner.class)
public class StatusCodesTest {

    @Test
    public void codesGroupIntoCategories() {
        // Pairs of {code, category}: 1 and 2 keep their value, 0 maps to 3, 10 and 12 to 10, 20
        // and 25 to 11, 30 and 32 to 12, and -1 and the unknown 99 to 0.
        int[][] expected = {{-1, 0}, {0, 3}, {1, 1}, {2, 2}, {10, 10}, {12, 10}, {20, 11}, {25, 11}, {30, 12}, {32, 12}, {99, 0}};
        for (int[] pair : expected) {
            assertEquals("code " + pair[0], pair[1], WallpaperSettings.statusCategory(pair[0]));
        }
    }

    @Test
    public void tickersFollowTheCategory() {
        assertEquals(R.string.ticker_never, WallpaperSettings.tickerResourceFor(-1));
        assertEquals(R.string.ticker_download, WallpaperSettings.tickerResourceFor(1));
        assertEquals(R.string.ticker_none, WallpaperSettings.tickerResourceFor(2));
        assertEquals(R.string.ticker_finish, WallpaperSettings.tickerResourceFor(0));
        // One code from each error group, 11, 21 and 31, gives the same error ticker.
        assertEquals(R.string.ticker_error, WallpaperSettings.tickerResourceFor(11));
        assertEquals(R.string.ticker_error, WallpaperSettings.tickerResourceFor(21));
        assertEquals(R.string.ticker_error, WallpaperSettings.tickerResourceFor(31));
    }

    @Test
    public void eachCodeHasItsMessageAndUnknownOnesTheFinishMessage() {
        // Codes inside one category still get their own message: 10 and 12 differ, as do 20 and
        // 21.
        assertEquals(R.string.result_softError_noWiFi, WallpaperSettings.resultMessageFor(10));
        assertEquals(R.string.result_softError_storageOffline, WallpaperSettings.resultMessageFor(12));
        assertEquals(R.string.result_hardError_server_internalError, WallpaperSettings.resultMessageFor(20));
        assertEquals(R.string.result_hardError_server_IOError, WallpaperSettings.resultMessageFor(21));
        assertEquals(R.string.result_fatalError_noStorageSpace, WallpaperSettings.resultMessageFor(30));
        assertEquals(R.string.result_noError_finish, WallpaperSettings.resultMessageFor(0));
        // An unknown code such as 99 falls back to the message for 0.
        assertEquals(R.string.result_noError_finish, WallpaperSettings.resultMessageFor(99));
    }
}
