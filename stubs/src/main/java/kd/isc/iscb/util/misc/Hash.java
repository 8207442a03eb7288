// Replacement for the base platform's Hash: MurmurHash3 (x64, 128 bit) of text or bytes, as numbers or hex codes.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.dt.D;

public class Hash {
	private static final long C1 = 0x87c37b91114253d5L;
	private static final long C2 = 0x4cf5ad432745937fL;

	/**
	 * The low 32 bits of the hash of the text's UTF-8 bytes.
	 */
	public static int mur(String text) {
		return (int) murmur3(text.getBytes(D.UTF_8))[0];
	}

	/**
	 * 32 hex digits: the whole 128-bit hash of the value's text.
	 */
	public static String mur32(Object value) {
		long[] h = murmur3(D.s(value).getBytes(D.UTF_8));
		return hex(h[0]) + hex(h[1]);
	}

	/**
	 * The first 64 bits of the hash.
	 */
	public static long mur64(byte[] bytes) {
		return murmur3(bytes)[0];
	}

	/**
	 * The first 24 of the 32 hex digits.
	 */
	public static String mur24(String text) {
		return mur32(text).substring(0, 24);
	}

	/**
	 * 16 hex digits: the first 64 bits of the hash of the value's text.
	 */
	public static String mur16(Object value) {
		return hex(murmur3(D.s(value).getBytes(D.UTF_8))[0]);
	}

	private static String hex(long v) {
		String s = Long.toHexString(v);
		return "0000000000000000".substring(s.length()) + s;
	}

	private static long[] murmur3(byte[] data) {
		long h1 = 0;
		long h2 = 0;
		int blocks = data.length / 16;
		for (int i = 0; i < blocks; i++) {
			long k1 = getLong(data, i * 16);
			long k2 = getLong(data, i * 16 + 8);
			h1 ^= mixK1(k1);
			h1 = Long.rotateLeft(h1, 27) + h2;
			h1 = h1 * 5 + 0x52dce729;
			h2 ^= mixK2(k2);
			h2 = Long.rotateLeft(h2, 31) + h1;
			h2 = h2 * 5 + 0x38495ab5;
		}
		long k1 = 0;
		long k2 = 0;
		int tail = blocks * 16;
		for (int i = data.length - tail - 1; i >= 8; i--) {
			k2 = (k2 << 8) | (data[tail + i] & 0xffL);
		}
		for (int i = Math.min(data.length - tail, 8) - 1; i >= 0; i--) {
			k1 = (k1 << 8) | (data[tail + i] & 0xffL);
		}
		h2 ^= mixK2(k2);
		h1 ^= mixK1(k1);
		h1 ^= data.length;
		h2 ^= data.length;
		h1 += h2;
		h2 += h1;
		h1 = fmix(h1);
		h2 = fmix(h2);
		h1 += h2;
		h2 += h1;
		return new long[] { h1, h2 };
	}

	private static long getLong(byte[] data, int offset) {
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (data[offset + i] & 0xffL);
		}
		return v;
	}

	private static long mixK1(long k1) {
		return Long.rotateLeft(k1 * C1, 31) * C2;
	}

	private static long mixK2(long k2) {
		return Long.rotateLeft(k2 * C2, 33) * C1;
	}

	private static long fmix(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}
}
