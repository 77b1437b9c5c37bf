/*
 * Carries a group chat's jid with a secret and its secret_id, tagged GROUP_CHAT_SECRET. Equality
 * and hashing rest on jid and secretId alone. Two payloads naming the same secret id for the same
 * chat therefore compare equal even if their secret strings differ.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

/**
 * Represents changing of a group chat secret.
 *
 */
public class GroupChatSecretPayload extends MessagePayload {

	private String jid;
	private String secret;
	@SerializedName("secret_id")
	private String secretId;

	public GroupChatSecretPayload() {
		this.setType(MessagePayloadTypeEnum.GROUP_CHAT_SECRET);
	}

	/**
	 * Null-tolerant on both fields; comparing getClass() instead of using instanceof keeps
	 * subclasses from equaling this class.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GroupChatSecretPayload that = (GroupChatSecretPayload) o;

		if (jid != null ? !jid.equals(that.jid) : that.jid != null) return false;
		return secretId != null ? secretId.equals(that.secretId) : that.secretId == null;

	}

	@Override
	public int hashCode() {
		int result = jid != null ? jid.hashCode() : 0;
		result = 31 * result + (secretId != null ? secretId.hashCode() : 0);
		return result;
	}

	/**
	 * Lists jid and secretId only; the secret string is left out.
	 */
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

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecretId() {
		return secretId;
	}

	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}

}
