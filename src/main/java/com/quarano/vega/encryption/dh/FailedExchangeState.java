/*
 * Exchange state that is never finished, yields no SharedSecret, and serializes as only its type
 * tag.
 */
package com.quarano.vega.encryption.dh;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedExchangeState extends DHExchangeState
{
	public static final String TYPE = "FailedState";

	@Override
	public boolean isFinished()
	{
		return false;
	}

	@Override
	public SharedSecret toFinished()
	{
		return null;
	}

	@Override
	public String toJson()
		throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put(TYPE_FIELD_NAME, TYPE);

		return object.toString();
	}
}
