package app.media;

import android.content.Context;
import android.os.Handler;

import d.e.a.a.G;
import d.e.a.a.b.p;
import d.e.a.a.d.o;
import d.e.a.a.d.r;
import d.e.a.a.g.g_2;
import d.e.a.a.i.l;
import d.e.a.a.i_2;
import d.e.a.a.n.u;

import java.util.ArrayList;

/**
 * Returns only the renderers added by the single helper call below. The audio, text and metadata
 * outputs are accepted but not passed on.
 */
public class CustomRendererFactory extends i_2 {
  public Context context;

  public CustomRendererFactory(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public G[] a(Handler eventHandler, u videoRendererEventListener, p audioRendererEventListener, l textRendererOutput, g_2 metadataRendererOutput, o<r> drmSessionManager) {
    ArrayList<G> renderersList = new ArrayList<>();
    a(context, drmSessionManager, 1000L, eventHandler, videoRendererEventListener, 0, renderersList);
    return renderersList.toArray(new G[renderersList.size()]);
  }
}
