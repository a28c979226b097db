/*
 * Static helpers shared across the app. applyDisplayMode reads AppState and picks a display mode
 * whose refresh rate fits the frame rate. normalizeFrameRate snaps measured rates onto
 * FRAME_RATES, and the JSON helpers find, sort and de-duplicate entries of org.json arrays.
 * hashKey turns text into fixed-length hex keys.
 */
package app.core;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galletor.ace.PlayerActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers: display refresh rate, JSON list lookups and sorts, cache keys. Despite the name,
 * nothing here loads EPG data.
 */
public final class EpgLoader {

  /** Common video frame rates that a measured rate is snapped to. */
  private static final float[] FRAME_RATES = {23.976f, 24f, 25f, 29.97f, 30f, 48f, 50f, 59.94f, 60f};

  /**
   * Only in "refresh" sync mode: switches the display to the mode at the current resolution whose
   * refresh rate is closest to a whole multiple of the frame rate. The frame rate is the fixed
   * use_frame_rate setting when set, else the last measured one (PlayerActivity keeps its own).
   */
  public static void applyDisplayMode(Activity activity) {
    if (!AppState.streamMode.equalsIgnoreCase("refresh")) {
      return;
    }
    float rate = AppState.fixedFrameRate > 0f ? AppState.fixedFrameRate
        : activity instanceof PlayerActivity ? AppState.lastPlayerFrameRate : AppState.lastFrameRate;
    // A zero or negative rate leaves the display mode unchanged.
    if (rate <= 0f) {
      return;
    }
    Display display = activity.getWindowManager().getDefaultDisplay();
    Display.Mode current = display.getMode();
    Display.Mode best = null;
    // A refresh rate more than 1% off a whole multiple of the frame rate is not taken.
    float bestError = 0.01f;
    for (Display.Mode mode : display.getSupportedModes()) {
      // Only modes at the current physical resolution are candidates, so the switch never changes
      // resolution.
      if (mode.getPhysicalWidth() != current.getPhysicalWidth() || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
        continue;
      }
      float ratio = mode.getRefreshRate() / rate;
      int multiple = Math.round(ratio);
      // Example: at 23.976 fps a 47.952 Hz mode gives ratio 2 and error 0, while a 60 Hz mode
      // gives ratio 2.5025, multiple 3 and error about 0.166, so it is rejected.
      float error = Math.abs(ratio - multiple) / Math.max(multiple, 1);
      // multiple must be at least 1, which drops modes below half the frame rate; the strict <
      // keeps the earlier mode on a tie.
      if (multiple >= 1 && error < bestError) {
        best = mode;
        bestError = error;
      }
    }
    if (best != null) {
      Window window = activity.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      // Only a preferred mode id is requested through the window attributes; when no mode matches,
      // the attributes are left untouched.
      params.preferredDisplayModeId = best.getModeId();
      window.setAttributes(params);
    }
  }

  /**
   * Snaps a measured rate to the nearest common frame rate when it is within 1% of it; any other
   * rate is returned as it is.
   */
  public static float normalizeFrameRate(float rate) {
    float nearest = FRAME_RATES[0];
    for (float frameRate : FRAME_RATES) {
      // Strict < keeps the earlier rate on a tie.
      if (Math.abs(rate - frameRate) < Math.abs(rate - nearest)) {
        nearest = frameRate;
      }
    }
    // Example: 29.95 snaps to 29.97 because 0.02 is under 0.2997, while 59.0 stays 59.0 because
    // 0.94 exceeds 0.5994.
    return Math.abs(rate - nearest) < nearest * 0.01f ? nearest : rate;
  }

  /**
   * Index of the first object in array whose key holds exactly value, or -1.
   */
  public static int indexOfJsonKey(JSONArray array, String key, String value) {
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      // optString turns non-string values into text, so a number 5 under key matches the value
      // "5".
      if (item != null && item.has(key) && item.optString(key).equals(value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Lower-case MD5 hex of the text; used for cache keys and cache file names.
   */
  public static String hashKey(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      // BigInteger(1, …) reads the digest as positive, and %032x keeps leading zero digits, so the
      // key is always 32 hex characters.
      return String.format("%032x", new BigInteger(1, digest));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The names sorted ignoring case. A null array (names() of an empty object) gives an empty one.
   */
  public static JSONArray sortNames(JSONArray names) {
    return sortNamesWithOptions(names, null);
  }

  /**
   * The names sorted ignoring case by the name they are shown under: the category-rename map
   * options gives it, else the name itself.
   */
  public static JSONArray sortNamesWithOptions(JSONArray names, final JSONObject options) {
    List<String> list = new ArrayList<>();
    for (int i = 0; names != null && i < names.length(); i++) {
      list.add(names.optString(i));
    }
    // options.optString(a, a) falls back to the raw name when options has no entry for it.
    // Collections.sort is stable, so names that compare equal keep their order.
    Collections.sort(list, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
        options != null ? options.optString(a, a) : a, options != null ? options.optString(b, b) : b));
    return new JSONArray(list);
  }

  /**
   * The file objects sorted ignoring case by their "name"; equal names keep their order.
   */
  public static JSONArray sortFiles(JSONArray files) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < files.length(); i++) {
      // Entries that are not objects become null here and make the comparator throw, so every
      // entry must be a JSON object.
      list.add(files.optJSONObject(i));
    }
    Collections.sort(list, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.optString("name"), b.optString("name")));
    return new JSONArray(list);
  }

  /**
   * The items without repeats (same JSON text), in first-seen order.
   */
  public static Collection<Object> uniqueItems(JSONArray items) {
    Map<String, Object> unique = new LinkedHashMap<>();
    for (int i = 0; i < items.length(); i++) {
      Object item = items.opt(i);
      // Items are compared by their text, so the number 1 and the string "1" count as repeats and
      // only the first one is kept.
      String text = String.valueOf(item);
      if (!unique.containsKey(text)) {
        unique.put(text, item);
      }
    }
    return unique.values();
  }

  public static JSONArray toJsonArray(Collection<?> items) {
    return new JSONArray(items);
  }

  /**
   * Licence data is not encrypted here: this always throws, so no licence request data is made.
   */
  public static String encrypt(String data, String key) {
    throw new UnsupportedOperationException("licence data encryption is not available");
  }

  /**
   * Licence data is not decrypted here: this always gives null, so the licence check refuses.
   */
  public static String decrypt(String data, String key) {
    return null;
  }
}
