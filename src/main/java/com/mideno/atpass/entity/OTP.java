package com.mideno.atpass.entity;

/**
 * A generated one-time password and the sequence it used.
 */
public class OTP {
	private String otp;
	private long seq;

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}
}
