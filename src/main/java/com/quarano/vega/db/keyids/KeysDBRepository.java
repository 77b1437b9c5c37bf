package com.quarano.vega.db.keyids;

import com.quarano.vega.db.model.KeyDetailsEntry;

import java.util.List;

/**
 * Storage contract for KeyDetailsEntry records. Each record is identified by jid together with key
 * id and key type, and may be marked active.
 */
public interface KeysDBRepository {

	/**
	 * Returns a list of all persisted KeyIdDetails
	 * 
	 * @return a list of KeyDetailsEntry
	 */
	List<KeyDetailsEntry> getAll();

	/**
	 * Searchs for and returns the KeyDetailsEntry identified by jid, keyId and keyType
	 * 
	 * @param jid
	 */
	public KeyDetailsEntry getByJidAndKeyIdAndType(String jid, String keyId, String keyType);

	/**
	 * Searches for and returns the KeyDetailsEntry identified by jid, keyId
	 * 
	 * @param jid
	 */
	public KeyDetailsEntry getByJidAndKeyId(String jid, String keyId);
	
	/**
	 * Searches for and returns the KeyDetailsEntry identified by jid, type and active is true
	 * 
	 * @param jid
	 */
	public KeyDetailsEntry getActiveByJidAndType(String jid, String type);

	/**
	 * Searches for and returns all the KeyDetailsEntry identified by jid and keyType active
	 * 
	 * @param jid
	 */
	public List<KeyDetailsEntry> getAllByJidAndType(String jid, String keyType);

	/**
	 * Searches for and returns the latest KeyDetailsEntry identified by jid
	 * 
	 * @param jid
	 */
	public KeyDetailsEntry getLatestByJid(String jid);

	/**
	 * Saves this KeyDetailsEntry in the database
	 * 
	 * @param keyIdDetails
	 */
	KeyDetailsEntry saveOrUpdate(KeyDetailsEntry keyIdDetails);

	/**
	 * Deletes this KeyDetailsEntry from the database
	 */
	void delete(KeyDetailsEntry keyIdDetails);
}
