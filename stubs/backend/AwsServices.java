// Stands in for the app's back end (see BackendServer): the two AWS services the app reaches
// through the served AWS Android SDK, which can't be had here. S3, path-style under /s3/ (the
// appconfig property s3Endpoint for asynctask/SyncTask, the string server_s3_url for
// utils/DownloadUtils): list a bucket's objects with marker paging, and get an object with its
// last-modified time (and the byte range TransferUtility asks for when it resumes). The objects
// are the files under stubs/backend/s3/<bucket>/<key>, last modified when the file was. Requests
// must be signed with the appconfig accessKey or with keys this stand-in's Cognito issued.
// Cognito Identity under /cognito (the string server_cognito_url): GetId hands out a stand-in
// identity in the pool asked for, GetCredentialsForIdentity temporary credentials for it.
package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.BackendServer.BadRequest;
import backend.BackendServer.Realm;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;

final class AwsServices {
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/,]+)/|^AWS ([^:]+):");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final BackendServer server;
    private final Path store;
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> identities = ConcurrentHashMap.newKeySet();

    AwsServices(BackendServer server) throws IOException {
        this.server = server;
        store = server.projectDir().resolve("stubs/backend/s3");
        Properties appconfig = new Properties();
        try (InputStream in = Files.newInputStream(server.projectDir().resolve("src/main/res/raw/appconfig"))) {
            appconfig.load(in);
        }
        accessKeys.add(appconfig.getProperty("accessKey"));
    }

    void register() {
        server.route("POST", "/cognito/?", Realm.NONE, this::cognito);
        server.route("GET", "/s3/([a-z0-9][a-z0-9.-]*)/?", Realm.NONE, this::listObjects);
        server.route("GET", "/s3/([a-z0-9][a-z0-9.-]*)/(.+)", Realm.NONE, this::getObject);
    }

    // ---------------------------------------------------------------- Cognito Identity

    private Reply cognito(Request r, BackendState s) throws BadRequest {
        JsonObject body = r.jsonObject();
        String operation = String.valueOf(r.header("X-Amz-Target"));
        JsonObject reply = new JsonObject();
        // Any IdentityPoolId is accepted here and gets a new identity made of the pool id up to
        // its colon plus a random UUID, whereas Cognito Identity answers an unknown pool with
        // ResourceNotFoundException.
        if (operation.endsWith(".GetId") && Json.str(body, "IdentityPoolId") != null) {
            String pool = Json.str(body, "IdentityPoolId");
            String identityId = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.add(identityId);
            reply.addProperty("IdentityId", identityId);
        } else if (operation.endsWith(".GetCredentialsForIdentity")) {
            String identityId = Json.str(body, "IdentityId");
            if (identityId == null || !identities.contains(identityId)) {
                return cognitoError("ResourceNotFoundException", "Identity '" + identityId + "' not found.");
            }
            JsonObject credentials = new JsonObject();
            String accessKey = "ASIA" + token().substring(0, 16).toUpperCase(Locale.US);
            accessKeys.add(accessKey);
            credentials.addProperty("AccessKeyId", accessKey);
            credentials.addProperty("SecretKey", token());
            credentials.addProperty("SessionToken", token() + token());
            credentials.addProperty("Expiration", Instant.now().getEpochSecond() + 3600);
            reply.addProperty("IdentityId", identityId);
            reply.add("Credentials", credentials);
        } else {
            return cognitoError("InvalidParameterException", "Not served: " + operation + " " + body);
        }
        return json(200, reply);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Reply cognitoError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return json(400, error);
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/x-amz-json-1.1", BackendServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- S3

    private Reply listObjects(Request r, BackendState s) throws IOException, BadRequest {
        Path bucket = store.resolve(r.group(0));
        if (!signed(r)) {
            return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        } else if (!Files.isDirectory(bucket)) {
            return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        // The delimiter parameter is ignored in this stub, so no CommonPrefixes are ever listed,
        // unlike S3, which groups keys by it.
        String prefix = r.q("prefix") == null ? "" : r.q("prefix");
        String marker = r.q("marker") == null ? "" : r.q("marker");
        long maxKeys = r.qLong("max-keys", 1000);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(bucket)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (String key : files.stream().map(file -> key(bucket, file)).sorted().collect(Collectors.toList())) {
            if (!key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                continue;
            } else if (count == maxKeys) {
                truncated = true;
                break;
            }
            Path file = bucket.resolve(key);
            contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                    .append(iso8601.format(new Date(Files.getLastModifiedTime(file).toMillis())))
                    .append("</LastModified><ETag>").append(eTag(Files.readAllBytes(file))).append("</ETag><Size>")
                    .append(Files.size(file)).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            last = key;
            count++;
        }
        // NextMarker is sent whenever the list is truncated, whereas S3's version 1 listing
        // returns it only when a delimiter was given.
        return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + r.group(0)
                + "</Name><Prefix>" + xml(prefix) + "</Prefix><Marker>" + xml(marker) + "</Marker><MaxKeys>" + maxKeys
                + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + xml(last) + "</NextMarker>" : "") + contents + "</ListBucketResult>");
    }

    private Reply getObject(Request r, BackendState s) throws IOException {
        Path bucket = store.resolve(r.group(0));
        Path file = bucket.resolve(URI.create("/" + r.group(1)).getPath().substring(1)).normalize();
        if (!signed(r)) {
            return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        } else if (!Files.isDirectory(bucket)) {
            return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (!file.startsWith(bucket) || !Files.isRegularFile(file)) {
            return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        }
        byte[] body = Files.readAllBytes(file);
        String eTag = eTag(body);
        // Only bytes=from- and bytes=from-to are honoured. A suffix range such as bytes=-500 gets
        // the whole object with status 200, whereas S3 returns the last 500 bytes with 206.
        Matcher range = RANGE.matcher(String.valueOf(r.header("Range")));
        int status = 200;
        String contentRange = null;
        if (range.matches()) {
            long from = Long.parseLong(range.group(1));
            if (from >= body.length) {
                return s3Error(416, "InvalidRange", "The requested range is not satisfiable");
            }
            long to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(range.group(2)), body.length - 1);
            contentRange = "bytes " + from + "-" + to + "/" + body.length;
            body = Arrays.copyOfRange(body, (int) from, (int) to + 1);
            status = 206;
        }
        Reply reply = new Reply(status, "application/octet-stream", body);
        reply.headers.put("ETag", eTag);
        reply.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
        if (contentRange != null) {
            reply.headers.put("Content-Range", contentRange);
        }
        return reply;
    }

    /**
     * Whether the request is signed with a key the stand-in knows (its signature is not checked).
     */
    private boolean signed(Request r) {
        Matcher matcher = ACCESS_KEY.matcher(String.valueOf(r.header("Authorization")));
        return matcher.find() && accessKeys.contains(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }

    private static String key(Path bucket, Path file) {
        return bucket.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
    }

    private static String eTag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Reply s3Error(int status, String code, String message) {
        // The error body carries only Code and Message, without the RequestId and HostId that S3
        // includes.
        return new Reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
