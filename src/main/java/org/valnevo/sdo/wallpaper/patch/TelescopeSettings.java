/*
 * Keeps one telescope's update history, storage estimates and download defaults in
 * SharedPreferences, with each key prefixed by the telescope value and an asterisk. The
 * constructor opens an editor through the base class, caches the telescope name and value tables,
 * and runs loadAll to read each value into its field. It then runs initDefaults, which overwrites
 * the file tag, FPH and average image size from resource tables and commits. Getters read
 * SharedPreferences only while caching is on and otherwise return the field. Setters change the
 * field and stage the key on the shared editor, so nothing is saved until a commit.
 */
package org.valnevo.sdo.wallpaper.patch;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import org.valnevo.sdo.wallpaper.R;

/**
 * Loads and stores the settings of one telescope in {@link SharedPreferences}.
 */
public class TelescopeSettings extends BasePreferences
{
   /**
    * Static, so every instance shares these two arrays and each new instance reloads them from
    * resources; entries at the same index describe the same telescope.
    */
   private static String[] telescopeNames;
   private static String[] telescopeValues;

   //Values updated with update results
   private long lastUpdateMS;
   private String lastUpdateUTC;
   private String lastUpdateLocal;
   //
   private int filesAdded;
   private int filesRemoved;
   private int lastAttemptResult;
   private long lastAttemptMS;
   private String lastAttemptUTC;
   private String lastAttemptLocal;
   private String firstFileName;
   private String lastFileName;
   private String fileTag;
   //Set from the resource tables by TelescopeSettings.initDefaults()
   private int avgImageSize;
   /**
    * Unlike the other values here, this is read from an app-wide key that has no telescope prefix.
    */
   private int historyHours;
   private int fph;
   private long estStorageBytesUsed;

   private int estStorageFiles;
   //Convenience instances of other settings patches
   private String telescope;
   /**
    * Read only by initDefaults to pick the average image size table, so it has to be assigned
    * before initDefaults runs in the constructor.
    */
   private WallpaperSettings wallpaperSettings;

   /**
    * Constructs a new instance.
    *
    * @param preferences Preferences not yet loaded when this constructor completes.
    * @param resources Application constants and default values.
    * @param wallpaperSettings Application settings stored in {@link SharedPreferences}.
    * @param telescope Values for this telescope are initialized in this instance
    */
   public TelescopeSettings(SharedPreferences preferences, Resources resources, WallpaperSettings wallpaperSettings,
   String telescope)
   {
      // Opens the editor that every setter stages into and that loadAll and initDefaults commit.
      super(preferences, resources);
      this.wallpaperSettings = wallpaperSettings;
      this.telescope = telescope;

      //Cache entry and value arrays that are used repeatedly as reference tables
      telescopeNames = resources.getStringArray(R.array.telescope_entries);
      telescopeValues = resources.getStringArray(R.array.telescope_entryValues);

      // initDefaults runs after loadAll, so the resource table values replace what loadAll read
      // for the file tag, FPH and, when the download resolution is known, the average image size.
      loadAll();
      initDefaults();  //Sets defaults for the telescope
   }

   //------------------------------------------------------------------------------------------
   //---------------------------------------- SETTERS -----------------------------------------
   //------------------------------------------------------------------------------------------

   public void setLastUpdateUTC(String lastUpdateUTC)
   {
      this.lastUpdateUTC = lastUpdateUTC;
      // Keys join the telescope value and the setting name; for a telescope value "abc" this
      // writes "abc*pref_lastUpdateUTC". The value is only staged on the editor until a commit.
      editor.putString(telescope + "*pref_lastUpdateUTC", lastUpdateUTC);
   }

   public void setLastUpdateLocal(String lastUpdateLocal)
   {
      this.lastUpdateLocal = lastUpdateLocal;
      editor.putString(telescope + "*pref_lastUpdateLocal", lastUpdateLocal);
   }

   public void setFilesAdded(int filesAdded)
   {
      this.filesAdded = filesAdded;
      editor.putInt(telescope + "*pref_lastUpdateFilesAdded", filesAdded);
   }

   public void setFilesRemoved(int filesRemoved)
   {
      this.filesRemoved = filesRemoved;
      editor.putInt(telescope + "*pref_lastUpdateFilesRemoved", filesRemoved);
   }

   public void setLastAttemptResult(int lastAttemptResult)
   {
      this.lastAttemptResult = lastAttemptResult;
      editor.putInt(telescope + "*pref_lastAttemptResult", lastAttemptResult);
   }

   public void setLastAttemptMS(long lastAttemptMS)
   {
      this.lastAttemptMS = lastAttemptMS;
      editor.putLong(telescope + "*pref_lastAttemptMS", lastAttemptMS);
   }

   public void setLastAttemptUTC(String lastAttemptUTC)
   {
      this.lastAttemptUTC = lastAttemptUTC;
      editor.putString(telescope + "*pref_lastAttemptUTC", lastAttemptUTC);
   }

   public void setLastAttemptLocal(String lastAttemptLocal)
   {
      this.lastAttemptLocal = lastAttemptLocal;
      editor.putString(telescope + "*pref_lastAttemptLocal", lastAttemptLocal);
   }

   public void setLastUpdateMS(long lastUpdateMS)
   {
      this.lastUpdateMS = lastUpdateMS;
      editor.putLong(telescope + "*pref_lastUpdateMS", lastUpdateMS);
   }

   public void setEstStorageFiles(int estStorageFiles)
   {
      this.estStorageFiles = estStorageFiles;
      editor.putInt(telescope + "*pref_estStorageFiles", estStorageFiles);
   }

   /**
    * The field changes at once, but other readers of SharedPreferences see the new value only
    * after commitEdits or another commit.
    */
   public void setEstStorageBytesUsed(long estStorageBytesUsed)
   {
      this.estStorageBytesUsed = estStorageBytesUsed;
      editor.putLong(telescope + "*pref_estStorageBytesUsed", estStorageBytesUsed);
   }

   public void setFph(int fph)
   {
      this.fph = fph;
      editor.putInt(telescope + "*pref_fph", fph);
   }

   public void setFileTag(String fileTag)
   {
      this.fileTag = fileTag;
      editor.putString(telescope + "*pref_fileTag", fileTag);
   }

   public void setAvgImageSize(int avgImageSize)
   {
      this.avgImageSize = avgImageSize;
      editor.putInt(telescope + "*pref_avgImageSize", avgImageSize);
   }

   //------------------------------------------------------------------------------------------
   //---------------------------------------- GETTERS -----------------------------------------
   //------------------------------------------------------------------------------------------
   public long getLastUpdateMS()
   {
      // Each getter reads SharedPreferences only while caching is true; otherwise it returns the
      // value last loaded or set, and an absent key gives 0 here.
      if (caching)
         lastUpdateMS = preferences.getLong(telescope + "*pref_lastUpdateMS", 0);
      return lastUpdateMS;
   }

   public String getLastUpdateUTC()
   {
      if (caching)
         lastUpdateUTC = preferences.getString(telescope + "*pref_lastUpdateUTC", "");
      return lastUpdateUTC;
   }

   public String getLastUpdateLocal()
   {
      if (caching)
         lastUpdateLocal = preferences.getString(telescope + "*pref_lastUpdateLocal", "");
      return lastUpdateLocal;
   }

   public int getFilesAdded()
   {
      if (caching)
         filesAdded = preferences.getInt(telescope + "*pref_lastUpdateFilesAdded", 0);
      return filesAdded;
   }

   public int getFilesRemoved()
   {
      if (caching)
         filesRemoved = preferences.getInt(telescope + "*pref_lastUpdateFilesRemoved", 0);
      return filesRemoved;
   }

   public int getLastAttemptResult()
   {
      // An absent result reads as -1, the code that WallpaperSettings.resultMessageFor maps to
      // result_noError_never.
      if (caching)
         lastAttemptResult = preferences.getInt(telescope + "*pref_lastAttemptResult", -1);
      return lastAttemptResult;
   }

   public long getLastAttemptMS()
   {
      if (caching)
         lastAttemptMS = preferences.getLong(telescope + "*pref_lastAttemptMS", 0);
      return lastAttemptMS;
   }

   public String getLastAttemptUTC()
   {
      if (caching)
         lastAttemptUTC = preferences.getString(telescope + "*pref_lastAttemptUTC", "");
      return lastAttemptUTC;
   }

   public String getLastAttemptLocal()
   {
      if (caching)
         lastAttemptLocal = preferences.getString(telescope + "*pref_lastAttemptLocal", "");
      return lastAttemptLocal;
   }

   public String getFirstFileName()
   {
      if (caching)
         firstFileName = preferences.getString(telescope + "*pref_firstFileName", "");
      return firstFileName;
   }

   public String getLastFileName()
   {
      if (caching)
         lastFileName = preferences.getString(telescope + "*pref_lastFileName", "");
      return lastFileName;
   }

   public int getEstStorageFiles()
   {
      if (caching)
         estStorageFiles = preferences.getInt(telescope + "*pref_estStorageFiles", 0);
      return estStorageFiles;
   }

   public long getEstStorageBytesUsed()
   {
      if (caching)
         estStorageBytesUsed = preferences.getLong(telescope + "*pref_estStorageBytesUsed", 0);
      return estStorageBytesUsed;
   }

   public int getHistoryHours()
   {
      // The key has no telescope prefix, so all telescopes share one history length; the resource
      // default applies when it is absent.
      if (caching)
         historyHours = preferences.getInt("pref_historyHours", resources.getInteger(
         R.integer.pref_historyHours_default));
      return historyHours;
   }

   public int getFph()
   {
      // When no per-telescope value is stored, this falls back to the resource default.
      if (caching)
         fph = preferences.getInt(telescope + "*pref_fph", resources.getInteger(
         R.integer.value_fph_default));
      return fph;
   }

   public int getAvgImageSize()
   {
      if (caching)
         avgImageSize = preferences.getInt(telescope + "*pref_avgImageSize", resources.getInteger(
         R.integer.value_avgImageSize_default));
      return avgImageSize;
   }

   public String getFileTag()
   {
      if (caching)
         fileTag = preferences.getString(telescope + "*pref_fileTag", resources.getString(
         R.string.value_fileTag_default));
      return fileTag;
   }

   public String getTelescope()
   {
      // This reads an app-level key into the field that builds every prefixed key, so a call made
      // while caching is on changes which telescope later reads and writes use.
      if (caching)
         telescope = preferences.getString("pref_telescope", resources.getString(
         R.string.pref_activeTelescopeValue_default));
      return telescope;
   }

   /**
    * Returns the display name of this telescope.
    *
    * @return Name of the telescope, or an empty string if it isn't listed.
    */
   public String getTelescopeName()
   {
      // If no entry matches, the result stays empty. The match is exact and case-sensitive, unlike
      // the case-insensitive search in initDefaults.
      String telescopeName = "";
      for (int i = 0; i < telescopeValues.length; ++i)
      {
         if (telescopeValues[i].equals(telescope))
         {
            telescopeName = telescopeNames[i];
            break;
         }
      }
      return telescopeName;
   }

   //------------------------------------------------------------------------------------------
   //----------------------------------- SERIALIZATION ----------------------------------------
   //------------------------------------------------------------------------------------------
   /**
    * Read all static local-only preference settings from {@link SharedPreferences} and commit them so they are are
    * saved to the OS.
    * <p>
    * Caching is set to 'false' at the end of this method so subsequent reads of static settings return cached values
    * rather than reading them from SharedPreferences.
    */
   public void loadAll()
   {
      //Load & cache all static preference settings, followed by commit to save them to SharedPreferences
      setCaching(true);
      //
      getFileTag();
      getFph();
      getAvgImageSize();
      getEstStorageFiles();
      getEstStorageBytesUsed();
      getHistoryHours();
      getLastUpdateMS();
      getLastUpdateUTC();
      getLastUpdateLocal();
      getFilesAdded();
      getFilesRemoved();
      getLastAttemptResult();
      getLastAttemptMS();
      getLastAttemptUTC();
      getLastAttemptLocal();
      getFirstFileName();
      getLastFileName();
      //
      setCaching(false);
      // This commits everything staged on the shared editor, including setter calls made before
      // loadAll.
      editor.commit();
   }

   //------------------------------------------------------------------------------------------
   //------------------------------- INITIALIZATION METHOD ------------------------------------
   //------------------------------------------------------------------------------------------
   /**
    * Sets the default file tag, FPH and average image size for the telescope from the resource tables, using the
    * first listed telescope when this one isn't found.
    */
   public void initDefaults()
   {
      //Match a telescope to its default preference settings
      int defaultsIndex = 0;
      // defaultsIndex counts the entries passed before a match. For values {"a","b","c"} and
      // telescope "B", the loop breaks with index 1; with no match it ends equal to the length, 3.
      String[] values = resources.getStringArray(R.array.telescope_entryValues);
      for (String currentValue : values)
      {
         if (currentValue.equalsIgnoreCase(telescope))
            break;
         ++defaultsIndex;
      }
      // An index past the end means no match, so the first listed telescope's defaults are used.
      if (defaultsIndex >= resources.getStringArray(R.array.telescope_entryValues).length)
      {
         Log.e(LOG_TAG, "Could not load default settings for telescope " + telescope + " using default telescope " +
         resources.getStringArray(R.array.telescope_entryValues)[0]);
         defaultsIndex = 0;
      }

      //Load default telescope settings by matching the index of its name in the static array
      setFileTag(resources.getStringArray(R.array.telescope_file_tags)[defaultsIndex]);
      // These resource arrays are read by the same index as telescope_entryValues, so each needs
      // at least defaultsIndex + 1 entries.
      setFph(resources.getIntArray(R.array.telescope_fph)[defaultsIndex]);
      final int downloadRes = wallpaperSettings.getDownloadRes();
      // A download resolution other than 512, 1024, 2048 or 4096 matches no branch, so the average
      // image size keeps the value loadAll read.
      if (downloadRes == 512)
      {
         setAvgImageSize(resources.getIntArray(R.array.telescope_avg_image_size_512)[defaultsIndex]);
      }
      else if (downloadRes == 1024)
      {
         setAvgImageSize(resources.getIntArray(R.array.telescope_avg_image_size_1024)[defaultsIndex]);
      }
      else if (downloadRes == 2048)
      {
         setAvgImageSize(resources.getIntArray(R.array.telescope_avg_image_size_2084)[defaultsIndex]);
      }
      else if (downloadRes == 4096)
      {
         setAvgImageSize(resources.getIntArray(R.array.telescope_avg_image_size_4096)[defaultsIndex]);
      }

      // Saves the staged defaults, so a later loadAll reads them back from SharedPreferences.
      editor.commit();
   }
}
