/*
 * Requests a configured URL and walks a path through the JSON response to extract a live stream
 * link. An httpMethod of 0 selects GET and any other value POST, optional headers are added, and
 * only a response accepted by ok() is parsed. The path is a string of segments joined by " > ".
 * Any exception, a path with fewer than two segments, or a path that never reaches a string
 * segment returns null.
 */
package com.elvator.music.source;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.music.entity.LiveUrlData;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

public class LiveUrlFetcher {
    private String url;
    private String jsonPath;
    private int httpMethod;
    private Map<String, String> headers;

    public LiveUrlData fetchLiveUrl() {
        HttpRequest request;
        if (httpMethod == 0) {
            request = HttpRequest.get(url);
        } else {
            request = HttpRequest.post(url);
        }
        if (headers != null) {
            request.headers(headers);
        }

        if (request.ok()) {
            String body = request.body();
            JSONObject jsonObject;
            JSONArray jsonArray;
            try {
                // For example, "list:0 > object:data > string:url > hls" parses the body as an
                // array, takes element 0, descends into data, reads url and returns it with "hls"
                // as LiveUrlData's third argument. The first segment chooses array or object
                // parsing, the last is never walked, and middle segments of other types are
                // skipped.
                String[] parts = jsonPath.split(" \\> ");
                if (parts.length < 2){
                    return null;
                }
                String first = parts[0];
                String last = parts[parts.length - 1];
                if (first.contains("list")) {
                    // The index is everything after the first ':', so a first segment with no ':'
                    // fails to parse, and the method returns null.
                    int idx = Integer.parseInt(first.substring(first.indexOf(":") + 1));
                    jsonArray = JSON.parseArray(body);
                    jsonObject = jsonArray.getJSONObject(idx);
                    for (int i = 1; i < parts.length - 1; i++) {
                        String[] itemParts = parts[i].split(":");
                        String type = itemParts[0];
                        String key = itemParts[1];
                        if ("string".equals(type)) {
                            String liveUrl = jsonObject.getString(key);
                            return new LiveUrlData("播放链接", liveUrl, last, null);
                        }
                        if ("object".equals(type)) {
                            jsonObject = jsonObject.getJSONObject(key);
                        }
                    }

                } else if (first.contains("object")) {
                    jsonObject = JSON.parseObject(body);
                    for (int i = 1; i < parts.length - 1; i++) {
                        String[] itemParts = parts[i].split(":");
                        String type = itemParts[0];
                        String key = itemParts[1];
                        if ("string".equals(type)) {
                            String liveUrl = jsonObject.getString(key);
                            return new LiveUrlData("播放链接", liveUrl, last, null);
                        }
                        if ("object".equals(type)) {
                            jsonObject = jsonObject.getJSONObject(key);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }
}
