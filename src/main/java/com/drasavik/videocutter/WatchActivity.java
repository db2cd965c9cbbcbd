/*
 * Shows one VideoPlayerFragment filling the content area and passes it the intent's "path" extra
 * as a string argument.
 */
package com.drasavik.videocutter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.AppUtils;
import app.media.VideoPlayerFragment;

public class WatchActivity extends AppCompatActivity {
    public VideoPlayerFragment watchFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The fragment is only created on first launch. After recreation the fragment manager
        // restores it, so it is found by the "watch_me" tag instead of being added a second time.
        if (bundle == null) {
            watchFragment = new VideoPlayerFragment();
            Bundle extras = AppUtils.makeStringBundle("path", getIntent().getStringExtra("path"));
            watchFragment.setArguments(extras);
            // commitAllowingStateLoss lets the commit go through even if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, watchFragment, "watch_me")
                    .commitAllowingStateLoss();
        } else {
            watchFragment = (VideoPlayerFragment) getSupportFragmentManager().findFragmentByTag("watch_me");
        }
    }
}
