/*
 * Settings screen with a toolbar up button, three buttons handled by one onClick, a gallery-sync
 * checkbox and a spinner of save folders filled by SaveFolderDialog. The chosen folder is written
 * to AppPrefs when the activity is destroyed. The folder list is filled again after a granted
 * permission result for request code 3.
 */
package com.drasavik.videocutter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.download.AppUtils;
import app.download.SaveFolderDialog;
import app.media.Analytics;
import app.media.AppPrefs;
import app.media.GallerySyncToggleListener;

public class SettingsViewActivity extends AppCompatActivity implements View.OnClickListener {
    public SaveFolderDialog locationPicker;
    public Spinner locationSpinner;

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The one listener for the three buttons registered in onCreate, dispatched by view id.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.rate_us) {
            AppUtils.openStore(this);
            Analytics.instance.tracker.logEvent("settings_password_clicked", null);
        } else if (view.getId() == R.id.privacy_policy) {
            startActivity(new Intent(this, PrivacyActivity.class));
        } else if (view.getId() == R.id.edit_location) {
            locationPicker.showRenameDialog(this);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.setting_view);
        setSupportActionBar((Toolbar) findViewById(R.id.set_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.rate_us).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.edit_location).setOnClickListener(this);

        CheckBox syncCheck = (CheckBox) findViewById(R.id.sync_checkbox);
        // The checkbox starts from the stored setting, and changes go to
        // GallerySyncToggleListener.
        syncCheck.setChecked(AppPrefs.isGallerySyncEnabled());
        syncCheck.setOnCheckedChangeListener(new GallerySyncToggleListener(this));

        locationPicker = new SaveFolderDialog();
        locationSpinner = (Spinner) findViewById(R.id.location_spinner);
        // locationPicker and locationSpinner are set here, before any click, permission result or
        // onDestroy uses them.
        locationPicker.populateFolders(this, locationSpinner);
    }

    public void onDestroy() {
        // The selection must be a String. An empty spinner gives null, and the saved folder is
        // then left unchanged.
        Object object = locationSpinner.getSelectedItem();
        if (object != null) {
            AppPrefs.setSaveFolder((String) object);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, and the item is still passed to the superclass afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        // Only the first grant result is checked, and any other request code is ignored.
        if (requestCode == 3 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            locationPicker.populateFolders(this, locationSpinner);
        }
    }
}
