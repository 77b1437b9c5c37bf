/*
 * Gson deserializer that picks a concrete MessagePayload subclass from the numeric type member of
 * the JSON object. It resolves the number through MessagePayloadTypeEnum and parses the whole
 * object into that enum's model class with its own Gson instance. It then stamps the enum onto the
 * result.
 */
package com.quarano.vega.messenger.payloads;

import com.quarano.vega.utils.json.GsonIsoDateAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class MessageDeserializer implements JsonDeserializer<MessagePayload> {

    private Gson gson;

    public MessageDeserializer() {
        // Built once per deserializer; it reads Date fields through the ISO date adapter.
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonIsoDateAdapter())
                .create();
    }

    @Override
    public MessagePayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        int typeId = json.getAsJsonObject().get("type").getAsInt();

        MessagePayloadTypeEnum typeEnum = MessagePayloadTypeEnum.valueOf(typeId);

        // An unrecognised number fails with IllegalArgumentException rather than yielding a
        // payload.
        if (typeEnum == null) {
            throw new IllegalArgumentException("Wrong type of the payload: " + typeId);
        }

        Class clazz = typeEnum.getModelClass();

        MessagePayload payload = (MessagePayload) gson.fromJson(json.getAsJsonObject(), clazz);
        payload.setType(typeEnum);

        return payload;
    }

}
