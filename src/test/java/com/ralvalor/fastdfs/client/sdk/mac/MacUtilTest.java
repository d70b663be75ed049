/*
 * Pins MacUtil.mac to fixed hex outputs for a given key, path and seqid, and checks that verify
 * accepts only the matching signature, in either letter case.
 */
package com.ralvalor.fastdfs.client.sdk.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacUtilTest {

    /**
     * The same 32-hex-digit key as the client test, decoding to 16 bytes.
     */
    private static final String KEY = "0123456789abcdeffedcba9876543210";

    @Test
    public void macGivesTheKnownAnswers() throws Exception {
        byte[] key = Hex.decodeHexString(KEY);
        assertEquals("3c4981134047a3a7",
                MacUtil.mac(key, "/group1/M00/00/00/CmkEGlSR2WKEEo1yAAAAAA==", "2612120713208001"));
        assertEquals("8514774f35de48df", MacUtil.mac(key, "/upload", "2612120713208002"));
        // a multiple of 8 still gets a whole padding block
        assertEquals("e367e02b86ae75ed", MacUtil.mac(key, "12345678", "0000000000000000"));
    }

    @Test
    public void verifyAcceptsTheRightSignatureInEitherCaseOnly() throws Exception {
        byte[] key = Hex.decodeHexString(KEY);
        assertTrue(MacUtil.verify(key, "/upload", "2612120713208002", "8514774f35de48df"));
        assertTrue(MacUtil.verify(key, "/upload", "2612120713208002", "8514774F35DE48DF"));
        // Changing only the last digit of the seqid makes the check fail, so the seqid is part of
        // what is signed.
        assertFalse(MacUtil.verify(key, "/upload", "2612120713208001", "8514774f35de48df"));
        // A null signature gives false rather than an exception.
        assertFalse(MacUtil.verify(key, "/upload", "2612120713208002", null));
    }

}
