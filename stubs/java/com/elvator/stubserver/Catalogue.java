package com.elvator.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the local replacement server (stubs/, not app code): the data file read once at start
 * and the look-ups every answer is computed from. The file format is described in LocalServer.
 */
final class Catalogue {
    final JSONObject root;
    final int pageSize;
    final int sampleRate;
    final int stationSeconds;

    Catalogue(File file) throws IOException {
        root = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        pageSize = root.getIntValue("pageSize") > 0 ? root.getIntValue("pageSize") : 20;
        JSONObject audio = root.getJSONObject("audio");
        sampleRate = audio != null && audio.getIntValue("sampleRate") > 0 ? audio.getIntValue("sampleRate") : 22050;
        stationSeconds = audio != null && audio.getIntValue("stationSeconds") > 0 ? audio.getIntValue("stationSeconds") : 30;
    }

    JSONArray array(JSONObject parent, String key) {
        JSONArray a = parent == null ? null : parent.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static JSONObject byId(JSONArray list, long id) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.getLongValue("id") == id) {
                return o;
            }
        }
        return null;
    }

    JSONObject song(long id) {
        return byId(array(root, "songs"), id);
    }

    JSONObject artist(long id) {
        return byId(array(root, "artists"), id);
    }

    JSONObject album(long id) {
        return byId(array(root, "albums"), id);
    }

    String artistName(JSONObject song) {
        JSONObject a = artist(song.getLongValue("artistId"));
        return a == null ? "" : a.getString("name");
    }

    String albumName(JSONObject song) {
        JSONObject a = album(song.getLongValue("albumId"));
        return a == null ? "" : a.getString("name");
    }

    /** The objects with the ids listed under key in parent, in that order (unknown ids skipped). */
    List<JSONObject> resolve(JSONObject parent, String key, JSONArray table) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ids = array(parent, key);
        for (int i = 0; i < ids.size(); i++) {
            JSONObject o = byId(table, ids.getLongValue(i));
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    List<JSONObject> songsWhere(String field, long value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray songs = array(root, "songs");
        for (int i = 0; i < songs.size(); i++) {
            if (songs.getJSONObject(i).getLongValue(field) == value) {
                out.add(songs.getJSONObject(i));
            }
        }
        return out;
    }

    /**
     * Songs matching a keyword, best first: the keyword may name the song, the artist or the album,
     * or hold several of them ("林小舟晨光" finds 晨光 by 林小舟 first).
     */
    List<JSONObject> search(String keyword) {
        List<JSONObject> out = new ArrayList<>();
        String kw = keyword == null ? "" : keyword.trim();
        if (kw.isEmpty()) {
            return out;
        }
        List<Integer> scores = new ArrayList<>();
        JSONArray songs = array(root, "songs");
        for (int i = 0; i < songs.size(); i++) {
            JSONObject s = songs.getJSONObject(i);
            int score = score(kw, s.getString("name")) * 4 + score(kw, artistName(s)) * 2 + score(kw, albumName(s));
            if (score > 0) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                scores.add(at, score);
                out.add(at, s);
            }
        }
        return out;
    }

    List<JSONObject> searchArtists(String keyword) {
        List<JSONObject> out = new ArrayList<>();
        String kw = keyword == null ? "" : keyword.trim();
        JSONArray artists = array(root, "artists");
        for (int i = 0; kw.length() > 0 && i < artists.size(); i++) {
            if (score(kw, artists.getJSONObject(i).getString("name")) > 0) {
                out.add(artists.getJSONObject(i));
            }
        }
        return out;
    }

    private static int score(String keyword, String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return keyword.contains(text) || text.contains(keyword) ? 1 : 0;
    }

    JSONObject kuwoList(long id) {
        return byId(array(root.getJSONObject("kuwo"), "lists"), id);
    }

    JSONObject category(long id) {
        return byId(array(root, "categories"), id);
    }

    static <T> List<T> page(List<T> all, int from, int count) {
        if (from < 0 || from >= all.size() || count <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }
}
