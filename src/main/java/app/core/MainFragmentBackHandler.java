package app.core;

import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

/**
 * Brings up the fragment's headers for certain header rows when the header list is hidden.
 */
public class MainFragmentBackHandler extends b.n.c.f_2.l
{
    public final MainFragment fragment;
    
    public MainFragmentBackHandler(MainFragment fragment)
    {
        this.fragment = fragment;
    }
    
    @Override
    public void a(boolean enabled)
    {
    }
    
    @Override
    public void b(final boolean withHeaders)
    {
        // Acts only when headers are hidden.
        if (!withHeaders)
        {
            // Each level of the selection may be null, and any null ends the check without action.
            final b.n.h.y0.b_2 currentSelectedPosition = this.fragment.S0();
            if ( currentSelectedPosition != null)
            {
                final b.n.h.v0 item = currentSelectedPosition.d;
                if (item != null)
                {
                    final b.n.h.u headerItem = item.a;
                    if (headerItem != null)
                    {
                        final String headerName = headerItem.b;
                        // Header names Exit, Help, Go mobile and EPG open match ignoring case.
                        if (headerName != null && (headerName.equalsIgnoreCase(this.fragment.Q(R.string.bf_header_exit))
                                        || headerName.equalsIgnoreCase(this.fragment.Q(R.string.bf_header_help))
                                        || headerName.equalsIgnoreCase(this.fragment.Q(R.string.bf_header_go_mobile))
                                        || headerName.equalsIgnoreCase(this.fragment.Q(R.string.btn_header_epg_open))))
                        {
                            // A failure is printed, not rethrown, so this callback always returns
                            // normally.
                            try
                            {
                                fragment.e1(true);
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
