/*
 * Accessors for a payload's downloadable media: its URL plus a key and hash stored with it.
 */
package com.quarano.vega.messenger.payloads;

public interface HasMediaFile {

	String getMediaUrl();
	void setMediaUrl(String mediaUrl);

	String getKey();
	void setKey(String key);

	String getHash();
	void setHash(String hash);
}
