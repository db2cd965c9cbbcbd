/*
 * Writes the switch's checked state into AppPrefs as the gallery sync setting each time the switch
 * is toggled.
 */
package app.media;

import android.widget.CompoundButton;

import com.drasavik.videocutter.SettingsViewActivity;

public class GallerySyncToggleListener implements CompoundButton.OnCheckedChangeListener {

  public GallerySyncToggleListener(SettingsViewActivity settings) {
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    AppPrefs.setGallerySync(isChecked);
  }
}
