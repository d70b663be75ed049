package com.ralvalor.fastdfs.client.sdk.mac;

import java.security.MessageDigest;
import java.util.Locale;

public final class MacUtil {

    /**
     * 根据appKey，用3des-mac算法生成签名
     *
     * @param appKey   密钥
     * @param signData 需要计算mac的数据
     * @param seqId    流水号
     * @return 签名的hex字符串
     * @throws Exception
     */
    public static String mac(byte[] appKey, String signData, String seqId) throws Exception {
        // seqId must be an even-length hex string, such as a value from Sequence.
        byte[] seqIdBytes = Hex.decodeHexString(seqId);
        byte[] signDataBytes = signData.getBytes("UTF-8");
        byte[] mac = Pboc3DesMACUtils.calculatePboc3desMAC(signDataBytes, appKey, seqIdBytes);
        return Hex.encodeHexString(mac);
    }

    /**
     * 校验签名有效性
     *
     * @param appKey     密钥
     * @param signData   需要计算mac的数据
     * @param seqId      流水号
     * @param signature 待验证的MAC签名的hex字符串
     * @return 验签结果
     * @throws Exception
     */
    public static boolean verify(byte[] appKey, String signData, String seqId, String signature) throws Exception {
        // The MAC is computed before the null check, so its exceptions propagate even when
        // signature is null.
        String expected = mac(appKey, signData, seqId);
        if (signature == null) {
            return false;
        }
        // Both sides are lowercased so hex case does not affect the result. MessageDigest.isEqual
        // compares the full arrays.
        byte[] expectedBytes = expected.toLowerCase(Locale.ROOT).getBytes("UTF-8");
        byte[] actualBytes = signature.toLowerCase(Locale.ROOT).getBytes("UTF-8");
        return MessageDigest.isEqual(expectedBytes, actualBytes);
    }

}
