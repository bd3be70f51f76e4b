/*
 * Keeps an in-memory table of OTP tokens keyed by UUID, loads and saves them through an injected
 * IDataSource, and notifies registered listeners when the list or a single token changes. A token
 * comes from one of three places: a remote endpoint queried with a retrieval code (addNewToken),
 * the stored encrypted data (reloadTokenList via loadToken), or a legacy file during upgrade. All
 * three paths parse the decrypted bytes with internalInitTokenData. setDataSource must be called
 * before any method that reads or writes storage. A downloaded token that matches an existing one
 * by system id and app is held in lastRetrievedToken and lastRetrievedTokenData until
 * confirmReplaceToken decides what to do with it, and the last used token's UUID is mirrored into
 * the app's shared preferences.
 */
package com.mideno.atpass.token;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.datasource.IDataSource;
import com.mideno.atpass.entity.ApplicationInfo;
import com.mideno.atpass.entity.OTP;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.CodeConstant;
import com.mideno.atpass.exception.DataAccessException;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.util.CommonUtil;
import com.mideno.atpass.util.HttpConnectionUtil;
import com.mideno.atpass.util.TokensUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;
import com.mideno.atpass.util.crypto.OTPCryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TokensManager {
	/**
	 * Shared-preferences key under which lastTokenUUID is kept across restarts.
	 */
	private static final String PREF_LAST_USED_TOKEN = "pref_last_usedtk";
	private static TokensManager instance = null;

	/**
	 * Built in the constructor and used only by internalInitApplicationInfoXML to read the remote
	 * app-info reply.
	 */
	private DocumentBuilder xmlBuilder;
	
	/**
	 * A Hashtable gives no insertion order, so getTokenList and the duplicate search see tokens in
	 * whatever order the table yields.
	 */
	private Hashtable<String, Token> tokenList; 
	
	private IDataSource dataSource;
	/**
	 * UUID of the token last activated or used for an OTP; reset to null when that token is
	 * removed, replaced or fails to load.
	 */
	private String lastTokenUUID = null;
	
	/**
	 * Downloaded token whose system id and app already exist, waiting for confirmReplaceToken;
	 * addNewToken's finally block clears it unless this call found the duplicate.
	 */
	private Token lastRetrievedToken = null;
	/**
	 * Decrypted raw bytes matching lastRetrievedToken; re-encrypted and saved if the replacement
	 * is confirmed, then zero-filled.
	 */
	private byte[] lastRetrievedTokenData = null;
	
	/**
	 * List listeners get a call with no arguments after the list as a whole changes, while refresh
	 * listeners get one call per token with a FLAG_NEW, FLAG_UPDATE or FLAG_DELETE operation.
	 */
	private List<TokenListLoadedListener> tokenListLoadCallback = new LinkedList<TokenListLoadedListener>();
	private List<TokenRefreshListener> tokenRefershCallback = new LinkedList<TokenRefreshListener>();
	
	/**
	 * Disallows DOCTYPE declarations and turns off entity expansion before building the parser;
	 * any exception is printed and leaves the fields assigned after the failing call unset.
	 */
	protected TokensManager() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Remote XML must not declare a DOCTYPE or expand entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// Feature not supported by this parser
			}
			factory.setExpandEntityReferences(false);
			xmlBuilder = factory.newDocumentBuilder();
			tokenList = new Hashtable<String, Token>();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Creates the shared instance on the first call; every caller then shares its token table,
	 * listeners and pending replacement state.
	 */
	public static TokensManager getInstance() {
		if (instance == null) {
			try {
				instance = new TokensManager();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	public void setDataSource(IDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Reads the last used UUID first so it can be dropped when that token no longer loads. Each ID
	 * is loaded on its own, and a failure is printed and skipped, so the table may end up holding
	 * fewer tokens than there are IDs.
	 */
	public void reloadTokenList() throws TokenException {
		lastTokenUUID = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).getString(PREF_LAST_USED_TOKEN, null);
		try {
			// Because the table is cleared first, reloadToken reports every token as FLAG_NEW
			// rather than FLAG_UPDATE.
			tokenList.clear();
			String[] uuids;
			try {
				uuids = dataSource.retrieveAvailableTokenID();
			} catch (DataAccessException e) {
				throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
			}
			// With no IDs the method returns before the preference check and the list-loaded
			// callback, so listeners are not told that the list is now empty.
			if (uuids == null || uuids.length == 0) {
				return;
			}
			
			boolean isLastTokenExists = false;
			for (int i = 0; i < uuids.length; i++) {
				String uuid = uuids[i];
				try {
					reloadToken(uuid);
					// Set only after reloadToken succeeds, so a last used token that fails to load
					// counts as missing.
					if (uuid.equals(lastTokenUUID)) {
						isLastTokenExists = true;
					}
				} catch (Exception e) {
					// Unable to load the token
					e.printStackTrace();
				}
			}
			
			// Example: the preference holds "A" and the IDs are ["B"], so the flag stays false and
			// the stored preference is reset to null.
			if (!isLastTokenExists && lastTokenUUID != null) {
				lastTokenUUID = null;
				ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_LAST_USED_TOKEN, null).commit();
			}
			
			triggerTokenListLoadedCallback();
		} finally {
		}
	}
	
	/**
	 * Puts the loaded token into the table, replacing any old entry, and reports FLAG_UPDATE if
	 * the UUID was already present or FLAG_NEW otherwise. Storage, I/O and crypto exceptions
	 * become TokenException with one code per category. The put runs only after loadToken
	 * succeeds, so a failure leaves the table as it was.
	 */
	public void reloadToken(String uuid) throws TokenException {
		try {
			try {
				Token token = loadToken(uuid);
				boolean isRefresh = false;
				if (tokenList.containsKey(uuid)) {
					isRefresh = true;
				}
				tokenList.put(uuid, token);
				triggerTokenRefreshCallback(uuid, token, (isRefresh ? TokenRefreshListener.FLAG_UPDATE : TokenRefreshListener.FLAG_NEW));
			} catch (DataAccessException e) {
				throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
			} catch (IOException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (DataLengthException e) {
				throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM, e);
			} catch (IllegalStateException e) {
				throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM, e);
			} catch (InvalidCipherTextException e) {
				throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM, e);
			}
		} finally {
		}
	}
	
	/**
	 * Copies the values into a fresh array and returns null, not an empty array, when nothing is
	 * loaded.
	 */
	public Token[] getTokenList() {
		Token[] tokens = null;
		if (tokenList == null || tokenList.size() == 0) {
			return null;
		}
		int idx = 0;
		tokens = new Token[tokenList.size()];
		Enumeration<Token> e = tokenList.elements();
		while (e.hasMoreElements()) {
			tokens[idx] = e.nextElement();
			idx++;
		}
		return tokens;
	}
	
	public Token getToken(String uuid) {
		if (!tokenList.containsKey(uuid)) {
			return null;
		} else {
			return tokenList.get(uuid);
		}
	}
	
	public String getLastUsedTokenUUID() {
		return lastTokenUUID;
	}
	
	/**
	 * Re-parses the stored data into the same Token object, so anyone already holding it sees the
	 * new values. Parsing resets seq to the initial sequence, and refreshTokenMetaData is what
	 * re-applies the stored counter. Returns false for an unknown UUID or on any printed failure;
	 * only success fires FLAG_UPDATE.
	 */
	public boolean refreshTokenData(String uuid) {
		boolean result = false;
		
		if (tokenList.containsKey(uuid)) {
			Token token = tokenList.get(uuid);
			try {
				InputStream is = dataSource.openTokenData(uuid);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The whole stream is decrypted into memory first, so parsing reads from a byte
				// array.
				CryptoUtil.copyAndDecryptStream(is, bout);
				internalInitTokenData(token, new ByteArrayInputStream(bout.toByteArray()));
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_UPDATE);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Re-reads the stored 8-byte counter. A null stream means no meta is stored and returns false
	 * with the token unchanged, while meta that is present also marks the token activated.
	 */
	public boolean refreshTokenMetaData(String uuid) {
		boolean result = false;
		if (tokenList.containsKey(uuid)) {
			Token token = tokenList.get(uuid);
			try {
				InputStream is = dataSource.openTokenMetaData(uuid);
				if (is == null) {
					return result;
				}
				internalInitTokenMeta(token, is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_UPDATE);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Reuses the token's existing ApplicationInfo, creating one only when there is none, and fills
	 * it from the stored JSON.
	 */
	public boolean refreshTokenApplicationInfo(String uuid) {
		boolean result = false;
		if (tokenList.containsKey(uuid)) {
			Token token = tokenList.get(uuid);
			try {
				InputStream is = dataSource.openApplicationInformation(uuid);
				ApplicationInfo info = token.getAppInfo();
				if (info == null) {
					info = new ApplicationInfo();
				}
				internalInitApplicationInfoJSON(info, is);
				token.setAppInfo(info);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_UPDATE);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Downloads the token with the retrieval code, decrypts and parses it, fetches its app info
	 * and checks for a duplicate. It then saves app info and encrypted data under a fresh random
	 * UUID and registers the token. Returns the new token, or throws TokenException for an error
	 * reply, a duplicate or any failure.
	 */
	public Token addNewToken(String tdsEndpoint, String retrievalCode, boolean isSSL) throws TokenException {		
		Token token = null;
		// In the duplicate case this UUID is discarded, because confirmReplaceToken reuses the
		// existing token's UUID.
		String uuid = CommonUtil.getRandomUUID();
		// Tells the finally block to keep the pending replacement state.
		boolean isTokenExists = false;
		try {
			String protocol;
			if (isSSL) {
				protocol = "https";
			} else {
				protocol = "http";
			}
			
			String requestURL = protocol + "://" + tdsEndpoint + "/tds/dlphonedata.action?rcode=";
			byte[] tokenData = HttpConnectionUtil.retrieveDataFromRemoteURL(requestURL + HttpConnectionUtil.urlEncode(retrievalCode));
			String strTmp = new String(tokenData);
			// An error reply is found by searching the raw body as text for the marker; when it is
			// found the call ends with ERROR_INVALID_RETRIEVAL_CODE before any decryption.
			if (strTmp.indexOf(Constant.TDS_ERR_1208) > -1) {
				throw new TokenException(CodeConstant.ERROR_INVALID_RETRIEVAL_CODE);
			}
			token = new Token();
			byte[] decryptedData = CryptoUtil.decryptRawDat(new ByteArrayInputStream(tokenData));
			InputStream bin = new ByteArrayInputStream(decryptedData);
			internalInitTokenData(token, bin);
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception e) { }
			}
			
			ApplicationInfo info = new ApplicationInfo();
			String appInfoURL = protocol + "://" + tdsEndpoint + "/tds/dlappinfo.action?rcode=";
			// App info is optional: an IOException falls back to default fields, using the system
			// id (or "N/A") as display name. An error marker in the reply still aborts the add,
			// and a SAXException from bad XML fails it through the outer catch.
			try {
				byte[] appData = HttpConnectionUtil.retrieveDataFromRemoteURL(appInfoURL + HttpConnectionUtil.urlEncode(retrievalCode));
				strTmp = new String(appData);
				if (strTmp.indexOf(Constant.TDS_ERR_1209) > -1) {
					throw new TokenException(CodeConstant.ERROR_INVALID_RETRIEVAL_CODE);
				}
				internalInitApplicationInfoXML(info, new ByteArrayInputStream(appData));
				// The downloaded app bytes are zero-filled once they have been parsed.
				Arrays.fill(appData, (byte)0);
			} catch (IOException e) {
				info.setDescription("N/A");
				info.setDisplayName(token.getSystemId() == null ? "N/A" : token.getSystemId());
				info.setDownloadDateTime(new Date().getTime());
				info.setVersion("v1.0");
			}
			
			// The app id comes from the retrieval code, not from the server, and together with the
			// system id it forms the duplicate key.
			info.setApp(TokensUtil.determineApp(retrievalCode));
			token.setAppInfo(info);
			token.setUuid(uuid);
			
			// On a match, the token and its decrypted bytes are held for later and isTokenExists
			// stops the finally block from clearing them. Nothing has been written to storage at
			// this point.
			if (this.findUniqueTokenBySystemIdAndAppID(token.getSystemId(), info.getApp()) != null) {
				isTokenExists = true;
				lastRetrievedToken = token;
				lastRetrievedTokenData = decryptedData;
				throw new TokenException(CodeConstant.ERROR_TOKEN_ALREADY_EXISTS);
			}
			
			// The logo goes to a private file named uuid + ".PNG", which loadToken reads back;
			// write errors are ignored and the token is still saved.
			if (info.getLogoData() != null) {
				FileOutputStream fout = null;
				try {
					fout = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileOutput(uuid + ".PNG", Context.MODE_PRIVATE);
					fout.write(info.getLogoData());
					fout.flush();
				} catch (Exception e) {
					
				} finally {
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception e) { }
					}
				}
			}
						
			// App info is saved first, then the encrypted data, and the table is updated only
			// after both saves succeed. No meta is written here, so a reloaded token has no stored
			// counter until activateToken runs.
			dataSource.saveTokenApplicationInfo(uuid, info.toJSON().getBytes("UTF-8"));
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			CryptoUtil.copyAndEncryptStream(new ByteArrayInputStream(decryptedData), bout);
			dataSource.saveTokenData(uuid, bout.toByteArray());
			
			tokenList.put(uuid, token);
			
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_NEW);
			triggerTokenListLoadedCallback();
			
			// The plain token bytes are zero-filled once the encrypted copy is stored.
			Arrays.fill(decryptedData, (byte)0);
		} catch (UnsupportedEncodingException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (SAXException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (DataAccessException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (DataLengthException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (IllegalStateException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (InvalidCipherTextException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (IOException e) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			throw new TokenException(CodeConstant.EXCEPTION_UNCLASSIFIED_PROBLEM, e);
		} finally {
			// Runs on every outcome except the duplicate case, so pending data left by an earlier
			// duplicate is dropped by the next add.
			if (!isTokenExists) {
				lastRetrievedToken = null;
				lastRetrievedTokenData = null;
			}
		}
		
		return token;
	}
	
	/**
	 * With false, discards the pending token and returns null. With true, writes the pending token
	 * over the existing token's UUID: the stored meta is removed, then the logo, app info and data
	 * are rewritten, the table entry is replaced and listeners are notified. Throws
	 * ERROR_TOKEN_NOT_EXISTS when no token is pending.
	 */
	public Token confirmReplaceToken(boolean isConfrim) throws TokenException {
		Token token = null;
		
		if (!isConfrim) {
			lastRetrievedToken = null;
		} else {
			if (lastRetrievedToken == null) {
				throw new TokenException(CodeConstant.ERROR_TOKEN_NOT_EXISTS);
			}			
			try {
				// The lookup is repeated here. If the matching token has been removed since
				// addNewToken, this returns null, and the resulting NullPointerException is
				// wrapped as EXCEPTION_UNCLASSIFIED_PROBLEM.
				Token existingToken = this.findUniqueTokenBySystemIdAndAppID(lastRetrievedToken.getSystemId(), lastRetrievedToken.getAppInfo().getApp());
				lastRetrievedToken.setUuid(existingToken.getUuid());
				
				// With its meta removed, a later loadToken will not restore a counter or mark the
				// replaced token activated from storage.
				dataSource.removeTokenMetaData(lastRetrievedToken.getUuid());
				
				ApplicationInfo info = lastRetrievedToken.getAppInfo();
				if (info.getLogoData() != null) {
					FileOutputStream fout = null;
					try {
						fout = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileOutput(lastRetrievedToken.getUuid() + ".PNG", Context.MODE_PRIVATE);
						fout.write(info.getLogoData());
						fout.flush();
					} catch (Exception e) {
						
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch (Exception e) { }
						}
					}
				}
								
				dataSource.saveTokenApplicationInfo(lastRetrievedToken.getUuid(), lastRetrievedToken.getAppInfo().toJSON().getBytes("UTF-8"));
				
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				CryptoUtil.copyAndEncryptStream(new ByteArrayInputStream(lastRetrievedTokenData), bout);
				dataSource.saveTokenData(lastRetrievedToken.getUuid(), bout.toByteArray());
				
				tokenList.put(lastRetrievedToken.getUuid(), lastRetrievedToken);
				token = lastRetrievedToken;
				
				triggerTokenRefreshCallback(lastRetrievedToken.getUuid(), lastRetrievedToken, TokenRefreshListener.FLAG_UPDATE);
				triggerTokenListLoadedCallback();
				
				Arrays.fill(lastRetrievedTokenData, (byte) 0);
				// The stored counter is gone, so a last used pointer to this UUID is cleared both
				// in memory and in preferences.
				if (lastRetrievedToken.getUuid().equals(lastTokenUUID)) {
					lastTokenUUID = null;
					ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_LAST_USED_TOKEN, lastTokenUUID).commit();
				}
				lastRetrievedToken = null;
				lastRetrievedTokenData = null;
			} catch (UnsupportedEncodingException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (DataAccessException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (DataLengthException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (IllegalStateException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (InvalidCipherTextException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (IOException e) {
				throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, e);
			} catch (Exception e) {
				throw new TokenException(CodeConstant.EXCEPTION_UNCLASSIFIED_PROBLEM, e);
			}
		}
		
		return token;
	}
	
	/**
	 * The confirmation code is checked only for a token that is not yet activated; calling this on
	 * an activated token does nothing. Writing the current seq as meta is what makes loadToken
	 * mark the token activated on a later reload.
	 */
	public void activateToken(String uuid, String confirmationCode) throws TokenException {
		if (!tokenList.containsKey(uuid)) {
			throw new TokenException(CodeConstant.ERROR_TOKEN_NOT_EXISTS);
		}
		
		Token token = tokenList.get(uuid);
		
		if (!token.isActivated()) {
			if (!TokensUtil.verifyConfirmationCode(token, confirmationCode)) {
				throw new TokenException(CodeConstant.ERROR_CONFIRMATION_CODE_NOT_MATCH);
			}
			
			// The in-memory flag is set before the save, so it stays set if the save below throws.
			token.setActivated(true);
			
			try {
				dataSource.saveTokenMetaData(uuid, CommonUtil.long2Bytes(token.getSeq()));
			} catch (DataAccessException e) {
				throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
			}
			
			lastTokenUUID = uuid;
			ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_LAST_USED_TOKEN, lastTokenUUID).commit();
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_UPDATE);
		}
	}
	
	/**
	 * Storage is deleted first, so a DataAccessException leaves the table and the last used
	 * pointer untouched. The list-loaded callback fires before FLAG_DELETE, and the token passed
	 * is null when the UUID was not loaded.
	 */
	public void removeToken(final String uuid) throws TokenException {
		try {
			dataSource.removeToken(uuid);
			
			Token token = null;
			if (tokenList.containsKey(uuid)) {
				token = tokenList.remove(uuid);
			}
			
			if (lastTokenUUID != null && uuid.equals(lastTokenUUID)) {
				lastTokenUUID = null;
				ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_LAST_USED_TOKEN, null).commit();
			}
			
			triggerTokenListLoadedCallback();
			triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_DELETE);
		} catch (DataAccessException e) {
			throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
		}
	}
	
	/**
	 * The display name changes in memory before the save, so it stays changed if the save throws.
	 */
	public void renameToken(String uuid, String newName) throws TokenException {
		if (!tokenList.containsKey(uuid)) {
			throw new TokenException(CodeConstant.ERROR_TOKEN_NOT_EXISTS);
		}
		Token token = tokenList.get(uuid);
		token.getAppInfo().setDisplayName(newName);
		try {
			dataSource.saveTokenApplicationInfo(uuid, token.getAppInfo().toJSON().getBytes());
		} catch (DataAccessException e) {
			throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
		}
		triggerTokenListLoadedCallback();
		triggerTokenRefreshCallback(uuid, token, TokenRefreshListener.FLAG_UPDATE);
	}
	
	/**
	 * Needs a loaded, activated token and always uses the fixed default PIN. The worker returns
	 * both the code and the new counter. The counter is saved as 8-byte meta before the code is
	 * returned, and the token is then recorded as last used.
	 */
	public String generateNextOTP(String uuid, String challengeCode) throws TokenException {
		if (!tokenList.containsKey(uuid)) {
			throw new TokenException(CodeConstant.ERROR_TOKEN_NOT_EXISTS);
		}
		
		Token token = tokenList.get(uuid);
		
		if (!token.isActivated()) {
			throw new TokenException(CodeConstant.ERROR_TOKEN_NOT_ACTIVATED);
		}
		
		String pin = Constant.DEFAULT_PIN;
		byte[] pinBytes = pin.getBytes();
		boolean needChallenge = false;
		byte[] challengeBytes = null;
		// Example: challenge "1234" on a token whose isChEnabled is false is ignored, and the OTP
		// is computed as if no challenge was given.
		if (challengeCode != null && !"".equals(challengeCode) && token.isChEnabled()) {
			needChallenge = true;
			challengeBytes = challengeCode.getBytes();
		}
		
		OTP otp;
		try {
			otp = OTPCryptoUtil.worker(pinBytes, token.getSalt(), token.getUserCode(), 
					token.getApplCode(), token.getInstCode(), challengeBytes, token.getPassCodeLen(), 
					token.getSeqDigitLen(), needChallenge, token.getSeq());
		} catch (Exception e) {
			throw new TokenException(CodeConstant.ERROR_FAIL_GEN_OTP, e);
		}
		
		// The counter moves forward in memory before the save, so a save failure below still
		// leaves the next call starting from the new value.
		token.setSeq(otp.getSeq());
		try {
			dataSource.saveTokenMetaData(token.getUuid(), CommonUtil.long2Bytes(token.getSeq()));
		} catch (DataAccessException e) {
			throw new TokenException(CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
		}
		
		lastTokenUUID = token.getUuid();
		ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_LAST_USED_TOKEN, lastTokenUUID).commit();
		return otp.getOtp();
	}
	
	/**
	 * Uses equals to skip listeners already registered, so each listener is called at most once
	 * per event.
	 */
	public void addTokenListLoadedListener(TokenListLoadedListener listener) {
		if (!tokenListLoadCallback.contains(listener)) {
			tokenListLoadCallback.add(listener);
		}
	}
	
	public void removeTokenListLoadedListener(TokenListLoadedListener listener) {
		tokenListLoadCallback.remove(listener);
	}
	
	public void addTokenRefreshListener(TokenRefreshListener listener) {
		if (!tokenRefershCallback.contains(listener)) {
			tokenRefershCallback.add(listener);
		}
	}
	
	public void removeTokenRefreshListener(TokenRefreshListener listener) {
		tokenRefershCallback.remove(listener);
	}
	
	/**
	 * Non-null only between a duplicate found by addNewToken and the next confirmReplaceToken or
	 * addNewToken.
	 */
	public Token getLastRetrievedToken() {
		return lastRetrievedToken;
	}
	
	/**
	 * Linear scan that returns the first match in table order. A match needs a non-null systemID
	 * equal to the token's, app info present and an equal app id, so a token without a system id
	 * is never reported as a duplicate.
	 */
	private Token findUniqueTokenBySystemIdAndAppID(String systemID, int appID) {
		if (tokenList == null || tokenList.size() == 0) {
			return null;
		}
		Iterator<Token> iterator = tokenList.values().iterator();
		while (iterator.hasNext()) {
			Token token = iterator.next();
			if (systemID != null && systemID.equals(token.getSystemId()) && token.getAppInfo() != null && token.getAppInfo().getApp() == appID) {
				return token;
			}
		}
		return null;
	}
	
	/**
	 * Iterates while holding the list's lock; each listener's Throwable is printed so the
	 * remaining listeners still run.
	 */
	private void triggerTokenListLoadedCallback() {
		synchronized (tokenListLoadCallback) {
			Iterator<TokenListLoadedListener> iterator = tokenListLoadCallback.iterator();
			while (iterator.hasNext()) {
				try {
					iterator.next().execute();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same pattern as the list callback, passing the UUID, the token (null on delete) and the
	 * operation flag to each listener.
	 */
	private void triggerTokenRefreshCallback(String uuid, Token token, int operation) {
		synchronized (tokenRefershCallback) {
			Iterator<TokenRefreshListener> iterator = tokenRefershCallback.iterator();
			while (iterator.hasNext()) {
				try {
					iterator.next().onTokenRefresh(uuid, token, operation);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads up to three stored parts in order. The encrypted data is required. The meta counter is
	 * optional, and without it seq stays at the initial value and the token is not marked
	 * activated. App info JSON comes last, plus the logo file uuid.PNG, which may be missing.
	 */
	private Token loadToken(String uuid)
			throws DataAccessException, IOException, DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		Token token = new Token();
		InputStream is = null;
		token.setUuid(uuid);
		try {
			is = dataSource.openTokenData(uuid);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			CryptoUtil.copyAndDecryptStream(is, bout);
			internalInitTokenData(token, new ByteArrayInputStream(bout.toByteArray()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { }
			}
		}
		
		// Meta must be read after the data, because parsing sets seq to the initial sequence and
		// would overwrite a counter read earlier.
		try {
			is = dataSource.openTokenMetaData(uuid);
			if (is != null) {
				internalInitTokenMeta(token, is);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { }
			}
		}
		
		ApplicationInfo appInfo = new ApplicationInfo();
		try {
			is = dataSource.openApplicationInformation(uuid);
			internalInitApplicationInfoJSON(appInfo, is);
			token.setAppInfo(appInfo);
			
			FileInputStream fin = null;
			try {
				// An IOException, including a missing file, is ignored and leaves the logo unset.
				fin = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileInput(uuid + ".PNG");
				appInfo.setLogoData(CommonUtil.readTobyte(fin));
			} catch (IOException e) {
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception e) { }
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { }
			}
		}
		
		return token;
	}
	
	/**
	 * Reads 8 bytes as the counter via bytes2Long; the fact that meta exists at all is what marks
	 * the token activated.
	 */
	private void internalInitTokenMeta(Token token, InputStream is) throws IOException {
		byte[] buffer = new byte[8];
		is.read(buffer);
		token.setSeq(CommonUtil.bytes2Long(buffer));
		token.setActivated(true);
	}
	
	/**
	 * Compares each direct child of the root to four known names, ignoring case, and skips unknown
	 * nodes; the logo text is Base64-decoded. The download time is set inside the loop, so it is
	 * only set when the root has at least one child.
	 */
	private void internalInitApplicationInfoXML(ApplicationInfo info, InputStream is) throws IOException, SAXException {
		try {
			Document dom = xmlBuilder.parse(is);
			Element root = dom.getDocumentElement();
			NodeList nl = root.getChildNodes();
			
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				// Whitespace text nodes between elements are named "#text" in DOM, so they match
				// none of the names and are skipped.
				String nodeValue = node.getTextContent();
				String nodeName = node.getNodeName();
				if (Constant.APPINFO_NODENAME_DESCRIPTION.toLowerCase().equals(nodeName.toLowerCase())) {
					info.setDescription(nodeValue);
				} else if (Constant.APPINFO_NODENAME_DISPLAYNAME.toLowerCase().equals(nodeName.toLowerCase())) {
					info.setDisplayName(nodeValue);
				} else if (Constant.APPINFO_NODENAME_LOGO.toLowerCase().equals(nodeName.toLowerCase())) {
					byte[] data = Base64.decode(nodeValue);
					info.setLogoData(data);
				} else if (Constant.APPINFO_NODENAME_VERSION.toLowerCase().equals(nodeName.toLowerCase())) {
					info.setVersion(nodeValue);
				}
				info.setDownloadDateTime(new Date().getTime());
			}
		} finally {
		}
	}
	
	/**
	 * Reads the whole stream into a string and hands it to fromJSON.
	 */
	private void internalInitApplicationInfoJSON(ApplicationInfo info, InputStream is) throws IOException {
		try {
			info.fromJSON(CommonUtil.readToString(is));
		} finally {
		}
	}
	
	/**
	 * Parses this byte layout: an ignored version byte, a length-prefixed institution name, a
	 * fixed TOKEN_SECRET_LEN inst code, a length-prefixed name suffix, a fixed appl code, single
	 * bytes for the challenge flag, passcode length, seq digit length and initial sequence, then
	 * the user code, salt, serial, issue date and four optional strings. Each length prefix is one
	 * unsigned byte, 0 to 255.
	 */
	private void internalInitTokenData(Token token, InputStream is) throws IOException {
		try {
			byte[] buffer = null;
			
			@SuppressWarnings("unused")
			int version = is.read();
			int byteLen = is.read();
			buffer = new byte[byteLen];
			
			int readLen = is.read(buffer);
			// Uses the count actually read. Example: prefix 3 followed by "ABC" gives "ABC".
			String tmpString = new String(buffer, 0, readLen);
			token.setInstName(tmpString);
			
			buffer = new byte[Constant.TOKEN_SECRET_LEN];
			is.read(buffer);
			token.setInstCode(buffer);
			
			buffer = new byte[is.read()];
			readLen = is.read(buffer);
			String tmpString1 = new String(buffer, 0, readLen);
			// Example: name "ABC" and suffix "X" give "ABC-X"; a zero-length suffix leaves "ABC".
			if (tmpString1.length() > 0) {
				token.setInstName(token.getInstName() + "-" + tmpString1);
			}
			
			buffer = new byte[Constant.TOKEN_SECRET_LEN];
			is.read(buffer);
			token.setApplCode(buffer);
			
			// Only the exact value 1 enables the challenge; any other byte disables it.
			token.setChEnabled(is.read() == 1);
			token.setPassCodeLen(is.read());
			token.setSeqDigitLen(is.read());
			// The initial sequence comes from a single byte, so it ranges from 0 to 255.
			token.setInitSeq(is.read());
			
			buffer = new byte[Constant.TOKEN_SECRET_LEN];
			is.read(buffer);
			token.setUserCode(buffer);
			
			buffer = new byte[is.read()];
			is.read(buffer);
			token.setSalt(buffer);
			
			buffer = new byte[is.read()];
			is.read(buffer);
			token.setSerial(new String(buffer));
			
			buffer = new byte[is.read()];
			is.read(buffer);
			token.setIssueDate(new String(buffer));
			
			// Expiry is set to null when its length is 0, while activation code, system id and
			// activation key are left as they were when their length is 0.
			byteLen = is.read();
			if (byteLen > 0) {
				buffer = new byte[byteLen];
				is.read(buffer);
				token.setExpiry(new String(buffer));
			} else {
				token.setExpiry(null);
			}
			
			byteLen = is.read();
			if (byteLen > 0) {
				buffer = new byte[byteLen];
				is.read(buffer);
				token.setActivationCode(new String(buffer));
			}
			
			byteLen = is.read();
			if (byteLen > 0) {
				buffer = new byte[byteLen];
				is.read(buffer);
				token.setSystemId(new String(buffer));
			}
			
			byteLen = is.read();
			if (byteLen > 0) {
				buffer = new byte[byteLen];
				is.read(buffer);
				token.setActivationKey(new String(buffer));
			}
			
			/* Sequence starts at the initial sequence */
			token.setSeq(token.getInitSeq());
			token.setInitialized(true);	
		} finally {
		}
	}
	
    /**
     * Runs each legacy migration step; the V102 step is currently the only one.
     */
    public void doUpgrade(Context context) {
    	doV102Upgrade(context);
    }
	
	/**
	 * Moves a legacy single-token file "DAT" into the data source under a new UUID. The default
	 * app info uses the system id as name, the file's modified time as download time and the
	 * bundled default icon as logo. When no DAT file exists, the method does nothing. The token is
	 * not added to tokenList, so it appears only after the next reloadTokenList.
	 */
	private void doV102Upgrade(Context context) {
		final String V102_DAT_FILE = "DAT";
		FileInputStream fin = null;
		String uuid = CommonUtil.getRandomUUID();
		Token token = new Token();
		try {
			fin = context.openFileInput(V102_DAT_FILE);
			byte[] decryptedData = CryptoUtil.decryptRawDat(fin);
			InputStream bin = new ByteArrayInputStream(decryptedData);
			this.internalInitTokenData(token, bin);
			token.setUuid(uuid);
			
			ApplicationInfo info = new ApplicationInfo();
			info.setDescription("N/A");
			info.setDisplayName(token.getSystemId() == null ? "N/A" : token.getSystemId());
			info.setDownloadDateTime(context.getFileStreamPath(V102_DAT_FILE).lastModified());
			info.setVersion("v1.0");
			Bitmap logo = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.default_app_icon);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			logo.compress(Bitmap.CompressFormat.PNG, 100, bout);
			info.setLogoData(bout.toByteArray());
			
			ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
			CryptoUtil.copyAndEncryptStream(new ByteArrayInputStream(decryptedData), bout1);
			boolean isSeqExist = false;
			FileInputStream fin2 = null;
			try {
				// The legacy counter file is named after the parsed institution name, including
				// any "-suffix"; if it is missing, no meta is saved and the token loads as not
				// activated.
				fin2 = context.openFileInput(token.getInstName());
				byte[] buffer = new byte[8];
				fin2.read(buffer);
				token.setSeq(CommonUtil.bytes2Long(buffer));
				isSeqExist = true;
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
			} finally {
				if (fin2 != null) {
					try {
						fin2.close();
					} catch (Exception e) { }
				}
			}
			
			// The legacy files are deleted only after all saves succeed; an exception before that
			// skips the deletion, so a later call tries again.
			dataSource.saveTokenApplicationInfo(uuid, info.toJSON().getBytes("UTF-8"));
			dataSource.saveTokenData(uuid, bout1.toByteArray());
			if (isSeqExist) {
				dataSource.saveTokenMetaData(uuid, CommonUtil.long2Bytes(token.getSeq()));
			}

			context.deleteFile(token.getInstName());
			context.deleteFile(V102_DAT_FILE);
		} catch (FileNotFoundException e) {
			
		} catch (TokenException e) {
		} catch (IOException e) {
		} catch (DataAccessException e) {
		} catch (DataLengthException e) {
		} catch (IllegalStateException e) {
		} catch (InvalidCipherTextException e) {
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) { }
			}
		}
	}
}
