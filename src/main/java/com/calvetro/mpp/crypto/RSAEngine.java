/*
 * Applies the RSA primitive to one block: the input bytes become a number m, which is raised to
 * the key's exponent modulo its modulus and written back as a fixed-width byte array.
 */
package com.calvetro.mpp.crypto;

import java.math.BigInteger;

/**
 * Raw RSA with no padding: c = m^e mod n.
 */
public class RSAEngine {
	/**
	 * Null until init, so processBlock needs init to have been called first.
	 */
	private RSAKeyParameters mKey;
	
	public RSAEngine() {}
	
	public void init(RSAKeyParameters key) {
		mKey = key;
	}
	
	/**
	 * Reads in[off..off+len) as a big-endian unsigned number, which must be smaller than the
	 * modulus, and returns the result left-padded with zeros to the modulus size in bytes.
	 */
	public byte[] processBlock(byte[] in, int off, int len) {
		byte[] block = new byte[len];
		System.arraycopy(in, off, block, 0, len);
		BigInteger m = new BigInteger(1, block);
		BigInteger n = mKey.getModulus();
		// Input equal to or above the modulus is refused, because the result modulo n could not
		// stand for it.
		if(m.compareTo(n) >= 0)
			throw new IllegalArgumentException("input too large for RSA cipher");
		
		byte[] c = m.modPow(mKey.getExponent(), n).toByteArray();
		// For example, a 1024-bit modulus gives 128 bytes, and so does a 1023-bit one, since
		// (1023+7)/8 is 128.
		byte[] out = new byte[(n.bitLength() + 7) / 8];
		// toByteArray may add a leading sign byte or give fewer bytes than the modulus size
		int copy = Math.min(c.length, out.length);
		// For example, 129 bytes with a leading zero sign byte copy their last 128; 127 bytes land
		// at out[1..], and out[0] stays 0.
		System.arraycopy(c, c.length - copy, out, out.length - copy, copy);
		return out;
	}
}
