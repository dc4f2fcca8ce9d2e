package com.elvator.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Part of the local replacement server (stubs/, not app code): the Kuwo mobile server
 * (GET /mobi.s?f=kuwo&q=...). q is the Base64 of the DES-encrypted query text, sent without URL
 * encoding. List and search replies are framed as the app's KwListRequest reads them: header
 * text, an empty line, the compressed and the inflated length as little-endian 4-byte integers,
 * then zlib-compressed UTF-8 XML. Register, lyric and link replies are plain text.
 */
final class KuwoApi {
    /** The same 8 bytes as com.elvator.music.kw.KwSession.key. */
    static final byte[] KEY = { 0x45, 0x6c, 0x76, 0x4b, 0x77, 0x4b, 0x65, 0x79 };
    static final String MEDIA_BASE = "http://mobi.zenrevik.cn/media/kw/";

    private final Catalogue cat;

    KuwoApi(Catalogue cat) {
        this.cat = cat;
    }

    /** The plain query fields hidden in the raw query string, or null if there is no valid q. */
    static Map<String, String> decodeQuery(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        int at = rawQuery.indexOf("q=");
        if (at < 0) {
            return null;
        }
        try {
            String q = rawQuery.substring(at + 2);
            int amp = q.indexOf('&');
            if (amp >= 0) {
                q = q.substring(0, amp);
            }
            byte[] data = Base64.getDecoder().decode(q);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
            String plain = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : plain.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    /** The reply to one decoded query, or null for an unknown type, id or song. */
    LocalServer.Reply answer(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        switch (type) {
        case "register":
            long uid = 10000000L + (q.getOrDefault("user", "0").hashCode() & 0x7fffffffL) % 90000000L;
            return text("uid=" + uid + "\r\n");
        case "lyric": {
            JSONObject song = cat.song(num(q.get("rid")));
            if (song == null) {
                return null;
            }
            String lyric = song.getString("lyric");
            return text(lyric == null ? "" : lyric);
        }
        case "convert_url":
            return link(q);
        case "search": {
            int rn = Math.max(1, (int) num(q.getOrDefault("rn", "25")));
            int pn = (int) num(q.getOrDefault("pn", "0"));
            List<JSONObject> found = cat.search(q.get("word"));
            return framed(type, section("music", pn * rn, rn, found.size(), songTags(Catalogue.page(found, pn * rn, rn))));
        }
        default:
            return list(type, q);
        }
    }

    private LocalServer.Reply list(String type, Map<String, String> q) {
        int start = (int) num(q.getOrDefault("start", "0"));
        // Pages are at most the catalogue's page size; the section tells the app the count used.
        int count = Math.min(cat.pageSize, Math.max(1, (int) num(q.getOrDefault("count", "25"))));
        JSONObject kuwo = cat.root.getJSONObject("kuwo");
        if ("recommend".equals(type) || "musiclib".equals(type)) {
            List<JSONObject> lists = cat.resolve(kuwo, type, cat.array(kuwo, "lists"));
            String tag = "recommend".equals(type) ? "songlist" : "list";
            return framed(type, section("list", start, count, lists.size(), listTags(tag, Catalogue.page(lists, start, count))));
        }
        if ("music_list".equals(type)) {
            String field = "album".equals(q.get("key")) ? "albumId" : "artistId";
            List<JSONObject> songs = cat.songsWhere(field, num(q.get("id")));
            return framed(type, section("music", start, count, songs.size(), songTags(Catalogue.page(songs, start, count))));
        }
        if ("album_list".equals(type)) {
            long artistId = num(q.get("artist_id"));
            List<JSONObject> albums = new ArrayList<>();
            JSONArray all = cat.array(cat.root, "albums");
            for (int i = 0; i < all.size(); i++) {
                if (all.getJSONObject(i).getLongValue("artistId") == artistId) {
                    albums.add(all.getJSONObject(i));
                }
            }
            return framed(type, section("album", start, count, albums.size(), albumTags(Catalogue.page(albums, start, count))));
        }
        if (!"sub_list".equals(type)) {
            return null;
        }
        JSONObject list = cat.kuwoList(num(q.get("id")));
        if (list == null) {
            return null;
        }
        if (list.containsKey("songs")) {
            List<JSONObject> songs = cat.resolve(list, "songs", cat.array(cat.root, "songs"));
            return framed(type, section("music", start, count, songs.size(), songTags(Catalogue.page(songs, start, count))));
        }
        if (list.containsKey("lists")) {
            List<JSONObject> lists = cat.resolve(list, "lists", cat.array(kuwo, "lists"));
            return framed(type, section("list", start, count, lists.size(), listTags("list", Catalogue.page(lists, start, count))));
        }
        if (list.containsKey("artists")) {
            List<JSONObject> artists = cat.resolve(list, "artists", cat.array(cat.root, "artists"));
            return framed(type, section("artist", start, count, artists.size(), artistTags(Catalogue.page(artists, start, count))));
        }
        if (list.containsKey("albums")) {
            List<JSONObject> albums = cat.resolve(list, "albums", cat.array(cat.root, "albums"));
            return framed(type, section("album", start, count, albums.size(), albumTags(Catalogue.page(albums, start, count))));
        }
        JSONArray boards = cat.array(list, "billboards");
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < boards.size(); i++) {
            all.add(boards.getJSONObject(i));
        }
        StringBuilder sb = new StringBuilder();
        for (JSONObject b : Catalogue.page(all, start, count)) {
            sb.append("<billboard").append(attrs(b, "id", "name", "desc", "digest", "type", "publish")).append(" img=\"\">");
            for (JSONObject tab : cat.resolve(b, "tabs", cat.array(kuwo, "lists"))) {
                sb.append("<tab").append(attrs(tab, "id", "name", "desc", "digest", "type", "publish")).append(" img=\"\"/>");
            }
            sb.append("</billboard>");
        }
        return framed(type, section("billboard", start, count, all.size(), sb.toString()));
    }

    /** The link of a song in the asked format (else its first quality): format=, bitrate=, url= lines. */
    private LocalServer.Reply link(Map<String, String> q) {
        long rid = num(q.get("rid"));
        JSONObject song = cat.song(rid);
        if (song == null) {
            return null;
        }
        String format = null;
        String bitrate = null;
        String minfo = song.getString("minfo");
        for (String entry : (minfo == null ? "" : minfo).split(";")) {
            String f = null;
            String b = null;
            for (String kv : entry.split(",")) {
                if (kv.startsWith("format:")) {
                    f = kv.substring(7);
                } else if (kv.startsWith("bitrate:")) {
                    b = kv.substring(8);
                }
            }
            boolean wanted = q.get("format") == null || q.get("format").equals(f);
            boolean rate = q.get("br") == null || q.get("br").equals(b);
            if (f != null && (format == null || (wanted && rate))) {
                format = f;
                bitrate = b;
                if (wanted && rate) {
                    break;
                }
            }
        }
        if (format == null) {
            format = "mp3";
            bitrate = "128";
        }
        return text("format=" + format + "\r\nbitrate=" + bitrate + "\r\nurl=" + MEDIA_BASE + rid + "_" + bitrate + "." + format + "\r\n");
    }

    private String songTags(List<JSONObject> songs) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject s : songs) {
            sb.append("<music rid=\"").append(s.getLongValue("id")).append('"')
                    .append(" name=\"").append(esc(s.getString("name"))).append('"')
                    .append(" artist=\"").append(esc(cat.artistName(s))).append('"')
                    .append(" album=\"").append(esc(cat.albumName(s))).append('"')
                    .append(" duration=\"").append(s.getIntValue("duration")).append('"')
                    .append(" hot=\"0\" res=\"MUSIC_").append(s.getLongValue("id")).append('"')
                    .append(" img=\"\" minfo=\"").append(esc(s.getString("minfo"))).append("\"/>");
        }
        return sb.toString();
    }

    private String listTags(String tag, List<JSONObject> lists) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject l : lists) {
            sb.append('<').append(tag).append(attrs(l, "id", "name", "desc", "digest")).append(" img=\"\"/>");
        }
        return sb.toString();
    }

    private String artistTags(List<JSONObject> artists) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject a : artists) {
            long id = a.getLongValue("id");
            int albums = 0;
            JSONArray all = cat.array(cat.root, "albums");
            for (int i = 0; i < all.size(); i++) {
                albums += all.getJSONObject(i).getLongValue("artistId") == id ? 1 : 0;
            }
            sb.append("<artist").append(attrs(a, "id", "name")).append(" img=\"\" musiccnt=\"")
                    .append(cat.songsWhere("artistId", id).size()).append("\" albumcnt=\"").append(albums).append("\"/>");
        }
        return sb.toString();
    }

    private String albumTags(List<JSONObject> albums) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject a : albums) {
            sb.append("<album").append(attrs(a, "id", "name", "company", "publish")).append(" img=\"\" musiccnt=\"")
                    .append(cat.songsWhere("albumId", a.getLongValue("id")).size()).append("\" listencnt=\"")
                    .append(a.getIntValue("listencnt")).append("\"/>");
        }
        return sb.toString();
    }

    private static String section(String type, int start, int count, int total, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><section type=\"" + type + "\" start=\"" + start
                + "\" count=\"" + count + "\" total=\"" + total + "\">" + body + "</section></root>";
    }

    private static String attrs(JSONObject o, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (o.get(n) != null) {
                sb.append(' ').append(n).append("=\"").append(esc(o.getString(n))).append('"');
            }
        }
        return sb.toString();
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static LocalServer.Reply text(String body) {
        return new LocalServer.Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Header text, separator, two little-endian lengths, zlib data. */
    static LocalServer.Reply framed(String type, String xml) {
        byte[] plain = xml.getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("sig=" + (xml.hashCode() & 0x7fffffff) + "\r\ntype=" + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        writeLe(out, packed.size());
        writeLe(out, plain.length);
        byte[] z = packed.toByteArray();
        out.write(z, 0, z.length);
        return new LocalServer.Reply(200, "application/octet-stream", out.toByteArray());
    }

    private static void writeLe(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 24) & 0xff);
    }
}
