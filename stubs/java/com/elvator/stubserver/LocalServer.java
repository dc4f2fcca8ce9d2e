package com.elvator.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for every remote server the app names (outside servers that can't be had): one small
 * HTTP server on 127.0.0.1, ports 80 and 8080, answering by path whatever host the request was
 * meant for. Run the JVM with -Djdk.net.hosts.file=stubs/hosts so that the app's host names reach
 * it. Every answer is computed from the request and the data file stubs/catalogue.json:
 * <ul>
 * <li>GET /mobi.s?f=kuwo&q=... (mobi.zenrevik.cn) - Kuwo lists, search, register, lyric and
 * download links (see KuwoApi);</li>
 * <li>POST /live/music/*.do, /live/api/*.do, /dmlive/api/*.do - categories, rankings, keyword
 * search, play URLs, radio parts, source lists and details (see LiveApi);</li>
 * <li>POST /api/stat.do and /api/crash.do (stats.example: download-failure stats, crash reports),
 * /cmms/api/querynextv2.do (push.vendor.example, form field lastId: the messages after it) -
 * recorded in log();</li>
 * <li>GET /media/kw/RID_BITRATE.EXT, /media/song/ID.EXT, /media/station/NAME.EXT - generated
 * audio: a 16-bit mono PCM WAV sine (the song's tone and duration, stations
 * audio.stationSeconds), with Range (206), ETag and Content-Length. The failures a download
 * meets: /media/gone/... answers 410; /media/moved/PATH and /media/found/PATH redirect (301,
 * 302) to /media/PATH; /media/cut/PATH without a Range header announces the whole file of
 * /media/PATH, sends half and drops the connection (with Range it serves the part); an unknown
 * id answers 404.</li>
 * <li>POST .../upload.do (multipart) - {"code":200,"result":"FILENAME:BYTES"} of the part named
 * file.</li>
 * </ul>
 * Data file (JSON): pageSize (items per page of the JSON API and of Kuwo lists); audio {sampleRate, stationSeconds};
 * artists [{id,name}]; albums [{id,name,artistId,company,publish,listencnt}]; songs [{id,name,
 * artistId,albumId,duration (s),tone (Hz),minfo (Kuwo quality text),lyric}]; kuwo {recommend
 * [list ids], musiclib [list ids], lists [{id,name,desc,digest,type, and one of songs [song ids],
 * lists [list ids], artists [artist ids], albums [album ids], billboards [{id,name,desc,digest,
 * type,publish,tabs [list ids]}]}]} (list ids include the mood ids MusicPlayService sends);
 * categories [{id,title,methodType,finalType?,preId?, songs [song ids], artists [artist ids]}];
 * parts {mid: [PartItem as the app's bean]}; groups {source id: [{song: id} | {station,title,
 * desc,live?,indirect? (its link comes through a live-URL step)} | {group: source id,title,
 * desc}]}; push {interval (s), messages [{id,category,messageText,pushTime (ms)}]}.
 * <p>
 * From a test: LocalServer.start() (data file from -Dstubserver.catalogue or
 * stubs/catalogue.json), LocalServer.stop(); LocalServer.log() lists the requests served.
 * From a shell: java -cp ... com.elvator.stubserver.LocalServer [catalogue.json].
 */
public final class LocalServer {
    public static final int[] PORTS = { 80, 8080 };

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private static ExecutorService executor;
    private static Catalogue catalogue;
    private static KuwoApi kuwo;
    private static LiveApi live;

    private LocalServer() {
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static synchronized void start() throws IOException {
        start(new File(System.getProperty("stubserver.catalogue", "stubs/catalogue.json")));
    }

    /** Starts the server unless it is running already. */
    public static synchronized void start(File catalogueFile) throws IOException {
        if (!servers.isEmpty()) {
            return;
        }
        catalogue = new Catalogue(catalogueFile);
        kuwo = new KuwoApi(catalogue);
        live = new LiveApi(catalogue);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        try {
            for (int port : PORTS) {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", LocalServer::handle);
                server.setExecutor(executor);
                server.start();
                servers.add(server);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** One line per request served: "METHOD host/path fields -> status". */
    public static List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void clearLog() {
        log.clear();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : System.getProperty("stubserver.catalogue", "stubs/catalogue.json")));
        System.out.println("stub server on 127.0.0.1 ports 80, 8080");
        Runtime.getRuntime().addShutdownHook(new Thread(LocalServer::stop));
        int printed = 0;
        while (true) {
            Thread.sleep(200);
            List<String> lines = log();
            for (; printed < lines.size(); printed++) {
                System.out.println(lines.get(printed));
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
            byte[] raw = "POST".equals(ex.getRequestMethod()) ? readAll(ex.getRequestBody()) : new byte[0];
            if (raw.length > 0) {
                fields.putAll(parseForm(new String(raw, StandardCharsets.UTF_8)));
            }
            Reply reply;
            if (path.startsWith("/media/cut/") && ex.getRequestHeaders().getFirst("Range") == null) {
                reply = media(ex, "/media/" + path.substring("/media/cut/".length()));
                if (reply != null) {
                    dropHalfway(ex, host + path, reply);
                    return;
                }
            }
            if (path.startsWith("/media/gone/")) {
                reply = new Reply(410, "text/plain; charset=utf-8", "gone".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/moved/") || path.startsWith("/media/found/")) {
                String to = "/media/" + path.substring(path.indexOf('/', "/media/".length()) + 1);
                ex.getResponseHeaders().set("Location", to);
                reply = new Reply(path.startsWith("/media/moved/") ? 301 : 302, "text/plain; charset=utf-8", new byte[0]);
            } else if (path.startsWith("/media/cut/")) {
                reply = media(ex, "/media/" + path.substring("/media/cut/".length()));
            } else if (path.startsWith("/media/")) {
                reply = media(ex, path);
                fields = Collections.emptyMap();
            } else if (path.endsWith("/upload.do")) {
                fields = multipart(ex, raw);
                JSONObject r = ok();
                r.put("result", fields.get("file"));
                reply = json(r);
            } else if (path.equals("/mobi.s")) {
                fields = KuwoApi.decodeQuery(ex.getRequestURI().getRawQuery());
                reply = fields == null ? null : kuwo.answer(fields);
            } else if (path.endsWith("/api/stat.do") || path.endsWith("/api/crash.do")) {
                reply = json(ok());
            } else if (path.endsWith("/querynextv2.do")) {
                reply = json(push(fields));
            } else {
                JSONObject answer = live.answer(path, fields);
                reply = answer == null ? null : json(answer);
            }
            if (reply == null) {
                reply = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            log.add(ex.getRequestMethod() + " " + host + path + " " + fields + " -> " + reply.code);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            }
            ex.sendResponseHeaders(reply.code, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
            if (!head && reply.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } catch (Exception e) {
            log.add("ERROR " + ex.getRequestURI() + " " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /**
     * The whole file is announced but only its first half is sent before the connection is
     * dropped (a server that goes away mid-transfer); the exception makes the server close it.
     */
    private static void dropHalfway(HttpExchange ex, String where, Reply reply) throws IOException {
        log.add(ex.getRequestMethod() + " " + where + " {} -> " + reply.code + " (dropped)");
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body, 0, reply.body.length / 2);
        out.flush();
        throw new IOException("connection dropped halfway on purpose");
    }

    /**
     * The text parts of a multipart/form-data body by name, and for a file part its file name
     * and size as "name:bytes" under the part's name.
     */
    private static Map<String, String> multipart(HttpExchange ex, byte[] raw) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        Map<String, String> parts = new LinkedHashMap<>();
        if (b < 0) {
            return parts;
        }
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(b + 9))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            int file = part.indexOf("filename=\"");
            if (file >= 0 && file < end) {
                value = part.substring(file + 10, part.indexOf('"', file + 10)) + ":" + value.length();
            } else {
                value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            parts.put(key, value);
        }
        return parts;
    }

    private static JSONObject ok() {
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("result", "ok");
        return r;
    }

    /** The push messages after lastId, and the poll interval in seconds. */
    private static JSONObject push(Map<String, String> f) {
        long lastId = 0;
        try {
            lastId = Long.parseLong(f.getOrDefault("lastId", "0").trim());
        } catch (NumberFormatException e) {
        }
        JSONObject push = catalogue.root.getJSONObject("push");
        JSONArray all = catalogue.array(push, "messages");
        JSONArray items = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getLongValue("id") > lastId) {
                items.add(all.getJSONObject(i));
            }
        }
        JSONObject r = ok();
        r.put("items", items);
        r.put("nextInterval", push == null ? 3600 : push.getIntValue("interval"));
        return r;
    }

    /** Generated audio for a media path, honouring a Range header. */
    private static Reply media(HttpExchange ex, String path) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        String id = dot > 0 ? file.substring(0, dot) : file;
        int tone;
        int seconds;
        if (path.startsWith("/media/kw/") || path.startsWith("/media/song/")) {
            int cut = id.indexOf('_');
            JSONObject song;
            try {
                song = catalogue.song(Long.parseLong(cut > 0 ? id.substring(0, cut) : id));
            } catch (NumberFormatException e) {
                song = null;
            }
            if (song == null) {
                return null;
            }
            tone = song.getIntValue("tone") > 0 ? song.getIntValue("tone") : 440;
            seconds = Math.max(1, song.getIntValue("duration"));
        } else if (path.startsWith("/media/station/")) {
            tone = 300 + (id.hashCode() & 0x7fffffff) % 600;
            seconds = catalogue.stationSeconds;
        } else {
            return null;
        }
        byte[] wav = sineWav(catalogue.sampleRate, tone, seconds);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + id + "-" + wav.length + "\"");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            try {
                int from = Integer.parseInt(se[0].trim());
                int to = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Integer.parseInt(se[1].trim()), wav.length - 1) : wav.length - 1;
                if (from >= wav.length || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                    return new Reply(416, "audio/wav", new byte[0]);
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(wav, from, part, 0, part.length);
                return new Reply(206, "audio/wav", part);
            } catch (NumberFormatException e) {
                // An unreadable range gets the whole file.
            }
        }
        return new Reply(200, "audio/wav", wav);
    }

    /** A RIFF/WAVE file: 16-bit mono PCM, a sine of tone Hz with short fades at both ends. */
    public static byte[] sineWav(int rate, int tone, int seconds) {
        int samples = rate * seconds;
        int dataLen = samples * 2;
        byte[] out = new byte[44 + dataLen];
        writeAscii(out, 0, "RIFF");
        writeLe(out, 4, 36 + dataLen, 4);
        writeAscii(out, 8, "WAVEfmt ");
        writeLe(out, 16, 16, 4);
        writeLe(out, 20, 1, 2);
        writeLe(out, 22, 1, 2);
        writeLe(out, 24, rate, 4);
        writeLe(out, 28, rate * 2, 4);
        writeLe(out, 32, 2, 2);
        writeLe(out, 34, 16, 2);
        writeAscii(out, 36, "data");
        writeLe(out, 40, dataLen, 4);
        int fade = rate / 50;
        for (int i = 0; i < samples; i++) {
            double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            int v = (int) (Math.sin(2 * Math.PI * tone * i / rate) * 8000 * gain);
            writeLe(out, 44 + 2 * i, v, 2);
        }
        return out;
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void writeLe(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    fields.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                fields.put(pair, "");
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
