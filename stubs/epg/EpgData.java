// Stand-in for the data holder of the Android TV program guide library (a modified fork of
// com.egeniq.androidtvprogramguide, ProgramGuideManager), which is not served here. Written from
// the app's callers (app/core/EpgUpdater.java fills it, EpgGuideFragment.java and MainActivity read rows).
package epg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import epg.model.EpgGroup;
import epg.model.Entry;

public final class EpgData<T> {
  public static final String LOG_TAG = "EpgData";
  /** Time between two entries below which the first one is stretched instead of a gap being added. */
  public static final long MIN_GAP = 5 * 60 * 1000L;
  /** Shortest entry; shorter ones are stretched. */
  public static final long MIN_DURATION = 60 * 1000L;

  public interface Listener {
    void onEpgChanged();
  }

  public final List<EpgGroup> groups = new ArrayList<>();
  public final Map<String, List<Entry<T>>> entriesByGroup = new LinkedHashMap<>();
  public final List<Listener> listeners = new ArrayList<>();
  /** Visible time window. */
  public long windowStart;
  public long windowEnd;
  /** Time covered by the entries. */
  public long rangeStart;
  public long rangeEnd;

  public void setWindow(long start, long end) {
    windowStart = start;
    windowEnd = end;
  }

  /** The row at index, or null when there is none. */
  public EpgGroup getGroup(int index) {
    return index >= 0 && index < groups.size() ? groups.get(index) : null;
  }
}
