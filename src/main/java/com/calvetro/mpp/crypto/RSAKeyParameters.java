/*
 * Immutable modulus-and-exponent pair read by RSAEngine.processBlock; both values are stored as
 * given, with no check on their range.
 */
package com.calvetro.mpp.crypto;

import java.math.BigInteger;

/**
 * An RSA key: modulus and exponent. Raw RSA is the same operation for a public or a private
 * exponent, so isPrivate is not kept.
 */
public class RSAKeyParameters {
	private final BigInteger mModulus;
	private final BigInteger mExponent;
	
	public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		mModulus = modulus;
		mExponent = exponent;
	}
	
	public BigInteger getModulus() {
		return mModulus;
	}
	
	public BigInteger getExponent() {
		return mExponent;
	}
}
