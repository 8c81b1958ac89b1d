/*
 * Builds and enqueues Volley requests for three server base URLs (POS services, order handler,
 * cashless), each read from string resources and given an Authorization header from a matching
 * resource. Callers get back the queued request, or, for the order upload, a blocking result.
 * Every factory passes its error listener through wrapErrorListener. On failure, a monitored host
 * is logged at most once per 30 s and then probed (DNS for the host, TCP to the Wi-Fi gateway) on
 * a single background thread. VolleyHelper supplies the Context and the queue, either regular or
 * single-try. The per-host failure timestamps and the probe executor are static, so all requests
 * share them.
 */
package com.garbevia.bestring.webservices;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.NetworkEventAction;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.utils.NetworkEventLogger;
import com.garbevia.bestring.utils.NetworkMonitoredHosts;
import com.garbevia.bestring.utils.NetworkProbe;
import com.garbevia.bestring.webservices.responses.ProcessPaymentResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VolleyManager {

    /**
     * Header name used by every getHeaders override here; the value differs per server, coming
     * from api_authentication, api_cashless_authentication or order_server_authentication.
     */
    private static final String HEADER_AUTHENTICATION_KEY = "Authorization";
    private static final String TAG = VolleyManager.class.getName();
    /**
     * Per-host window. For example, a failure at t=0 is logged; one at t=20,000 ms is skipped
     * (20,000 < 30,000); one at t=30,000 ms is logged because the difference is no longer less
     * than the limit.
     */
    private static final long VOLLEY_FAILURE_RATE_LIMIT_MS = 30_000L;

    /**
     * Last logged failure time per host. Only hosts that pass the monitored-host check are ever
     * inserted, and entries are never removed in this class.
     */
    private static final Map<String, Long> lastVolleyFailureMs = new ConcurrentHashMap<>();

    /**
     * One worker thread, so probes from a burst of failures queue up and run one after another
     * instead of in parallel.
     */
    private static final ExecutorService diagnosisExecutor = Executors.newSingleThreadExecutor();

    // Creates an instance of ErrorListener that records a Volley failure for the failing URL's host
    // (rate-limited to once per 30s per host). The recording is fire-and-forget and never affects
    // the wrapped listener's contract.
    private static Response.ErrorListener wrapErrorListener(String url, final Response.ErrorListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Recording runs synchronously on the thread delivering the error, before the
                // caller's listener. Only the probe is deferred to the executor.
                try {
                    recordVolleyFailure(url, error);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to record Volley failure for " + url, e);
                }

                // A null caller listener is allowed; the failure is still recorded.
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        };
    }

    // Records a network diagnostic event for the failing request's host.
    // The host is extracted from the URL; URLs with no valid host are silently ignored.
    // Events for log-upload endpoints are also silently ignored.
    private static void recordVolleyFailure(String url, VolleyError error) {
        // Plain substring test on the whole URL, including any query string. It runs before host
        // parsing, so log-upload failures never reach the logger or the rate-limit map.
        if (url != null && url.contains("/api/v2/logs")) {
            return;
        }

        String host = extractHost(url);

        Context context = VolleyHelper.getContext();
        // Without a Context there is nowhere to log or probe from, so the failure is dropped
        // silently.
        if (context == null || host == null) {
            return;
        }

        // Unmonitored hosts return here, before the rate-limit map is touched, so they never
        // consume a window.
        if (!NetworkMonitoredHosts.getMonitoredHostnames(context).contains(host)) {
            return;
        }

        long now = System.currentTimeMillis();
        Long lastRecordedMs = lastVolleyFailureMs.get(host);
        if (lastRecordedMs != null && now - lastRecordedMs < VOLLEY_FAILURE_RATE_LIMIT_MS) {
            return;
        }
        // The timestamp is stored before logging, so the window starts even if the logger or the
        // probe submission later throws.
        lastVolleyFailureMs.put(host, now);

        Map<String, Object> params = new HashMap<>();
        params.put("host", host);
        params.put("url", url);
        // The class name identifies the Volley error subtype. getMessage can be null, and it is
        // put into the map as is.
        params.put("exceptionClass", error.getClass().getName());
        params.put("exceptionMessage", error.getMessage());
        NetworkEventLogger.log(context, NetworkEventAction.VOLLEY_FAILURE, params);

        // Probe DNS for the host and TCP to the Wi-Fi gateway off the calling thread
        diagnosisExecutor.execute(() -> {
            // A missing WifiManager or DhcpInfo leaves gatewayIp null. A gateway of 0 still
            // formats to a non-null dotted string, so it takes the probe branch.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
            String gatewayIp = dhcpInfo != null ? Formatter.formatIpAddress(dhcpInfo.gateway) : null;

            // Both probes use a 2000 ms limit, and the TCP probe targets port 80 on the gateway.
            NetworkProbe.ProbeResult dns = NetworkProbe.dns(host, 2000);
            NetworkProbe.ProbeResult tcp;
            if (gatewayIp != null) {
                tcp = NetworkProbe.tcp(gatewayIp, 80, 2000);
            } else {
                // A failed placeholder result keeps diagParams' keys the same in every case, with
                // "NoGatewayIp" in the exception-class slot as the reason.
                tcp = new NetworkProbe.ProbeResult(false, 0L, "NoGatewayIp", null);
            }

            Map<String, Object> diagParams = new HashMap<>();
            diagParams.put("host", host);
            diagParams.put("dnsSuccess", dns.success);
            diagParams.put("dnsLatencyMs", dns.latencyMs);
            diagParams.put("dnsExceptionClass", dns.exceptionClass);
            diagParams.put("tcpGateway", gatewayIp);
            diagParams.put("tcpSuccess", tcp.success);
            diagParams.put("tcpLatencyMs", tcp.latencyMs);
            diagParams.put("tcpExceptionClass", tcp.exceptionClass);
            NetworkEventLogger.log(context, NetworkEventAction.LAYER_DIAGNOSIS, diagParams);
        });
    }

    /**
     * Returns null for a null URL or for anything java.net.URL rejects. The caller then skips
     * recording.
     */
    private static String extractHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            URL parsed = new URL(url);
            return parsed.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delegates with an empty-string body.
     */
    public static <T> GsonRequest<T> executeNewGsonRequest(
            int method,
            String url,
            Class<T> entityClass,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {
        return executeNewGsonRequest(method, url, entityClass, "", listener, errorListener);
    }

    public static <T> GsonRequest<T> executeNewGsonRequest(
            int method,
            String url,
            Class<T> entityClass,
            Object requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        // The caller's url is relative and is prefixed with the POS services base. It is
        // reassigned before wrapping, so failure records see the full URL and its real host.
        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_pos_services_url);
        url = baseUrl + url;

        // getHeaders is replaced entirely, so only the Authorization header is sent from this
        // method.
        GsonRequest<T> request = new GsonRequest<T>(method, url, entityClass, requestBody, listener, wrapErrorListener(url, errorListener), new Gson()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getFCSHeaders();
            }
        };

        // Goes through the helper's regular queue path, unlike the single-try variants.
        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * params serves both as the request body and as extra headers. putAll runs after the auth
     * header is added, so a param named Authorization would replace it.
     */
    public static <T> GsonRequest<T> executeCompanyLoginRequest(
            int method,
            String url,
            Class<T> entityClass,
            final Map<String, String> params,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_pos_services_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(method, url, entityClass, params, listener, wrapErrorListener(url, errorListener), new Gson()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = getFCSHeaders();

                headers.putAll(params);

                return headers;
            }
        };

        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * Returns a fresh mutable map on each call, so callers can putAll into it without affecting
     * other requests.
     */
    private static Map<String, String> getFCSHeaders() {

        Context context = VolleyHelper.getContext();

        Map<String, String> authenticationHeaders = new HashMap<>();

        authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, context.getString(R.string.api_authentication));

        return authenticationHeaders;
    }

    /**
     * No body is sent (null). Unlike the overloads that take a body, this one uses the single-try
     * queue.
     */
    public static <T> GsonRequest<T> executeOrderServerRequest(
            int method,
            String url,
            Class<T> entityClass,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_order_handler_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(
                method,
                url,
                entityClass,
                null,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> authenticationHeaders = new HashMap<>();

                authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, VolleyHelper.getContext().getString(R.string.order_server_authentication));

                return authenticationHeaders;
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * String-body overload, queued normally. A String argument resolves here rather than to the
     * Object overload, but both build the request the same way.
     */
    public static <T> GsonRequest<T> executeOrderServerRequest(
            int method,
            String url,
            Class<T> entityClass,
            String requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_order_handler_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(
                method,
                url,
                entityClass,
                requestBody,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> authenticationHeaders = new HashMap<>();

                authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, VolleyHelper.getContext().getString(R.string.order_server_authentication));

                return authenticationHeaders;
            }
        };

        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * Object-body overload. It matches the String overload apart from the declared body type.
     */
    public static <T> GsonRequest<T> executeOrderServerRequest(
            int method,
            String url,
            Class<T> entityClass,
            Object requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_order_handler_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(
                method,
                url,
                entityClass,
                requestBody,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> authenticationHeaders = new HashMap<>();

                authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, VolleyHelper.getContext().getString(R.string.order_server_authentication));

                return authenticationHeaders;
            }
        };

        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * Same construction as the Object-body executeOrderServerRequest, but queued through the
     * single-try path.
     */
    public static <T> GsonRequest<T> executeSingleTryOrderServerRequest(
            int method,
            String url,
            Class<T> entityClass,
            Object requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_order_handler_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(
                method,
                url,
                entityClass,
                requestBody,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> authenticationHeaders = new HashMap<>();

                authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, VolleyHelper.getContext().getString(R.string.order_server_authentication));

                return authenticationHeaders;
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * Blocks the calling thread until the response arrives or TIMEOUT_MS passes. With Volley's
     * default delivery on the main thread, calling this from the main thread would wait for a
     * callback that cannot run.
     */
    public static ProcessPaymentResponse executeUploadOrderRequest(String url, Order order) throws InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<ProcessPaymentResponse> future = RequestFuture.newFuture();

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_order_handler_url);
        url = baseUrl + url;

        Gson gson = new Gson();
        // The order is serialized to a JSON string first, so the request body is that string
        // rather than the Order object.
        String orderJson = gson.toJson(order, Order.class);

        // The future acts as both success and error listener. After the wrapper records a failure
        // it forwards it, so get throws an ExecutionException wrapping the VolleyError.
        GsonRequest<ProcessPaymentResponse> request = new GsonRequest<ProcessPaymentResponse>(Request.Method.POST, url, ProcessPaymentResponse.class, orderJson, future, wrapErrorListener(url, future), new Gson()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put(HEADER_AUTHENTICATION_KEY, VolleyHelper.getContext().getString(R.string.order_server_authentication));
                return headers;
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        // Throws TimeoutException if neither callback completed the future within the limit.
        return future.get(VolleyHelper.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The url is used exactly as given, with no base prefix, and no getHeaders override, so no
     * Authorization header is added here.
     */
    public static <T> GsonRequest<T> executeSingleTryGsonRequest(
            int method,
            String url,
            Class<T> entityClass,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {

        GsonRequest<T> request = new GsonRequest<>(
                method,
                url,
                entityClass,
                null,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson());

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * The HEAD request sends no body. Its parsed result is the response header map itself, with
     * cache metadata derived from the same headers. The url is used as given and sent through the
     * single-try queue.
     */
    public static JsonRequest<Map<String, String>> executeHeadRequest(
            String url,
            Response.Listener<Map<String, String>> listener,
            Response.ErrorListener errorListener) {

        JsonRequest<Map<String, String>> request = new JsonRequest<Map<String, String>>(
                Request.Method.HEAD,
                url,
                null,
                listener,
                wrapErrorListener(url, errorListener)) {
            @Override
            protected Response<Map<String, String>> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            response.headers,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (JsonSyntaxException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * Same shape as executeCompanyLoginRequest, but with the cashless base URL and cashless
     * credential. Params again become both body and headers, added after Authorization.
     */
    public static <T> GsonRequest<T> executeCashlessAuthenticationRequest(
            int method,
            String url,
            Class<T> entityClass,
            final Map<String, String> params,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {

        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_cashless_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(method, url, entityClass, params, listener, wrapErrorListener(url, errorListener), new Gson()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = getFCSCashlessHeaders();

                headers.putAll(params);

                return headers;
            }
        };

        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * Same construction as getFCSHeaders but reads the cashless credential; it also returns a new
     * mutable map each time.
     */
    private static Map<String, String> getFCSCashlessHeaders() {
        Context context = VolleyHelper.getContext();

        Map<String, String> authenticationHeaders = new HashMap<>();

        authenticationHeaders.put(HEADER_AUTHENTICATION_KEY, context.getString(R.string.api_cashless_authentication));

        return authenticationHeaders;
    }

    /**
     * Delegates with an empty-string body.
     */
    public static <T> GsonRequest<T> executeNewCashlessGsonRequest(
            int method, String url, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return executeNewCashlessGsonRequest(method, url, responseClass, "", listener, errorListener);
    }

    public static <T> GsonRequest<T> executeNewCashlessGsonRequest(
            int method, String url, Class<T> responseClass, Object body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The relative url is prefixed with the cashless base before wrapping, so failures are
        // attributed to the cashless host.
        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_cashless_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(method, url, responseClass, body, listener, wrapErrorListener(url, errorListener), new Gson()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getFCSCashlessHeaders();
            }
        };

        VolleyHelper.addRequest(request);

        return request;
    }

    /**
     * Cashless base URL and header, like executeNewCashlessGsonRequest, but queued through the
     * single-try path.
     */
    public static <T> GsonRequest<T> executeSingleTryCashlessGsonRequest(
            int method,
            String url,
            Class<T> responseClass,
            Object body,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        Context context = VolleyHelper.getContext();
        String baseUrl = context.getString(R.string.server_cashless_url);
        url = baseUrl + url;

        GsonRequest<T> request = new GsonRequest<T>(
                method,
                url,
                responseClass,
                body,
                listener,
                wrapErrorListener(url, errorListener), new Gson()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getFCSCashlessHeaders();
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * Built exactly like executeSingleTryGsonRequest: url as given, null body, default headers,
     * single-try queue.
     */
    public static <T> GsonRequest<T> executeSingleTryCashlessGsonRequest(
            int method,
            String url,
            Class<T> entityClass,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {
        GsonRequest<T> request = new GsonRequest<>(
                method,
                url,
                entityClass,
                null,
                listener,
                wrapErrorListener(url, errorListener),
                new Gson());

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }

    /**
     * Built exactly like executeHeadRequest: HEAD to the given url, returning response headers,
     * single-try queue.
     */
    public static JsonRequest<Map<String, String>> executeCashlessHeadRequest(
            String url,
            Response.Listener<Map<String, String>> listener,
            Response.ErrorListener errorListener) {

        JsonRequest<Map<String, String>> request = new JsonRequest<Map<String, String>>(
                Request.Method.HEAD,
                url,
                null,
                listener,
                wrapErrorListener(url, errorListener)) {

            @Override
            protected Response<Map<String, String>> parseNetworkResponse(NetworkResponse response) {

                try {
                    return Response.success(
                            response.headers,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (JsonSyntaxException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        VolleyHelper.addSingleTryRequest(request);

        return request;
    }
}
