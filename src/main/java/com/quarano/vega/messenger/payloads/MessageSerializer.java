package com.quarano.vega.messenger.payloads;

import com.quarano.vega.utils.json.GsonIsoDateAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

// this class should be registered for class MessagePayload
// it will add 'type' field to serialized class
public class MessageSerializer implements JsonSerializer<MessagePayload> {
    /**
     * A separate Gson without this serializer, so serializing src here cannot re-enter serialize.
     * It knows only the ISO date adapter.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonIsoDateAdapter()).create();
    @Override
    public JsonElement serialize(MessagePayload src, Type typeOfSrc, JsonSerializationContext context) {
        // toJsonTree uses the runtime class of src, so subclass fields are included.
        JsonElement element = gson.toJsonTree(src); // get default JSON for class
        // Replaces the "type" member that default serialization writes as the enum name with the
        // numeric id. A null type throws here.
        element.getAsJsonObject().add("type", new JsonPrimitive(src.getType().getId()));
        return element;
    }
}
