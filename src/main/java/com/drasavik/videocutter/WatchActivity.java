package com.drasavik.videocutter;

import android.os.Bundle;

import b.a.a.m;
import b.i.a.a_2;

import app.download.AppUtils;
import app.media.VideoPlayerFragment;

public class WatchActivity extends m {
    public VideoPlayerFragment watchFragment;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A new fragment is added only on first creation. After recreation, the restored one is
        // found by its tag instead, which avoids adding a duplicate.
        if (bundle == null) {
            watchFragment = new VideoPlayerFragment();
            // The "path" extra is passed on even when it is absent.
            Bundle extras = AppUtils.makeStringBundle("path", getIntent().getStringExtra("path"));
            watchFragment.f(extras);
            a_2 record = (a_2) d().a();
            record.a(16908290, watchFragment, "watch_me", 1);
            record.a(true);
        } else {
            watchFragment = (VideoPlayerFragment) d().a("watch_me");
        }
    }
}
