/*
 * Converts bytes to Base64 text and back, using the character table Shared.chars and the padding
 * character Shared.pad. Encoding packs each group of up to three bytes into a 24-bit int and emits
 * four 6-bit indexes. Decoding strips trailing pad characters, then shifts 6 bits per character
 * into an accumulator and emits a byte whenever 8 or more bits are pending.
 */
package com.evlalio.secret;

/**
 * Base64 编解码（标准字母表，'=' 补位，不换行），字母表与补位符取自 Shared
 */
class Base64 {

	/**
	 * 编码
	 * @param data 字节
	 * @return Base64 文本
	 */
	static String encode(byte[] data) {
		// The capacity is the exact output length, ceil(n/3)*4; for example, 5 bytes give
		// (5+2)/3*4 = 8 chars.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				b |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				b |= data[i + 2] & 0xff;
			}
			sb.append(Shared.chars.charAt((b >> 18) & 0x3f));
			sb.append(Shared.chars.charAt((b >> 12) & 0x3f));
			// A final group of one byte ends with two pad chars; a final group of two bytes ends
			// with one.
			sb.append(i + 1 < data.length ? Shared.chars.charAt((b >> 6) & 0x3f) : Shared.pad);
			sb.append(i + 2 < data.length ? Shared.chars.charAt(b & 0x3f) : Shared.pad);
		}
		return sb.toString();
	}

	/**
	 * 解码
	 * @param text Base64 文本
	 * @return 字节
	 */
	static byte[] decode(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == Shared.pad) {
			end--;
		}
		// Each char carries 6 bits, so end chars hold end*6/8 bytes. For example, 3 chars left
		// after stripping one pad give 18 bits, which is 2 bytes, and the 2 leftover bits are
		// dropped.
		byte[] out = new byte[end * 3 / 4];
		int b = 0, bits = 0, n = 0;
		for (int i = 0; i < end; i++) {
			b = (b << 6) | Shared.chars.indexOf(text.charAt(i));
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				// The cast keeps only the low 8 bits of b >> bits, so older bits that pile up
				// higher in b do not affect the output.
				out[n++] = (byte) (b >> bits);
			}
		}
		return out;
	}
}
