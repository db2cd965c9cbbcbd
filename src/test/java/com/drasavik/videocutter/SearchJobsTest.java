/*
 * Robolectric tests for the launcher's search box: submitting links or words, live suggestions, a
 * clipboard link offered as a row, and links shared in through ACTION_SEND intents. setUp starts a
 * local HTTP server, marks the intro as shown in the default preferences, and points the
 * suggestion and video-list system properties at that server. It also registers routes for two MP4
 * heads, a page with two video links and a page with none. Tests drive linkEdit or searchText and
 * then poll with TestSupport.idleUntil until the web or editor fragment reaches the expected
 * state. pageUrl falls back to the fragment's load_url argument, so a page counts as opened as
 * soon as it is requested.
 */
package com.drasavik.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.download.Suggestion;

/** Jobs 4-7: search box, suggestions, clipboard offer, links shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Expected prefix of the search URL; the query is appended percent-encoded, so "cats &
     * youtube" becomes cats%20%26%20youtube.
     */
    private static final String GOOGLE = "https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q=";
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // The show_similar flag turns on the extra video list that the word-search test waits for.
        TestSupport.reset("{\"show_similar\": true}");
        // Android installs the provider from Picasso's manifest before the app starts; Robolectric
        // does not install manifest providers, so it is set up here (Picasso.get() needs it).
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "com.drasavik.videocutter.com.squareup.picasso");
        // A new server for each test; server.hits counts requests per path, and the tests compare
        // those counts.
        server = new TestSupport.Server();
        // the first-run intro is past, as the app records it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("on_boarding_shown", true).commit();
        // Suggestion requests go to the local /suggest route, which each test fills with its own
        // answer.
        System.setProperty("videocutter.suggest.url", server.url("/suggest") + "?client=firefox");
        // The video-list base is the server root, so the /video/search and /videoembed/ routes
        // registered by the word-search test receive the app's requests.
        System.setProperty("videocutter.okru.url", server.url(""));
        // Two clips of different sizes, each with a head the app accepts as MP4.
        server.route("/clip.mp4", "video/mp4", mp4(4096));
        server.route("/clip2.mp4", "video/mp4", mp4(2048));
        // One clip sits in a video tag and the other in a plain link, so both must be found to
        // reach the count of two; the title's double space is expected back as "Two clips".
        server.route("/movie.html", "text/html", "<html><title>Two  clips</title><body>"
                + "<video src=\"" + server.url("/clip.mp4") + "\"></video>"
                + "<a href=\"" + server.url("/clip2.mp4") + "\">b</a></body></html>");
        server.route("/plain.html", "text/html", "<html><body>no video here</body></html>");
    }

    @After
    public void tearDown() throws Exception {
        // Only these two properties are cleared here, before the shared cleanup runs.
        for (String key : new String[]{"videocutter.suggest.url", "videocutter.okru.url"}) {
            System.clearProperty(key);
        }
        server.close();
        TestSupport.cleanup();
    }

    /** An MP4 file head (ftyp box, then a free box) that the app's sniffers accept, size bytes long. */
    private static byte[] mp4(int size) {
        // The buffer is zero past the written header. The first box is 24 bytes (size, type,
        // brand, version field, one compatible brand), and the free box claims the remaining size
        // - 24 bytes, so the box sizes add up to the whole file; for size 4096 the free box says
        // 4072.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(size);
        b.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
        b.putInt(size - 24).put("free".getBytes());
        return b.array();
    }

    private ActivityController<LinkActivity> start(Intent intent) throws Exception {
        // A null intent builds the activity with its default launch intent; otherwise the given
        // intent is delivered at creation.
        ActivityController<LinkActivity> c = intent == null
                ? Robolectric.buildActivity(LinkActivity.class) : Robolectric.buildActivity(LinkActivity.class, intent);
        c.setup();
        TestSupport.idle(300);
        return c;
    }

    private static String pageUrl(LinkActivity a) {
        // Returns null while no web fragment is attached, which the no-network test relies on.
        if (a.webFragment == null || !a.webFragment.isAdded()) return null;
        String url = a.webFragment.getUrl();
        // Before the web view reports a URL, the fragment's load_url argument is used instead.
        return url != null && !url.isEmpty() ? url : a.webFragment.getArguments().getString("load_url");
    }

    private static boolean pageIs(LinkActivity a, String url) {
        // Calling equals on the expected URL keeps this safe when pageUrl returns null.
        return url.equals(pageUrl(a));
    }

    private static Intent sendIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Job 4: a link with videos opens the editor (package check passed); one without opens the browser. */
    @Test
    public void searchBoxLinkOpensEditorOrPage() throws Exception {
        // The editor path runs behind the package-name check; setting this flag lets it through
        // under test.
        SelfApplication.enabled = true;
        // the page's cookies go with the request, a piece without "=" too
        android.webkit.CookieManager.getInstance().setCookie(server.url("/movie.html"), "flag");
        android.webkit.CookieManager.getInstance().setCookie(server.url("/movie.html"), "a=1");
        LinkActivity a = start(null).get();
        // Submitting the URL makes the app fetch the page, find its two clips and open the editor;
        // the wait ends only when the editor's adapter has rows.
        a.linkEdit.setQuery(server.url("/movie.html"), true);
        assertTrue("editor opened", TestSupport.idleUntil(15000,
                () -> a.editFragment != null && a.editFragment.isAdded() && a.editFragment.adapter != null
                        && a.editFragment.adapter.getItemCount() > 0));
        assertEquals(2, a.editFragment.parsedVideo.videos.size());
        assertEquals("Two clips", a.editFragment.parsedVideo.fileName);

        // Spaces around the link are trimmed before it is handled; this page has no video, so the
        // browser opens and the editor is removed.
        a.linkEdit.setQuery("  " + server.url("/plain.html") + " ", true);
        assertTrue("browser opened", TestSupport.idleUntil(15000, () -> pageIs(a, server.url("/plain.html"))));
        assertFalse(a.editFragment.isAdded());
    }

    /** Job 4: words open the search page and, with show_similar, the ok.ru list in the mini player. */
    @Test
    public void searchBoxWordsOpenSearchAndOkRuList() throws Exception {
        // The search result links to two video ids. Each id gets an embed page whose data-options
        // attribute holds HTML-escaped JSON, with the metadata nested as a further escaped string
        // that carries a title and one clip URL.
        server.route("/video/search", "text/html", "<a href=\"/video/111\">a</a><a href=\"/video/222\">b</a>");
        for (String id : new String[]{"111", "222"}) {
            String meta = "{\\&quot;movie\\&quot;:{\\&quot;title\\&quot;:\\&quot;t" + id + "\\&quot;},"
                    + "\\&quot;videos\\&quot;:[{\\&quot;url\\&quot;:\\&quot;" + server.url("/clip.mp4?v=" + id) + "\\&quot;}]}";
            server.route("/videoembed/" + id, "text/html",
                    "<div data-options=\"{&quot;flashvars&quot;:{&quot;metadata&quot;:&quot;" + meta + "&quot;}}\"></div>");
        }
        LinkActivity a = start(null).get();
        a.searchText.requestFocus();
        TestSupport.idle(300); // the focused box shows the dim layer and the list
        // Focus alone shows the dim layer.
        assertEquals(View.VISIBLE, a.resultsBackground.getVisibility());
        a.linkEdit.setQuery("cats & youtube", true);
        // The query is percent-encoded into the search URL: space as %20 and & as %26.
        assertTrue(TestSupport.idleUntil(15000, () -> pageIs(a, GOOGLE + "cats%20%26%20youtube")));
        // Submitting hides both the dim layer and the result list.
        assertEquals(View.GONE, a.resultsBackground.getVisibility()); // the submit hid both
        assertEquals(View.GONE, a.searchResults.getVisibility());
        assertTrue("ok.ru list shown", TestSupport.idleUntil(15000,
                () -> a.webFragment.resultPanel != null && a.webFragment.resultPanel.item != null));
        // The panel item's name is derived from the query, giving "cats & Videos" here.
        assertEquals("cats & Videos", a.webFragment.resultPanel.item.fileName);
        assertEquals(2, a.webFragment.resultPanel.item.videos.size());
        // A hit on the second embed page shows that each listed id was fetched.
        assertTrue(server.hits.containsKey("/videoembed/222"));
    }

    /** Job 4: without a network the input is refused with the network_error toast. */
    @Test
    public void searchBoxWithoutNetworkShowsToast() throws Exception {
        LinkActivity a = start(null).get();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app refuses the input.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.linkEdit.setQuery("dogs", true);
        TestSupport.idle(300);
        assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(pageUrl(a));
        // Nothing opens and the progress view stays hidden.
        assertEquals(View.GONE, a.progressView.getVisibility());
    }

    /** Job 5: typing fetches suggestions; a row tap opens it; its arrow puts the text into the box. */
    @Test
    public void suggestionsShowOpenAndInsert() throws Exception {
        // The answer uses the suggest format, the query followed by an array of suggestions, so
        // three rows are expected.
        server.route("/suggest", "text/javascript; charset=utf-8", "[\"kit\",[\"kitten\",\"kitchen\",\"kite\"]]");
        LinkActivity a = start(null).get();
        a.searchText.requestFocus();
        TestSupport.idle(300);
        a.searchText.setText("kit");
        // The wait also needs the third row's view holder, so the clicks below find rows that are
        // laid out.
        assertTrue("rows shown", TestSupport.idleUntil(10000, () -> a.searchAdapter.getItemCount() == 3
                && a.searchResults.findViewHolderForAdapterPosition(2) != null));
        RecyclerView.ViewHolder row = a.searchResults.findViewHolderForAdapterPosition(1);
        assertEquals("kitchen", ((android.widget.TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());

        // The arrow copies the row's text into the box instead of opening it.
        row.itemView.findViewById(R.id.edit_query).performClick();
        assertEquals("kitchen", a.searchText.getText().toString());
        // while the rows wait for a layout, an arrow tap has no row and is ignored
        a.searchAdapter.notifyDataSetChanged();
        row.itemView.findViewById(R.id.edit_query).performClick();
        assertEquals("kitchen", a.searchText.getText().toString());
        // Idling lets the rows be laid out again before the row click.
        TestSupport.idle(100);

        // Tapping the whole row opens a search for its text and hides the list.
        a.searchResults.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> pageIs(a, GOOGLE + "kite")));
        assertEquals(View.GONE, a.searchResults.getVisibility());
    }

    /** Suggestion rules: links are not sent to the service; an answer without a list keeps the rows. */
    @Test
    public void suggestionsSkipLinksAndKeepRowsOnBadAnswer() throws Exception {
        server.route("/suggest", "text/plain", "[\"pu\",[\"puppy\"]]");
        LinkActivity a = start(null).get();
        // No focus is requested here; typing alone starts a fetch.
        a.searchText.setText("pu");
        assertTrue(TestSupport.idleUntil(10000, () -> a.searchAdapter.getItemCount() == 1));
        // The new route makes the next answer an object with no suggestion list.
        server.route("/suggest", "text/plain", "{\"error\": 1}");
        a.searchText.setText("pup");
        // The count of 2 shows that the second text was sent.
        assertTrue(TestSupport.idleUntil(10000, () -> server.hits.get("/suggest") == 2));
        TestSupport.idle(300);
        // The bad answer leaves the earlier row in place.
        assertEquals("puppy", a.searchAdapter.items.get(0).query);
        // A typed URL is not sent, so the hit count stays at 2 and the row count stays at 1.
        a.searchText.setText(server.url("/plain.html"));
        TestSupport.idle(500);
        assertEquals(2, (int) server.hits.get("/suggest"));
        assertEquals(1, a.searchAdapter.getItemCount());
    }

    /** Job 6: a copied link not seen before is offered as the first row, once per process. */
    @Test
    public void clipboardLinkOfferedOnce() throws Exception {
        // nanoTime makes the link new on each run, because a link that has been offered is
        // remembered for the process.
        String link = server.url("/plain.html?copied=" + System.nanoTime());
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is embedded in other text; the offered row holds only the extracted link.
        cm.setPrimaryClip(ClipData.newPlainText("t", "look at " + link + " now"));
        ActivityController<LinkActivity> c = start(null);
        LinkActivity a = c.get();
        assertTrue("offered", TestSupport.idleUntil(10000, () -> a.searchAdapter.getItemCount() > 0
                && a.searchResults.findViewHolderForAdapterPosition(0) != null));
        Suggestion first = a.searchAdapter.items.get(0);
        assertEquals("clipboard", first.type);
        assertEquals(link, first.query);
        assertEquals(link, ((android.widget.TextView) a.searchResults.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(android.R.id.text1)).getText().toString());
        // The first activity is destroyed and a new one starts in the same process, to show the
        // link is not offered again.
        c.pause().stop().destroy();

        LinkActivity again = start(null).get();
        TestSupport.idle(1000);
        // After a second of idling, the new activity has not focused the box and shows no rows.
        assertFalse(again.searchFocused);
        assertEquals(0, again.searchAdapter.getItemCount());
    }

    /** Job 7: a link shared into the app reaches processInput at start and on a new intent. */
    @Test
    public void sharedLinkOpensAtStartAndOnNewIntent() throws Exception {
        // The shared text has words before the link; only the link is opened.
        ActivityController<LinkActivity> c = start(sendIntent("see this " + server.url("/plain.html?s=1")));
        LinkActivity a = c.get();
        assertTrue(TestSupport.idleUntil(10000, () -> pageIs(a, server.url("/plain.html?s=1"))));

        // newIntent delivers a second share to the activity that is already running.
        c.newIntent(sendIntent(server.url("/plain.html?s=2")));
        assertTrue(TestSupport.idleUntil(10000, () -> pageIs(a, server.url("/plain.html?s=2"))));

        // The page's current hit count is saved, to prove that a share without a link makes no
        // request.
        int hits = server.hits.getOrDefault("/plain.html", 0);
        c.newIntent(sendIntent("no link in this text"));
        TestSupport.idle(500);
        assertEquals(hits, (int) server.hits.getOrDefault("/plain.html", 0));
        // The page from the previous share stays open.
        assertTrue(pageIs(a, server.url("/plain.html?s=2")));
    }
}
