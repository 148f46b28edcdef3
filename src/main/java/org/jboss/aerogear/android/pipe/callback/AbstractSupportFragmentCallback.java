package org.jboss.aerogear.android.pipe.callback;

import androidx.fragment.app.Fragment;

/**
 * Base class for callbacks that keep a reference to a {@linkplain Fragment}.
 * 
 * @param <T> The expected type
 */
public abstract class AbstractSupportFragmentCallback<T> extends AbstractCallback<T> {

    /**
     * Marked transient so the Fragment is not serialized with the callback.
     */
    private transient Fragment fragment;


    /**
     * Constructor, optionally takes any number of arguments.
     * 
     * @param args
     *            optional arguments passed on to the base callback.
     */
    public AbstractSupportFragmentCallback(Object... args) {
        super(args);

    }

    /**
     * Returns the Fragment that was set.
     * 
     * @return the Fragment that was set; null, if none was set.
     */
    protected Fragment getSupportFragment() {
        // Returns null until setSupportFragment is called.
        return fragment;
    }

    /**
     * Sets the Fragment held by this callback.
     * 
     * @param fragment Fragment to be held
     */
    public void setSupportFragment(Fragment fragment) {
        this.fragment = fragment;
    }



}
