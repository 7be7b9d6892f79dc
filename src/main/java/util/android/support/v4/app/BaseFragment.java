/*
 * Lets a Fragment set and search its view the way an Activity does. setContentView must run first,
 * while the fragment is attached, or findViewById throws a NullPointerException.
 */
package util.android.support.v4.app;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A support Fragment that builds its view from a layout id.
 */
public abstract class BaseFragment extends Fragment {
    private View mContentView;

    public void setContentView(int layoutId) {
        // A null parent means the root's layout_ attributes are not applied.
        mContentView = getInflater().inflate(layoutId, null);
    }

    public View getContentView() {
        return mContentView;
    }

    public View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(getActivity());
    }

    protected abstract BaseFragment getFragment();
}
