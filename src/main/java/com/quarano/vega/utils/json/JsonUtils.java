package com.quarano.vega.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarano.vega.messenger.payloads.MessageDeserializer;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessageSerializer;

import java.util.Date;

/**
 * The app's shared Gson. Payloads of every MessagePayload subclass are written with their numeric
 * type, and read back as MessagePayload into the class that type names.
 */
public final class JsonUtils {
    public static Gson gson = build();

    private JsonUtils() {
    }

    /**
     * Builds the shared instance again; safe to call any number of times.
     */
    public static synchronized void initGson() {
        gson = build();
    }

    private static Gson build() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonIsoDateAdapter())
                .registerTypeHierarchyAdapter(MessagePayload.class, new MessageSerializer())
                .registerTypeAdapter(MessagePayload.class, new MessageDeserializer())
                .create();
    }
}
