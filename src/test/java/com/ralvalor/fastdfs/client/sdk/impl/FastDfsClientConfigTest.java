/*
 * Checks that FastDfsClientConfig fills its URL templates from bundled defaults, with host
 * localhost, while caller properties override them, and that construction fails without a hex
 * appkey.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;

public class FastDfsClientConfigTest {

    @Test
    public void bundledDefaultsFillTheTemplatesAndCallerSettingsOverrideThem() {
        Properties settings = new Properties();
        settings.setProperty("fdfs.server.port", "9999");
        // 16 hex digits, 8 bytes, are accepted here, so construction does not reject a key shorter
        // than the 16 bytes the MAC uses.
        settings.setProperty("fdfs.client.appkey", "0123456789abcdef");
        FastDfsClientConfig config = new FastDfsClientConfig(settings);
        assertEquals("http://localhost:9999/upload", config.getUploadUrl());
        // Each file URL is the template with the file id after the route: append, crc32, or no
        // route for download.
        assertEquals("http://localhost:9999/append/group1/M00/00/00/a", config.getAppendUrl("group1/M00/00/00/a"));
        assertEquals("http://localhost:9999/group1/M00/00/00/a", config.getDownloadUrl("group1/M00/00/00/a"));
        assertEquals("http://localhost:9999/crc32/group1/M00/00/00/a", config.getCrc32Url("group1/M00/00/00/a"));
    }

    @Test
    public void aMissingOrNonHexAppkeyFails() {
        // An empty Properties has no appkey, so the constructor throws.
        assertThrows(RuntimeException.class, () -> new FastDfsClientConfig(new Properties()));
        Properties settings = new Properties();
        settings.setProperty("fdfs.client.appkey", "not hex");
        assertThrows(RuntimeException.class, () -> new FastDfsClientConfig(settings));
    }

}
