package com.mideno.atpass.datasource;

import com.mideno.atpass.exception.DataAccessException;

import java.io.InputStream;

/**
 * Datasource interface. This interface abstracts out the actual data source.
 * Different implementation of this interface can be used to access the data
 * from different source such as on disk, in memory, in database.
 * 
 */
public interface IDataSource {

	/**
	 * Open an input stream to the data file for the given token ID.
	 * 
	 * @param tokenId
	 *            Token ID
	 * @return Input Stream.
	 * @throws DataAccessException
	 */
	InputStream openTokenData(String tokenId) throws DataAccessException;

	/**
	 * Open an input stream to the token application information for the given
	 * token ID.
	 * 
	 * @param tokenId
	 *            Token ID
	 * @return Input Stream.
	 * @throws DataAccessException
	 */
	InputStream openApplicationInformation(String tokenId) throws DataAccessException;

	/**
	 * Open an input stream to the token meta data file for the given token ID.
	 * 
	 * @param tokenId
	 *            Token ID
	 * @return Input Stream.
	 * @throws DataAccessException
	 */
	InputStream openTokenMetaData(String tokenId) throws DataAccessException;

	/**
	 * Retrieve a list of available token ID.
	 * 
	 * @return Array of token IDs.
	 * @throws DataAccessException
	 */
	String[] retrieveAvailableTokenID() throws DataAccessException;

	/**
	 * Save token proprietary data for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @param authData
	 *            Data to store into the data source - token associated data
	 * @throws DataAccessException
	 */
	void saveTokenData(String id, byte[] authData) throws DataAccessException;

	/**
	 * Save token meta data for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @param meta
	 *            Data to store into the data source.
	 * @throws DataAccessException
	 */
	void saveTokenMetaData(String id, byte[] meta) throws DataAccessException;

	/**
	 * Save application information for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @param appInfo
	 *            Application Information to store into the data source.
	 * @throws DataAccessException
	 */
	void saveTokenApplicationInfo(String id, byte[] appInfo) throws DataAccessException;

	/**
	 * Delete token proprietary data for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @throws DataAccessException
	 */
	void removeTokenData(String id) throws DataAccessException;

	/**
	 * Delete token meta data for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @throws DataAccessException
	 */
	void removeTokenMetaData(String id) throws DataAccessException;

	/**
	 * Delete application information for the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @throws DataAccessException
	 */
	void removeTokenApplicationInfo(String id) throws DataAccessException;

	/**
	 * Delete all data associate with the given token ID.
	 * 
	 * @param id
	 *            Token ID
	 * @throws DataAccessException
	 */
	void removeToken(String id) throws DataAccessException;

	/**
	 * Retrieve the stored PIN hash.
	 * 
	 * @return PIN hash string.
	 * @throws DataAccessException
	 */
	String retrievePinHash() throws DataAccessException;

	/**
	 * Save the PIN hash string.
	 * 
	 * @param pinHash
	 *            PIN hash string.
	 * @throws DataAccessException
	 */
	void savePinHash(String pinHash) throws DataAccessException;

	/**
	 * Retrieve the challenge state of the PIN input.
	 * 
	 * @return Challenge state string.
	 * @throws DataAccessException
	 */
	String retrievePinChallengeState() throws DataAccessException;

	/**
	 * Save the challenge state of the PIN input.
	 * 
	 * @param pinChallengeState
	 *            Challenge state string.
	 * @throws DataAccessException
	 */
	void savePinChallengeState(String pinChallengeState) throws DataAccessException;

	/**
	 * Initialize the datasource.
	 * 
	 * @throws DataAccessException
	 */
	void initialize() throws DataAccessException;

	/**
	 * De-initialize the datasource.
	 * 
	 * @throws DataAccessException
	 */
	void deinitialize() throws DataAccessException;

}
