/*
 * Shows the top-level broadcast category list. On first display it fetches two fixed part lists in
 * the background, merges their items into parts, and reuses that cached list on later displays.
 * Each request is signed by MusicApi.signParams over the timestamp and category id, and the same
 * values are sent as form fields. A click on an item with children opens a PartListPage. A click
 * on any other item opens a SourceListPage, and search items prompt for a keyword first.
 */
package com.elvator.music.dmlive;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicListFragment;
import com.elvator.music.entity.PartItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommonListActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BroadcastListPage extends MusicListFragment {
    /**
     * Holds the items from both requests. It is filled once in onSuccess, so later fillListView
     * calls skip the network.
     */
    final List<PartItem> parts = new ArrayList<PartItem>();

    public BroadcastListPage(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public final String getPromptText() {
        return "广播大全界面";
    }

    @Override
    public final void onDataItemClicked(final DataItem dataItem) {
        final PartItem item = (PartItem) dataItem;
        // Items with children open another part level. The inline child list is preferred because
        // it needs no request, and the sub-item id is fetched only when that list is null or
        // empty.
        if (item.isHasNext()) {
            List<PartItem> partItems = item.getPartItemList();
            if (partItems != null && partItems.size() > 0) {
                mActivity.enter(new PartListPage(mActivity, partItems, item.getTitle()));
            } else {
                mActivity.enter(new PartListPage(mActivity, item.getSubItem().getId(), item.getTitle()));
            }
        } else {
            String type = item.getFinalType();
            // A search item asks for a keyword and passes it as the source id: a JSON array
            // holding one object whose key is "keyword" and whose value is the typed text, with
            // layer 1.
            if ("search".equals(type)) {
                InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public final void onInput(String text) {
                        JSONArray array = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("key", "keyword");
                        object.put("value", text);
                        array.add(object);

                        mActivity.enter(new SourceListPage(mActivity, item.getTitle(), array.toJSONString(), 1, item.getMethodType()));
                    }
                });
            } else {
                // Other leaf items pass their numeric id as the source id and pass no layer.
                mActivity.enter(new SourceListPage(mActivity, item.getTitle(), String.valueOf(item.getId()), null, item.getMethodType()));
            }
        }
    }

    @Override
    public final void fillListView(List<DataItem> items) {
        // A non-empty cache is shown directly, with no dialog or request.
        if (this.parts != null && this.parts.size() > 0) {
            items.addAll(parts);
        } else {
            AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
                // The two category ids fetched in order; responses[i] holds the reply for ids[i].
                private int[] ids = new int[] {
                        88,
                        100
                };
                private QueryResponse<PartItem> responses[] = new QueryResponse[2];

                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    try {
                        for (int i = 0; i < ids.length; i++) {
                            int mid = ids[i];
                            HttpRequest request = HttpRequest.post("http://radio.example:8080/dmlive/api/queryPartList.do");

                            // A fresh timestamp for each request is signed together with mid and
                            // then sent as the same form values, so the signature covers exactly
                            // what is posted.
                            long temp = System.currentTimeMillis();
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("temp", String.valueOf(temp));
                            params.put("mid", String.valueOf(mid));

                            String secret_key = MusicApi.signParams(params);

                            request.form("secret_key", secret_key);
                            request.form("temp", String.valueOf(temp));
                            request.form("mid", String.valueOf(mid));
                            // Connect and read each time out after 5000 ms.
                            request.connectTimeout(5000);
                            request.readTimeout(5000);
                            // A non-OK HTTP status returns -1 at once, and the remaining ids are
                            // not requested.
                            if (request.ok() && request.code() == HttpURLConnection.HTTP_OK) {
                                String response = request.body();

                                responses[i] = JSON.parseObject(response, new TypeReference<QueryResponse<PartItem>>() {
                                });
                                // A reply whose own code is not 200 also stops the loop, even when
                                // the HTTP status was OK.
                                if (responses[i].getCode() != 200) {
                                    return -1;
                                }
                            } else {
                                return -1;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        return -1;
                    }
                    // 200 is reached only when every id got a reply coded 200.
                    return 200;
                }

                @Override
                public boolean onFail(int errorCode) {
                    // A failed load leaves this page by going back.
                    mActivity.back();
                    return false;
                }

                @Override
                public boolean onSuccess() {
                    // Items are appended in ids order, so the first category's items come first.
                    for (QueryResponse<PartItem> response : responses) {
                        //noinspection ConstantConditions
                        parts.addAll(response.getItems());
                    }

                    // The list is redrawn from the filled cache, and then the prompt text is
                    // spoken.
                    refreshListView();
                    Fusion.syncForceTTS(getPromptText());

                    return true;
                }

                @Override
                public void onCanceled() {
                }
            });
        }
    }
}
