package app.media;

import com.drasavik.videocutter.SiteData;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class SitesCallback implements Callback {

   public final Analytics.FailureListener failureListener;
   public final Analytics analytics;
   public final Analytics.SuccessListener successListener;

   public SitesCallback(Analytics analytics, Analytics.FailureListener failureListener,
       Analytics.SuccessListener successListener) {
      this.analytics = analytics;
      this.failureListener = failureListener;
      this.successListener = successListener;
   }

   @Override public void onResponse(Call call, Response response) {
      // Parsed only when the body is non-null and the code is in [200, 300). Anything else, or a
      // list that parses to nothing, reports failure and leaves sites as they were.
      Collection<SiteData> parsed = null;
      if (response.body() != null && response.code() >= 200 && response.code() < 300) {
         parsed = analytics.parseSites(response, SiteData.class);
      } else {
         response.close();
      }
      if (parsed != null && !parsed.isEmpty()) {
         analytics.sites = new ArrayList<>();
         analytics.sites.addAll(parsed);
         // The help SiteData is appended last; SocialAdapter always treats the last position as the
         // help tile.
         analytics.sites.add(SiteData.helpItem());
         analytics.notifySuccess(successListener);
      } else {
         analytics.notifyFailure(failureListener, null);
      }
   }

   @Override public void onFailure(Call call, IOException e) {
      // Network errors leave sites as they were, so the bundled list stays on screen.
      analytics.notifyFailure(failureListener, e);
   }
}
