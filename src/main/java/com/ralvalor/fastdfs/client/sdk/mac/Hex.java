package com.ralvalor.fastdfs.client.sdk.mac;

import org.apache.commons.codec.DecoderException;

/**
 * 十六进制编解码，由commons-codec完成
 *
 */
public final class Hex {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private Hex() {
    }

    /**
     * 将偶数长度的十六进制字符串解码为字节数组
     *
     * @param hex 十六进制字符串
     * @return 字节数组
     * @throws DecoderException 长度为奇数或含有非十六进制字符
     */
    public static byte[] decodeHexString(String hex) throws DecoderException {
        // Either case is accepted, e.g. "0a1B" gives {0x0a, 0x1b}.
        return org.apache.commons.codec.binary.Hex.decodeHex(hex);
    }

    /**
     * 将字节数组编码为小写的十六进制字符串
     *
     * @param data 字节数组
     * @return 十六进制字符串
     */
    public static String encodeHexString(byte[] data) {
        // For example, {0x0a, (byte) 0xff} gives "0aff".
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }

}
