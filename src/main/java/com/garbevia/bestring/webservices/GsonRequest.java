/*
 * Sends a JSON body through Volley and turns the reply into an object of a given class. The
 * constructor serializes the body once into UTF-8 bytes, and getBody returns those same bytes on
 * every send and retry. parseNetworkResponse decodes the reply with the charset the headers
 * declare and hands the text to Gson. Volley then passes the parsed object to deliverResponse.
 */
package com.garbevia.bestring.webservices;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body is JSON and whose reply is parsed with Gson into {@code clazz}. The body may
 * be null or "" (none), a JSON string (sent as it is), or any object (a Map, a model) that Gson
 * turns into JSON.
 */
public class GsonRequest<T> extends Request<T> {
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private final Gson gson;
    /**
     * Null stands for a request with no body.
     */
    private final byte[] body;

    public GsonRequest(int method, String url, Class<T> clazz, Object body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, Gson gson) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        this.gson = gson;

        // A String is taken as ready-made JSON so Gson does not quote it again: {"a":1} is sent
        // unchanged, whereas gson.toJson on it would give "{\"a\":1}".
        String json = body instanceof String ? (String) body : (body == null ? null : gson.toJson(body));
        // An empty result is also turned into null, so "" sends no body at all.
        this.body = json == null || json.isEmpty() ? null : json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Falls back to UTF-8 when the Content-Type header names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed reply is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
