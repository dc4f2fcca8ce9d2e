/*
 * Holds one song row from a list reply, together with the quality options parsed from its quality
 * string. The constructor turns that string into Quality entries; a caller then picks one with
 * setQualityPos, and getLevel, getBitrate, getFormat and getQuality read from that pick. While no
 * valid position is set they fall back to null, the constructor's format or adaptive. Quality is
 * an inner DataItem that labels one option for display and speech.
 */
package com.elvator.music.kw;

import android.text.TextUtils;

import com.elvator.common.DataItem;

import java.util.ArrayList;
import java.util.List;

public class KWSongItem extends DataItem {
	private long rid = 0;
	private int mvflag = 0;
	private String mvquality = null;

	private String name = null;
	private String artist = null;
	private String album = null;
	private int duration = 0;
	private String format = null;
	private int hot = 0;
	private String res = null;
	private String img = null;
	private List<Quality> qualities = null;
	/**
	 * -1 means no quality chosen; a position at or past the list size is treated the same way by
	 * every getter that reads it.
	 */
	private int qualityPos = -1;

	public KWSongItem(long rid, int mvflag, String mvquality, String name, String artist, String album, int duration, 
			String format, int hot, String res, String img, String qualities) {
		super();
		this.rid = rid;
		this.mvflag = mvflag;
		this.mvquality = mvquality;
		this.name = name;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.format = format;
		this.hot = hot;
		this.res = res;
		this.img = img;

		// The string is split on semicolons, and only entries starting with level:p, or level:s,
		// are kept, so level:pp and level:h entries are skipped. Each kept entry is split on
		// commas and read by key prefix: level:p,bitrate:128,format:mp3,size:3Mb gives level p,
		// bitrate 128, format mp3 and size 3Mb, and a missing key leaves that field null. A null
		// string throws before the list exists, so qualities stays null and getQualitiesSize
		// reports 0.
		try {
			String[] splits = qualities.split(";");
			this.qualities = new ArrayList<Quality>(splits.length);
			for (int i = 0; i < splits.length; i++) {
				if (splits[i].startsWith("level:p,") || splits[i].startsWith("level:s,")) {
					String[] splits2 = splits[i].split(",");
					String _level = null;
					String _bitrate = null;
					String _format = null;
					String _size = null;
					for (int j = 0; j < splits2.length; j++) {
						if (splits2[j].startsWith("level:")) {
							_level = splits2[j].substring(6);
						} else if (splits2[j].startsWith("bitrate:")) {
							_bitrate = splits2[j].substring(8);
						} else if (splits2[j].startsWith("format:")) {
							_format = splits2[j].substring(7);
						} else if (splits2[j].startsWith("size:")) {
							_size = splits2[j].substring(5);
						}
					}

					Quality quality = new Quality(_level, _bitrate, _format, _size);
					this.qualities.add(quality);
				}
			}
		} catch (Exception e) {
		}
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getBitrate() {
		if (qualityPos != -1 && qualities != null && qualities.size() > qualityPos) {
			return qualities.get(qualityPos).bitrate;
		}
		return null;
	}

	@Override
	protected String getDescription() {
		return artist == null ? "" : artist;
	}

	public int getDuration() {
		return duration;
	}

	public String getFileName() {
		// Builds name, then an underscore and artist only when artist is non-empty, then a dot and
		// format; the regex strips backslash, space, slash, colon, asterisk, question mark, quote,
		// angle brackets and bar. For example name Hello World, artist A/B and format mp3 give
		// HelloWorld_AB.mp3.
		StringBuilder sb = new StringBuilder();
		if (TextUtils.isEmpty(name) == false) {
			sb.append(name);
		}
		if (TextUtils.isEmpty(artist) == false) {
			sb.append('_');
			sb.append(artist);
		}
		sb.append(".").append(format);
		return sb.toString().replaceAll("[\\\\ \\/:*?\"<>|]", ""); // 将特殊字符替换为空
	}

	public String getFormat() {
		if (qualityPos != -1 && qualities != null && qualities.size() > qualityPos) {
			// Copies the chosen option's format into the field, so a later getFileName uses it as
			// well.
			format = qualities.get(qualityPos).format;
		}
		return format;
	}

	public int getHot() {
		return hot;
	}

	public String getImg() {
		return img;
	}

	@Override
	protected String getItem() {
		return name;
	}

	public String getLevel() {
		if (qualityPos != -1 && qualities != null && qualities.size() > qualityPos) {
			return qualities.get(qualityPos).level;
		}
		return null;
	}

	public int getMvflag() {
		return mvflag;
	}

	public String getMvquality() {
		return mvquality;
	}

	public String getName() {
		return name;
	}

	public List<Quality> getQualities() {
		return qualities;
	}

	public int getQualitiesSize() {
		return qualities != null ? qualities.size() : 0;
	}

	/**
	 * No pick or an unlisted code gives adaptive; for example level p gives highquality and pp
	 * gives perfect.
	 */
	public String getQuality() {
		String level = getLevel();
		if (level == null) {
			return "adaptive";
		} else if (level.equals("s")) {
			return "fluent";
		} else if (level.equals("h")) {
			return "standard";
		} else if (level.equals("p")) {
			return "highquality";
		} else if (level.equals("pp")) {
			return "perfect";
		} else if (level.equals("ff")) {
			return "lossless";
		} else {
			return "adaptive";
		}
	}

	public String getRes() {
		return res;
	}

	public long getRid() {
		return rid;
	}

	@Override
	protected String getSpeakString() {
		return this.getItem() + "," + this.getDescription();
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setMvflag(int mvflag) {
		this.mvflag = mvflag;
	}

	public void setMvquality(String mvquality) {
		this.mvquality = mvquality;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQualityPos(int qualityPos) {
		this.qualityPos = qualityPos;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	/**
	 * One quality option; level, bitrate and format are package-visible so the song's getters read
	 * them directly.
	 */
	class Quality extends DataItem {
		String level = null;
		String bitrate = null;
		String format = null;
		private String size = null;

		public Quality(String level, String bitrate, String format, String size) {
			super();
			this.level = level;
			this.bitrate = bitrate;
			this.format = format;
			this.size = size;
		}

		@Override
		protected String getDescription() {
			return "格式:" + format + " , 大小:" + size;
		}

		@Override
		protected String getItem() {
			// level is never null for options the constructor builds, since every entry it keeps
			// starts with a level key.
			if (level.equals("pp")) {
				return "完美品质";
			} else if (level.equals("p")) {
				return "高品质";
			} else if (level.equals("h")) {
				return "高品质";
			} else if (level.equals("s")) {
				return "流畅品质";
			} else if (level.equals("ff")) {
				return "无损品质";
			} else {
				return "自动适配";
			}
		}

		@Override
		protected String getSpeakString() {
			return getItem() + " , " + getDescription();
		}

	}

}
