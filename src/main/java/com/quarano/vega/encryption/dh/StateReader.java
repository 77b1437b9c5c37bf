/*
 * Rebuilds a stored exchange state from JSON by its "type" value, passing each known type to its
 * own parser.
 */
package com.quarano.vega.encryption.dh;

import org.json.JSONException;
import org.json.JSONObject;

public class StateReader
{
	public static DHExchangeState parse(String data) throws JSONException
	{
		JSONObject stateObject = new JSONObject(data);

		// getString throws JSONException when "type" is absent, and an unknown value also ends in
		// JSONException.
		String stateType = stateObject.getString("type");

		if (stateType != null)
		{
			if (stateType.equals(SharedSecret.TYPE))
			{
				return SharedSecret.parse(stateObject);
			}
			else if (stateType.equals(FailedExchangeState.TYPE))
			{
				return new FailedExchangeState();
			}
			else if(stateType.equals("AliceState"))
			{
				// Alice and Bob states are matched by literal names, not by TYPE constants.
				return AliceDHExchangeState.parse(stateObject);
			}
			else if (stateType.equals("BobState"))
			{
				return BobDHExchangeState.parse(stateObject);
			}
			else
			{
				throw new JSONException("Unknown type " + stateType);
			}
		}
		else
		{
			throw new RuntimeException("Unknown empty type provided");
		}
	}
}
