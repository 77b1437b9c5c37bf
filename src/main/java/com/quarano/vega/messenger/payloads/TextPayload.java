/*
 * Text-only payload whose constructors all fix the type to TEXT, so toJson serializes it as a
 * TextPayload.
 */
package com.quarano.vega.messenger.payloads;

public class TextPayload extends MessagePayload {

    public TextPayload() {
        super();
        type = MessagePayloadTypeEnum.TEXT;
    }

    public TextPayload(String id, String text) {
        super(id, MessagePayloadTypeEnum.TEXT, text);
    }

    public TextPayload(String text) {
        super(MessagePayloadTypeEnum.TEXT, text);
    }
}
