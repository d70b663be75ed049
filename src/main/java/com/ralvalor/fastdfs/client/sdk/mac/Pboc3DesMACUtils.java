/*
 * Computes an 8-byte retail-style MAC: the data is padded, chained through single DES in CBC mode
 * under the left key half, and only the last block gets the extra decrypt with the right half and
 * encrypt with the left half.
 */
package com.ralvalor.fastdfs.client.sdk.mac;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBOC 3DES MAC（ISO 9797-1 MAC算法3，填充方式2）
 *
 */
public final class Pboc3DesMACUtils {

    private Pboc3DesMACUtils() {
    }

    /**
     * 计算PBOC 3DES MAC
     *
     * @param data 需要计算mac的数据
     * @param key  16字节密钥：左8字节用于CBC链接，右8字节用于最后一块的解密
     * @param icv  8字节初始向量
     * @return 8字节MAC
     * @throws Exception
     */
    public static byte[] calculatePboc3desMAC(byte[] data, byte[] key, byte[] icv) throws Exception {
        // 先补0x80，再补0x00至8的倍数；长度已是8的倍数的数据也补一整块
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        // Arrays.copyOf fills the tail with zeros, so only the 0x80 byte needs writing; 8 bytes of
        // data give 16 padded bytes, with 0x80 at index 8.
        padded[data.length] = (byte) 0x80;

        // The key needs at least 16 bytes, or SecretKeySpec throws here; the icv must be 8 bytes
        // for DES CBC.
        SecretKeySpec left = new SecretKeySpec(key, 0, 8, "DES");
        SecretKeySpec right = new SecretKeySpec(key, 8, 8, "DES");

        // 以左半密钥、icv为初始向量做DES CBC链接，取最后一块
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, left, new IvParameterSpec(icv));
        byte[] chained = cbc.doFinal(padded);
        // With NoPadding the output is as long as the padded input, so its last 8 bytes are the
        // final CBC block.
        byte[] block = Arrays.copyOfRange(chained, chained.length - 8, chained.length);

        // 最后一块：右半密钥解密，再以左半密钥加密
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, right);
        block = ecb.doFinal(block);
        ecb.init(Cipher.ENCRYPT_MODE, left);
        return ecb.doFinal(block);
    }

}
