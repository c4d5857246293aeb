/*
 * Shows the about screen with the installed app's version: onCreate inflates the layout, sets the
 * title and action-bar logo, reads the version name from the PackageManager, formats it into the
 * version text view, and makes the OK button close the activity.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.valnevo.sdo.wallpaper.R;

public class AboutActivity extends AppCompatActivity {
    /**
     * The app's log tag.
     */
    static final private String TAG =AboutActivity.class.getSimpleName();
    /*
     * String used for consistent logging  TAG.
     */
    static final private String LOG_TAG = "SDO:"+TAG;
    private TextView versionView;
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_holder);
        setTitle(R.string.about_title);

        // These calls dereference the support action bar directly, so the activity's theme must
        // provide one or onCreate throws a NullPointerException.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Find out the current version
        String version = "Version missing???";
        try {
            // Looks up this app's own package; if that throws NameNotFoundException, the catch is
            // empty and the placeholder string set above is what gets shown.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Update the text view with the version name
        String versionText = String.format(getString(R.string.about_sdo_version),version);
        // Lookup must come after setContentView, since before the layout is inflated findViewById
        // returns null.
        versionView = (TextView) this.findViewById(R.id.about_sdo_versionTextView);
        versionView.setText(versionText);

        okButton = (Button) findViewById(R.id.about_okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns to whichever screen launched it.
                finish();
            }
        });
    }
}
