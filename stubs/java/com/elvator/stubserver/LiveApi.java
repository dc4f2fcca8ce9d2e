package com.elvator.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the local replacement server (stubs/, not app code): the JSON catalogue API of the
 * music and radio screens (form POSTs; secret_key is not checked). Replies are
 * {"code":200,"result":..,"items":[..],"page":{page,pageSize,total,hasNext}} (QueryResponse, where
 * total is the number of pages) or {"code":200,"result":..,"object":..} (DataResponse). Song ids
 * are the catalogue's; an entry that opens a further list has layer 2 and the id "artist:N" or its
 * group id. Songs in source lists carry their play link (datas); stations get it from
 * querySourceDetail, which for a station marked indirect gives a live-URL step (LiveUrlFetcher's
 * fields) that GET /live/channel.json?station= answers.
 */
final class LiveApi {
    static final String SONG_MEDIA = "http://music-service.example:8080/media/song/";
    static final String STATION_MEDIA = "http://radio.example:8080/media/station/";

    private final Catalogue cat;

    LiveApi(Catalogue cat) {
        this.cat = cat;
    }

    /** The reply for one endpoint path (the host does not matter), or null if unknown. */
    JSONObject answer(String path, Map<String, String> f) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
        case "queryMusicMainCategory.do":
            return mainCategory(f.get("methodType"), f.get("finalType"), -1);
        case "queryMusicMainCategoryByPreId.do":
            return mainCategory(null, null, (int) num(f.get("preId")));
        case "queryMusicByRank.do":
            return rank(f.get("id"), pageNo(f));
        case "queryMusicByKeyword.do":
            return keyword(f.get("keyword"), pageNo(f));
        case "queryMusicPlayUrl.do":
            return playUrl(f.get("id"));
        case "queryPartList.do":
            return parts(f.get("mid"));
        case "querySourceList.do":
            return sources(f.get("id"), f.get("method"), pageNo(f));
        case "querySourceDetail.do":
            return detail(f.get("id"), f.get("method"));
        case "channel.json":
            return channel(f.get("station"));
        default:
            return null;
        }
    }

    private JSONObject mainCategory(String methodType, String finalType, int preId) {
        List<Object> parts = new ArrayList<>();
        JSONArray all = cat.array(cat.root, "categories");
        for (int i = 0; i < all.size(); i++) {
            JSONObject c = all.getJSONObject(i);
            boolean match = preId > 0 ? c.getIntValue("preId") == preId
                    : c.getString("methodType").equals(methodType) && !c.containsKey("preId")
                            && (finalType == null || finalType.equals(c.getString("finalType")));
            if (match) {
                JSONObject p = new JSONObject(true);
                p.put("id", c.getIntValue("id"));
                p.put("title", c.getString("title"));
                p.put("methodType", c.getString("methodType"));
                p.put("finalType", c.getString("finalType"));
                p.put("preId", c.getIntValue("preId"));
                p.put("hasNext", false);
                parts.add(p);
            }
        }
        return query(parts, 1, Math.max(1, parts.size()));
    }

    private JSONObject rank(String id, int page) {
        List<Object> items = new ArrayList<>();
        if (id != null && id.startsWith("artist:")) {
            for (JSONObject s : cat.songsWhere("artistId", num(id.substring(7)))) {
                items.add(songItem(s, String.valueOf(s.getLongValue("id"))));
            }
        } else {
            JSONObject c = cat.category(num(id));
            if (c == null) {
                return fail(404, "没有该榜单");
            }
            for (JSONObject s : cat.resolve(c, "songs", cat.array(cat.root, "songs"))) {
                items.add(songItem(s, String.valueOf(s.getLongValue("id"))));
            }
            for (JSONObject a : cat.resolve(c, "artists", cat.array(cat.root, "artists"))) {
                items.add(artistItem(a));
            }
        }
        return query(items, page, cat.pageSize);
    }

    private JSONObject keyword(String keyword, int page) {
        List<Object> items = new ArrayList<>();
        for (JSONObject a : cat.searchArtists(keyword)) {
            items.add(artistItem(a));
        }
        for (JSONObject s : cat.search(keyword)) {
            items.add(songItem(s, String.valueOf(s.getLongValue("id"))));
        }
        return query(items, page, cat.pageSize);
    }

    private JSONObject playUrl(String id) {
        JSONObject s = cat.song(num(id));
        if (s == null) {
            return fail(404, "没有找到这首歌曲");
        }
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("result", "ok");
        r.put("object", SONG_MEDIA + s.getLongValue("id") + ".mp3");
        return r;
    }

    private JSONObject parts(String mid) {
        JSONObject all = cat.root.getJSONObject("parts");
        JSONArray parts = all == null || mid == null ? null : all.getJSONArray(mid);
        if (parts == null) {
            return fail(404, "没有该分类");
        }
        return query(new ArrayList<Object>(parts), 1, Math.max(1, parts.size()));
    }

    private JSONObject sources(String id, String method, int page) {
        List<Object> items = new ArrayList<>();
        if (id != null && id.startsWith("[")) {
            String keyword = null;
            JSONArray conds = JSON.parseArray(id);
            for (int i = 0; i < conds.size(); i++) {
                if ("keyword".equals(conds.getJSONObject(i).getString("key"))) {
                    keyword = conds.getJSONObject(i).getString("value");
                }
            }
            boolean lyric = "KuGouMusicLycSearch".equals(method);
            for (JSONObject s : cat.search(keyword)) {
                if (lyric && (s.getString("lyric") == null || s.getString("lyric").isEmpty())) {
                    continue;
                }
                JSONObject item = songItem(s, (lyric ? "lyric:" : "song:") + s.getLongValue("id"));
                if (lyric) {
                    item.put("title", s.getString("name") + " 歌词");
                } else {
                    item.put("datas", link(SONG_MEDIA + s.getLongValue("id") + ".mp3", method));
                }
                item.put("method", method);
                items.add(item);
            }
        } else {
            JSONObject groups = cat.root.getJSONObject("groups");
            JSONArray group = groups == null || id == null ? null : groups.getJSONArray(id);
            if (group == null) {
                return fail(404, "没有相关内容");
            }
            for (int i = 0; i < group.size(); i++) {
                JSONObject g = group.getJSONObject(i);
                JSONObject item;
                if (g.containsKey("song")) {
                    JSONObject s = cat.song(g.getLongValue("song"));
                    if (s == null) {
                        continue;
                    }
                    item = songItem(s, "song:" + s.getLongValue("id"));
                    item.put("datas", link(SONG_MEDIA + s.getLongValue("id") + ".mp3", method));
                } else {
                    item = new JSONObject(true);
                    item.put("id", g.containsKey("group") ? g.getString("group") : "station:" + g.getString("station"));
                    item.put("title", g.getString("title"));
                    item.put("desc", g.getString("desc"));
                    if (g.containsKey("group")) {
                        item.put("layer", 1);
                    }
                }
                item.put("method", method);
                items.add(item);
            }
        }
        return query(items, page, cat.pageSize);
    }

    /** The play link of a source: song and station media, or the lyric text for a lyric entry. */
    private JSONObject detail(String id, String method) {
        String url = null;
        String methodEnum = method;
        if (id != null && id.startsWith("song:")) {
            JSONObject s = cat.song(num(id.substring(5)));
            url = s == null ? null : SONG_MEDIA + s.getLongValue("id") + ".mp3";
        } else if (id != null && id.startsWith("lyric:")) {
            JSONObject s = cat.song(num(id.substring(6)));
            url = s == null ? null : s.getString("lyric");
        } else if (id != null && id.startsWith("station:")) {
            String station = id.substring(8);
            JSONObject groups = cat.root.getJSONObject("groups");
            for (String key : groups == null ? new ArrayList<String>() : groups.keySet()) {
                JSONArray g = groups.getJSONArray(key);
                for (int i = 0; i < g.size(); i++) {
                    if (station.equals(g.getJSONObject(i).getString("station"))) {
                        url = STATION_MEDIA + station + ".mp3";
                        if (g.getJSONObject(i).getBooleanValue("indirect")) {
                            url = liveUrlStep(station);
                        }
                        if (g.getJSONObject(i).getBooleanValue("live")) {
                            methodEnum = "RadioFMEnum";
                        }
                    }
                }
            }
        }
        if (url == null || url.isEmpty()) {
            return fail(404, "获取链接失败");
        }
        return query(new ArrayList<Object>(link(url, methodEnum)), 1, 1);
    }

    /** One LiveUrlData: the play link of a source. */
    private static JSONArray link(String url, String methodEnum) {
        JSONObject data = new JSONObject(true);
        data.put("name", "播放链接");
        data.put("url", url);
        data.put("methodEnum", methodEnum);
        JSONArray datas = new JSONArray();
        datas.add(data);
        return datas;
    }

    /** The live-URL step of a station marked indirect: where to ask and how to read the answer. */
    private static String liveUrlStep(String station) {
        JSONObject step = new JSONObject(true);
        step.put("url", "http://radio.example:8080/live/channel.json?station=" + station);
        step.put("jsonPath", "object > object:data > string:url > RadioFMEnum");
        step.put("httpMethod", 0);
        return step.toJSONString();
    }

    /** The answer of the live-URL step: {"data":{"url":...}}. */
    private JSONObject channel(String station) {
        if (station == null || station.isEmpty()) {
            return null;
        }
        JSONObject data = new JSONObject(true);
        data.put("url", STATION_MEDIA + station + ".mp3");
        JSONObject r = new JSONObject(true);
        r.put("data", data);
        return r;
    }

    private JSONObject songItem(JSONObject s, String id) {
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        item.put("title", s.getString("name"));
        item.put("desc", cat.artistName(s));
        return item;
    }

    private JSONObject artistItem(JSONObject a) {
        JSONObject item = new JSONObject(true);
        item.put("id", "artist:" + a.getLongValue("id"));
        item.put("title", a.getString("name"));
        item.put("desc", cat.songsWhere("artistId", a.getLongValue("id")).size() + "首歌曲");
        item.put("layer", 2);
        return item;
    }

    /** One page (from 1) of items with its pagination; a page past the end has no items. */
    static JSONObject query(List<Object> all, int page, int pageSize) {
        int pages = (all.size() + pageSize - 1) / pageSize;
        JSONObject pagination = new JSONObject(true);
        pagination.put("page", page);
        pagination.put("pageSize", pageSize);
        pagination.put("total", pages);
        pagination.put("hasNext", page < pages);
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("result", all.isEmpty() ? "没有数据" : "ok");
        r.put("items", Catalogue.page(all, (page - 1) * pageSize, pageSize));
        r.put("page", pagination);
        return r;
    }

    static JSONObject fail(int code, String result) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("result", result);
        return r;
    }

    private static int pageNo(Map<String, String> f) {
        return (int) Math.max(1, num(f.get("page")));
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
