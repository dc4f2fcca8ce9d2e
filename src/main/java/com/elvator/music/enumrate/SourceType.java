/*
 * Enumerates song providers, each with a display label and an integer mid. Two static methods
 * convert between these constants and SongSource using ternary chains.
 */
package com.elvator.music.enumrate;

import com.elvator.music.source.SongSource;

public enum SourceType {
	QQ("QQ音乐", 7),
    YC_SING("中国原创音乐基地", 9),
    BAIDU("千千音乐", 8),
    WANGYIYUN("网易云音乐", 12),
    ;


	private String description;
	private int mid;

	private SourceType(String description, int mid){
		this.description = description;
		this.mid = mid;
	}


    /**
     * Only BAIDU_SONG, QQ_SONG, SING_YC_SONG and WANGYIYUN are mapped; any other SongSource, or
     * null, yields null, so callers must check the result.
     */
    public static SourceType formatSongTypeToSourceType(SongSource songType) {
        return songType == SongSource.BAIDU_SONG ? SourceType.BAIDU
                : songType == SongSource.QQ_SONG ? SourceType.QQ
                : songType == SongSource.SING_YC_SONG ? SourceType.YC_SING
                : songType == SongSource.WANGYIYUN ? SourceType.WANGYIYUN
                : null;
    }


    /**
     * Inverse of formatSongTypeToSourceType for the four constants. A null argument returns null,
     * because the == comparisons never dereference it.
     */
    public static SongSource formatSourceTypeToSongType(SourceType sourceType) {
        return sourceType == SourceType.BAIDU ?SongSource.BAIDU_SONG
                : sourceType == SourceType.QQ ? SongSource.QQ_SONG
                : sourceType == SourceType.YC_SING ? SongSource.SING_YC_SONG
                : sourceType == SourceType.WANGYIYUN ? SongSource.WANGYIYUN
                : null;
    }


	public final String getDescription() {
		return description;
	}

	public final int getMid(){
		return  mid;
	}
}
