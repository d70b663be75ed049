/*
 * Loads the client settings into a Properties object layered over classpath defaults, then
 * resolves the host, port, endpoint URL templates, timeouts, app id and hex app key once, at
 * construction. The three constructors differ only in where the settings come from (a resource or
 * file path, a stream, or an existing Properties), and each one ends in parserConfig. The URL
 * templates get {HOST} and {PORT} filled in at load time and {FID} filled in on each call through
 * the per-operation getters. getProperty and getIntegerProperty later read the same layered
 * object.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FastDfsClientConfig {

    private static final Log LOGGER = LogFactory.getLog(FastDfsClientConfig.class);
	/**
     * FastDFS服务配置
     */
    private static final Properties DEFAULT_CONFIG = new Properties();
    
    static {
        // Runs once, when the class is loaded; a read failure is only logged, which leaves
        // DEFAULT_CONFIG empty, so later lookups fall back to the code defaults or to null.
        try {
            DEFAULT_CONFIG.load(
                    FastDfsClientConfig.class.getResourceAsStream("fdfs_client_default.properties"));
        } catch (IOException e) {
            LOGGER.error("加载FastDFS客户端默认配置文件失败。", e);
        }
    }
    
    /**
     * FastDFS服务主机名
     */
    private String host;

    /**
     * FastDFS服务端口
     */
    private String port;

    /**
     * 文件上传访问URL
     */
    private String uploadUrl;

    /**
     * 文件追加访问URL
     */
    private String appendUrl;

    /**
     * 文件下载访问URL
     */
    private String downloadUrl;

    /**
     * 文件删除访问URL
     */
    private String deleteUrl;

    /**
     * 文件信息查询访问URL
     */
    private String infoUrl;

    /**
     * 文件CRC32信息访问URL
     */
    private String crc32Url;

    /**
     * 网络超时
     */
    private int connectTimeout = 3000;

    /**
     * 接收数据超时
     */
    private int networkTimeout = 3000;

    /**
     * AppId
     */
    private String appid;

    /**
     * AppKey
     */
    private byte[] appkey;

    /**
     * 配置对象
     */
    private Properties properties;

    /**
     * 构造函数
     * @param configFile 配置文件地址
     * @throws IOException
     */
    FastDfsClientConfig(String configFile) throws IOException {
    	// The defaults act only as a fallback layer: keys in the loaded file win, and absent keys
    	// are answered by DEFAULT_CONFIG when getProperty is called.
    	Properties prop = new Properties(DEFAULT_CONFIG);
        // The classpath is tried first; only when the resource is absent is the same string opened
        // as a file path, which throws FileNotFoundException if the file does not exist.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(configFile);
        if (in == null) {
            in = new FileInputStream(configFile);
        }
        // The finally block closes the stream even when load fails, so neither source leaks a
        // handle.
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        this.parserConfig(prop);
    }

    /**
     * 构造函数
     * @param configFile 配置文件输入流
     * @throws IOException
     */
    FastDfsClientConfig(InputStream configFile) throws IOException {
        // The caller's stream is read but not closed here, so closing it stays with the caller.
        Properties prop = new Properties(DEFAULT_CONFIG);
        prop.load(configFile);
        this.parserConfig(prop);
    }

    /**
     * 构造函数
     * @param prop 配置对象
     */
    FastDfsClientConfig(Properties prop) {
    	Properties properties = new Properties(DEFAULT_CONFIG);
    	// keys() lists only the entries stored directly in prop, so any defaults layered inside
    	// prop itself are not copied; copying into a new object keeps later changes to prop out of
    	// this config.
    	Enumeration<Object> keys = prop.keys();
    	while(keys.hasMoreElements()) {
    		Object key = keys.nextElement();
    		properties.put(key, prop.get(key));
    	}
        this.parserConfig(properties);
    }

    /**
     * The order matters: the properties field must be set before getProperty is used, and host and
     * port must be read before the URLs, because normalize puts them into each template.
     */
    private void parserConfig(Properties prop) {
    	this.properties = prop;

    	this.host = prop.getProperty("fdfs.server.host");
    	this.port = prop.getProperty("fdfs.server.port");
        this.uploadUrl = getProperty("fdfs.url.upload");
        this.appendUrl = getProperty("fdfs.url.append");
        this.downloadUrl = getProperty("fdfs.url.download");
        this.deleteUrl = getProperty("fdfs.url.delete");
        this.infoUrl = getProperty("fdfs.url.info");
        this.crc32Url = getProperty("fdfs.url.crc32");

    	// 超时配置
        this.connectTimeout = getIntegerProperty("fdfs.client.connect_timeout", 2000);
        // When a key is absent from both layers, the values fall back to 2000 and 30000, replacing
        // the 3000 field initializers; a non-numeric value throws NumberFormatException from
        // Integer.valueOf.
        this.networkTimeout = getIntegerProperty("fdfs.client.network_timeout", 30000);

        // 应用ID
        this.appid = properties.getProperty("fdfs.client.appid");

        LOGGER.info("初始化FastDFS客户端，将要连接FastDFS服务：" + this.host + ":" + this.port);

        // 读取应用秘钥
        String keyProp = "fdfs.client.appkey";
        // The key is required: a missing value stops construction with a RuntimeException instead
        // of leaving appkey null.
        String appkeyHex = properties.getProperty(keyProp);
        if(appkeyHex == null) {
            throw new RuntimeException("缺少应用秘钥参数：" + keyProp);
        }
        try {
        	// Each pair of hex digits becomes one byte, so "0a1b" decodes to {0x0a, 0x1b}; an odd
        	// length or a non-hex character throws and is rewrapped.
        	this.appkey = Hex.decodeHex(appkeyHex.toCharArray());
        } catch(DecoderException e) {
            throw new RuntimeException("应用秘钥格式错误！", e);
        }
    }

    private String normalize(String property) {
        // Every occurrence of {HOST} and {PORT} is replaced. getProperty passes no null property
        // here; a missing fdfs.url.* key leaves its URL null.
        return property.replace("{HOST}", this.host).replace("{PORT}", this.port);
    }

    /**
     * 获取配置参数值
     *
     * @param key 参数名
     */
    public String getProperty(String key) {
        String value = this.properties.getProperty(key);
        return (value == null ? null : normalize(value));
    }

    public Integer getIntegerProperty(String key) {
        return getIntegerProperty(key, null);
    }

    public Integer getIntegerProperty(String key, Integer def) {
        // Reads through the layered Properties, so a key set only in the default file still
        // resolves; unlike getProperty, no {HOST} or {PORT} substitution is applied.
        String value = this.properties.getProperty(key);
        return (value == null ? def : Integer.valueOf(value));
    }

    public String getUploadUrl() {
        return this.uploadUrl;
    }

    public String getAppendUrl(String fid) {
        // Each {FID} in the already resolved template is replaced on every call; for example, the
        // template "/append/{FID}" with fid "g1/abc" gives "/append/g1/abc".
        return this.appendUrl.replace("{FID}", fid);
    }

    public String getDownloadUrl(String fid) {
        return this.downloadUrl.replace("{FID}", fid);
    }

    public String getDeleteUrl(String fid) {
        return this.deleteUrl.replace("{FID}", fid);
    }

    public String getInfoUrl(String fid) {
        return this.infoUrl.replace("{FID}", fid);
    }

    public String getCrc32Url(String fid) {
        return this.crc32Url.replace("{FID}", fid);
    }

    public int getNetworkTimeout() {
        return this.networkTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public String getAppId() {
        return appid;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by later callers.
     */
    public byte[] getAppKey() {
        return appkey;
    }

}
