/*
 * Drives a voice-prompted, multi-level music list screen. The root menu either opens another music
 * activity or calls DMLiveMainActivity.launch with a SubItem. Kw requests are started through
 * KwSession, and each result comes back to the handler as a Message, where what == 1 means success
 * and the request object sits in obj. The click listeners store shared state (category, pageTitle,
 * currentSong, currentArtist, currentPlaylist) before they start a fetch, and the handler reads
 * that state back to decide which level to open or refresh. When KwSession.uid is empty, a
 * registration request has to finish before any category list is fetched.
 */
package com.elvator.music.kw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.analytics.agent.ActivityTracker;
import com.elvator.common.CommandItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DataItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Speaker;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicListFragment;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicPlayUI;
import com.elvator.music.baidu.BaiduMainActivity;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.DownloadTask;
import com.elvator.music.entity.AlbumItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.entity.SubItem;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.qq.QQMainActivity;
import com.elvator.music.qq.WangyiyunMusicActivity;
import com.elvator.music.tv.R;
import com.elvator.music.yc.YcMainActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListLevel;

import java.util.ArrayList;
import java.util.List;

public class KWMainActivity extends MusicCommonListActivity {
	/**
	 * Category key, either "recommend" or "musiclib", set by categoryClickListener; the handler
	 * reuses it to build the list request once registration succeeds, so it must be set before the
	 * registration fetch starts.
	 */
	String category = null;
	/**
	 * Written by each click just before a fetch and read when the result arrives; the handler
	 * appends "列表界面" to it, so a title of "X" yields the prompt "X列表界面".
	 */
	String pageTitle = null;
	/**
	 * List index of the song last started from a song list; stays -1 until a song is played, and
	 * artistMenuListener uses it as the index into the MusicManager queue and as the player's
	 * start position.
	 */
	int playPosition = -1;

	/**
	 * Song that the download, quality and lyric commands act on; it is set only when a song is
	 * started from a list.
	 */
	KWSongItem currentSong = null;
	ArtistItem currentArtist = null;
	BillboardItem currentPlaylist = null;

	/**
	 * List request shown by the top fragment, recorded when that fragment fills; the handler
	 * compares arriving list results to it by reference.
	 */
	KwListRequest currentSongList = null;
	/**
	 * Last search request delivered; a result that is the same object refreshes the current page
	 * instead of opening a new level.
	 */
	KwSearchRequest searchResult = null;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				Object data = msg.obj;
				// Registration finished, so the category list is fetched next using the category
				// chosen before registration began.
				if (data instanceof KwRegisterRequest) {
					KwListRequest listRequest = new KwListRequest(category);
					getString(R.string.loading);
					KwSession.startFetch(KWMainActivity.this, listRequest, handler);
				} else if (data instanceof KwListRequest) {
					Speaker.getInstance().speak(getString(R.string.loadsuccess));

					KwListRequest request = (KwListRequest) data;

					// A different request object means a new list, so a level is pushed; the same
					// object means its next page arrived, so the visible page is refilled in
					// place.
					if (currentSongList != request) {

						List<? extends DataItem> list = request.collectResults();
						// An empty or null result opens no level and only speaks a notice.
						if (list != null && !list.isEmpty()) {
							enterList(request, pageTitle + "列表界面");
						} else {
							Speaker.getInstance().speak("该分类没有歌曲！");
						}
					} else {
						// mCurrentLevel counts from 1, so index mCurrentLevel - 1 is the level on
						// top; after refilling, the adapter is notified and the selected item is
						// spoken again so the voice matches the new rows.
						ListLevelConfig llc = mLevelList.get(mCurrentLevel - 1);
						if (llc != null && llc instanceof CommonListLevel) {
							((CommonListLevel) llc).getCurrentPage().fillItemList();
							mListAdapter.notifyDataSetChanged();
							Speaker.getInstance().speak(mListView.getSelectedItemPrompt());
						}
					}

				} else if (data instanceof KwSearchRequest) {
					Speaker.getInstance().speak(getString(R.string.searchsuccess));

					KwSearchRequest request = (KwSearchRequest) data;

					// Unlike list results, a new search opens its level even when it found no
					// songs.
					if (searchResult != request) {
						enterList(request, getString(R.string.searchresultview));
					} else {
						ListLevelConfig llc = mLevelList.get(mCurrentLevel - 1);
						if (llc != null && llc instanceof CommonListLevel) {
							((CommonListLevel) llc).getCurrentPage().fillItemList();
							mListAdapter.notifyDataSetChanged();
							Speaker.getInstance().speak(mListView.getSelectedItemPrompt());
						}
					}

					// Stored after both branches so that the next page of this same search takes
					// the refresh path.
					searchResult = request;

				} else if (data instanceof KwDownloadLinkRequest) {
					// Download link received: the link and currentSong's name and file name become
					// a DownloadTask keyed by the link's URI.
					String url = ((KwDownloadLinkRequest) data).getDownloadUrl();
					String name = currentSong.getName();
					String fileName = currentSong.getFileName();
					String packageName = getPackageName();
					DownloadRequest download = new DownloadRequest(url, name, fileName, packageName);

					String uri = download.getUri();
					String pkg = download.getPackageName();
					CacheUtil mCacheUtil = new CacheUtil(getContentResolver(), pkg);
					DownloadTask task = new DownloadTask(Uri.parse(uri));
					task.setName(download.getName());
					task.init(KWMainActivity.this, download.getFileName(), pkg);

					// 查询数据库，确认是否已经下载过
					Cursor mCursor = getContentResolver().query(DownloadProvider.CONTENT_URI, null, "uri=?",
							new String[] { uri }, null);
					// The task is added only when DownloadProvider has no row with this URI, so a
					// song already queued is not stored twice; the confirmation below is spoken in
					// both cases.
					if (mCursor.getCount() == 0) {
						mCacheUtil.add(task);
					}
					mCursor.close();

					Speaker.getInstance().speak("歌曲已加入下载列表");
					// Pops one level, leaving the quality or command menu that started the
					// download.
					notifyBackToPreviousLevel(KWMainActivity.this);
				} else if (data instanceof KwLyricRequest) {
					String lyrics = ((KwLyricRequest) data).getLyric();
					// A null lyric only speaks an apology; otherwise the text is shown in
					// ContentDetailView under the "ContentDetail" extra.
					if (lyrics != null) {
						Intent lyricIntent = new Intent(KWMainActivity.this, ContentDetailView.class);
						lyricIntent.putExtra("ContentDetail", lyrics);
						startActivity(lyricIntent);
					} else {
						Speaker.getInstance().speak("很抱歉，暂时找不到歌词");
					}
				}
			} else {
				// Any other what value is a failure, and the spoken message depends on whether a
				// search or some other request failed.
				if (msg.obj instanceof KwSearchRequest) {
					Speaker.getInstance().speak(getString(R.string.searchfail));
				} else {
					Speaker.getInstance().speak(getString(R.string.loadfail));
				}
			}
		}
	};

	// 进入请求结果的列表界面
	private void enterList(final KwRequest request, final String prompt) {
		// Pushes a list level bound to this request; each fill reads the request's current
		// results, so when a later page arrives the same fragment can be refilled without being
		// rebuilt.
		enter(new MusicListFragment(KWMainActivity.this) {
			// Position of the last song clicked in this fragment, so a second click on the same
			// row can open the player instead of restarting playback.
			private int lastPosition = -1;

			@Override
			public void fillListView(List<DataItem> list) {
				if (request instanceof KwListRequest) {
					KwListRequest newRequest = (KwListRequest) request;
					// Recorded on every fill so the handler can recognise later pages of this
					// request by reference.
					currentSongList = newRequest;

					ArrayList<? extends DataItem> mlist = newRequest.collectResults();
					if (mlist != null) {
						list.addAll(mlist);
						if (newRequest.hasMore()) {
							// While more pages exist, a "load more" CommandItem is appended as the
							// last row; clicking it goes to onCmdItemClicked rather than
							// onDataItemClicked.
							list.add(new CommandItem(R.string.loadmore, getString(R.string.loadmore)));
						}
					}
				} else if (request instanceof KwSearchRequest) {
					KwSearchRequest newRequest = (KwSearchRequest) request;
					ArrayList<KWSongItem> newList = newRequest.getSongList();
					if (newList != null) {
						list.addAll(newList);
						if (newRequest.hasMore()) {
							list.add(new CommandItem(R.string.loadmore, getString(R.string.loadmore)));
						}
					}
				}
			}

			@Override
			public String getPromptText() {
				return prompt;
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				// List requests advance with updateStart and searches with nextPage; the handler
				// then refreshes or enters a level depending on whether the object it gets back is
				// the one already recorded.
				KwRequest newRequest = null;
				if (request instanceof KwListRequest) {
					newRequest = ((KwListRequest) request).updateStart();
				} else if (request instanceof KwSearchRequest) {
					newRequest = ((KwSearchRequest) request).nextPage();
				}
				KwSession.startFetchWithPrompt(KWMainActivity.this, newRequest, handler,
						getString(R.string.loading));
			}

			@Override
			public void onDataItemClicked(DataItem item) {
				// Category, album and playlist rows fetch a new list; song rows play; artist rows
				// open a two-command menu; billboard rows open their children.
				if (item instanceof KwMusicItem) {
					KwMusicItem musicItem = (KwMusicItem) item;
					pageTitle = musicItem.getName();
					KwListRequest r = new KwListRequest(musicItem);
					KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler,
							getString(R.string.loading));
				} else if (item instanceof KWSongItem) {
					int playPos = mListView.getSelectedPosition();
					// openPlayerIfPlaying is called only when the same row is clicked twice in a
					// row; if it returns true nothing restarts, and in every other case the whole
					// result becomes the queue with playback starting at the clicked row, e.g.
					// clicking row 3 queues every row and starts at index 3.
					if (!(lastPosition == playPos && openPlayerIfPlaying())) {
						currentSong = (KWSongItem) item;
						playPosition = playPos;
						MusicManager.getInstance().setSongList(request);
						MusicManager.getInstance().setQueueWithIndex((List<DataItem>) request.getResult(),
								playPos);
						MusicPlayService.launch(mActivity, playPos);
					}
					// Updated on every song click, whether or not playback was restarted.
					lastPosition = playPos;
				} else if (item instanceof AlbumItem) {
					AlbumItem albumItem = (AlbumItem) item;
					pageTitle = albumItem.getName();
					KwListRequest r = new KwListRequest(albumItem);
					KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler,
							getString(R.string.loading));
				} else if (item instanceof ArtistItem) {
					currentArtist = (ArtistItem) item;
					// The two commands here are handled by artistMenuListener, which reads
					// currentArtist to build the request.
					ListLevelConfig llc = new ListLevelConfig(new int[] { R.string.artistsongs,
							R.string.artistalbums }, artistMenuListener, null, null);
					llc.setStrings(getString(R.string.artistoperateview),
							getString(R.string.artistoperateview)
									+ ",包含察看歌曲和察看专辑2个选项，选中并点击，察看歌手的歌曲或专辑");
					notifyNewLevelEnter(KWMainActivity.this, llc);
				} else if (item instanceof BillboardItem) {
					currentPlaylist = (BillboardItem) item;
					// Children fill the new level through albumListRefresher, and a click on a
					// child goes to playlistClickListener; without children only a notice is
					// spoken.
					if (currentPlaylist.getChildren() != null) {
						ListLevelConfig llc = new ListLevelConfig(null, playlistClickListener,
								albumListRefresher, albumListRefresher);
						llc.setStrings(currentPlaylist.getName() + getString(R.string.listview),
								currentPlaylist.getName() + getString(R.string.listview)
										+ ",包含察看歌曲和察看专辑2个选项，选中并点击，察看歌手的歌曲或专辑");
						notifyNewLevelEnter(KWMainActivity.this, llc);
					} else {
						Speaker.getInstance().speakNow("没有找到相应的歌曲");
					}
				}
			}

			@Override
			public void onRightFling() {
				// 要根据点到的item如果是歌曲才弹出歌曲操作界面，如果是分类和歌手甚至专辑则不能弹
				if (mItemList.get(0) instanceof KWSongItem) {
					int position = mListView.getSelectedPosition();
					// -1 means no row is selected, so the user is asked to choose a song first.
					if (position != -1 && mItemList.get(position) instanceof KWSongItem) {
						MusicManager.getInstance().setSongList(request);
						MusicManager.getInstance().setQueueWithIndex((List<DataItem>) request.getResult(),
								position);
						MusicPlayMenu.launch(mActivity, position);
					} else {
						Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Any pending fetch is cancelled first, so leaving a level does not wait for a result.
		KwSession.cancelFetch();
		// Above the root level, back pops one level; at the root the default behaviour runs.
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch with ACTION_MAIN gets five entries and a fixed title; any other intent gets the
		// same five plus one more, with a title from resources.
		if (TextUtils.equals(Intent.ACTION_MAIN, getIntent().getAction())) {
			ListLevelConfig llc = new ListLevelConfig(new int[] { R.string.kuwomusic, R.string.kugoumusic,
					R.string.qqmusic, R.string.ycmusic, R.string.wangyiyunmusic }, mainMenuListener, null, null);
			llc.setStrings("音乐中心界面", "音乐中心界面");
			notifyNewLevelEnter(this, llc);
		} else {
			ListLevelConfig llc = new ListLevelConfig(new int[] { R.string.kuwomusic, R.string.kugoumusic,
					R.string.qqmusic, R.string.ycmusic, R.string.wangyiyunmusic, R.string.xmlymusic }, mainMenuListener,
					null, null);
			String string = getString(R.string.netmusicview);
			llc.setStrings(string, string);
			notifyNewLevelEnter(this, llc);
		}
	}

	/**
	 * Dispatches on the row's string-resource id; some entries open an activity and others hand
	 * DMLiveMainActivity a SubItem carrying the row title and a fixed numeric id.
	 */
	OnItemClickListener mainMenuListener = new OnItemClickListener() {
		public final void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
			final int cmdId;
			CommandItem cmdItem = (CommandItem) mItemList.get(position);
			String title = cmdItem.cmdStr;
			cmdId = cmdItem.cmdStrId;
			// Ids that match no case fall through to default and do nothing.
			switch (cmdId) {
			default:
				break;
			case R.string.kuwomusic:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_8");
				SubItem kuwoItem = new SubItem();
				kuwoItem.setTitle(title);
				kuwoItem.setId(117);
				DMLiveMainActivity.launch(KWMainActivity.this, kuwoItem);
				break;
			case R.string.qqmusic:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_10");
				Intent qqIntent = new Intent(KWMainActivity.this, QQMainActivity.class);
				startActivity(qqIntent);
				break;
			case R.string.baidumusic:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_12");
				Intent baidumusic = new Intent(KWMainActivity.this, BaiduMainActivity.class);
				startActivity(baidumusic);
				break;
			case R.string.ycmusic:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_14");
				Intent ycIntent = new Intent(KWMainActivity.this, YcMainActivity.class);
				startActivity(ycIntent);
				break;
			case R.string.xiamimusic:
				SubItem xiamiItem = new SubItem();
				xiamiItem.setTitle(title);
				xiamiItem.setId(92);
				DMLiveMainActivity.launch(KWMainActivity.this, xiamiItem);
				break;

			case R.string.kugoumusic:
				SubItem kugoItem = new SubItem();
				kugoItem.setTitle(title);
				kugoItem.setId(11);
				DMLiveMainActivity.launch(KWMainActivity.this, kugoItem);
				break;
			case R.string.wangyiyunmusic:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_17");
				Intent wyyIntent = new Intent(KWMainActivity.this, WangyiyunMusicActivity.class);
				startActivity(wyyIntent);
				break;
			case R.string.xmlymusic:
				SubItem xmlyItem = new SubItem();
				xmlyItem.setTitle(title);
				xmlyItem.setId(133);
				DMLiveMainActivity.launch(KWMainActivity.this, xmlyItem);
				break;
			case R.string.all_search:
				Intent allIntent = new Intent(KWMainActivity.this, MainAllSearchActivity.class);
				startActivity(allIntent);
				break;
			}
		}
	};

	/**
	 * Both category entries check KwSession.uid first: when it is empty they register before
	 * listing, and the handler then chains the list fetch using the stored category.
	 */
	OnItemClickListener categoryClickListener = new OnItemClickListener() {
		public final void onItemClick(final AdapterView<?> adapterview, final View view, int position, long l) {
			final int cmdId;
			CommandItem cmdItem = (CommandItem) mItemList.get(position);
			cmdId = cmdItem.cmdStrId;
			switch (cmdId) {
			default:
				break;
			case R.string.recommond: {
				category = "recommend";
				pageTitle = getString(R.string.recommond);
				if (TextUtils.isEmpty(KwSession.uid)) {
					KwRegisterRequest kwregisterReq = new KwRegisterRequest();
					KwSession.startFetchWithPrompt(KWMainActivity.this, kwregisterReq, handler,
							getString(R.string.loading));
				} else {
					KwListRequest listRequest = new KwListRequest(category);
					KwSession.startFetchWithPrompt(KWMainActivity.this, listRequest, handler, getString(R.string.loading));
				}
				break;
			}
			case R.string.songlibrary: {
				ActivityTracker.onEvent(KWMainActivity.this, "Music_9");
				category = "musiclib";
				pageTitle = getString(R.string.songlibrary);
				if (TextUtils.isEmpty(KwSession.uid)) {
					KwRegisterRequest kwregisterReq = new KwRegisterRequest();
					KwSession.startFetchWithPrompt(KWMainActivity.this, kwregisterReq, handler,
							getString(R.string.loading));
				} else {
					KwListRequest listRequest = new KwListRequest(category);
					KwSession.startFetchWithPrompt(KWMainActivity.this, listRequest, handler, getString(R.string.loading));
				}
				break;
			}
			// The search term comes from an input dialog, and the request is built only in the
			// input callback after the dialog returns text.
			case R.string.song_search:
				ActivityTracker.onEvent(KWMainActivity.this, "Music_10");
				InputDialog.openInput(KWMainActivity.this, getString(R.string.input_searchword), null, null,
						InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
							@Override
							public void onInput(String text) {
								KwSearchRequest searchReq = new KwSearchRequest(text);
								pageTitle = "搜索结果";
								KwSession.startFetchWithPrompt(KWMainActivity.this, searchReq, handler,
										getString(R.string.searching));
							}
						});
				break;
			}
		}
	};

	// 根据所选列表重新获取List
	ItemListProvider albumListRefresher = new ItemListProvider() {
		// Used as both providers of the playlist level, so its rows are always currentPlaylist's
		// children.
		public void fillItemList() {
			mItemList.clear();
			mItemList.addAll(currentPlaylist.getChildren());
		}
	};

	// 查看选中列表的单曲
	AdapterView.OnItemClickListener playlistClickListener = new AdapterView.OnItemClickListener() {
		// Each row at this level is read as a BillboardItem, and its own list is fetched with its
		// name as the page title.
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
			BillboardItem bbi = (BillboardItem) mItemList.get(position);
			KwListRequest r = new KwListRequest(bbi);
			pageTitle = bbi.getName();
			KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler, getString(R.string.loading));
		}
	};

	// 歌手操作的二三级菜单
	AdapterView.OnItemClickListener artistMenuListener = new AdapterView.OnItemClickListener() {
		// Handles the artist menu and the song commands; audition, download and lyrics act on
		// playPosition and currentSong, and the artist commands act on currentArtist.
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
			int cmd = ((CommandItem) mItemList.get(position)).cmdStrId;
			switch (cmd) {
			case R.string.audition:
				Intent intent = new Intent(KWMainActivity.this, MusicPlayUI.class);
				// The player is opened at playPosition through the "positiontoplay" extra.
				intent.putExtra("positiontoplay", playPosition);
				startActivity(intent);
				break;
			case R.string.download:
				Object obj = MusicManager.getInstance().getQueue().get(playPosition);
				if (currentSong == null && obj instanceof SongItem) {
					SongItem m = (SongItem) obj;
					String url = m.getDownloadLink();
					String name = m.getSongName();
					String fileName = m.getFileName();
					String packageName = getPackageName();
					break;
				}
				// A song with no quality options fetches its download link directly; otherwise a
				// quality-selection level is opened first.
				if (currentSong.getQualitiesSize() == 0) {
					KwDownloadLinkRequest r = new KwDownloadLinkRequest(currentSong);
					KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler, getString(R.string.getdownloadlink));
					break;
				}

				ListLevelConfig llc = new ListLevelConfig(null, qualityClickListener, qualityListRefresher,
						qualityListRefresher);
				llc.setStrings(getString(R.string.quality_select_w),
						getString(R.string.quality_select_w) + "请选择您要下载的音乐品质");
				notifyNewLevelEnter(KWMainActivity.this, llc);
				break;
			case R.string.artistsongs:
				// The same artist item gives either its songs or its albums, depending on the list
				// type passed, and the page title gets a matching suffix.
				KwListRequest r = new KwListRequest(currentArtist, "music_list");
				pageTitle = currentArtist.getName() + "歌曲";
				KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler, getString(R.string.loading));
				break;
			case R.string.artistalbums:
				KwListRequest albumRequest = new KwListRequest(currentArtist, "album_list");
				pageTitle = currentArtist.getName() + "专辑";
				KwSession.startFetchWithPrompt(KWMainActivity.this, albumRequest, handler, getString(R.string.loading));
				break;
			case R.string.lyric_download:
				Object obj2 = MusicManager.getInstance().getQueue().get(playPosition);

				// The lyric request is built from currentSong, and its result is shown by the
				// handler's lyric branch.
				KwLyricRequest r2 = new KwLyricRequest(currentSong);
				KwSession.startFetchWithPrompt(KWMainActivity.this, r2, handler, getString(R.string.getlyrics));
				break;
			}
		}
	};

	// 质量选择二级菜单
	ItemListProvider qualityListRefresher = new ItemListProvider() {
		// Lists currentSong's quality options, so the selected row index equals the quality index.
		public void fillItemList() {
			mItemList.clear();
			mItemList.addAll(currentSong.getQualities());
		}
	};

	OnItemClickListener qualityClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
			// The chosen index is stored on the song before the link request is built from it;
			// once the link arrives, the handler queues the download and pops this level.
			currentSong.setQualityPos(position);

			KwDownloadLinkRequest r = new KwDownloadLinkRequest(currentSong);
			KwSession.startFetchWithPrompt(KWMainActivity.this, r, handler, getString(R.string.getdownloadlink));
		}
	};

}
