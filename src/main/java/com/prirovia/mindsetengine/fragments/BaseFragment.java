/*
 * A base fragment that keeps its instance across configuration changes and inflates a shared base
 * layout. It stores the activity it is attached to. createContainer adds a child RelativeLayout to
 * a given parent, sized and inset from Globals, and keeps it in a field.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;

public class BaseFragment extends Fragment
{
    public String TAG = "BaseFragment";

    Activity activity;

    RelativeLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, such as activity and container, when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_base, container, false);

        return rootView;
    }

    /**
     * The size comes from Globals.viewWidth and viewHeight, with side margins left and right and
     * top margins above and below. For example, sideMargin 20 and topMargin 40 give 20px on each
     * side and 40px at top and bottom. Each call replaces the stored container.
     */
    protected RelativeLayout createContainer(RelativeLayout parent)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Globals.viewWidth, Globals.viewHeight);
        rlp.setMargins(Globals.sideMargin, Globals.topMargin, Globals.sideMargin, Globals.topMargin);
        container = new RelativeLayout(Globals.applicationContext);
        parent.addView(container, rlp);
        return container;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
