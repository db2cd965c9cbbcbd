package app.media;

import com.drasavik.videocutter.SData;

import h.M;
import h.i_2;
import h.j_2;

import java.util.ArrayList;

public class SitesCallback implements j_2 {

   public final Analytics.FailureListener failureListener;
   public final Analytics sites;
   public final Analytics.SuccessListener successListener;

   public SitesCallback(Analytics sites, Analytics.FailureListener failureListener,
       Analytics.SuccessListener successListener) {
      this.sites = sites;
      this.failureListener = failureListener;
      this.successListener = successListener;
   }

   @Override public void a(i_2 call, M response) {
      // Parsed only when g is non-null and c is in [200, 300). Anything else reports failure and
      // leaves sites as they were.
      if (response.g != null && response.c >= 200 && response.c < 300) {
         sites.sites = new ArrayList<>();
         sites.sites.addAll(
             sites.parseSites(response, SData.class));
         // A blank SData is appended last; SocialAdapter always treats the last position as the
         // help tile.
         sites.sites.add(new SData());
         sites.notifySuccess(successListener);
      } else {
         sites.notifyFailure(failureListener, null);
      }
   }
}
