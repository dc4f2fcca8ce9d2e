/*
 * Enumerates song source kinds, each constant holding a fixed display label that getLabel returns.
 */
package com.elvator.music.source;

public enum SongSource {
    QQ_SONG("QQ音乐"),
    BAIDU_SONG("百度音乐"),
    XMLY_SONG("喜马拉雅"),
    SING_YC_SONG("中国原创音乐基地"),

    WANGYIYUN("网易云音乐"),

    KG_SONG("酷我音乐"), XM_SONG("虾米音乐");


    private String label;
    SongSource(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
