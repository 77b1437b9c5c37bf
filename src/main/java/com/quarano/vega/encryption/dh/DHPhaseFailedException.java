/*
 * Checked exception for a failed exchange phase, carrying that phase's random fallback bytes for
 * callers to read through getFallbackData.
 */
package com.quarano.vega.encryption.dh;

public class DHPhaseFailedException
	extends Exception
{
	protected byte[] fallbackData;

	public DHPhaseFailedException()
	{
	}

	public DHPhaseFailedException(Throwable e, byte[] fallbackData)
	{
		super(e);
		this.fallbackData = fallbackData;
	}

	public DHPhaseFailedException(byte[] fallback)
	{
		this.fallbackData = fallback;
	}

	public byte[] getFallbackData()
	{
		return fallbackData;
	}

	public void setFallbackData(byte[] fallbackData)
	{
		this.fallbackData = fallbackData;
	}
}
