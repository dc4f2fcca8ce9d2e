package com.elvator.music.downloads;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP clients that fetch media.
 */
public final class HttpClientFactory {
    private HttpClientFactory() {
    }

    /**
     * For DownloadThread, which follows redirects itself: redirects come back as responses.
     */
    public static HttpClient createHttpClient() {
        return create(false);
    }

    /**
     * For the play cache: redirects are followed by the client.
     */
    public static HttpClient createClient() {
        return create(true);
    }

    @SuppressWarnings("deprecation")
    private static HttpClient create(boolean followRedirects) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, followRedirects);
        return client;
    }
}
