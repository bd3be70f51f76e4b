/*
 * Mutable holder for one token. It carries byte-array codes and a salt, string identifiers and
 * dates, length settings, sequence counters, state flags, the last OTP string and the application
 * info. Accessors store and return the given references directly, without copying arrays. toString
 * renders every field, with byte arrays shown through HexStringConverter.encodeHex.
 */
package com.mideno.atpass.entity;

import com.mideno.atpass.Constant;
import com.mideno.atpass.util.HexStringConverter;

/**
 * This class represents a token object. A token holds important information such as the keys and seed for every token constant and the
 * current otp value.
 * 
 */
public class Token {
	/**
	 * The byte arrays stay null until set; toString prints them as hex, or as "null".
	 */
	private byte[] instCode;
	private byte[] applCode;
	private byte[] userCode;
	private byte[] salt;
	private String activationKey;
	private String systemId;
	private String serial;
	private String issueDate;
	private String expiry;
	private String activationCode;
	/**
	 * Both lengths default to 0 until set.
	 */
	private int passCodeLen;
	private int seqDigitLen;
	/**
	 * seq is a long, while initSeq and its accessors use int.
	 */
	private long seq;
	private int initSeq;
	private String uuid;

	/**
	 * Defaults to Constant.DEFAULT_INST_NAME rather than null.
	 */
	private String instName = Constant.DEFAULT_INST_NAME;
	/**
	 * All three flags start false.
	 */
	private boolean initialized = false;
	private boolean chEnabled = false;
	private boolean activated = false;

	private String lastOTPString = null;
	/**
	 * TokenSelectionAdapter reads getAppInfo().getDisplayName() without a null check, so a token
	 * shown there must have this set.
	 */
	private ApplicationInfo appInfo;

	public byte[] getInstCode() {
		return instCode;
	}

	public void setInstCode(byte[] instCode) {
		// Keeps the caller's array reference, so later changes the caller makes to the array show
		// through this token.
		this.instCode = instCode;
	}

	public byte[] getApplCode() {
		return applCode;
	}

	public void setApplCode(byte[] applCode) {
		this.applCode = applCode;
	}

	public byte[] getUserCode() {
		return userCode;
	}

	public void setUserCode(byte[] userCode) {
		this.userCode = userCode;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public int getPassCodeLen() {
		return passCodeLen;
	}

	public void setPassCodeLen(int passCodeLen) {
		this.passCodeLen = passCodeLen;
	}

	public int getSeqDigitLen() {
		return seqDigitLen;
	}

	public void setSeqDigitLen(int seqDigitLen) {
		this.seqDigitLen = seqDigitLen;
	}

	public int getInitSeq() {
		return initSeq;
	}

	public void setInitSeq(int initSeq) {
		this.initSeq = initSeq;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		// Takes a long, unlike setInitSeq, which takes an int.
		this.seq = seq;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isChEnabled() {
		return chEnabled;
	}

	public void setChEnabled(boolean chEnabled) {
		this.chEnabled = chEnabled;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getLastOTPString() {
		return lastOTPString;
	}

	public void setLastOTPString(String lastOTPString) {
		this.lastOTPString = lastOTPString;
	}

	public String toString() {
		// Each array is checked for null before encoding, so a token with unset codes still
		// prints.
		return "instCode=" + (instCode != null ? new String(HexStringConverter.encodeHex(instCode)) : null) //
				+ ", applCode=" + (applCode != null ? new String(HexStringConverter.encodeHex(applCode)) : null) //
				+ ", userCode=" + (userCode != null ? new String(HexStringConverter.encodeHex(userCode)) : null) //
				+ ", salt=" + (salt != null ? new String(HexStringConverter.encodeHex(salt)) : null) //
				+ ", activationKey=" + activationKey //
				+ ", systemId=" + systemId //
				+ ", serial=" + serial //
				+ ", issueDate=" + issueDate //
				+ ", expiry=" + expiry //
				+ ", activationCode=" + activationCode //
				+ ", instName=" + instName //
				+ ", passCodeLen=" + passCodeLen //
				+ ", seqDigitLen=" + seqDigitLen //
				+ ", initSeq=" + initSeq //
				+ ", seq=" + seq //
				+ ", uuid=" + uuid //
				+ ", initialized=" + initialized //
				+ ", chEnabled=" + chEnabled //
				+ ", activated=" + activated //
				+ ", lastOTPString=" + lastOTPString;
	}
}
