/*
 * Reads audio rows from the Android media store into shared static lists that other screens read:
 * songs for the flat, search and playlist views, and folders for the per-directory view. Each
 * loader clears its list, runs one ContentResolver query, builds LocalSongItem objects from the
 * cursor and records in currentPlaylistId which view was loaded last. buildFilterClause adds the
 * user's file-type and size preferences to the search, folder and exclusion queries.
 * scanStorageDirs must run before folders are built, or folder labels are not trimmed against
 * storage roots.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.elvator.common.Preferences;
import com.elvator.device.DeviceInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 歌曲数据提取
 *
 */
public final class MediaScanner {
	
	/**
	 * Filled by searchSongs and loadPlaylistSongs. Each call clears it first, so it only ever
	 * holds the latest result.
	 */
	public static ArrayList<LocalSongItem> songs = new ArrayList<LocalSongItem>();
	/**
	 * -1 after searchSongs or loadAllSongs, -2 after groupSongsByFolder, otherwise the playlist id
	 * passed to the last playlist or exclusion load.
	 */
	public static long currentPlaylistId = -1;
	static int storageDirCount = 0;
	/**
	 * Fixed room for 16 storage roots. Only the first storageDirCount entries belong to the latest
	 * scan.
	 */
	static File[] storageDirs = new File[16];
	/**
	 * Filled by groupSongsByFolder and loadSongsExcludingPlaylist in the order each directory
	 * first appears in the cursor.
	 */
	public static ArrayList<FolderItem> folders = new ArrayList<FolderItem>();

	/**
	 * 加载系统所有音乐文件
	 * 
	 * @param context
	 * @return
	 */
	public static int loadAllSongs(Context context) {
		// A null search text disables the title match, so every row that passes the preference
		// filter is kept.
		return searchSongs(context, null);
	}

	/**
	 * 加载指定播放列表音乐文件
	 * 
	 * @param context
	 * @param playlistId
	 * @return
	 */
	public static int loadPlaylistSongs(Context context, long playlistId) {
		// The list is cleared before querying, so a null cursor leaves it empty and the method
		// returns 0.
		songs.clear();

		// Members of one playlist on the "external" volume in play order. Unlike the other
		// loaders, this applies no type or size filter. The column order gives index 0 id, 1 name,
		// 2 path, 3 artist.
		Cursor cursorPlaylist = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { 
						MediaStore.Audio.Playlists.Members.AUDIO_ID,
						MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
						MediaStore.Audio.Playlists.Members.DATA,
						MediaStore.Audio.Playlists.Members.ARTIST,
				}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

		int count = 0;
		if (cursorPlaylist != null) {
			if (cursorPlaylist.getCount() > 0) {
				count = cursorPlaylist.getCount();
				cursorPlaylist.moveToFirst();
				do {
					LocalSongItem song = new LocalSongItem(
						cursorPlaylist.getLong(0),
						cursorPlaylist.getString(1),
						cursorPlaylist.getString(2),
						cursorPlaylist.getString(3));
					songs.add(song);
				} while (cursorPlaylist.moveToNext());
			}

			cursorPlaylist.close();
		}

		// Set even when the query returned nothing.
		currentPlaylistId = playlistId;
		return count;
	}

	/**
	 * 加载系统指定文件名可用音乐
	 * 
	 * @param context
	 * @param searchText
	 *            搜索关键字
	 * @return
	 */
	public static int searchSongs(Context context, String searchText) {
		songs.clear();
		String selection = buildFilterClause();
		// Column order here is path, display name, artist, id, so the constructor below reads
		// indices 3, 1, 0, 2. Rows come sorted by display name.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
				}, selection, null, MediaStore.Audio.Media.DISPLAY_NAME);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					LocalSongItem song = new LocalSongItem(
						cursor.getLong(3),
						cursor.getString(1),
						cursor.getString(0),
						cursor.getString(2)
					);
					// The match is a case-sensitive substring of the title: "love" matches
					// "lovesong.mp3" but not "Love.mp3". The count returned is songs.size(), not
					// the cursor count, so it counts only matches.
					if (TextUtils.isEmpty(searchText) || song.getItem().contains(searchText)) {
						songs.add(song);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		currentPlaylistId = -1;
		return songs.size();
	}

	/**
	 * Cuts anything from the first '?' (when it is not at index 0), then returns the text from the
	 * last dot, dot included: "a/b.mp3?x=1" gives ".mp3".
	 */
	public static String getFileExtension(String filename) {
		if (TextUtils.isEmpty(filename)) {
			return null;
		}

		int queryMark = filename.indexOf("?");
		if (queryMark > 0) {
			filename = filename.substring(0, queryMark);
		}
		
		return filename.substring(filename.lastIndexOf("."));
	}

	@SuppressLint("NewApi")
	public static int scanStorageDirs(Context context) {
		// Resets the count so each scan rebuilds the roots from scratch. A path is kept only if it
		// is a directory that reports positive total space and can be listed.
		storageDirCount = 0;
		String[] paths = DeviceInfo.getStoragePaths(context);
		if (paths != null) {
			for (String p : paths) {
				File dir = new File(p);
				if (dir.isDirectory() && dir.getTotalSpace() > 0 && dir.listFiles() != null) {
					storageDirs[storageDirCount++] = dir;
				}
			}
		}

		return storageDirCount;
	}
	
    /**
     * Collects the audio ids of playlist excludeId, then loads every filtered song whose id is not
     * among them into folders, not into songs. With an empty or failed playlist query it loads all
     * filtered songs.
     */
    public static int loadSongsExcludingPlaylist(Context context, long excludeId) {
        String[] excludeKeys = null;
        int excludeCount = 0;
        Cursor excludedCursor = context.getContentResolver().query(
            MediaStore.Audio.Playlists.Members.getContentUri("external", excludeId),
            new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
            }, null, null, null);

        if (excludedCursor != null) {
            if (excludedCursor.getCount() > 0) {
                excludeCount = excludedCursor.getCount();
                excludeKeys = new String[excludeCount];
                int index = 0;
                excludedCursor.moveToFirst();
                do {
                    // Ids become strings because selection arguments are a String array.
                    excludeKeys[index++] = String.valueOf(excludedCursor.getLong(0));
                } while (excludedCursor.moveToNext());
            }

            excludedCursor.close();
        }

        Cursor resultCursor = null;
        int total = 0;
        // Select all songs not in the exclude list, otherwise select all.
        if (excludeCount > 0) {
            // One placeholder per id, comma-separated: three ids give "?,?,?".
            StringBuilder placeholderBuilder = new StringBuilder();
            for (int i = 0; i < excludeKeys.length; i++) {
                if (i == excludeKeys.length - 1) {
                    placeholderBuilder.append("?");
                } else {
                    placeholderBuilder.append("?,");
                }
            }
            
            String filterClause = buildFilterClause();
			// buildFilterClause returns null when no preference applies, so the NOT IN condition
			// then stands alone instead of being joined with AND.
			if (filterClause != null) {
				resultCursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
										MediaStore.Audio.Media.DATA,
										MediaStore.Audio.Media.DISPLAY_NAME,
										MediaStore.Audio.Media.ARTIST,
										MediaStore.Audio.Media._ID,
				}, filterClause + " AND " + MediaStore.Audio.Media._ID + " not in " + "(" + placeholderBuilder + ")", excludeKeys,
	            MediaStore.Audio.Media.DISPLAY_NAME);
			} else {
				resultCursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
										MediaStore.Audio.Media.DATA,
										MediaStore.Audio.Media.DISPLAY_NAME,
										MediaStore.Audio.Media.ARTIST,
										MediaStore.Audio.Media._ID,
				}, MediaStore.Audio.Media._ID + " not in " + "(" + placeholderBuilder + ")", excludeKeys,
	            MediaStore.Audio.Media.DISPLAY_NAME);
			}
        } else {
            resultCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Audio.Media.DATA,
								MediaStore.Audio.Media.DISPLAY_NAME,
								MediaStore.Audio.Media.ARTIST,
								MediaStore.Audio.Media._ID,
		}, buildFilterClause(),
                null, MediaStore.Audio.Media.DISPLAY_NAME);
		}
        
        // Clear folders for reloading.
		folders.clear();
        if (resultCursor != null) {
            if (resultCursor.getCount() > 0) {
                resultCursor.moveToFirst();
                // The total is the row count, which matches the number of songs added across all
                // folders.
                total = resultCursor.getCount();
                do {
                    FolderItem folder = getOrCreateFolder(resultCursor.getString(0));
                    LocalSongItem song = new LocalSongItem(resultCursor.getLong(3),
                    	resultCursor.getString(1),
                    	resultCursor.getString(0),
                    	resultCursor.getString(2)
                    );

                    folder.addSong(song);
                } while (resultCursor.moveToNext());
            }
            resultCursor.close();
        }

        // Records the excluded playlist's id, not -1 or -2.
        currentPlaylistId = excludeId;
        return total;
    }

	/**
	 * Looks up the single row whose stored path equals the given path exactly, with no preference
	 * filter. It returns the first row, or null when nothing matches or the query fails.
	 */
	public static LocalSongItem findSongByPath(Context context, String path) {
		LocalSongItem song = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
				}, MediaStore.Audio.Media.DATA + "=?"
				, new String[] {path}, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				song = new LocalSongItem(cursor.getLong(3),
					cursor.getString(1),
					cursor.getString(0),
					cursor.getString(2)
				);
			}

			cursor.close();
		}

		return song;
	}

	private static FolderItem getOrCreateFolder(String path) {
		// Takes the part of the path before the last separator: "/sdcard/Music/a.mp3" gives
		// "/sdcard/Music".
		String dirPath = path.substring(0, path.lastIndexOf(File.separator));
		int folderCount = folders.size(); 
		// Searches from the newest folder back. Rows sorted by path arrive grouped by directory,
		// so the match is usually found on the first check.
		for (int i = folderCount - 1; i >= 0 ; i--) {
			if (dirPath.equals(folders.get(i).path)) {
				return folders.get(i);
			}
		}
		
		//不存在，则新建
		FolderItem folderNode = new FolderItem(dirPath);
		folders.add(folderNode);
		return folderNode;
	}
	
	/**
	 * Sorting by path keeps each directory's songs together. Only folders is rebuilt; songs is
	 * left as it was.
	 */
	public static int groupSongsByFolder(Context context) {
		folders.clear();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[] {
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media._ID,
			}, buildFilterClause(), null, MediaStore.Audio.Media.DATA);

		int songCount = 0;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				songCount = cursor.getCount();
				do {
					FolderItem folder = getOrCreateFolder(cursor.getString(0));
					LocalSongItem song = new LocalSongItem(cursor.getLong(3),
						cursor.getString(1),
						cursor.getString(0),
						cursor.getString(2)
					);

					folder.addSong(song);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		currentPlaylistId = -2;
		return songCount;
	}
	
	/**
	 * 生成文件过滤语句
	 */
	private static String buildFilterClause() {
		// Reads two preferences, where value 1 (the default) adds no condition. Type 2 keeps
		// display names ending in ".mp3". Size 2, 3 and 4 require more than 524288, 1048576 and
		// 1572864 bytes. Type 2 with size 3 yields "_display_name like '%.mp3' and _size >
		// 1048576".
		StringBuilder sb = new StringBuilder();
		
		int allSongFilter = Preferences.getInstance().getValue("allsongfilter", 1);
		switch (allSongFilter) {
		case 2: // mp3
			sb.append("_display_name like '%.mp3'");
			break;
		default:
			break;
		}
		
		allSongFilter = Preferences.getInstance().getValue("allsongfilterbysize", 1);
		switch (allSongFilter) {
		case 2: // > 0.5M
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			
			sb.append("_size > " + (1024 * 1024 / 2));
			break;
		case 3: // > 1M
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			
			sb.append("_size > " + 1024 * 1024);
			break;
		case 4: // > 1.5M
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			
			sb.append("_size > " + (3 * 1024 * 1024 / 2));
			break;
		default:
			break;
		}
		
		// Returns null rather than an empty string, so callers can pass it straight as "no
		// selection" or test it against null.
		return sb.length() > 0 ? sb.toString() : null;
	}

	public static String formatSize(Context context, long size) {
		// A negative size gives an empty string. Otherwise the platform formatter's "MB" is
		// replaced by the Chinese unit word for speech.
		String valueString = size >= 0 ? Formatter.formatFileSize(context, size) : "";
		return valueString.replace("MB", "兆");
	}
}
