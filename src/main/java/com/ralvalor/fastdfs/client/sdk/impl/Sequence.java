/*
 * Produces serial numbers of 16 hex characters: the current time as yyMMddHHmmss followed by a
 * two-byte counter. One shared instance owns the counter and the date format; next() advances the
 * counter, then createValue() stamps the time, both under the instance lock.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 流水号生成，yyMMddHHmmss + 2字节sequence number
 *
 */
public final class Sequence {

	private SimpleDateFormat SDF = new SimpleDateFormat("yyMMddHHmmss");
	private short           value = Short.MIN_VALUE;

	private Sequence() {
	}

	private static final Sequence SEQUENCE = new Sequence();

	public static Sequence getInstance() {
		return SEQUENCE;
	}

	public static String nextValue() {
		return getInstance().getNextValue();
	}

	public static String currentValue() {
		return getInstance().getCurrentValue();
	}

	private synchronized short next() {
		// The counter yields MIN_VALUE+1 up to 0, then wraps: after 0 is returned, the next call
		// resets and returns -32767 again.
		if (value >= 0) {
			value = Short.MIN_VALUE;
		}
		return ++value;
	}

	public String getNextValue() {
		return createValue(this.next());
	}

	private synchronized String createValue(short seq) {
		byte[] seqByte = new byte[8];// 6 + 2
		byte[] dateByte = null;
		try {
			dateByte = Hex.decodeHex(SDF.format(new Date()).toCharArray());// 6 bytes
		} catch (DecoderException e) {
			// the formatted date consists of digits only
			throw new RuntimeException();
		}
		System.arraycopy(dateByte, 0, seqByte, 0, 6);
		short2byte(seq, seqByte, 6);
		return Hex.encodeHexString(seqByte);
	}

	private static void short2byte(short n, byte[] buf, int offset) {
		// Big-endian, so -32767 becomes bytes 0x80 0x01, hex "8001".
		buf[offset] = (byte) (n >> 8);
		buf[offset + 1] = (byte) n;
	}

	public String getCurrentValue() {
		return createValue(this.value);
	}

}
