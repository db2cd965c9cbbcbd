/*
 * Shows a dialog listing download sizes of one video, built from a parsed key that holds the known
 * size and its quality label. show prepares the builder and click handlers, and each addItem call
 * adds a styled row, creating and showing the dialog on the first row. Choosing a row stores that
 * item's URL in the entry table and retries the download. Cancelling marks the entry as failed.
 */
package app.media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.download.AppServices;
import app.download.DownloadItem;
import app.download.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class QualityPicker {
  public AlertDialog dialog;
  public AlertDialog.Builder dialogBuilder;
  public ArrayAdapter<CharSequence> adapter;
  public List<DownloadItem> items = new ArrayList<>();
  public long currentSize;
  public String label;
  public String pageUrl;
  public int highlightColor;

  /**
   * Passed to show, which casts any non-null listener to VideoSizeListener, so other
   * implementations fail on click or cancel.
   */
  public interface onVideoSizeSelectedListener {
  }

  /**
   * The input holds up to four fields joined by "lumo-google" (the separator
   * LinkFetchFragment.buildDownloadKey writes): size, a second number that is only
   * validated, label and page URL. For example, "1048576lumo-google5lumo-google720p" gives
   * currentSize 1048576, label "720p" and pageUrl "". Any parse failure is logged, and fields
   * parsed before it keep their values.
   */
  public QualityPicker(String downloadKey) {
    try {
      String[] parts = downloadKey.split("lumo-google");
      currentSize = parts.length > 0 ? Long.valueOf(parts[0]) : -1;
      if (parts.length > 1) {
        Long.valueOf(parts[1]);
      }
      label = parts.length > 2 ? parts[2] : "None";
      this.pageUrl = parts.length > 3 ? parts[3] : "";
    } catch (Exception e) {
      Analytics.logError(e);
    }
    // Colour used for the row whose size matches the size parsed from the key.
    highlightColor = ContextCompat.getColor(SelfApplication.instance, R.color.prim_color);
  }

  /**
   * Only builds the dialog. It appears when addItem adds the first row, so show must run before
   * addItem.
   */
  public void show(Activity host, onVideoSizeSelectedListener listener) {
    dialogBuilder = new AlertDialog.Builder(host, R.style.RateDialogStyle);
    adapter = new ArrayAdapter<>(host, R.layout.quality_list_item);
    DialogInterface.OnClickListener clickListener = (dialog1, which) -> {
      // The index comes from the adapter and works because items and the adapter rows are appended
      // in the same order.
      if (listener != null && items.size() > which) {
        dialog1.dismiss();
        DownloadItem item = items.get(which);
        VideoSizeListener sizeListener = (VideoSizeListener) listener;
        String url = sizeListener.model.url = item.url;
        SQLiteOpenHelper helper = AppServices.taskDatabase;
        int entryId = sizeListener.entryId;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        // The new URL is saved to the entry row with _id equal to entryId before the retry, so the
        // stored entry and the model agree.
        db.update("entry", values, "_id=" + entryId, null);
        sizeListener.owner.retryDownload(sizeListener.model, sizeListener.entryId);
      }
    };
    dialogBuilder.setAdapter(adapter, clickListener);
    DialogInterface.OnCancelListener cancelListener = dialog1 -> {
      if (listener != null) {
        VideoSizeListener sizeListener = (VideoSizeListener) listener;
        sizeListener.owner.adapter.markFailed(sizeListener.entryId);
      }
    };
    dialogBuilder.setOnCancelListener(cancelListener);
  }

  public void addItem(DownloadItem item) {
    try {
      if (dialog == null) {
        dialog = dialogBuilder.create();
        dialog.show();
        Analytics.instance.tracker.track("quality_show", null);
      }

      // A row whose size equals the parsed size keeps the parsed label, and other rows get a label
      // estimated from the ratio of sizes.
      String resolution = item.size == currentSize ? label : MediaUtils.estimateQuality(label, currentSize, item.size);
      items.add(item);
      SpannableStringBuilder builder = new SpannableStringBuilder();
      builder.append(resolution);
      builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Whole megabytes by integer division: 5,500,000 bytes gives 5,371 KB and then 5, shown as
      // "~5MB".
      builder.append("     ").append("~").append(String.valueOf(item.size / 1024/ 1024));
      int index = builder.length();
      builder.append("MB");
      // Only the "MB" suffix is drawn at 60% size, and the italic span covers only the resolution
      // text.
      builder.setSpan(new RelativeSizeSpan(0.6f), index, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (item.size == currentSize) {
        builder.setSpan(new ForegroundColorSpan(highlightColor), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      adapter.add(builder);
    } catch (Exception e) {
      Analytics.logError(e);
    }
  }
}
