/*
 * Builds the renderers for an ExoPlayer instance, but fills the list only through
 * buildVideoRenderers, so the players it configures get video renderers and no audio, text or
 * metadata ones. It keeps its own context reference because createRenderers passes it on. Video
 * uses the default codec selector, extensions off, no decoder fallback and a one-second joining
 * time.
 */
package app.media;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class CustomRendererFactory extends DefaultRenderersFactory {
  public Context context;

  public CustomRendererFactory(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
    ArrayList<Renderer> renderersList = new ArrayList<>();
    buildVideoRenderers(context, EXTENSION_RENDERER_MODE_OFF, MediaCodecSelector.DEFAULT, false, eventHandler, videoRendererEventListener, 1000L, renderersList);
    return renderersList.toArray(new Renderer[renderersList.size()]);
  }
}
