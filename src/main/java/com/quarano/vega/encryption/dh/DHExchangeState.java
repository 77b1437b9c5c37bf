/*
 * Base for exchange states: holds shared secret bytes, and each subclass reports completion,
 * converts to a SharedSecret and serializes to type-tagged JSON.
 */
package com.quarano.vega.encryption.dh;

import java.io.Serializable;

import org.json.JSONException;

public abstract class DHExchangeState implements Serializable
{
	public static final String TYPE_FIELD_NAME = "type";

	protected byte[] secret;

	public byte[] getSecret()
	{
		return secret;
	}

	public abstract boolean isFinished();

	public void setSecret(byte[] secret)
	{
		this.secret = secret;
	}

	public abstract SharedSecret toFinished();

	public abstract String toJson()
		throws JSONException;
}
