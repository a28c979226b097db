/*
 * Watches the browse fragment's header transitions and undoes the move into row content for
 * certain rows. Once the headers have finished hiding, it reads the header name of the selected
 * row. If that name matches one of four string resources (exit, help, go mobile, EPG open),
 * ignoring case, it starts the transition back to the headers. Every link from the selected row
 * holder to the name may be null and is checked before use.
 */
package app.core;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

public class MainFragmentBackHandler extends BrowseSupportFragment.BrowseTransitionListener
{
    public final MainFragment fragment;
    
    public MainFragmentBackHandler(MainFragment fragment)
    {
        this.fragment = fragment;
    }
    
    /**
     * Nothing is done when a transition starts; only the finished state is checked.
     */
    @Override
    public void onHeadersTransitionStart(boolean enabled)
    {
    }
    
    @Override
    public void onHeadersTransitionStop(final boolean withHeaders)
    {
        if (!withHeaders)
        {
            final RowPresenter.ViewHolder currentSelectedPosition = this.fragment.getSelectedRowViewHolder();
            if ( currentSelectedPosition != null)
            {
                final Row item = currentSelectedPosition.getRow();
                if (item != null)
                {
                    final HeaderItem headerItem = item.getHeaderItem();
                    if (headerItem != null)
                    {
                        final String headerName = headerItem.getName();
                        if (headerName != null && (headerName.equalsIgnoreCase(this.fragment.getString(R.string.bf_header_exit))
                                        || headerName.equalsIgnoreCase(this.fragment.getString(R.string.bf_header_help))
                                        || headerName.equalsIgnoreCase(this.fragment.getString(R.string.bf_header_go_mobile))
                                        || headerName.equalsIgnoreCase(this.fragment.getString(R.string.btn_header_epg_open))))
                        {
                            // A failure to switch back is only printed, and the fragment stays in
                            // the content view.
                            try
                            {
                                fragment.startHeadersTransition(true);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
