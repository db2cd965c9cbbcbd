/*
 * Bolts continuation that passes the finished format-fetch task to
 * SearchClickListener.handleRatingResult, with the progress view, activity, dialog and callback it
 * was built with, and returns null. SearchClickListener runs it on the UI thread, which the view
 * and dialog updates there need.
 */
package app.download;

import android.app.Dialog;
import android.view.View;

import bolts.Continuation;
import bolts.Task;

import app.media.ResultCallback;

import com.drasavik.videocutter.LinkActivity;

import java.util.List;

public final class SearchResultCallback implements Continuation<List<DownloadItem>, Object> {

    private final View view;
    private final LinkActivity activity;
    private final Dialog dialog;
    private final ResultCallback callback;

    public SearchResultCallback(View view, LinkActivity activity, Dialog dialog,
                                ResultCallback callback) {

        this.view = view;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final Object then(Task task) {

        SearchClickListener.handleRatingResult(view, activity, dialog, callback, task);
        return null;
    }
}
