package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.galletor.ace.MyTrackSelectionView;
import org.galletor.ace.R;

/**
 * Holds the state for a single-choice track dialog for one renderer type: the chosen group and any
 * existing override for it.
 */
public class TrackSelectionDialogBuilder {
    public final Context context;
    public final CharSequence title;
    public final c.e.a.a.t2.j.a_2 trackGroups;
    public final int rendererIndex;
    public final SelectionListener selectionListener;
    public int selectedIndex;
    public List<c.e.a.a.t2.f_2.e_2> overrides;
    public c.e.a.a.u2.t trackNameProvider;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, c.e.a.a.t2.f_2 selectorInstance, int rendererIndex) {
        // -1 means no group matched. overrides then stays null.
        this.selectedIndex = -1;
        this.context = context;
        this.title = title;
        this.trackGroups = selectorInstance.c_4;
        Objects.requireNonNull(this.trackGroups);
        this.rendererIndex = rendererIndex;
        c.e.a.a.t2.f_2.c_2 parameters = selectorInstance.d();

        int i;
        for (i = 0; i < this.trackGroups.a; ++i) {
            // The last index whose type equals rendererIndex and for which parameters.a(i) is
            // false wins.
            if ((this.trackGroups.c_4[i] == rendererIndex) && (!parameters.a(i)))
                this.selectedIndex = i;
        }

        if (this.selectedIndex >= 0) {
            c.e.a.a.t2.f_2.e_2 override = parameters.j(this.selectedIndex, this.trackGroups.d[this.selectedIndex]);
            // Holds at most one override, and is never null once selectedIndex is 0 or more.
            this.overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
        }

        this.selectionListener = new TrackSelectionHolder(this, parameters, rendererIndex, selectorInstance);
    }

    public interface SelectionListener {
    }

    /**
     * The view must contain exo_track_selection_view. The returned listener applies the choice
     * made in that view.
     */
    public final DialogInterface.OnClickListener createSelectionListener(View view) {
        MyTrackSelectionView singleSelectView = view.findViewById(R.id.exo_track_selection_view);
        // Multiple overrides, adaptive selection and the disable option are all off, so at most
        // one track can be picked.
        singleSelectView.setAllowMultipleOverrides(false);
        singleSelectView.setAllowAdaptiveSelections(false);
        singleSelectView.setShowDisableOption(false);

        c.e.a.a.u2.t trackNameProvider = this.trackNameProvider;
        if (trackNameProvider != null) {
            singleSelectView.setTrackNameProvider(trackNameProvider);
        }

        List<c.e.a.a.t2.f_2.e_2> overrides = this.overrides;
        // Fields are set directly and must be in place before updateViews. Comparator and listener
        // are left null.
        singleSelectView.mappedTrackInfo = this.trackGroups;
        singleSelectView.rendererIndex = this.rendererIndex;
        singleSelectView.selectedIndex = this.selectedIndex;
        singleSelectView.comparator = null;
        singleSelectView.listener = null;
        // null overrides are treated as an empty list.
        if (overrides == null) {
            overrides = new ArrayList<>();
        }
        // Without multiple overrides only the first one is applied
        int maxOverrides = singleSelectView.allowMultipleOverrides ? overrides.size() : Math.min(overrides.size(), 1);
        for (int i = 0; i < maxOverrides; ++i) {
            c.e.a.a.t2.f_2.e_2 override = overrides.get(i);
            singleSelectView.overrides.put(override.c, override);
        }
        // Runs after the overrides are copied, so the current choice shows as selected.
        singleSelectView.updateViews();
        return new TrackSelectionClickListener(this, singleSelectView);
    }
}
