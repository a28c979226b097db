package app.core;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import org.galletor.ace.MainFragment;

/**
 * The header presenter selector of the browser: a new HeaderPresenter for every row header.
 */
public class MainFragmentRowFactory extends PresenterSelector
{
    public final MainFragment fragment;
    
    public MainFragmentRowFactory ( MainFragment fragment )
    {
        this.fragment = fragment;
    }
    
    @Override
    public Presenter getPresenter ( Object item )
    {
        return fragment.new HeaderPresenter ( );
    }
}
