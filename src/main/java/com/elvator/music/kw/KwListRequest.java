/*
 * Fetches one page of a music catalogue list. A constructor fixes the list type, key, id and
 * digest; buildUrl turns them into an encoded query URL; parseResponse unpacks the binary reply
 * into XML and fills one list per kind of element. collectResults picks the largest filled list,
 * and getResult, hasMore and updateStart all rely on it. The lists and the paging fields are only
 * ever added to or overwritten, never cleared, so updateStart after a parse followed by buildUrl
 * requests the next page and its items are appended to those already held.
 */
package com.elvator.music.kw;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import cn.zenrevik.framework.crypt.Base64Coder;
import cn.zenrevik.framework.crypt.KuwoDES;
import cn.zenrevik.framework.util.HttpUtils;
import cn.zenrevik.framework.util.IOUtils;

import com.elvator.common.AppUtils;
import com.elvator.common.DataItem;
import com.elvator.music.entity.AlbumItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KwListRequest implements KwRequest {
	/**
	 * Values 4 for albums and 5 for charts are used as well; collectResults resets it to match the
	 * list it returns.
	 */
	private int resultType = 1; // 1 歌单，2歌曲，3歌手
	private ArrayList<KwMusicItem> subLists = null;
	private ArrayList<KWSongItem> songs = null;
	private ArrayList<ArtistItem> artists = null;
	private ArrayList<AlbumItem> albums = null;
	private ArrayList<BillboardItem> billboards = null;
	private long itemId = 0; // 点击的子list的ID
	/**
	 * Offset sent in the URL; updateStart moves it past the items held, and a section tag in the
	 * reply overwrites it, as it does count.
	 */
	private int start = 0;
	private int count = 25;
	/**
	 * Total reported by the reply's section tag; hasMore compares the items held against it, so it
	 * stays 0 until such a tag is parsed.
	 */
	private int total = 0;

	private String listType;
	private String listKey; // 如果listType是music_list，listKey是album或artist
	private String digest;
	private String sig;

	/**
	 * Set from a chart's type so that a section is read as artists or albums, whatever type the
	 * section itself declares.
	 */
	private boolean isArtistList = false;
	private boolean isAlbumList = false;

	/**
	 * Requests the songs of one album: the URL carries key=album and the album's id.
	 */
	public KwListRequest(AlbumItem albumItem) {
		listType = "music_list";
		listKey = "album";
		this.itemId = albumItem.getId();
	}

	/**
	 * type becomes the list type; with music_list the URL carries key=artist and the artist id,
	 * with album_list it carries artist_id instead, and other types send only id.
	 */
	public KwListRequest(ArtistItem artistItem, String type) {
		this.listType = type;
		this.listKey = "artist";
		this.itemId = artistItem.getArtistId();
	}

	/**
	 * Opens a chart entry as a sub list; a type that is neither artist nor album leaves both flags
	 * false, so the section's own type decides.
	 */
	public KwListRequest(BillboardItem billboardItem) {
		if ("artist".equals(billboardItem.getType())) {
			isArtistList = true;
		} else if ("album".equals(billboardItem.getType())) {
			isAlbumList = true;
		}

		this.listType = "sub_list";
		this.itemId = billboardItem.getId();
		this.digest = billboardItem.getDigest();
	}

	/**
	 * Opens a list item as a sub list, sending its link as the digest and no sig.
	 */
	public KwListRequest(KwMusicItem subitem) {
		listType = "sub_list";
		this.itemId = subitem.getId();
		this.sig = null;
		this.digest = subitem.getLink();
	}

	/**
	 * Only the type is set, so recommend and musiclib send uid, and any other type except
	 * music_list and album_list sends id=0.
	 */
	public KwListRequest(String type) {
		listType = type;
	}

	/**
	 * Reads the reply in order: a header, two four-byte sizes, the deflate block they describe,
	 * then UTF-8 XML walked with a pull parser. Each element's attributes become an item appended
	 * to the matching list field, and the return value is whatever collectResults picks.
	 */
	private ArrayList<? extends DataItem> parseListReply(byte[] data) throws IOException, DataFormatException, XmlPullParserException {
		// headLength is used as the header's byte count; the sizes begin after the header plus the
		// length of HttpUtils.a.
		int headLength = IOUtils.a(data, 0, HttpUtils.a);
		String headStr = new String(data, 0, headLength);
		if (headStr.startsWith("sig=")) {
		}

		byte[] sizes = new byte[4];
		int itemStartPos = headLength + HttpUtils.a.length;
		// Eight bytes are needed at itemStartPos for the two sizes: with 100 bytes of data, an
		// itemStartPos of 93 is past 92 and is rejected, and a negative sum is rejected too.
		if (itemStartPos < 0 || itemStartPos > data.length - 8) {
			throw new DataFormatException("response too short");
		}
		sizes[0] = data[itemStartPos + 0];
		sizes[1] = data[itemStartPos + 1];
		sizes[2] = data[itemStartPos + 2];
		sizes[3] = data[itemStartPos + 3];
		// The first four bytes give compressedSize and the next four give inflatedSize, each read
		// through IOUtils.a with false.
		int compressedSize = IOUtils.a(sizes, false);
		sizes[0] = data[itemStartPos + 4];
		sizes[1] = data[itemStartPos + 5];
		sizes[2] = data[itemStartPos + 6];
		sizes[3] = data[itemStartPos + 7];
		int inflatedSize = IOUtils.a(sizes, false);
		// The compressed block must fit in the bytes after the sizes: with 100 bytes and
		// itemStartPos 20, at most 72 are allowed.
		if (compressedSize < 0 || compressedSize > data.length - itemStartPos - 8 || inflatedSize < 0) {
			throw new DataFormatException("invalid section size");
		}

		// The inflater is fed only the compressed block, and the finally block ends it even when
		// inflate throws.
		Inflater inflater = new Inflater();
		inflater.setInput(data, itemStartPos + 8, compressedSize);
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // 解压缩后的数据存放
		byte[] buffer = new byte[8192];
		try {
			// Each call asks only for the bytes still missing, so output never exceeds inflatedSize.
			// For example, inflatedSize 20000 is read as 8192, 8192 and then 3616 bytes. A stream
			// that stops early, or that needs more input or a dictionary, ends the loop with
			// shorter output instead of spinning.
			while (out.size() < inflatedSize && !inflater.finished()) {
				int n = inflater.inflate(buffer, 0, Math.min(buffer.length, inflatedSize - out.size()));
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} finally {
			inflater.end();
		}
		byte result[] = out.toByteArray();

		byte prexml[] = new byte[] { 0x3c, 0x3f }; // <?
		IOUtils.a(result, 0, prexml);
		// The inflated bytes are read as UTF-8 whatever encoding the XML declares.
		String xml = new String(result, "utf-8");
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(new StringReader(xml));

		int event = xmlPullParser.getEventType(); // 首先获取到解析事件的类型

		// Turns true at the first section tag that has a type attribute; until then, tags other
		// than section, billboard, artist and album are ignored.
		boolean inSet = false;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				try {
					String nodeTag = xmlPullParser.getName();
					// The type attribute maps list or banner to 1, artist to 3 and anything else
					// to 2; album_list then forces 4, and a chart's artist or album flag wins over
					// both. For example, a section of type list read for a chart of type album
					// ends as 4.
					if ("section".equals(nodeTag)) {
						// 如果解析当前标签为section时逐一拆分属性标签
						for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
							if ("start".equals(xmlPullParser.getAttributeName(i))) {
								start = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("count".equals(xmlPullParser.getAttributeName(i))) {
								count = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("total".equals(xmlPullParser.getAttributeName(i))) {
								total = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("type".equals(xmlPullParser.getAttributeName(i))) {
								String theType = xmlPullParser.getAttributeValue(i);
								if ("list".equals(theType) || "banner".equals(theType)) {
									resultType = 1;
								} else if ("artist".equals(theType)) {
									resultType = 3;
								} else {
									resultType = 2;
								}

								if (listType.equals("album_list")) {
									resultType = 4;
								}

								if (isArtistList) {
									resultType = 3;
								} else if (isAlbumList) {
									resultType = 4;
								}
								AppUtils.log("Util_", "resultType:" + resultType);

								inSet = true;
							}
						}
					} else if ("billboard".equals(nodeTag)) {
						// Reads the chart's own attributes, then consumes events up to its closing
						// billboard tag, so the outer loop resumes after that tag and never sees
						// the tabs as separate items.
						resultType = 5;

						long id = 0;
						String name = null;
						String desc = null;
						String img = null;
						String digest = null;
						String type = null;
						String publish = null;
						for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
							if ("digest".equals(xmlPullParser.getAttributeName(i))) {
								digest = xmlPullParser.getAttributeValue(i);
							} else if ("id".equals(xmlPullParser.getAttributeName(i))) {
								id = Long.parseLong(xmlPullParser.getAttributeValue(i));
							} else if ("name".equals(xmlPullParser.getAttributeName(i))) {
								name = xmlPullParser.getAttributeValue(i);
							} else if ("desc".equals(xmlPullParser.getAttributeName(i))) {
								desc = xmlPullParser.getAttributeValue(i);
							} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
								img = xmlPullParser.getAttributeValue(i);
							} else if ("type".equals(xmlPullParser.getAttributeName(i))) {
								type = xmlPullParser.getAttributeValue(i);
							} else if ("publish".equals(xmlPullParser.getAttributeName(i))) {
								publish = xmlPullParser.getAttributeValue(i);
							}
						}
						BillboardItem billboardItem = new BillboardItem(id, name, desc, img, digest, publish, type);

						// Text events have no name, so neither the billboard comparison nor the
						// tab comparison matches them, and they are skipped.
						while (true) {
							event = xmlPullParser.next();
							nodeTag = xmlPullParser.getName();
							if (event == XmlPullParser.END_TAG) {
								if ("billboard".equals(nodeTag)) {
									if (billboards == null) {
										billboards = new ArrayList<BillboardItem>();
									}
									billboards.add(billboardItem);
									break;
								}
							} else if (event == XmlPullParser.START_TAG) {
								if (!"tab".equals(nodeTag)) {
									continue;
								}

								// Each tab starts from cleared fields, so no attribute carries
								// over from the parent or from an earlier tab.
								id = 0;
								type = null;
								name = null;
								desc = null;
								img = null;
								digest = null;
								publish = null;

								for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
									if ("digest".equals(xmlPullParser.getAttributeName(i))) {
										digest = xmlPullParser.getAttributeValue(i);
									} else if ("id".equals(xmlPullParser.getAttributeName(i))) {
										id = Long.parseLong(xmlPullParser.getAttributeValue(i));
									} else if ("name".equals(xmlPullParser.getAttributeName(i))) {
										name = xmlPullParser.getAttributeValue(i);
									} else if ("desc".equals(xmlPullParser.getAttributeName(i))) {
										desc = xmlPullParser.getAttributeValue(i);
									} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
										img = xmlPullParser.getAttributeValue(i);
									} else if ("type".equals(xmlPullParser.getAttributeName(i))) {
										type = xmlPullParser.getAttributeValue(i);
									} else if ("publish".equals(xmlPullParser.getAttributeName(i))) {
										publish = xmlPullParser.getAttributeValue(i);
									}
								}

								BillboardItem childBill = new BillboardItem(id, name, desc, img, digest, publish, type);
								billboardItem.addChild(childBill);
							}
						}
					} else if ("artist".equals(nodeTag)) {
						// Artist and album tags are read wherever they appear, even before any
						// section, and each one sets the result type.
						resultType = 3;
						// 如果是歌手节点标签
						long id = 0;
						String name = null;
						String img = null;
						int musiccnt = 0;
						int albumcnt = 0;
						for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
							// 需要注意的是获取属性Value的方法不要出错
							if ("id".equals(xmlPullParser.getAttributeName(i))) {
								id = Long.parseLong(xmlPullParser.getAttributeValue(i));
							} else if ("name".equals(xmlPullParser.getAttributeName(i))) {
								name = xmlPullParser.getAttributeValue(i);
							} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
								img = xmlPullParser.getAttributeValue(i);
							} else if ("musiccnt".equals(xmlPullParser.getAttributeName(i))) {
								musiccnt = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("albumcnt".equals(xmlPullParser.getAttributeName(i))) {
								albumcnt = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							}
						}

						// 如果歌手列表为空则需要创建其中保存节点
						if (artists == null) {
							artists = new ArrayList<ArtistItem>();
						}
						ArtistItem item = new ArtistItem(id, name, musiccnt, albumcnt, img);
						artists.add(item);
					} else if ("album".equals(nodeTag)) {
						resultType = 4;
						// 如果是专辑节点标签
						long id = 0;
						String name = null;
						String img = null;
						String company = null;
						String publish = null;
						int musiccnt = 0;
						int listencnt = 0;
						for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
							if ("id".equals(xmlPullParser.getAttributeName(i))) {
								id = Long.parseLong(xmlPullParser.getAttributeValue(i));
							} else if ("name".equals(xmlPullParser.getAttributeName(i))) {
								name = xmlPullParser.getAttributeValue(i);
							} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
								img = xmlPullParser.getAttributeValue(i);
							} else if ("musiccnt".equals(xmlPullParser.getAttributeName(i))) {
								musiccnt = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("listencnt".equals(xmlPullParser.getAttributeName(i))) {
								listencnt = Integer.parseInt(xmlPullParser.getAttributeValue(i));
							} else if ("company".equals(xmlPullParser.getAttributeName(i))) {
								company = xmlPullParser.getAttributeValue(i);
							} else if ("publish".equals(xmlPullParser.getAttributeName(i))) {
								publish = xmlPullParser.getAttributeValue(i);
							}
						}

						// 如果专辑列表为空则需要创建其中保存节点
						if (albums == null) {
							albums = new ArrayList<AlbumItem>();
						}
						// musiccnt and listencnt stay 0 when the tag lacks them.
						AlbumItem albumItem = new AlbumItem(id, name, null, img, company, publish, musiccnt, listencnt);
						albums.add(albumItem);
					} else if (inSet) {
						// 不是section标签,需要继续解析列表中每一个节点
						if (listType.equals("recommend")) {
							resultType = 1;
						}
						if (resultType == 1) {
							if (listType.equals("recommend") && !nodeTag.equals("songlist")) {
								// continue skips the next() at the loop's end, so this call is the
								// only advance and the parser moves exactly one event.
								event = xmlPullParser.next();
								continue;
							}

							long id = 0;
							String name = null;
							String desc = null;
							String img = null;
							String digest = null;
							for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
								if ("digest".equals(xmlPullParser.getAttributeName(i))) {
									digest = xmlPullParser.getAttributeValue(i);
								} else if ("id".equals(xmlPullParser.getAttributeName(i))) {
									id = Long.parseLong(xmlPullParser.getAttributeValue(i));
								} else if ("name".equals(xmlPullParser.getAttributeName(i))) {
									name = xmlPullParser.getAttributeValue(i);
								} else if ("desc".equals(xmlPullParser.getAttributeName(i))) {
									desc = xmlPullParser.getAttributeValue(i);
								} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
									img = xmlPullParser.getAttributeValue(i);
								}
							}

							// Drops items with one of four fixed names or a name containing MV,
							// items whose digest has an underscore in a musiclib list, and two
							// fixed ids; the rest become KwMusicItem entries.
							if (!"专区".equals(name) && !"电台".equals(name) && !name.contains("MV") && !"精品推荐".equals(name) && (!listType.equals("musiclib") || !digest.contains("_")) && id != 489919 && id != 492382) {
								// 一个标签内列表项创建
								if (subLists == null) {
									subLists = new ArrayList<KwMusicItem>();
								}
								KwMusicItem subItem = new KwMusicItem(id, name, desc, img, digest);
								subLists.add(subItem);
							}
						} else {
							// 是歌曲节点
							long rid = 0;
							// Any result type other than 1 reads the tag as a song. minfo is
							// passed to KWSongItem as its quality string, format stays null and
							// hot is passed as 0.
							int duration = 0;
							int mvflag = 0;
							String mvquality = null;

							String artist = null;
							String album = null;
							String name = null;
							String res = null;
							String img = null;
							String minfo = null;

							String format = null;

							for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {

								if ("rid".equals(xmlPullParser.getAttributeName(i))) {
									rid = Long.parseLong(xmlPullParser.getAttributeValue(i));
								} else if ("mvflag".equals(xmlPullParser.getAttributeName(i))) {
									mvflag = Integer.parseInt(xmlPullParser.getAttributeValue(i));
								} else if ("mvquality".equals(xmlPullParser.getAttributeName(i))) {
									mvquality = xmlPullParser.getAttributeValue(i);
								}
								if ("name".equals(xmlPullParser.getAttributeName(i))) {
									name = xmlPullParser.getAttributeValue(i);
								} else if ("artist".equals(xmlPullParser.getAttributeName(i))) {
									artist = xmlPullParser.getAttributeValue(i);
								} else if ("album".equals(xmlPullParser.getAttributeName(i))) {
									album = xmlPullParser.getAttributeValue(i);
								} else if ("duration".equals(xmlPullParser.getAttributeName(i))) {
									duration = Integer.parseInt(xmlPullParser.getAttributeValue(i));
								} else if ("hot".equals(xmlPullParser.getAttributeName(i))) {
									continue;
								} else if ("res".equals(xmlPullParser.getAttributeName(i))) {
									res = xmlPullParser.getAttributeValue(i);
								} else if ("img".equals(xmlPullParser.getAttributeName(i))) {
									img = xmlPullParser.getAttributeValue(i);
								} else if ("minfo".equals(xmlPullParser.getAttributeName(i))) {
									minfo = xmlPullParser.getAttributeValue(i);
								}
							}

							if (songs == null) {
								songs = new ArrayList<KWSongItem>();
							}
							KWSongItem songItem = new KWSongItem(rid, mvflag, mvquality, name, artist, album, duration, format, 0, res, img, minfo);
							songs.add(songItem);
						}
					}
				} catch (Exception e) {
					// A bad attribute, such as a non-numeric id, drops only the element being
					// read; parsing goes on with the next event.
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			event = xmlPullParser.next();
		}

		return collectResults();
	}

	@Override
	public final Object parseResponse(byte[] data) throws IOException, DataFormatException, XmlPullParserException {
		return parseListReply(data);
	}

	@Override
	public final String buildUrl(Context context) {
		// Adds sig and digest only when non-empty, then type-specific keys: uid for recommend and
		// musiclib, key and id for music_list, artist_id for album_list, id otherwise. For
		// example, an album request with id 42 on its first page ends in
		// type=music_list&key=album&id=42&start=0&count=25&hasmv=1.
		StringBuffer buf = new StringBuffer();
		buf.append("user=" + KwSession.getDeviceId(context));
		buf.append("&prod=kwplayer_ar_5.3.6.0&corp=kuwo&source=kwplayer_ar_5.3.6.0_kw.apk&type=").append(listType);
		if (!TextUtils.isEmpty(sig)) {
			buf.append("&sig=").append(sig);
		}
		if (!TextUtils.isEmpty(digest)) {
			buf.append("&digest=").append(digest);
		}
		if (listType.equals("recommend")) {
			buf.append("&uid=").append(KwSession.uid);
		} else if (listType.equals("musiclib")) {
			buf.append("&uid=").append(KwSession.uid);
		} else if (listType.equals("music_list")) {
			buf.append("&key=").append(listKey);
			buf.append("&id=").append(itemId);
		} else if (listType.equals("album_list")) {
			buf.append("&artist_id=").append(itemId);
		} else {
			buf.append("&id=").append(itemId);
		}
		buf.append("&start=").append(start);
		buf.append("&count=").append(count);
		buf.append("&hasmv=1");
		String query = buf.toString();

		AppUtils.log("Util_", "str1:" + query);
		// The query bytes, taken in the platform's default charset, go through the two helpers
		// imported above, first with the session key and its length, and only the resulting text
		// follows q= in the URL.
		byte[] strbytes = query.getBytes();
		byte[] data = KuwoDES.a(strbytes, strbytes.length, KwSession.key, KwSession.keyLength);
		String encodedQuery = new String(Base64Coder.a(data, data.length));

		String url = "http://mobi.zenrevik.cn/mobi.s?f=kuwo&q=" + encodedQuery;

		AppUtils.log("Util_", "str3:" + url);
		return url;
	}

	// 整合各种搜索结果，返回非空具有最大元素个数的一个
	public final ArrayList<? extends DataItem> collectResults() {
		// Lists are compared in the order sublists, songs, albums, charts, artists using a strict
		// greater-than, so on a tie the earlier list wins: 10 sublists and 10 songs give the
		// sublists, while 10 songs and 12 artists give the artists. If every list is null or
		// empty, the result is null and resultType is left unchanged.
		int size = 0;
		ArrayList<? extends DataItem> result = null;

		if (subLists != null && subLists.size() > 0) {
			resultType = 1;
			size = subLists.size();
			result = subLists;
		}

		if (songs != null && songs.size() > size) {
			resultType = 2;
			size = songs.size();
			result = songs;
		}

		if (albums != null && albums.size() > size) {
			resultType = 4;
			size = albums.size();
			result = albums;
		}

		if (billboards != null && billboards.size() > size) {
			resultType = 5;
			size = billboards.size();
			result = billboards;
		}
		
		if (artists != null && artists.size() > size) {
			resultType = 3;
			size = artists.size();
			result = artists;
		}

		return result;
	}

	public final void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public final void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * Compares the items held so far with the reported total, so 25 held of 60 gives true; it
	 * calls size on collectResults, so at least one list must hold items.
	 */
	public final boolean hasMore() {
		int nowCount = this.collectResults().size();
		if (nowCount < total){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Moves start to the number of items held so the next buildUrl asks for the following page; 25
	 * held gives start=25. Returns this for chaining.
	 */
	public final KwListRequest updateStart() {
		int nowCount = this.collectResults().size();
		start = nowCount;
		return this;
	}

	/**
	 * Returns collectResults, so the result is null before any parse or when no list was filled.
	 */
	@Override
	public final Object getResult() {
		return collectResults();
	}

}
