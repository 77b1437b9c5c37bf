/*
 * Converts Date values to and from JSON strings through Gson's ISO8601Utils, as a serializer and
 * deserializer pair.
 */
package com.quarano.vega.utils.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Dates go over the wire as ISO 8601 text in UTC with milliseconds, e.g. 2019-05-01T10:15:30.250Z.
 * Reading also accepts other offsets and forms without milliseconds.
 */
public class GsonIsoDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // The true argument adds milliseconds and the output is in UTC, so a time 250 ms past a
        // second ends in ".250Z".
        return new JsonPrimitive(ISO8601Utils.format(src, true));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Parsing starts at position 0. A malformed string raises ParseException, which is
            // rethrown as JsonParseException so Gson fails the whole read.
            return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
