/*
 * Abstract base for music list screens that only forwards its two constructors, with or without a
 * refresh handler, to CommonListFragment.
 */
package com.elvator.music;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public abstract class MusicListFragment extends CommonListFragment {

	public MusicListFragment(CommonListActivity activity) {
		super(activity);
	}

	public MusicListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
	}
}
