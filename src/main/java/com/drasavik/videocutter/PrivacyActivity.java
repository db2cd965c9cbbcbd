/*
 * Builds its whole view tree in code with no layout resource: a padded TextView holding the policy
 * string is placed inside a ScrollView, which becomes the content view, and the options handler
 * finishes the activity on Up.
 */
package com.drasavik.videocutter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy (R.string.privacy_policy_text) as scrolling text. Opened from the
 * settings screen (SettingsViewActivity, R.id.privacy_policy); Up or back closes it.
 */
public class PrivacyActivity extends AppCompatActivity {
    public TextView policyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_policy);
        // The support action bar can be null, for example under a theme without one, so Up is
        // enabled only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, and the int cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        policyText = new TextView(this);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(R.string.privacy_policy_text);
        // Links in the policy text can be followed.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(policyText);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrives as android.R.id.home; returning true marks it handled, while other items go
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
