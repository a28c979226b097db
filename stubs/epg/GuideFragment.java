// Stand-in for the guide fragment of the Android TV program guide library (a modified fork of
// com.egeniq.androidtvprogramguide, ProgramGuideFragment), which is not served here. Written from the
// app's callers (app/core/EpgGuideFragment.java, EpgUpdater.java, MainActivity's toggleEpg): it shows each
// row of epgData as one line (row name, then the programme on now) in a vertical list the user
// moves through and picks from, and a details pane that the app fills by id.
package epg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.galletor.ace.R;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

import epg.model.EpgGroup;
import epg.model.Entry;

public abstract class GuideFragment<T> extends Fragment {
  public static final class State {
    public enum LoadState { LOADING, LOADED }
  }

  public final EpgData<T> epgData = new EpgData<>();
  /** Zone the guide's days and times are in. */
  public ZoneId timeZone = ZoneId.systemDefault();
  /** Row selected when the guide has loaded. */
  public int selectedChannelIndex;
  private VerticalGridView grid;
  private TextView topMenu;
  private boolean topMenuShown = true;

  {
    epgData.listeners.add(() -> {
      if (grid != null) {
        grid.getAdapter().notifyDataSetChanged();
      }
    });
  }

  /** Whether the guide has a top menu (the day shown) at all. */
  public abstract boolean isTopMenuVisible();

  public abstract void onScheduleClicked(Entry<T> entry);

  /** Called with the selected row's entry (null when no row is selected). */
  public abstract void onScheduleSelected(Entry<T> entry);

  /** Asked to fill epgData, then to call onScheduleLoaded(LOADED). */
  public abstract void requestRefresh();

  public VerticalGridView getProgramGuideGrid() {
    return grid;
  }

  public void setTopMenuVisibility(boolean visible) {
    topMenuShown = visible;
    if (topMenu != null) {
      topMenu.setVisibility(visible && isTopMenuVisible() ? View.VISIBLE : View.GONE);
    }
  }

  public void onScheduleLoaded(State.LoadState state) {
    if (grid == null) {
      return;
    }
    grid.setVisibility(state == State.LoadState.LOADED ? View.VISIBLE : View.INVISIBLE);
    if (state == State.LoadState.LOADED) {
      topMenu.setText(Instant.ofEpochMilli(epgData.rangeStart).atZone(timeZone).toLocalDate().toString());
      grid.getAdapter().notifyDataSetChanged();
      grid.setSelectedPosition(Math.max(0, Math.min(selectedChannelIndex, epgData.groups.size() - 1)));
      grid.requestFocus();
    }
  }

  /** Moves the selection smoothly to the row with that id. */
  public void scrollToChannelWithId(String channelId) {
    for (int i = 0; i < epgData.groups.size(); i++) {
      if (epgData.groups.get(i).getId().equals(channelId)) {
        grid.setSelectedPositionSmooth(i);
        return;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = inflater.getContext();
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    topMenu = new TextView(context);
    setTopMenuVisibility(topMenuShown);
    root.addView(topMenu);
    LinearLayout details = new LinearLayout(context);
    ImageView image = new ImageView(context);
    image.setId(R.id.programguide_detail_image);
    details.addView(image, new LinearLayout.LayoutParams(dp(160), dp(90)));
    LinearLayout texts = new LinearLayout(context);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.addView(textView(context, R.id.programguide_detail_title));
    texts.addView(textView(context, R.id.programguide_detail_metadata));
    texts.addView(textView(context, R.id.programguide_detail_description));
    details.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextureView preview = new TextureView(context);
    preview.setId(R.id.programguide_detail_preview_texture);
    preview.setVisibility(View.GONE);
    details.addView(preview, new LinearLayout.LayoutParams(dp(160), dp(90)));
    root.addView(details);
    grid = new VerticalGridView(context);
    grid.setAdapter(new RowAdapter());
    grid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
      @Override
      public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position,
          int subposition) {
        onScheduleSelected(currentEntry(position));
      }
    });
    root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    requestRefresh();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    grid = null;
    topMenu = null;
  }

  private TextView textView(Context context, int id) {
    TextView view = new TextView(context);
    view.setId(id);
    return view;
  }

  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density);
  }

  /** The row's programme on now, else its first entry; null for no row or no entries. */
  private Entry<T> currentEntry(int position) {
    EpgGroup group = epgData.getGroup(position);
    List<Entry<T>> entries = group == null ? null : epgData.entriesByGroup.get(group.getId());
    if (entries == null || entries.isEmpty()) {
      return null;
    }
    for (Entry<T> entry : entries) {
      if (entry.isCurrentProgram()) {
        return entry;
      }
    }
    return entries.get(0);
  }

  private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
      return epgData.groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView row = new TextView(parent.getContext());
      row.setFocusable(true);
      row.setPadding(dp(8), dp(4), dp(8), dp(4));
      row.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? 0x40FFFFFF : 0));
      RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
      };
      row.setOnClickListener(v -> {
        int position = holder.getAdapterPosition();
        Entry<T> entry = currentEntry(position);
        if (entry != null && entry.clickable) {
          grid.setSelectedPosition(position);
          onScheduleClicked(entry);
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      StringBuilder text = new StringBuilder(epgData.groups.get(position).getName());
      Entry<T> entry = currentEntry(position);
      if (entry != null && entry.title != null) {
        text.append("  ").append(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(entry.start).atZone(timeZone)))
            .append(' ').append(entry.title);
      }
      ((TextView) holder.itemView).setText(text);
    }
  }
}
