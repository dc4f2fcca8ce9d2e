/*
 * A plain holder for one play address, filled through the constructor or the setters with no
 * checks, so any field may be null.
 */
package com.elvator.music.entity;

/**
 * One play address of a source detail reply: {"name":"…","url":"http://…/a.mp3","methodEnum":"…"}.
 * methodEnum "RadioFMEnum" marks a stream.
 */
public class LiveUrlData {
    private String name;
    private String url;
    private String methodEnum;
    /**
     * Not part of the sample reply above, so it stays null unless the four-argument constructor or
     * setDesc gives it a value.
     */
    private String desc;

    public LiveUrlData() {
    }

    public LiveUrlData(String name, String url, String methodEnum, String desc) {
        this.name = name;
        this.url = url;
        this.methodEnum = methodEnum;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethodEnum() {
        return methodEnum;
    }

    public void setMethodEnum(String methodEnum) {
        this.methodEnum = methodEnum;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
