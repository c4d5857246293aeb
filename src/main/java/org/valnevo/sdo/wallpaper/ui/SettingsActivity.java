/*
 * Hosts the user-editable settings screen: onCreate sets the layout, title and action-bar logo,
 * adds a SettingsFragment into the settings container only on first creation, and wires the OK
 * button to finish the activity.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.valnevo.sdo.wallpaper.R;

/**
 * Host the ui components that manage the user editable wallpaper settings.
 */

public class SettingsActivity extends AppCompatActivity {
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle(R.string.pref_title);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // On re-creation the fragment manager restores the fragment added earlier, so adding
        // another here would stack a duplicate on top of it.
        if(savedInstanceState==null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The layout must contain the settings_fragment container for the fragment to be
            // placed.
            transaction.add(R.id.settings_fragment, fragment);
            transaction.commit();
        }
        /*
         * Find and manage the OK button
         */
        okButton = (Button) findViewById(R.id.settings_okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing just closes the screen and returns to the launching activity.
                finish();
            }
        });
    }
}
