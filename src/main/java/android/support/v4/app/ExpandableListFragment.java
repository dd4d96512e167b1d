/*
 * Hosts an ExpandableListView over a centred ProgressBar in a FrameLayout built in code, and
 * toggles which of the two is visible. While no view exists, setListAdapter and setListShown only
 * store their argument. onCreateView applies both stored values, so either setter may be called
 * before or after the view is made.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * A Fragment showing an ExpandableListView, or a progress bar while the list is not shown. The
 * adapter and the shown state may be set before the view exists; they are applied when it is made.
 */
public class ExpandableListFragment extends Fragment {
	private ExpandableListAdapter mAdapter;
	private boolean mListShown = true;
	private ExpandableListView mList;
	private ProgressBar mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		mList = new ExpandableListView(inflater.getContext());
		root.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mProgress = new ProgressBar(inflater.getContext());
		root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// An adapter set before the view existed is applied here; mList has just been created, so
		// it has no adapter yet.
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
		setListShown(mListShown);
		return root;
	}

	@Override
	public void onDestroyView() {
		// With the views cleared, the setters only store state until the next onCreateView, and
		// getListView returns null meanwhile.
		mList = null;
		mProgress = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public ExpandableListView getListView() {
		return mList;
	}

	public void setListShown(boolean shown) {
		mListShown = shown;
		// mList and mProgress are set and cleared together, so checking one covers both.
		if (mList != null) {
			mList.setVisibility(shown ? View.VISIBLE : View.GONE);
			mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
		}
	}
}
