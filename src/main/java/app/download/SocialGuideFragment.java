/*
 * Shows a tabbed guide with one page per social app and launches that app when its tab is chosen.
 * Parallel arrays hold each app's title, icon, label, package name and image URL, all indexed by
 * tab position, and the static accessors hand them to GuidePagerAdapter and GuideTabListener.
 * onViewCreated wires the pager, then the tabs, then the listener, in that order.
 */
package app.download;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.media.BaseFragment;

import com.google.android.material.tabs.TabLayout;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

/**
 * How-to guide for downloading from social apps. It is attached through the activity's fragment
 * manager without a container (add(fragment, tag).commitNow()); the caller shows getView() in a
 * Dialog and removes the fragment when the dialog is dismissed.
 */
public class SocialGuideFragment extends BaseFragment {
    /**
     * Entry i of titles, icons, labels, packageNames and imageUrls describes the same app;
     * reordering or resizing one array without the others mismatches tabs, pages and launched
     * apps.
     */
    public String[] titles = new String[]{"IG", "FB", "TW", "VK"};

    public int[] icons = new int[]{
            R.drawable.ic_ig_v,
            R.drawable.ic_fb_v,
            R.drawable.ic_tw_v,
            R.drawable.ic_vk_v};

    public int[] labels = new int[]{
            R.string.open_instagram,
            R.string.open_facebook,
            R.string.open_twitter,
            R.string.open_vk};

    public String[] packageNames = new String[]{
            "com.instagram.android",
            "com.facebook.katana",
            "com.twitter.android",
            "com.vkontakte.android"};

    public String[] imageUrls = new String[]{
            "https://i.imgur.com/BvEn0fD.png",
            "https://i.imgur.com/Ds4cRB8.png",
            "https://i.imgur.com/EBkVUvG.jpg",
            "https://i.imgur.com/a7ORn0Z.png"};

    public SocialGuideFragment() {
        int[] colors = new int[]{
                R.color.insta,
                R.color.fb,
                R.color.twiiter,
                R.color.vk};

        String[] urls = new String[]{
                "https://instagram.com",
                "https://facebook.com",
                "https://twitter.com",
                "https://vk.com"};
    }

    public static String[] getPackageNames(SocialGuideFragment fragment) {
        return fragment.packageNames;
    }

    public static String[] getImageUrls(SocialGuideFragment fragment) {
        return fragment.imageUrls;
    }

    public static int[] getLabels(SocialGuideFragment fragment) {
        return fragment.labels;
    }

    /**
     * Static entry point so GuideTabListener can launch an app through the fragment.
     */
    public static void startAppFor(SocialGuideFragment fragment, String packageName) {
        fragment.startApp(packageName);
    }

    /**
     * Uses the package's launcher intent; if it has none, falls back to an intent carrying only
     * the package, and if nothing handles that the ActivityNotFoundException is swallowed.
     * NEW_TASK is required because the start goes through the application context, not an
     * activity.
     */
    public final void startApp(String packageName) {
        try {
            PackageManager pm = SelfApplication.instance.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);

            if (intent == null) {
                intent = new Intent();
                intent.setPackage(packageName);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SelfApplication.instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing to launch, ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container is null when the fragment is attached without one.
        return inflater.inflate(R.layout.download_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewPager mViewPager = view.findViewById(R.id.view_pager);
        mViewPager.setAdapter(new GuidePagerAdapter(this));
        TabLayout tabLayout = view.findViewById(R.id.tablayout);
        // autoRefresh is false, so tabs are built from the adapter here and not rebuilt when the
        // adapter changes, which would replace the icons and titles set below.
        tabLayout.setupWithViewPager(mViewPager,false);

        // The bound 4 matches the array lengths; a null from getTabAt for a missing index is
        // skipped.
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                int iconId = icons[i];
                tab.setIcon(iconId);
                tab.setText(titles[i]);
            }

        }

        // Added after setup, so the tab selected during setup does not launch an app; only later
        // selections and reselections do.
        tabLayout.addOnTabSelectedListener(new GuideTabListener(this));
    }
}
