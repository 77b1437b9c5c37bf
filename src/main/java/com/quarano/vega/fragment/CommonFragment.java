package com.quarano.vega.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Base fragment. Subclasses supply the layout and the setup. ButterKnife binds fields before
 * onSetupView runs, so bound views are usable there.
 */
public abstract class CommonFragment extends Fragment {

    /**
     * reference to the instance of LayoutInflater class
     */
    protected LayoutInflater mLayoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        ButterKnife.bind(this, view);
        onSetupView(view, getArguments(), savedInstanceState);
        return view;
    }

    /**
     * @return the layout resource id to be used by this fragment.
     * This will be inflated in onCreateView().
     */
    protected abstract int getLayoutResourceId();

    /**
     * arguments is null when none were set. savedInstanceState is null on first creation.
     */
    protected abstract void onSetupView(View view, Bundle arguments, Bundle savedInstanceState);
}
