package com.quarano.vega.messenger.payloads;

/**
 * Payload of a message whose payload structure is corrupted.
 *
 */
public class CorruptedPayload extends MessagePayload {

	/**
	 * No-argument form used for reflective construction; body stays unset.
	 */
	public CorruptedPayload(){
		type = MessagePayloadTypeEnum.CORRUPTED;
	}

	public CorruptedPayload(String body) {
		super(body, MessagePayloadTypeEnum.CORRUPTED, "");
	}

}
