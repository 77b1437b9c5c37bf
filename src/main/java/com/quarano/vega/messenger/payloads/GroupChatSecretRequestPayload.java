/*
 * Deprecated request payload, tagged GROUP_CHAT_SECRET_REQUEST, naming a group chat by jid and the
 * secret it asks for by secret_id. equals and hashCode use both fields, treating null as a value.
 * Requests for the same chat and secret id therefore collapse to one entry in hash-based
 * collections.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

/**
 * A request for the group chat secret with the given id.
 */
@Deprecated
public class GroupChatSecretRequestPayload extends MessagePayload {

	private String jid;
	@SerializedName("secret_id")
	private String secretId;

	public GroupChatSecretRequestPayload() {
		this.setType(MessagePayloadTypeEnum.GROUP_CHAT_SECRET_REQUEST);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GroupChatSecretRequestPayload that = (GroupChatSecretRequestPayload) o;

		if (jid != null ? !jid.equals(that.jid) : that.jid != null) return false;
		return secretId != null ? secretId.equals(that.secretId) : that.secretId == null;

	}

	/**
	 * Combines the two hashes as 31 * h(jid) + h(secretId), with 0 for a null field, so it stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		int result = jid != null ? jid.hashCode() : 0;
		result = 31 * result + (secretId != null ? secretId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "GroupChatSecretPayload{" +
				"jid='" + jid + '\'' +
				", secretId='" + secretId + '\'' +
				'}';
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getSecretId() {
		return secretId;
	}

	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}

}
