/*
 * Entry activity for the live broadcast screens. launch stores a SubItem as JSON in the "station"
 * extra, and onCreate parses it back to open that station's PartListPage directly. Without the
 * extra, it starts at the BroadcastListPage root list.
 */
package com.elvator.music.dmlive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.entity.SubItem;

public class DMLiveMainActivity extends MusicCommonListActivity {
    public static void launch(Activity activity, SubItem item) {
        Intent intent = new Intent(activity, DMLiveMainActivity.class);
        intent.putExtra("station", JSON.toJSONString(item));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("station")) {
            SubItem item = JSON.parseObject(getIntent().getStringExtra("station"), SubItem.class);
            enter(new PartListPage(this, item.getId(), item.getTitle()));
        } else {
            enter(new BroadcastListPage(this));
        }
    }
}
