/*
 * Activity where the user types a playlist name and saves it as a new playlist in the media
 * store's external playlists. savePlaylist trims the input and looks up a playlist with the same
 * name. Only when none is found does it insert a new row and close the activity; each outcome is
 * spoken through Speaker. onCreate builds the entry and help prompts, speaks the entry prompt and
 * wires the edit-text and touch listeners from the base class.
 */
package com.elvator.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.elvator.common.AppUtils;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.Speaker;
import com.elvator.music.tv.R;

/**
 * 新建播放列表活动
 */
public class CreatePlaylist extends InputTouchFormActivity {
	/**
	 * 需要创建的播放列表名称
	 */
	private String playlistName;
	
	/**
	 * 创建播放列表名称输入框
	 */
	private EditText nameInput;
	
	@Override
	protected final void savePlaylist() {
		// Trimming makes an input of only spaces count as empty, so it takes the final branch and
		// the user is asked for a name.
		playlistName = nameInput.getText().toString().trim();
		if(playlistName.length()>0) {
			ContentResolver resolver = this.getContentResolver();
			
			final String[] projection = new String[] {MediaStore.Audio.Playlists._ID};
			final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			final String selection = MediaStore.Audio.Playlists.NAME + "=?";
			final String[] selectionArgs = new String[] { playlistName };
			final String sortOrder = MediaStore.Audio.Playlists.NAME;
			
			Cursor cur = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			// -1 means no match; any _ID read from the cursor passes the id>=0 check below and is
			// treated as an existing playlist.
			int id =-1;
			if(cur!=null) {
				// 读取播放列表标识符
				cur.moveToFirst();
				if(!cur.isAfterLast()) {
					id = cur.getInt(0);
				}
				cur.close();
			}
			
			// A duplicate name is only announced, and the activity stays open so the user can edit
			// the name.
			if(id>=0) {
				Speaker.getInstance().speak("播放列表已存在");
			} else {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Playlists.NAME, playlistName);
				Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
				// A null URI from insert is spoken as failure, and the missing storage card is
				// named as the cause when AppUtils finds none.
				if(playlistUri==null) {
					Speaker.getInstance().speak("播放列表新建失败，");
					if(!AppUtils.hasStorageCard(this)) {
						Speaker.getInstance().speak("找不到存储卡");
					}
				}
				else {
					Speaker.getInstance().speak("播放列表新建成功");
				}
				
				// RESULT_OK is returned whether or not the insert succeeded.
				setResult(RESULT_OK);
				finish();
			}
		} else {
			Speaker.getInstance().speakNow("播放列表名称不能为空，请输入播放列表名称");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createplaylist);
		
		// 创建播放列表名称输入框
		nameInput = (EditText) findViewById(R.id.et_playlistname);
		
		// 读取提示信息
		mEnterString = getString(R.string.createplaylistview) + getString(R.string.input_playlistname);
		mContextHelpString = getString(R.string.createplaylistview) + "该界面是个输入界面，请输入播放列表名称，右划新建播放列表";
		
		Speaker.getInstance().speakNow(mEnterString);

		// 添加编辑框响应监听器
		addEditTextListener(nameInput);
		// 添加触屏响应监听器
		addTouchListener();
	}
	

}
