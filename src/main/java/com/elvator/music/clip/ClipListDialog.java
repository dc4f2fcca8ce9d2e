/*
 * Shows a ClipMenuPage's items full screen in a gesture list view and hands clicked commands back
 * to that page. Pages are stacked in history with the current one last. Back and a left fling pop
 * pages until one still has items, and the dialog closes when only the first page remains. List
 * colours follow a system setting. adapter is set only in onCreate, so refresh and back navigation
 * rely on the dialog having been shown.
 */
package com.elvator.music.clip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Speaker;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.music.tv.R;

import java.util.ArrayList;
import java.util.List;

public final class ClipListDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	private final List<DataItem> items = new ArrayList<DataItem>();
	private BaseAdapter adapter;
	/**
	 * The page stack, oldest first. The constructor seeds it with the opening page.
	 */
	private final List<ClipMenuPage> history = new ArrayList<ClipMenuPage>();
	private ClipMenuPage current;
	
	private ClipListDialog(Context context, ClipMenuPage page) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.current = page;
		this.history.add(page);
	}

	/**
	 * Speaks the title before the dialog is shown.
	 */
	public static void open(Activity activity, String title, ClipMenuPage page) {
		Speaker.getInstance().speak(title);
		new ClipListDialog(activity, page).show();
	}
	
	/**
	 * An empty refill is treated as going back.
	 */
	public final void refresh() {
		items.clear();
		current.fillItems(items);
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Drops the top page and falls back to the one below it, refilling the list. Pages that
		// yield no items are skipped by looping again. With a single page, the loop does not run.
		while (history.size() > 1) {
			history.remove(history.size()-1);
			ClipMenuPage page = history.get(history.size()-1);
			
			Speaker.getInstance().speak(page.getTitle()+"");
			
			current = page;
			if (!history.contains(page))
				history.add(page);
			
			Speaker.getInstance().speak(page.getTitle());
			items.clear();
			current.fillItems(items);
			if (!items.isEmpty()) {
				adapter.notifyDataSetChanged();
				return;
			}
		}
		
		// Reached when no lower page has items or only one page is stacked.
		Speaker.getInstance().speakNow("");
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		Context context = getContext();
		
		CommonGestureListView closeList = (CommonGestureListView) findViewById(R.id.list);
		// Reads the list theme from system settings, defaulting to theme 1. Values other than the
		// two handled keep the layout's own look.
		int theme = android.provider.Settings.System.getInt(context.getContentResolver(),
				"ListTouchFormSet",
				ListTouchFormActivity.LISTTOUCHFORMTHEME_1);

		if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			closeList.setBackgroundResource(R.color.common_list_bg);
			closeList.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			closeList.setDividerHeight(1);
		} else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			closeList.setBackgroundResource(R.color.common_list_bg_2);
			closeList.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			closeList.setDividerHeight(1);
		}
		
		closeList.setTouchActionListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, TouchAction action) {
				
			}
		});// 屏蔽该手势
		
		// A left fling acts as back, while the right fling above is swallowed.
		closeList.setTouchActionListener(TouchAction.FLING_LEFT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, TouchAction action) {
				onBackPressed();
			}
		});
		
		current.fillItems(items);
		closeList.reset();
		closeList.setItems(items);
		
		// adapter is taken from the list after setItems; refresh and onBackPressed notify it.
		adapter = (BaseAdapter) closeList.getAdapter();
		
		closeList.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long did) {
		DataItem item = items.get(position);
		// Items that are not CommandItems are ignored.
		if (item instanceof CommandItem) {
			CommandItem cmd = (CommandItem) item;
			current.onMenuItemSelected(this, cmd);
		}
	}
}
