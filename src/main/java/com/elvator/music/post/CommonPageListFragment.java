/*
 * Base for paged list screens. The first fillListView call with nothing cached asks the subclass
 * to load page 1 through syncItems, and the subclass passes each loaded page to setItems. setItems
 * appends the page to both the cached items and the activity's shown list, and adds a load-more
 * command while the Pagination reports another page. Clicking that command requests the next page
 * number, and clicks on BeanListItem rows go to onItemClicked.
 */
package com.elvator.music.post;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.music.MusicListFragment;
import com.elvator.music.tv.R;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonPageListFragment extends MusicListFragment {
    /**
     * null means nothing has loaded yet; fillListView uses this to decide whether to start the
     * first sync.
     */
    protected List<BeanListItem> items = null;
    protected Pagination currentPagination = null;

    public CommonPageListFragment(CommonListActivity activity) {
        super(activity);
    }

    public CommonPageListFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        super(activity, refreshRequestHandler);
    }

    protected abstract void onItemClicked(BeanListItem item);

    protected abstract void syncItems(int pageNo);

    public void onDataItemClicked(DataItem item) {
        if (item instanceof BeanListItem) {
            onItemClicked((BeanListItem) item);
        }
    }


    /**
     * Removes the entry from both the cached list and the activity's list so the two stay in step.
     * It does nothing before the first page arrives.
     */
    protected void removeAndRefresh(BeanListItem beanListItem) {
        if (items != null) {
            items.remove(beanListItem);
            mActivity.getListItems().remove(beanListItem);
            refreshModel();
        }
    }



    /**
     * Once items is set, the list is rebuilt from the cache without sending a new request.
     */
    public void fillListView(List<DataItem> dataItems) {
        if (items == null) {
            syncItems(1);
        } else {
            dataItems.addAll(items);
            if (currentPagination != null && currentPagination.isHasNext()) {
                dataItems.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
            }
        }
    }

    /**
     * Items accumulate across pages. For example, page 1 with 20 rows followed by page 2 with 20
     * rows gives 40 cached items, and currentPagination always holds the latest page.
     */
    public void setItems(List<? extends BeanListItem> items, Pagination p) {
        if (this.items == null) {
            this.items = new ArrayList<BeanListItem>();
        }
        this.items.addAll(items);
        this.currentPagination = p;

        List<DataItem> dataItems = mActivity.getListItems();
        // The last shown entry is dropped before the new page is appended
        if (dataItems != null && dataItems.size() > 0) {
            dataItems.remove(dataItems.size() - 1);
        }
        dataItems.addAll(items);
        if (this.currentPagination != null && this.currentPagination.isHasNext()) {
            dataItems.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
        }
        // The adapter must be notified because dataItems was changed in place.
        mActivity.getListAdapter().notifyDataSetChanged();
    }

    public void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
            case R.string.loadmore: {
                // The next page is the last received page plus one, for example page 2 after page
                // 1.
                syncItems(currentPagination.getPage() + 1);
                break;
            }

        }
    }



}
