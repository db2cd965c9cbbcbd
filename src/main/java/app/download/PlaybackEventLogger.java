package app.download;

import d.e.a.a.l.e_2;

/**
 * The callback keeps no state and returns nothing.
 */
public final class PlaybackEventLogger implements e_2.EventListener {
    @Override
    public final void a(int i, long j, long j2) {
        String.valueOf(j2);
    }
}
