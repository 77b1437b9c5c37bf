/*
 * Completed exchange state holding the agreed secret. It is its own finished form and round-trips
 * through JSON with the secret as Base64 under "secret".
 */
package com.quarano.vega.encryption.dh;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedSecret extends DHExchangeState
{
	public static final String TYPE = "SharedSecret";

	public SharedSecret()
	{
	}

	public SharedSecret(byte[] key)
	{
		this.secret = key;
	}

	public static DHExchangeState parse(JSONObject data)
		throws JSONException
	{
		SharedSecret state = new SharedSecret();

		// A missing "secret" key leaves the secret null rather than failing.
		if (data.has("secret"))
		{
			state.setSecret(Base64.decode(data.getString("secret"), Base64.NO_WRAP));
		}

		return state;
	}

	@Override
	public boolean isFinished()
	{
		return true;
	}

	@Override
	public SharedSecret toFinished()
	{
		return this;
	}

	@Override
	public String toJson() throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put(TYPE_FIELD_NAME, TYPE);
		// NO_WRAP keeps the Base64 on one line, the same flag parse decodes with.
		object.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));

		return object.toString();
	}
}
