/*
 * Reacts to content changes by re-querying the activity's download cursor and, while the shown
 * list holds download tasks, either leaving the level once no rows remain or rebuilding the list
 * and redrawing the adapter.
 */
package com.elvator.music.downloadmanager;

import android.database.ContentObserver;
import android.os.Handler;

final class DownloadObserver extends ContentObserver {
	final DownloadMainActivity activity;

    public DownloadObserver(DownloadMainActivity activity) {
        // A plain Handler binds to the looper of the thread that builds the observer, and onChange
        // is delivered on that thread.
        super(new Handler());
        this.activity = activity;
    }

	@Override
	public void onChange(boolean selfChange) {
		if (activity.mItemList.size() > 0) {
			if (activity.mItemList.get(0) instanceof DownloadTaskItem) {
				// The previous cursor is closed before it is replaced, so only one stays open.
				activity.closeCursor();
				activity.cursor = activity.downloadHelper.query(activity.projection);
				if (activity.cursor.getCount() == 0) {
					activity.notifyBackToPreviousLevel(activity);
				} else {
					DownloadTaskItem taskItem = (DownloadTaskItem) activity.mItemList.get(0);
					// refresh unless the first task is finished (8) or failed (16) and the count is unchanged
					if ((taskItem.status != 8 &&
							taskItem.status != 16) ||
							(activity.mItemList.size() != activity.cursor.getCount())) {
						activity.downloadListLoader.fillItemList();
						activity.mListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
