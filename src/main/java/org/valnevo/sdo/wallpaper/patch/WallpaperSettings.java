package org.valnevo.sdo.wallpaper.patch;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;

import org.valnevo.sdo.wallpaper.R;

/**
 * Loads and stores the app settings in {@link SharedPreferences}.
 */
public class WallpaperSettings extends BasePreferences
{
   /**
    * Evaluated once at class load; the fallback when no pref_storageLocation is saved.
    */
   final private static String defaultStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

   //The active telescope
   private String telescope;
   private TelescopeSettings telescopeSettings;
   private int downloadRes;
   private int cadence;
   private int displaySpeed;
   private boolean showProgressBar;
   private int progressBarOffset;
   private int updateFrequency;
   private boolean updateWifiOnly;
   private boolean updateNever;
   private boolean eraseTimestamp;
   private boolean notify;
   private String storageLocation;
   private int storageFiles;
   private long storageBytesUsed;
   private int storageReserve;
   private int storageMax;
   private boolean oneTimeData;
   private boolean runOnce;

   /**
    * Construct a new instance.
    *
    * @param preferences Preferences not yet loaded when this constructor completes.
    * @param resources Application constants and default values.
    */
   public WallpaperSettings(SharedPreferences preferences, Resources resources)
   {
      // The superclass opens the editor first, which loadAll needs for its final commit.
      super(preferences, resources);
      // Must run before TelescopeSettings is built: with caching off, getTelescope returns only
      // this cached field.
      loadAll();
      // The TelescopeSettings constructor calls getDownloadRes, so every field must already be
      // loaded.
      telescopeSettings = new TelescopeSettings(preferences, resources, this, this.getTelescope());
   }

   /**
    * Returns the resource ID for the string describing the status of a wallpaper change.
    * <p>
    * Typically used to describe the status in menus, the notifications bar, and the widget.
    *
    * @param tickerCode Code for the status.
    * @return Resource ID, or R.string.ticker_none if the value is unknown.
    */
   public static int tickerResourceFor(int tickerCode)
   {
      int resourceId;
      // Raw codes are grouped first; e.g. code 21 becomes category 11 and then ticker_error.
      int category = statusCategory(tickerCode);
      switch (category)
      {
         // Category 0 covers code -1 and also every unknown code, since statusCategory defaults to
         // 0.
         case 0:  //Never
            resourceId = R.string.ticker_never;
            break;
         case 1:  //Started download
            resourceId = R.string.ticker_download;
            break;
         case 3:  //Finished
            resourceId = R.string.ticker_finish;
            break;
         case 10:  //Soft, hard and fatal errors
         case 11:
         case 12:
            resourceId = R.string.ticker_error;
            break;
         // Only category 2 (code 2) reaches here.
         default:
            resourceId = R.string.ticker_none;
            break;
      }
      return resourceId;
   }

   /**
    * Returns the resource ID for the string describing the result of the final wallpaper change.
    *
    * @param tickerCode Code for the result.
    * @return Resource ID, or R.string.result_noError_finish if the value is unknown.
    */
   public static int resultMessageFor(int tickerCode)
   {
      int resourceId = R.string.result_noError_finish;  //Will be the default if an expected code isn't found
      // Codes group by tens: -1 to 2 no error, 10s soft, 20s hard, 30s fatal, as in
      // statusCategory.
      switch (tickerCode)
      {
         case 0:
            resourceId = R.string.result_noError_finish;
            break;
         case 1:
            resourceId = R.string.result_noError_download;
            break;
         case -1:
            resourceId = R.string.result_noError_never;
            break;
         case 2:
            resourceId = R.string.result_noError_delete;
            break;
         case 11:
            resourceId = R.string.result_softError_noDataConnection;
            break;
         case 10:
            resourceId = R.string.result_softError_noWiFi;
            break;
         case 12:
            resourceId = R.string.result_softError_storageOffline;
            break;
         case 24:
            resourceId = R.string.result_hardError_download_unexpected;
            break;
         case 25:
            resourceId = R.string.result_hardError_delete_unexpected;
            break;
         case 23:
            resourceId = R.string.result_hardError_device_IOError;
            break;
         case 20:
            resourceId = R.string.result_hardError_server_internalError;
            break;
         case 22:
            resourceId = R.string.result_hardError_server_noData;
            break;
         case 21:
            resourceId = R.string.result_hardError_server_IOError;
            break;
         case 31:
            resourceId = R.string.result_fatalError_directoryCreateFailed;
            break;
         case 30:
            resourceId = R.string.result_fatalError_noStorageSpace;
            break;
         case 32:
            resourceId = R.string.result_fatalError_noDownloadAllowed;
            break;
      }
      return resourceId;
   }

   /**
    * Returns the overall category for a status code, such as whether the status code represents an error.
    *
    * @param status Code for the status.
    * @return A status category or zero if the value is unknown.
    */
   public static int statusCategory(int status)
   {
      // Categories: 0 never, 1 download started, 2 code 2 (delete), 3 finished, 10/11/12
      // soft/hard/fatal.
      int category = 0;
      switch (status)
      {
         case -1:
            category = 0;
            break;
         case 0:
            // Categories are not the codes themselves: code 0 (finished) maps to 3, not 0.
            category = 3;
            break;
         case 1:
            category = 1;
            break;
         case 2:
            category = 2;
            break;
         //Soft Error
         case 10:
         case 11:
         case 12:
            category = 10;
            break;
         //Hard Error
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
            category = 11;
            break;
         //Fatal Error: Device or Storage
         case 30:
         case 31:
         case 32:
            category = 12;
            break;
      }
      return category;
   }

   //******************** SETTERS ***********************
   public void setTelescope(String telescope)
   {
      // Updates only the field; nothing is staged, so the change is not saved.
      this.telescope = telescope;
   }

   public void setTelescopeSettings(TelescopeSettings telescopeSettings)
   {
      // Replaces the instance only; no preference is written.
      this.telescopeSettings = telescopeSettings;
   }

   public void setDownloadRes(int downloadRes)
   {
      this.downloadRes = downloadRes;
      // Staged on the shared editor; saved only by commitEdits or the next loadAll commit.
      editor.putInt("pref_downloadRes", downloadRes);
   }

   public void setUpdateWifiOnly(boolean updateWifiOnly)
   {
      this.updateWifiOnly = updateWifiOnly;
      editor.putBoolean("pref_updateWifiOnly", updateWifiOnly);
   }

   public void setUpdateNever(boolean updateNever)
   {
      this.updateNever = updateNever;
      editor.putBoolean("pref_updateNever", updateNever);
   }

   public void setRunOnce(boolean runOnce)
   {
      this.runOnce = runOnce;
      editor.putBoolean("pref_runOnce", runOnce);
   }

   public void setStorageFiles(int storageFiles)
   {
      this.storageFiles = storageFiles;
      editor.putInt("pref_storageFiles", storageFiles);
   }

   public void setOneTimeData(boolean oneTimeData)
   {
      this.oneTimeData = oneTimeData;
      editor.putBoolean("pref_oneTimeData", oneTimeData);
   }

   public void setStorageBytesUsed(long storageBytesUsed)
   {
      this.storageBytesUsed = storageBytesUsed;
      // Stored as a long, so sizes above the int range are kept.
      editor.putLong("pref_storageBytesUsed", storageBytesUsed);
   }

   //******************** GETTERS ***********************
   public String getTelescope()
   {
      // Reads pref_activeTelescope; TelescopeSettings.getTelescope reads a different key,
      // pref_telescope.
      if (caching)
         telescope = preferences.getString("pref_activeTelescope", resources.getString(
         R.string.pref_activeTelescopeValue_default));
      return telescope;
   }

   public TelescopeSettings getTelescopeSettings()
   {
      return telescopeSettings;
   }

   public int getDownloadRes()
   {
      if (caching)
         downloadRes = preferences.getInt("pref_downloadRes", resources.getInteger(
         R.integer.value_downloadRes_default));
      return downloadRes;
   }

   public int getCadence()
   {
      if (caching)
         cadence = preferences.getInt("pref_cadence", resources.getInteger(
         R.integer.pref_cadence_default));
      return cadence;
   }

   public int getDisplaySpeed()
   {
      if (caching)
         displaySpeed = preferences.getInt("pref_displaySpeed", resources.getInteger(
         R.integer.pref_displaySpeed_default));
      return displaySpeed;
   }

   public boolean getShowProgressBar()
   {
      if (caching)
         showProgressBar = preferences.getBoolean("pref_showProgressBar", resources.getBoolean(
         R.bool.pref_showProgressBar_default));
      return showProgressBar;
   }

   public int getProgressBarOffset()
   {
      if (caching)
         progressBarOffset = preferences.getInt("pref_progressBarOffset", resources.getInteger(
         R.integer.pref_progressBarOffset_default));
      return progressBarOffset;
   }

   public int getUpdateFrequency()
   {
      if (caching)
         updateFrequency = preferences.getInt("pref_updateFrequency", resources.getInteger(
         R.integer.pref_updateFrequency_default));
      return updateFrequency;
   }

   public boolean getUpdateWifiOnly()
   {
      if (caching)
         updateWifiOnly = preferences.getBoolean("pref_updateWifiOnly", resources.getBoolean(
         R.bool.pref_updateWifiOnly_default));
      return updateWifiOnly;
   }

   public boolean getUpdateNever()
   {
      if (caching)
         updateNever = preferences.getBoolean("pref_updateNever", resources.getBoolean(
         R.bool.pref_updateNever_default));
      return updateNever;
   }

   public boolean getEraseTimestamp()
   {
      if (caching)
         eraseTimestamp = preferences.getBoolean("pref_eraseTimestamp", resources.getBoolean(
         R.bool.pref_eraseTimestamp_default));
      return eraseTimestamp;
   }

   public boolean getNotify()
   {
      if (caching)
         notify = preferences.getBoolean("pref_notify", resources.getBoolean(
         R.bool.pref_notify_default));
      return notify;
   }

   public String getStorageLocation()
   {
      if (caching)
         storageLocation = preferences.getString("pref_storageLocation", defaultStorageDir);
      return storageLocation;
   }

   public int getStorageFiles()
   {
      if (caching)
         storageFiles = preferences.getInt("pref_storageFiles", 0);
      return storageFiles;
   }

   public long getStorageBytesUsed()
   {
      if (caching)
         storageBytesUsed = preferences.getLong("pref_storageBytesUsed", 0);
      return storageBytesUsed;
   }

   public int getStorageReserve()
   {
      if (caching)
         storageReserve = preferences.getInt("pref_storageReserve", resources.getInteger(
         R.integer.pref_storageReserve_default));
      return storageReserve;
   }

   public int getStorageMax()
   {
      if (caching)
         storageMax = preferences.getInt("pref_storageMax", resources.getInteger(
         R.integer.pref_storageMax_default));
      return storageMax;
   }

   public boolean getOneTimeData()
   {
      if (caching)
         oneTimeData = preferences.getBoolean("pref_oneTimeData", resources.getBoolean(
         R.bool.pref_oneTimeData_default));
      return oneTimeData;
   }

   public boolean getRunOnce()
   {
      if (caching)
         runOnce = preferences.getBoolean("pref_runOnce", resources.getBoolean(
         R.bool.pref_runOnce_default));
      return runOnce;
   }

   /**
    * Read all static preference settings from {@link SharedPreferences} and commit them so they are are saved to the
    * OS.
    * <p>
    * Caching is set to 'false' at the end of this method so subsequent reads of static settings return cached values
    * rather than reading them from SharedPreferences.
    */
   public void loadAll()
   {
      //Load & cache all static preference settings, followed by commit to save them to SharedPreferences
      setCaching(true);
      //
      getVersionCode();
      // Each getter caches its result in a field while caching is on; the return values are
      // ignored. A reload refreshes these fields only: telescopeSettings keeps the instance built
      // for the earlier telescope.
      getTelescope();
      getDownloadRes();
      getCadence();
      getDisplaySpeed();
      getShowProgressBar();
      getProgressBarOffset();
      getUpdateFrequency();
      getUpdateWifiOnly();
      getUpdateNever();
      getEraseTimestamp();
      getNotify();
      getStorageLocation();
      getStorageFiles();
      getStorageBytesUsed();
      getStorageReserve();
      getStorageMax();
      getOneTimeData();
      getRunOnce();
      //
      setCaching(false);
      // The getters stage nothing, so this commit writes only setter edits still pending on the
      // editor.
      editor.commit();
   }
}
