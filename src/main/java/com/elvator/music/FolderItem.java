/*
 * Groups the local songs found in one directory and turns that directory path into a shorter label
 * for lists and speech. MediaScanner creates one folder per directory and fills it through
 * addSong, and the storage roots it has scanned decide how the label is cut.
 */
package com.elvator.music;

import android.text.TextUtils;

import com.elvator.common.DataItem;

import java.io.File;
import java.util.ArrayList;

final class FolderItem extends DataItem {
	final String path;
	String displayName;
	ArrayList<LocalSongItem> songs = new ArrayList<LocalSongItem>();
	
	public FolderItem(String path) {
		this.path = path;
		displayName = path;
		if (path.startsWith("/mnt/")) {
			// Drops the first four characters but keeps the slash, so "/mnt/sdcard/Music" reads
			// "/sdcard/Music".
			displayName = path.substring(4, path.length());
		}
		
		// A scanned storage root overrides that label and only the first matching root counts:
		// with root /storage/emulated/0, /storage/emulated/0/Music becomes "Music" and the root
		// itself gets the root-folder label.
		for (int i = 0; i < MediaScanner.storageDirCount; i++) {
			File rootDir = MediaScanner.storageDirs[i];
			if (rootDir != null && path.startsWith(rootDir.getAbsolutePath())) {
				String basePath = rootDir.getAbsolutePath();
				displayName = TextUtils.equals(path, basePath) ? "根目录" : 
					path.substring(basePath.length() + 1);
				break;
			}
		}
	}
	
	public final void addSong(LocalSongItem song) {
		songs.add(song);
	}
	
	@Override
	protected final String getItem() {
		return displayName;
	}

	@Override
	protected final String getSpeakString() {
		return getItem() + "," + getDescription();
	}

	@Override
	protected final String getDescription() {
		return "共" + songs.size() + "首歌曲";
	}
}
