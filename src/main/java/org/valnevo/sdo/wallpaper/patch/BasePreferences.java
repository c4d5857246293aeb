package org.valnevo.sdo.wallpaper.patch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import org.valnevo.sdo.wallpaper.R;

/**
 * Base class for {@link WallpaperSettings} and {@link TelescopeSettings}. Wraps the {@link SharedPreferences}
 * object to provide access to the the collection of application setting values.
 * <p>
 * Settings that are loaded or updated through an editing session can then be committed so they are saved to the OS.
 */
public class BasePreferences
{
   private static final String NAME = BasePreferences.class.getSimpleName();
   protected static final String LOG_TAG = "SDO:" + NAME;
   //
   protected SharedPreferences preferences = null;
   /**
    * One editor is shared by every setter; writes stay pending until commitEdits or a loadAll
    * commit.
    */
   protected SharedPreferences.Editor editor = null;
   protected Resources resources = null;
   /**
    * When true, getters re-read SharedPreferences; when false they return the field from the last
    * cached read or setter.
    */
   protected boolean caching = false;
   //
   private int versionCode;

   /**
    * Constructs a new instance.
    *
    * @param preferences Preferences not yet loaded when this constructor completes.
    * @param resources Application constants and default values.
    */
   public BasePreferences(SharedPreferences preferences, Resources resources)
   {
      this.preferences = preferences;
      this.resources = resources;
      // Opened here so setters work straight after construction and loadAll can commit.
      startEditing();
   }

   /**
    * Upgrade preference settings on first launch from each new version when the app package version number increments.
    *
    * @param context Context with package manager used to read the app version number
    * @param preferences Preferences holding the previously saved version code.
    */
   public static void upgradeIfNeeded(Context context, SharedPreferences preferences)
   {
      //Read the installed version code, staying 0 if the package can't be found
      int newVersionCode = 0;
      try
      {
         // Flag 0 asks for no extra package details; only versionCode is needed.
         PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         newVersionCode = pInfo.versionCode;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         //Should never occur
      }
      // Must match the key written below and read in getVersionCode, or the upgrade would run on
      // every launch.
      int oldVersionCode = preferences.getInt("pref_vesionCode", 0);

      //Apply settings from new version when code has changed (true=replaceExisting)
      if (newVersionCode > oldVersionCode)
      {
         Log.i(LOG_TAG, "Performing upgrade from version " + oldVersionCode + " to version " + newVersionCode);
         // True makes the XML defaults be read again, so keys new in this version get values;
         // stored values stay in place.
         PreferenceManager.setDefaultValues(context, R.xml.settings_fragment, true);
         SharedPreferences.Editor editor = preferences.edit();
         editor.putInt("pref_vesionCode", newVersionCode);
         // commit writes synchronously, so the new code is stored before any later launch check.
         editor.commit();
      }
      else
      {
         // With false, defaults are applied only if they were never applied before, which still
         // covers a fresh install.
         PreferenceManager.setDefaultValues(context, R.xml.settings_fragment, false);
      }
   }

   /**
    * Open a new editing session for writing preference settings. Required before saving.
    */
   public void startEditing()
   {
      // Replaces the current editor; edits staged on the old one are lost unless committed first.
      editor = preferences.edit();
   }

   /**
    * Load all preference settings each time they are read.
    */
   public void setCaching(boolean caching)
   {
      this.caching = caching;
   }

   /**
    * Commit changed settings to the OS.
    */
   public void commitEdits()
   {
      // Synchronous write that blocks the calling thread until done.
      editor.commit();
   }

   /**
    * Read or get the version code.
    *
    * @return version code
    */
   public int getVersionCode()
   {
      // With caching off this returns the value from the last cached read, or 0 if there was none.
      if (caching)
         versionCode = preferences.getInt("pref_vesionCode", 0);
      return versionCode;
   }
}
