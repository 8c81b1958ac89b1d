// Stands in for the app's back end (see BackendServer): small readers and builders for the Gson
// trees the stand-in server keeps and sends.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

final class Json {
    private Json() {
    }

    static String str(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(name);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static long lng(JsonObject object, String name, long fallback) {
        try {
            String value = str(object, name);
            return value == null ? fallback : new BigDecimal(value).longValue();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int integer(JsonObject object, String name, int fallback) {
        return (int) lng(object, name, fallback);
    }

    static boolean bool(JsonObject object, String name) {
        return "true".equalsIgnoreCase(str(object, name));
    }

    static JsonObject obj(JsonObject object, String name) {
        if (object == null || !object.has(name) || !object.get(name).isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject(name);
    }

    static JsonArray arr(JsonObject object, String name) {
        if (object == null || !object.has(name) || !object.get(name).isJsonArray()) {
            return new JsonArray();
        }
        return object.getAsJsonArray(name);
    }

    /**
     * A copy with only the named members that are present.
     */
    static JsonObject pick(JsonObject object, String... names) {
        JsonObject copy = new JsonObject();
        for (String name : names) {
            if (object.has(name) && !object.get(name).isJsonNull()) {
                copy.add(name, object.get(name).deepCopy());
            }
        }
        return copy;
    }

    /**
     * A copy without the named members (the server's own bookkeeping).
     */
    static JsonObject without(JsonObject object, String... names) {
        JsonObject copy = object.deepCopy();
        for (String name : names) {
            copy.remove(name);
        }
        return copy;
    }

    /**
     * Copies the named members present in source onto target.
     */
    static void copy(JsonObject source, JsonObject target, String... names) {
        for (String name : names) {
            if (source.has(name)) {
                target.add(name, source.get(name).deepCopy());
            }
        }
    }

    static JsonObject of(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value == null) {
                continue;
            }
            if (value instanceof JsonElement) {
                object.add(name, (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                object.addProperty(name, (Boolean) value);
            } else {
                object.addProperty(name, value.toString());
            }
        }
        return object;
    }
}
