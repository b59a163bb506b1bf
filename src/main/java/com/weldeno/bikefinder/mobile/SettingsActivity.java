/*
 * Settings screen. It gives the recents entry the same label, icon and color that MainActivity
 * uses, shows a toolbar with an up arrow, and puts a SettingsFragment into content_layout through
 * the platform fragment manager instead of the support one.
 */
package com.weldeno.bikefinder.mobile;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.weldeno.bikefinder.R;

public class SettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_bike);

        // TaskDescription needs API 21; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDesc
                    = new ActivityManager.TaskDescription(
                    this.getString(R.string.app_name),
                    bitmap,
                    ContextCompat.getColor(this, R.color.citiPrimaryDark));
            setTaskDescription(taskDesc);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The call is made only when getSupportActionBar() returns non-null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // replace removes whatever fragment is already in content_layout, so running onCreate
        // again swaps in a fresh SettingsFragment instead of stacking a second one.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_layout, new SettingsFragment())
                .commit();
    }
}
