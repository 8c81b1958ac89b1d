package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a text summary of a {@link HelpRequestBuilder.HelpRequestPayload} to a
 * Slack Incoming Webhook URL taken from {@code R.string.help_slack_webhook_url}.
 * Failures are logged and swallowed.
 */
public final class SlackHelpNotifier {

    private static final String TAG = "SlackHelpNotifier";
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * One shared client, so every post reuses the same connection pool and threads.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private SlackHelpNotifier() {
        // utility class — not instantiable
    }

    /**
     * Fire-and-forget. The HTTP call runs on a detached background thread; nothing is
     * sent when the context, the payload or the webhook URL is missing.
     *
     * @param ctx Context used to look up {@code R.string.help_slack_webhook_url}.
     * @param payload Help-request payload to post.
     */
    public static void postAsync(final Context ctx, final HelpRequestBuilder.HelpRequestPayload payload) {
        if (ctx == null || payload == null) {
            return;
        }
        final String webhookUrl = ctx.getString(R.string.help_slack_webhook_url);
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }
        final String text = formatMessage(payload);
        final Map<String, String> body = new HashMap<>();
        body.put("text", text);
        // Gson escapes quotes and newlines, producing the {"text": ...} body that an Incoming
        // Webhook expects.
        final String json = new Gson().toJson(body);
        final RequestBody requestBody = RequestBody.create(JSON, json);
        // Built on the caller's thread so the worker never touches the Context.
        final Request request = new Request.Builder()
                .url(webhookUrl)
                .post(requestBody)
                .build();

        Thread worker = new Thread(() -> {
            try {
                // The response is not inspected. An HTTP error status returns normally here, so
                // only network failures reach the catch.
                HTTP.newCall(request).execute();
            } catch (IOException e) {
                Log.w(TAG, "Slack webhook post failed (event still queued in BATCHED_LOGS)", e);
            }
        });
        worker.start();
    }

    /**
     * Render the payload as a single Slack message, one labeled line per field.
     * An empty note shows as "(none)".
     */
    static String formatMessage(HelpRequestBuilder.HelpRequestPayload p) {
        StringBuilder sb = new StringBuilder();
        // Asterisks render as bold in Slack. Null fields print as empty text, so every labeled
        // line is always present.
        sb.append("*Network Help Request*").append('\n');
        sb.append("*Device ID*: ").append(nullToEmpty(p.deviceId)).append('\n');
        sb.append("*Asset ID*: ").append(nullToEmpty(p.assetId)).append('\n');
        sb.append("*Location Name*: ").append(nullToEmpty(p.locationName)).append('\n');
        sb.append("*Company Name*: ").append(nullToEmpty(p.companyName)).append('\n');
        sb.append("*Clerk Name*: ").append(nullToEmpty(p.clerkName)).append('\n');
        sb.append("*Detected issue*: ").append(detectedIssue(p)).append('\n');
        String note = nullToEmpty(p.userNote).trim();
        sb.append("*Clerk note*: ").append(note.isEmpty() ? "(none)" : note).append('\n');
        sb.append("*Layers*: ").append(nullToEmpty(p.layerSummary)).append('\n');
        return sb.toString();
    }

    private static String detectedIssue(HelpRequestBuilder.HelpRequestPayload p) {
        if (p.issues == null || p.issues.isEmpty()) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (HelpRequestBuilder.Issue issue : p.issues) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // Falls back to the enum name when the headline is null or empty, so each issue must
            // have a kind. Issues are joined with "; ".
            sb.append(issue.headline != null && !issue.headline.isEmpty()
                    ? issue.headline
                    : issue.kind.name());
        }
        return sb.toString();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
