/*
 * Lists one level of broadcast parts, taken either from items passed in by the parent page or,
 * when built with a category id, from that category's part list on the server. The request sends a
 * signed timestamp and category id as headers through MusicAsyncPostDialog. When it completes, the
 * fetched list replaces parts, the first item with method type KuGouMusicLycSearch is dropped, and
 * the view is redrawn. Items with children open a nested PartListPage, and leaf items open a
 * SourceListPage.
 */
package com.elvator.music.dmlive;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicListFragment;
import com.elvator.music.entity.PartItem;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PartListPage extends MusicListFragment {
    /**
     * Stays null until a fetch fills it when the page is built from an id, and the server reply
     * replaces it.
     */
    List<PartItem> parts = null;
    private final String title;
    /**
     * Sent as mid only when parts is empty at display time. The list constructor leaves it at 0.
     */
    private int categoryId;

    public PartListPage(CommonListActivity activity, int categoryId, String title) {
        super(activity);
        this.categoryId = categoryId;
        this.title = title;
    }

    public PartListPage(CommonListActivity activity, List<PartItem> items, String title) {
        super(activity);
        this.parts = items;
        this.title = title;
    }

    @Override
    public final String getPromptText() {
        return title + "界面";
    }

    @Override
    public final void onDataItemClicked(final DataItem dataItem) {
        final PartItem item = (PartItem) dataItem;
        if (item.isHasNext()) {
            List<PartItem> partItems = item.getPartItemList();
            // The inline child list avoids a request. Only a null or empty list falls back to
            // fetching by the sub-item id.
            if (partItems != null && partItems.size() > 0) {
                mActivity.enter(new PartListPage(mActivity, partItems, item.getTitle()));
            } else {
                mActivity.enter(new PartListPage(mActivity, item.getSubItem().getId(), item.getTitle()));
            }
        } else {
            String type = item.getFinalType();
            if ("search".equals(type)) {
                InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public final void onInput(String text) {
                        JSONArray array = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("key", "keyword");
                        object.put("value", text);
                        array.add(object);

                        // The keyword goes in as a one-object JSON array with layer 1, while
                        // non-search leaves pass their plain id and no layer.
                        mActivity.enter(new SourceListPage(mActivity, item.getTitle(), array.toJSONString(), 1, item.getMethodType()));
                    }
                });
            } else {
                mActivity.enter(new SourceListPage(mActivity, item.getTitle(), String.valueOf(item.getId()), null, item.getMethodType()));
            }
        }
    }

    @Override
    public final void fillListView(List<DataItem> items) {
        // Passed-in or previously loaded parts are shown without a request.
        if (this.parts != null && this.parts.size() > 0) {
            items.addAll(parts);
        } else {
            final MusicAsyncPostDialog dialog =
                    new MusicAsyncPostDialog(mActivity, "", "加载中...");

            long temp = System.currentTimeMillis();
            Map<String, String> params = new HashMap<String, String>();
            params.put("temp", String.valueOf(temp));
            params.put("mid", String.valueOf(categoryId));

            // The signature covers exactly temp and mid, the same two values that are then sent as
            // headers next to it.
            String secret_key = MusicApi.signParams(params);

            dialog.setHeader("secret_key", secret_key);
            dialog.setHeader("temp", String.valueOf(temp));
            dialog.setHeader("mid", String.valueOf(categoryId));
            dialog.request("http://radio.example:8080/dmlive/api/queryPartList.do", new QueryResponseIAsyncPostTask<PartItem>() {
                @Override
                public final void onComplete() {
                    //noinspection ConstantConditions
                    PartListPage.this.parts = response.getItems();
                    // Only the first matching item is removed. The break ends the loop right after
                    // iterator.remove.
                    for (Iterator<PartItem> iterator = parts.iterator(); iterator.hasNext(); ) {
                        PartItem partItem = iterator.next();
                        if (TextUtils.equals(partItem.getMethodType(), "KuGouMusicLycSearch")) {
                            iterator.remove();
                            break;
                        }
                    }

                    refreshListView();
                }

                @Override
                public boolean onFail() {
                    // The page goes back before the base failure handling runs, so a failed fetch
                    // does not leave an empty level open.
                    mActivity.back();
                    return super.onFail();
                }

                @Override
                public final void onJsonParse(String text) {
                    response = JSON.parseObject(text, new TypeReference<QueryResponse<PartItem>>(){});
                }
            });
        }
    }
}
