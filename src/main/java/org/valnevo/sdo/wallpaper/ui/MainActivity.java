package org.valnevo.sdo.wallpaper.ui;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.SDO_WallpaperService;
import org.valnevo.sdo.wallpaper.SunWallpaperEngine;
import org.valnevo.sdo.wallpaper.component.ZoomPanSurfaceView;
import org.valnevo.sdo.wallpaper.patch.TelescopeSettings;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;

/**
 *
 * Create a browser for the wallpaper animation sequence. The
 * ui elements include:
 * <pre>
 * <ol>
 * <li>A view to show the sun image</li>
 * <li>A progress bar surface drawn on top of it</li>
 * </ol>
 * </pre>
 *
 * The following user controls manage the animation:
 * <pre>
 * <ol>
 * <li>First image</li>
 * <li>Fast rewind speed</li>
 * <li>Rewind</li>
 * <li>Stop</li>
 * <li>Normal playback speed</li>
 * <li>Fast forward speed</li>
 * <li>Last image</li>
 * </ol>
 * </pre>
 *
 * The app menu manages these functions:
 * <pre>
 * <ol>
 * <li>Launch the About activity</li>
 * <li>Launch the help browser</li>
 * <li>Open the app's store page for rating</li>
 * <li>Launch the Settings Activity</li>
 * <li>Launch the wallpaper chooser</li>
 * </ol>
 * </pre>
 */
public class MainActivity extends AppCompatActivity {
    /*
     * An identifier string used as the log tag and to identify
     * the site of log messages
     */
    static final private String TAG = MainActivity.class.getSimpleName();
    static final private String LOG_TAG = "SDO:"+TAG;
    // Objects to manage the current wallpaper information
    private SharedPreferences preferences;
    private WallpaperSettings settings;
    private TelescopeSettings status;
    private SunWallpaperEngine playback;
    // Views and other objects to manage animation
    private ZoomPanSurfaceView sunView;
    private SurfaceView progressView;
    private Button browserFirstButton;
    private Button browserFastRevButton;
    private Button browserRevButton;
    private Button browserStopButton;
    private Button browserFwdButton;
    private Button browserFastFwdButton;
    private Button browserLastButton;
    private MenuItem showWallpaperItem;
    private SurfaceHolder.Callback sunCallback;
    private SurfaceHolder.Callback progressCallback;
    private boolean running = false;

    private void startSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }

    private void startHelp() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(helpIntent);
    }

    private void startAbout() {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(aboutIntent);
    }

    /**
     * Every ".debug" in the package name is removed, not only a trailing one, e.g. "a.b.debug"
     * becomes "a.b".
     */
    private void rateApp() {
        // Strip off the "debug" from the package name so that we can rate the app in the Play store
        String targetPackage = getPackageName().replace(".debug", "");
        Uri uri = Uri.parse("market://details?id=" + targetPackage);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, this.getText(R.string.action_rate_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If this wallpaper is not set yet, the user is sent to the live wallpaper picker. On API 16
     * and later it opens directly on SDO_WallpaperService; older versions only offer the general
     * chooser. If it is already set, a general set-wallpaper chooser is offered.
     */
    private void chooseWallpaper() {
        Intent pickWallpaperIntent;
        if(!SetupActivity.isWallpaperSet(this)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pickWallpaperIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                pickWallpaperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, SDO_WallpaperService.class));
            } else {
                pickWallpaperIntent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            }
        } else {
            Intent intent  = new Intent(Intent.ACTION_SET_WALLPAPER);
            pickWallpaperIntent = Intent.createChooser(intent, getString(R.string.action_wallpaper_chooser));
        }
        this.startActivity(pickWallpaperIntent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        /*
         * Get the default SharedPreferences instance from the base context.
         */
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        // Assign callbacks for the transport buttons
        browserFirstButton = (Button) this.findViewById(R.id.browser_first_button);
        // Each transport button calls playback, which is only assigned later in this method. The
        // listeners are safe only because clicks cannot arrive before onCreate returns.
        browserFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before the jump. The frame and the progress bar are then redrawn
                // here, because the stopped animation will not draw them.
                playback.stopDrawing();
                playback.pauseImageCache();
                playback.redrawSurface();
                playback.drawProgress();
            }
        });
        browserFastRevButton = (Button) this.findViewById(R.id.browser_fast_rev_button);
        browserFastRevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startDrawing arguments as these buttons use them: the first is 0 forward or 1
                // reverse, the second is 0 normal or 1 fast.
                playback.startDrawing(1,1);
            }
        });
        browserRevButton= (Button) this.findViewById(R.id.browser_rev_button);
        browserRevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playback.startDrawing(1,0);
            }
        });
        browserStopButton= (Button) this.findViewById(R.id.browser_stop_button);
        browserStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playback.stopDrawing();
                // Stop halts playback and keeps the frame currently shown, unlike First and Last,
                // which also move.
                playback.clearZoomView();
            }
        });
        browserFwdButton= (Button) this.findViewById(R.id.browser_fwd_button);
        browserFwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playback.startDrawing(0,0);
            }
        });
        browserFastFwdButton= (Button) this.findViewById(R.id.browser_fast_fwd_button);
        browserFastFwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playback.startDrawing(0,1);
            }
        });
        browserLastButton= (Button) this.findViewById(R.id.browser_last_button);
        browserLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playback.stopDrawing();
                playback.resumeImageCache();
                playback.redrawSurface();
                playback.drawProgress();
            }
        });
        /*
         * Assign callbacks for the surface that contains the sun image
         */
        sunView = (ZoomPanSurfaceView) this.findViewById(R.id.browser_sunView);
        progressView = (SurfaceView) this.findViewById(R.id.browser_progressBar);
        /*
         * Use setZOrderOnTop(true), which puts the surface on top of its window.
         */
        progressView.setZOrderOnTop(true);
        progressView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Create an animation engine to manage playback with the sun image view
        playback=new SunWallpaperEngine(this, sunView.getHolder(), false, sunView, progressView);

        // These callbacks are only built here. They are attached in onResume and removed in
        // onPause, so surface events reach the engine only while the activity is resumed.
        sunCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                playback.onSurfaceChanged(holder, format, width, height);
                // The frame is redrawn after every size or format change so the image matches the
                // new surface dimensions.
                playback.redrawSurface();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                playback.updateSurfaceSize(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                playback.onSurfaceDestroyed(holder);
            }
        };

        progressCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The progress bar is redrawn whenever its surface changes. Its create and destroy
                // events need no work.
                playback.drawProgress();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // showWallpaperItem stays null until the menu is created, which is why onResume checks it
        // before use.
        showWallpaperItem = menu.findItem(R.id.action_show_wallpaper);
        if(SetupActivity.isWallpaperSet(this)) {
            showWallpaperItem.setChecked(true);
        } else {
            showWallpaperItem.setChecked(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_show_about:
                startAbout();
                break;
            case R.id.action_show_help:
                startHelp();
                break;
            case R.id.action_show_rate:
                rateApp();
                break;
            case R.id.action_show_settings:
                startSettings();
                break;
            case R.id.action_show_wallpaper:
                chooseWallpaper();
                break;
        }
        // Handled items still reach the superclass, and its return value is reported instead of
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /*
         * Remove the surface and progress callbacks
         */
        sunView.getHolder().removeCallback(sunCallback);
        progressView.getHolder().removeCallback(progressCallback);
        /*
         * Hide the engine and cancel its notification when the app is paused
         */
        playback.setVisible(false);
        playback.cancelNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
         * Connect the surface and progress callbacks
         */
        sunView.getHolder().addCallback(sunCallback);
        progressView.getHolder().addCallback(progressCallback);
        playback.setVisible(true);
        /*
         * Create a wallpaper settings object to manage the current wallpaper settings and
         * a status object to manage the telescope download
         */
        settings = new WallpaperSettings(preferences, this.getResources());
        status = settings.getTelescopeSettings();
        /*
         * Mark the active download and wallpaper appropriately
         */
        settings.setCaching(true);
        status.setCaching(true);
        /*
         * Set the text showing the telescope choice in the app title
         */
        this.setTitle(status.getTelescopeName());
        /*
         * Redraw the current frame and the progress bar
         */
        playback.redrawSurface();
        playback.drawProgress();

        // Update the state of the wallpaper checkmark
        if(showWallpaperItem!=null) {
            if (SetupActivity.isWallpaperSet(this)) {
                showWallpaperItem.setChecked(true);
            } else {
                showWallpaperItem.setChecked(false);
            }
        }
    }

    @Override
    protected void onStart() {
        // Most wallpaper engine work starts in onResume, not here.
        super.onStart();
    /*
     * This mainly sets up the ui; most of the wallpaper engine work doesn't begin
     * until the app is resumed.
     */
    }
}
