package app.core;

import org.galletor.ace.MainFragment;

/**
 * Returns a new ItemPresenter for every item, whatever its type.
 */
public class MainFragmentRowFactory extends b.n.h.s0
{
    public final MainFragment fragment;
    
    public MainFragmentRowFactory ( MainFragment fragment )
    {
        this.fragment = fragment;
    }
    
    @Override
    public b.n.h.r0 a ( Object item )
    {
        return fragment.new ItemPresenter ( null );
    }
}
