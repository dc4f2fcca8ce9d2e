/*
 * Shows stored push messages as nested list levels with spoken feedback: categories, then one
 * category's messages newest first, then the actions for one message. Each level is entered
 * through notifyNewLevelEnter with a ListLevelConfig whose providers fill the rows and whose click
 * listener sets curCateListItem or curPushMessage for the next level. Deletions go through
 * ConfirmActivity with startActivityForResult; onActivityResult then edits the shared messages
 * list, saves it with PushDb and picks how far to step back.
 */
package com.elvator.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.AppUtils;
import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Speaker;
import com.elvator.common.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushMsgActivity extends ListTouchFormActivity {
	List<PushMessage> messages;
	PushMsgActivity.CateListItem curCateListItem;
	PushMessage curPushMessage;
	/**
	 * Passed to ConfirmActivity as the reqCode extra and used as the request code.
	 */
	protected final int DELETE_ONE_MSG = 0;//识别码
	protected final int DELETE_ALL_MSG = 1;//识别码
	
	public PushMsgActivity() {
	}
	
	public void sortCategoryMessages() {
		// Sorts the current category's own list in place, newest push time first, so the order
		// persists; with times 100 and 200, 200 comes first.
		Collections.sort(curCateListItem.getCateMsgs(), new Comparator<PushMessage>() {
			public int compare(PushMessage pm1, PushMessage pm2) {
				return Long.compare(pm2.getPushTime(), pm1.getPushTime());
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			// Both request codes act only on RESULT_OK; any other result changes nothing before
			// the base class receives it.
			case DELETE_ONE_MSG:
				if(resultCode == RESULT_OK)
				{
					// Every category row holds the activity's messages list, so removeMsg also
					// drops the message from messages and saves the store, which is why
					// messages.isEmpty() below reflects the deletion.
					curCateListItem.removeMsg(curPushMessage);
					Speaker.getInstance().speak("删除成功");
					if(curCateListItem.getCount() > 0)//如果该分类下还有消息
					{
						notifyBackToPreviousLevel(this);
					}
					else if(messages.isEmpty()) //如果分类已经删光
					{
						finish();
					}
					else
					{
						// The category is now empty but others remain, so this steps back with a
						// count of 2 instead of the single step used while the category still has
						// messages.
						notifyBackToPreviousLevel(this, 2);
					}
				}
				break;
			case DELETE_ALL_MSG:
				if(resultCode == RESULT_OK)
				{
					// Removes every message of the category from the whole list and saves it; the
					// category row's own list is not changed here.
					messages.removeAll(curCateListItem.getCateMsgs());
					PushDb.writeContent(messages);
					Speaker.getInstance().speak("删除成功");
					if(messages.isEmpty())//所有消息已删光
					{
						finish();
					}
					else
					{
						notifyBackToPreviousLevel(this, 2);
					}
				}
				break;
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed(){
		Speaker.getInstance().speakNow("返回");
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		AppUtils.init(this);
		
		AppUtils.initContext(this);
		try {
			messages = PushDb.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// messages stays null both when getContent returns null and when it throws, so either case
		// speaks the notice and closes the screen.
		if(messages == null)//没有消息
        {
            Speaker.getInstance().speak("没有消息!");
            finish();
        }
        else//分类界面列表
    	{
    		//定义分类界面
        	ListLevelConfig listLevelConfig = new ListLevelConfig(null, catesClickListener, catesPrepare, catesPrepare);
    		listLevelConfig.setStrings("消息主界面", "," + "该界面是个列表界面，列出了所有消息分类");
    		notifyNewLevelEnter(this, listLevelConfig);
    	}
	}
	
	private AdapterView.OnItemClickListener catesClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// mItemList holds the rows of the current level, so the cast relies on this listener
			// serving only the category level.
			curCateListItem = (PushMsgActivity.CateListItem)mItemList.get(position);
			if(curCateListItem.getCount() > 0)
			{
				ListLevelConfig listLevelConfig = new ListLevelConfig(null, readMsgListListener, unreadMsgListPrepare, unreadMsgListPrepare);
				
				listLevelConfig.setStrings(getString(StringRes.MSG_LIST_TITLE),  "," + "该界面是个列表界面，列出了所有消息");
				notifyNewLevelEnter(PushMsgActivity.this, listLevelConfig);
			}
			else {
				Speaker.getInstance().speakNow("该分类下没有消息。");
			}
		}
	};

    /**
     * Each run builds fresh category rows from messages, so rows reflect deletions made since the
     * last visit.
     */
    private ItemListProvider catesPrepare = new ItemListProvider() {
    	public void onItemListProvide(List<ListItem> itemList) {
            //添加所有推送过的分类到分类界面
			itemList.addAll(PushMsgActivity.CateListItem.getCates(messages));
		}
	};

	AdapterView.OnItemClickListener readMsgListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			curPushMessage = (PushMessage)mItemList.get(position);
			
			ListLevelConfig listLevelConfig = new ListLevelConfig(null, msgListOperateListener, msgListOperate, msgListOperate);
			listLevelConfig.setStrings(curPushMessage.getMessageText(), ",该界面是个列表类型，列出了所有此条消息的可操作功能");
			PushMsgActivity.this.notifyNewLevelEnter(PushMsgActivity.this, listLevelConfig);
		}
	};
    
	AdapterView.OnItemClickListener msgListOperateListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListItem cmdItem = mItemList.get(position);
			Intent it = null;
			switch (cmdItem.getId()) {
				case StringRes.COPY_MSG_TEXT:
					AppUtils.copyTextToClipboard(curPushMessage.getMessageText());
					break;
				case StringRes.CLEAR_ALL_MSG:
					it = new Intent(PushMsgActivity.this, ConfirmActivity.class);
					it.putExtra("reqCode", DELETE_ALL_MSG);
					startActivityForResult(it, DELETE_ALL_MSG);
					break;
				case StringRes.CLEAR_SEL_MSG:
					it = new Intent(PushMsgActivity.this, ConfirmActivity.class);
					it.putExtra("reqCode", DELETE_ONE_MSG);
					startActivityForResult(it, DELETE_ONE_MSG);
					break;
			}
		}
    };
    
    ItemListProvider msgListOperate = new ItemListProvider() {
    	public void onItemListProvide(List<ListItem> itemList) {
    		
    		// The copy action is offered only for messages whose category starts with http; the
    		// two delete actions are always listed.
    		if(curPushMessage.getCategory().startsWith("http")) {
    			itemList.add(new CommandItem(StringRes.COPY_MSG_TEXT, "复制消息文本"));
    		}
			itemList.add(new CommandItem(StringRes.CLEAR_SEL_MSG, "删除所选"));
			itemList.add(new CommandItem(StringRes.CLEAR_ALL_MSG, getString(StringRes.CLEAR_ALL_MSG)));
    	}
	};
	
	ItemListProvider unreadMsgListPrepare = new ItemListProvider() {
		public void onItemListProvide(List<ListItem> itemList) {
			// Sorting before the rows are copied makes every visit to a category show its messages
			// newest first.
			sortCategoryMessages();//排序
			itemList.addAll(curCateListItem.getCateMsgs());
        }
	};

	/**
	 * A category row: the messages of one category, in the order they were stored. It keeps the
	 * screen's whole message list so that a deletion reaches both lists and the store.
	 */
	static class CateListItem extends DataItem implements ListItem {
		private final int id;
		private final String category;
		private final List<PushMessage> cateMsgs = new ArrayList<PushMessage>();
		private final List<PushMessage> allMsgs;

		CateListItem(int id, String category, List<PushMessage> allMsgs) {
			this.id = id;
			this.category = category;
			this.allMsgs = allMsgs;
		}

		/** One row for each category, in the order the categories first occur. */
		static Collection<CateListItem> getCates(List<PushMessage> messages) {
			// LinkedHashMap keeps first-occurrence order and ids count up from 0; categories A, B,
			// A give row A with id 0 and two messages, then row B with id 1 and one.
			Map<String, CateListItem> cates = new LinkedHashMap<String, CateListItem>();
			for (PushMessage message : messages) {
				CateListItem cate = cates.get(message.getCategory());
				if (cate == null) {
					cate = new CateListItem(cates.size(), message.getCategory(), messages);
					cates.put(message.getCategory(), cate);
				}
				cate.cateMsgs.add(message);
			}
			return cates.values();
		}

		List<PushMessage> getCateMsgs() {
			return cateMsgs;
		}

		int getCount() {
			return cateMsgs.size();
		}

		/** Deletes the message from this category and from the store. */
		void removeMsg(PushMessage message) {
			// Both removals drop the first element equal to the message, then the whole list is
			// written back through PushDb.
			cateMsgs.remove(message);
			allMsgs.remove(message);
			PushDb.writeContent(allMsgs);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		protected String getItem() {
			// A null category, which the map groups under one key, is shown as an empty label.
			return category == null ? "" : category;
		}

		@Override
		protected String getDescription() {
			return getCount() + "条消息";
		}
	}
}
