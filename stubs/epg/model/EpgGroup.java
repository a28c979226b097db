// Stand-in for the channel type of the Android TV program guide library (a modified fork of
// com.egeniq.androidtvprogramguide, entity.ProgramGuideChannel), which is not served here. Written
// from the app's callers (app/core/EpgGuideFragment.java, EpgUpdater.java): one row of the guide.
package epg.model;

import android.graphics.Bitmap;
import android.text.Spanned;

public interface EpgGroup {
  /** Key of the row's entries in EpgData.entriesByGroup. */
  String getId();

  /** Text the guide shows for the row. */
  Spanned getName();

  Bitmap getImage();
}
