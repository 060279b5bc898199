/*
 * Helpers for OkHttp calls that carry JSON: a POST request builder, a client builder with timeouts
 * in milliseconds, and two readers. readResponseString takes the body as text and readResponseJson
 * parses such text, so a caller can keep the raw text even when parsing throws JSONException.
 */
package com.bellenor.liban.ws;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WsUtils {
    /**
     * Content type of each request body built here; the charset parameter tells the server the
     * JSON text is UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * POST of the JSON object to the url, asking for a JSON answer.
     */
    public static Request.Builder createRequestAcceptingJsonResponse(String url, JSONObject json) {
        // The Accept header only asks for JSON; the body itself is json.toString() sent as a POST.
        return new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(RequestBody.create(json.toString(), JSON));
    }

    /**
     * Client builder that accepts any certificate and any host name; the timeouts are in
     * milliseconds.
     */
    public static OkHttpClient.Builder createAllTrustClientBuilder(int connectTimeout, int readTimeout, int writeTimeout) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            // Each timeout is read in milliseconds, so 15000 gives 15 seconds; OkHttp treats 0 as
            // no timeout.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        } catch (GeneralSecurityException e) {
            // An SSLContext failure is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static String readResponseString(Response response) throws IOException {
        // string() reads the whole body into memory and consumes it, so it can be called only once
        // per response.
        return response.body().string();
    }

    public static JSONObject readResponseJson(String responseString) throws JSONException {
        // Throws JSONException when the text is not a JSON object, for example an array or an HTML
        // error page.
        return new JSONObject(responseString);
    }
}
