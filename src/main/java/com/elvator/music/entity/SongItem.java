/*
 * Represents one playable song as a BeanListItem: name, singer, links, ids, lyric url, source and
 * music type. The constructors build on one another, and each longer form calls the five-argument
 * one before adding an id and either mid or type. getFileName turns the name and singer into a
 * file name ending in .mp3 with certain characters removed. Before the speak text is built, the
 * song name and singer are pushed into the parent as item and description. The parsed url has two
 * pairs of accessors that both read and write the same field.
 */
package com.elvator.music.entity;

import android.text.TextUtils;

import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.BeanListItem;
import com.elvator.music.source.SongSource;
import com.elvator.music.tv.R;

public class SongItem extends BeanListItem {

	/**
	 * These fields have package access, so other classes in this package can read and change them
	 * without the accessors.
	 */
	OLMusicType type;
	Integer layer;
	String id;
	int mid;
	String lycUrl;
	int tid;
	long songId;
	String singer;
	String downloadLink;
	String finalParsedUrl;
	SongSource songType;
	String songName;

	public SongItem() {
		super();
	}

	/**
	 * Sets only name, singer and link; songId stays 0 and songType null.
	 */
	public SongItem(String songName, String singer, String downloadLink) {
		this.songName = songName;
		this.singer = singer;
		this.downloadLink = downloadLink;
	}

	public SongItem(String songName, String singer, String downloadLink,
			long songId, SongSource songType) {
		super();
		this.songName = songName;
		this.singer = singer;
		this.downloadLink = downloadLink;
		this.songId = songId;
		this.songType = songType;
	}

	/**
	 * Calls the five-argument constructor first, then adds the string id and mid; type stays null.
	 */
	public SongItem(String id, String songName, String singer,
			String downloadLink, long songId, SongSource songType, int mid) {
		this(songName, singer, downloadLink, songId, songType);
		this.id = id;
		this.mid = mid;
	}

	/**
	 * Same chain as above, but it adds the music type instead of mid, so mid stays 0.
	 */
	public SongItem(String id, String songName, String singer,
			String downloadLink, long songId, SongSource songType, OLMusicType type) {
		this(songName, singer, downloadLink, songId, songType);
		this.id = id;
		this.type = type;
	}

	@Override
	public String getDescription() {
		return this.singer;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	/**
	 * Adds the name, then "_" and the singer only if the singer is non-empty, then ".mp3". After
	 * that it strips backslash, space, slash, colon, asterisk, question mark, double quote, angle
	 * brackets and the pipe character. For example, name "My Song" and singer "A/B" give "My
	 * Song_A/B.mp3", which becomes "MySong_AB.mp3". With both fields empty the result is ".mp3".
	 */
	public String getFileName() {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(this.songName))
			sb.append(this.songName);
		if (!TextUtils.isEmpty(this.singer)) {
			sb.append("_").append(this.singer);
		}
		sb.append(".mp3");
		return sb.toString().replaceAll("[\\\\ \\/:*?\"<>|]", "");// 去除各种奇怪符号
	}

	/**
	 * getFinalParsedUrl and getFinalUrl return the same field, and the two setters write it.
	 */
	public String getFinalParsedUrl() {
		return finalParsedUrl;
	}
	public String getFinalUrl() {
		return finalParsedUrl;
	}

	/**
	 * Every song shows the same playback drawable as its list icon.
	 */
	@Override
	protected int getIconResourceId() {
		return R.drawable.ic_mp_song_playback;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getItem() {
		return this.songName;
	}

	public Integer getLayer() {
		return layer;
	}

	public String getLycUrl() {
		return lycUrl;
	}

	public int getMid() {
		return mid;
	}

	public String getSinger() {
		return singer;
	}

	public long getSongId() {
		return songId;
	}

	public String getSongName() {
		return songName;
	}

	public SongSource getSongType() {
		return songType;
	}

	/**
	 * Writes the song name as the item and the singer as the description before delegating,
	 * matching getItem and getDescription.
	 */
	@Override
	public String getSpeakString() {
		this.setItem(this.songName);
		this.setDescription(this.singer);
		return super.getSpeakString();
	}

	public int getTid() {
		return tid;
	}

	public OLMusicType getType() {
		return type;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public void setFinalParsedUrl(String finalParsedUrl) {
		this.finalParsedUrl = finalParsedUrl;
	}

	public void setFinalUrl(String finalParsedUrl) {
		this.finalParsedUrl = finalParsedUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}

	public void setLycUrl(String lycUrl) {
		this.lycUrl = lycUrl;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public void setSongType(SongSource songType) {
		this.songType = songType;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setType(OLMusicType type) {
		this.type = type;
	}

	/**
	 * Lists only name, singer, both links and songId; the ids, type and source are left out.
	 */
	@Override
	public String toString() {
		return "SongItem [songName=" + songName + ", singer=" + singer
				+ ", downloadLink=" + downloadLink + ", finalParsedUrl="
				+ finalParsedUrl + ", songId=" + songId + "]";
	}
}
