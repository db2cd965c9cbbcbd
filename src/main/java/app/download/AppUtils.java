/*
 * Static helpers shared across the app: building and launching intents for the store, web links,
 * and playing or sharing video files; runtime permission checks; clipboard, keyboard and
 * screen-size queries; Bundle builders for fragment arguments; and web helpers such as a cached
 * user agent, an empty WebView response and cookie parsing for a jsoup connection. Methods that
 * need a Context but take none use the static context field, which is read from the application
 * instance when the class loads. Several launch methods log failures to Crashlytics and return
 * without telling the caller.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;

import app.media.Analytics;
import app.media.AppPrefs;

import com.crashlytics.android.Crashlytics;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.RequestCreator;

import org.jsoup.Connection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.regex.Matcher;

public class AppUtils {
    /**
     * Built on the first getUserAgent call and reused afterwards.
     */
    public static String userAgent;
    /**
     * Application-wide context used for FileProvider URIs and system services; it holds whatever
     * SelfApplication.instance was when AppUtils was first loaded.
     */
    public static Context context = SelfApplication.instance;

    public static Intent createStoreIntent(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s",
                url, activity.getPackageName())));
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    public static boolean isBelowOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static boolean isBelowLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Any failure, such as no app handling the URL, is logged and swallowed, so the caller gets no
     * signal.
     */
    public static void openUrl(Activity activity, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(i);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns true when the permission is already held or the device is below API 23, where
     * runtime requests do not apply; otherwise it starts the request and returns false, and the
     * answer arrives later in the fragment's onRequestPermissionsResult for requestCode.
     */
    public static boolean requestFragmentPermission(Fragment fragment, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(SelfApplication.instance, permission) != PackageManager.PERMISSION_GRANTED) {

            String[] perms = new String[] {permission};
            // throws IllegalStateException when the fragment is not attached to an activity
            fragment.requestPermissions(perms, requestCode);

            return false;
        }
        return true;
    }

    /**
     * Same contract as requestFragmentPermission, with the result delivered to the activity
     * instead.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(SelfApplication.instance, permission) != PackageManager.PERMISSION_GRANTED) {

            activity.requestPermissions(new String[] {permission}, requestCode);

            return false;
        }
        return true;
    }

    /**
     * Only checks: true below API 23 or when granted, and never prompts the user.
     */
    public static boolean hasPermission(String permission) {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(SelfApplication.instance, permission) != PackageManager.PERMISSION_GRANTED);
    }

    public static void openStore(Activity activity) {
        if (FirebaseRemoteConfig.getInstance().getBoolean("open_app_alternative")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                i.setPackage("com.android.vending");
                activity.startActivity(i);
            } catch (Exception e) {
                Crashlytics.logException(e);
                try {
                    activity.startActivity(AppUtils.createStoreIntent(activity, "market://details"));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(AppUtils.createStoreIntent(activity, "https://play.google.com/store/apps/details"));
                }
            }
        } else {
            try {
                activity.startActivity(AppUtils.createStoreIntent(activity, "market://details"));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(AppUtils.createStoreIntent(activity, "https://play.google.com/store/apps/details"));
            }
        }
    }

    public static void openAdInPlayStore(Activity activity, String packageName, String referrer) {
        // The click is logged before the launch, so it is counted even when no store app opens.
        Analytics.logEvent("home_ad_click", packageName);

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + referrer));
            i.setPackage("com.android.vending");
            activity.startActivity(i);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate();
            Drawable wrap = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrap, color);
        }
    }

    /**
     * No exception handling here: if no app can view the video, the exception surfaces to the
     * caller.
     */
    public static void openFile(File dst, Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    dst);
            i.setDataAndType(photoURI, "video/*");
            // Grants the receiving app temporary read access to that content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i.setDataAndType(Uri.fromFile(dst), "video/*");
        }
        activity.startActivity(i);
    }

    /**
     * A null or empty name returns false without a lookup. GET_UNINSTALLED_PACKAGES also matches
     * apps removed with their data kept, so those count as installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * attachToRoot is false: the container only supplies layout params, and the caller adds the
     * view itself.
     */
    public static View inflateLayout(ViewGroup container, int layout) {
        return LayoutInflater.from(container.getContext()).inflate(layout, container, false);
    }

    public static String extractUrl(String url) {
        if (url == null) return null;
        if (URLUtil.isNetworkUrl(url)) return url;

        Matcher m = PatternsCompat.WEB_URL.matcher(url);
        if (m.find()) {
            url = m.group();
            if (URLUtil.isNetworkUrl(url)) return url;
        }
        return null;
    }

    /**
     * Does nothing unless gallery sync is enabled in AppPrefs; otherwise asks the media scanner to
     * index the file so it shows up in gallery apps.
     */
    public static void scanMediaFile(String filePath) {
        if (AppPrefs.isGallerySyncEnabled()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(filePath)));
            SelfApplication.instance.sendBroadcast(intent);
        }
    }

    public static void shareFile(File dst, Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same FileProvider rule as openFile; the content URI goes only in EXTRA_STREAM with a
        // type, while older versions set the file URI both as data and as the stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    dst);
            i.putExtra(Intent.EXTRA_STREAM, photoURI);
            i.setType("video/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i.setDataAndType(Uri.fromFile(dst), "video/*");
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
        }
        // A missing share target shows the generic error toast; an IllegalArgumentException from
        // the launch is only logged.
        try {
            activity.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            Crashlytics.logException(ex);
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * True only for a non-null player that is buffering or ready (neither ended nor idle) with
     * playWhenReady set; a paused player in READY returns false.
     */
    public static boolean isPlaying(SimpleExoPlayer player) {
        if (player != null) {
            if (player.getPlaybackState() != Player.STATE_ENDED) {
                if (player.getPlaybackState() != Player.STATE_IDLE) {
                    if (player.getPlayWhenReady()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void showKeyboard(View targetView) {
        // Focus first, since the input method shows the keyboard for the focused view.
        targetView.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(targetView, 0);
    }

    /**
     * Never returns null: no clipboard service, no clip, a non-text first item or an exception all
     * give "". Only the first clip item is read.
     */
    public static CharSequence getClipboardText() {
        CharSequence clipboard = "";
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            try {
                ClipData data = clipboardManager.getPrimaryClip();
                if (data != null) {
                    clipboard = data.getItemAt(0).getText();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        if (clipboard == null) {
            clipboard = "";
        }
        return clipboard;
    }

    /**
     * Edits the request in place and returns it for chaining; images larger than 600x600 are
     * shrunk to fit inside it keeping their aspect ratio, and smaller ones are left at their size.
     */
    public static RequestCreator applyImageOptions(RequestCreator request) {
        // Order matters here. The 600x600 size must be set before onlyScaleDown, or it throws,
        // and centerInside may not follow centerCrop.
        request.placeholder(R.color.background_highlight);
        request.resize(600, 600);
        request.onlyScaleDown();
        request.centerInside();
        return request;
    }

    /**
     * A null bundle, a missing key or a null value all yield "".
     */
    public static String getStringArg(String key, Bundle arguments) {
        return arguments != null ? arguments.getString(key, "") : "";
    }

    /**
     * Capacity 1, since each of these builders stores a single entry.
     */
    public static Bundle makeStringBundle(String key, String value) {
        Bundle arguments = new Bundle(1);
        arguments.putString(key, value);
        return arguments;
    }

    public static Bundle makeParcelableBundle(String key, Parcelable parcelable) {
        Bundle arguments = new Bundle(1);
        arguments.putParcelable(key, parcelable);
        return arguments;
    }

    /**
     * size is one of the Configuration.SCREENLAYOUT_SIZE_* constants, which grow from SMALL (1) to
     * XLARGE (4). E.g. a large screen (3) checked against NORMAL (2) returns false. An undefined
     * size (0) returns false for any size instead of passing as the smallest.
     */
    public static boolean isScreenSizeAtMost(Resources resources, int size) {
        int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) return false;

        return screenSize <= size;
    }

    public static Bundle makeIntBundle(String key, int value) {
        Bundle bundle = new Bundle(1);
        bundle.putInt(key, value);
        return bundle;
    }

    public static Bundle makeBooleanBundle(String key, boolean value) {
        Bundle bundle = new Bundle(1);
        bundle.putBoolean(key, value);
        return bundle;
    }

    /**
     * Built once and cached: API 23 and up get the template with a Chrome token, older versions
     * one without, and the fixed model "Nexus 4" in it is replaced by Build.MODEL when that is
     * non-empty. E.g. a device whose model is "Pixel" gets "...; en-us; Pixel Build/JOP24G)...".
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            String ua;
            String model = Build.MODEL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ua = "Mozilla/5.0 (Linux; U; Android 6.0.1; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/534.30";
            } else {
                ua = "Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
            }
            if (TextUtils.isEmpty(model)) {
                userAgent = ua;
            } else {
                userAgent = ua.replace("Nexus 4", model);
            }
        }
        return userAgent;
    }

    /**
     * A zero-length text/plain body; a WebView given it loads nothing for that request.
     */
    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Parses a Cookie-header style string such as "a=1; b=x=y" into a → "1" and b → "x=y": the
     * split limit of 2 keeps later '=' signs in the value, names and values are trimmed, and
     * pieces without '=' are skipped. Null or empty input adds nothing.
     */
    public static void addCookies(Connection connection, String cookies) {
        if (!TextUtils.isEmpty(cookies)) {
            String[] headers = cookies.split(";");
            for (String header : headers) {
                String[] cookie = header.split("=", 2);
                if (cookie.length == 2) connection.cookie(cookie[0].trim(), cookie[1].trim());
            }
        }
    }
}
