/*
 * Implements the FastDFS client interface over HTTP, turning each file operation into one request
 * against URLs built by FastDfsClientConfig. Upload sends a multipart POST, append sends a raw
 * octet-stream POST, download sends a GET with a Range header, and delete, info and crc32 send
 * GETs. Every request except download gets a query string from createAuthParamter, which signs the
 * URL path. Each response goes through hasError and, on failure, makeHttpException; bodies that
 * succeed are matched against whole-body regular expressions. All calls share one pooled
 * HttpClient and one config, both fixed at construction.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import com.ralvalor.fastdfs.client.sdk.FastDfsException;
import com.ralvalor.fastdfs.client.sdk.IFastDfsClient;
import com.ralvalor.fastdfs.client.sdk.mac.MacUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class FastDfsClient implements IFastDfsClient {

    private final transient Log logger = LogFactory.getLog(getClass());

    public static final String FASTDFS_CLIENT_CONFIG_FILE = "fdfs_client.properties";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * Applied with matches() to the trimmed error body, so the pattern must cover it completely,
     * and at least one character must sit before "errno" and after the closing quote of errmsg.
     * For {"errno":2,"errmsg":"not found"}, group 1 is 2 and group 2 is not found. The greedy
     * message group runs to the last quote that still has a character after it.
     */
    private static final Pattern ERROR_MSG_PATTERN = Pattern.compile(".+\"errno\":(\\d+).+\"errmsg\":\"(.+)\".+");

    /**
     * The reluctant group stops at the first closing quote after "fileid". It runs after upload
     * has turned "\/" back into "/", so {"fileid":"group1\/M00\/00\/00\/abc"} yields
     * group1/M00/00/00/abc.
     */
    private static final Pattern UPLOAD_PATTERN = Pattern.compile(".+\"fileid\":\"(.+?)\".+");

    /**
     * The three keys must appear in this order (create_time, then file_size, then source_ip_addr).
     * If the server lists them differently, the match fails and info throws IOException.
     */
    private static final Pattern INFO_PATTERN = Pattern
            .compile(".+\"create_time\":(\\d+).+\"file_size\":(\\d+).+\"source_ip_addr\":\"(.+?)\".+");

    /**
     * Only digits are captured, so the parsed CRC is never negative, and a full unsigned 32-bit
     * value fits in the long.
     */
    private static final Pattern CRC32_PATTERN = Pattern
            .compile(".+\"crc32\":(\\d+).+");

    /**
     * The pool belongs to this instance. Every constructor caps it at 200 connections in total and
     * 20 per route.
     */
    private final PoolingHttpClientConnectionManager connectionManager;

    /**
     * One client is shared by every operation and is visible to subclasses.
     */
    protected final HttpClient httpClient;

    private final FastDfsClientConfig config;

    /**
     * Constructor
     * 
     * @throws IOException
     *             if load config file error
     */
    public FastDfsClient() throws IOException {
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(20);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();

        // The config is read from the fixed name FASTDFS_CLIENT_CONFIG_FILE. A load failure
        // surfaces as the IOException declared here.
        config = new FastDfsClientConfig(FASTDFS_CLIENT_CONFIG_FILE);
    }

    /**
     * Constructor.
     * 
     * @param configFilePath
     *            配置文件路径。
     * @throws IOException
     *             配置文件加载错误。
     */
    public FastDfsClient(String configFilePath) throws IOException {
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(20);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();

        config = new FastDfsClientConfig(configFilePath);
    }

    /**
     * Constructor
     * 
     * @param configFileInputStream
     *            client config file input stream
     * @throws IOException
     *             if load config file error
     */
    public FastDfsClient(InputStream configFileInputStream) throws IOException {
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(20);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();

        config = new FastDfsClientConfig(configFileInputStream);
    }

    /**
     * Constructor
     * 
     * @param config
     *            client config
     */
    public FastDfsClient(Properties config) {
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(20);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();

        this.config = new FastDfsClientConfig(config);
    }

    /**
     * Builds the exception rather than throwing it, so callers write "throw
     * makeHttpException(response)". It reads and consumes the body. With no entity, or with a body
     * that does not match ERROR_MSG_PATTERN, errno is -1 and the message says why. The HTTP status
     * code and reason phrase are carried in every case.
     */
    private FastDfsException makeHttpException(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new FastDfsException(response.getStatusLine().getStatusCode(), response.getStatusLine()
                    .getReasonPhrase(), -1, "Nothing Recved");
        }
        String json = EntityUtils.toString(response.getEntity()).trim();
        Matcher matcher = ERROR_MSG_PATTERN.matcher(json);
        if (!matcher.matches()) {
            return new FastDfsException(response.getStatusLine().getStatusCode(), response.getStatusLine()
                    .getReasonPhrase(), -1, "Invalid Error Message Format: " + json);
        }
        int errno = Integer.parseInt(matcher.group(1));
        String errmsg = matcher.group(2);

        return new FastDfsException(response.getStatusLine().getStatusCode(), response.getStatusLine()
                .getReasonPhrase(), errno, errmsg);
    }

    /**
     * Only 200 and 206 count as success. 206 has to be accepted because download always sends a
     * Range header. Any other code, including other 2xx codes and redirects, is treated as an
     * error.
     */
    private boolean hasError(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200 && statusCode != 206) {
            return true;
        }
        return false;
    }

    /**
     * generate the sequence、appid、sign.
     * 
     * @param signData
     *            url's path:/group1/M00/00/00/CmkEGlSR2WKEEo1yAAAAAA==
     * @return sequence、appid、sign
     */
    private String createAuthParamter(String signData) {
        // Each call takes a new sequence value, and the MAC covers the key, the path and that
        // sequence, so every request carries its own signature. The result begins with "?", so it
        // only works when appended to a URL that has no query string yet. Any failure from MacUtil
        // is wrapped in an unchecked RuntimeException and does not surface as IOException or
        // FastDfsException.
        String sequence = Sequence.nextValue();
        String appid = config.getAppId();
        byte[] appkey = config.getAppKey();
        try {
            String mac = MacUtil.mac(appkey, signData, sequence);
            StringBuffer parameters = new StringBuffer();
            parameters.append("?seqid=");
            parameters.append(sequence);
            parameters.append("&appid=");
            parameters.append(appid);
            parameters.append("&sign=");
            parameters.append(mac);
            String result = parameters.toString();
            logger.info("sign:[" + signData + "] -> [" + result + "]");
            return result;
        } catch (Exception e) {
            throw new RuntimeException("生成签名失败。", e);
        }
    }

    private HttpPost createHttpPost(String postUrl) {
        HttpPost httpRequest = new HttpPost(postUrl);
        // Socket and connect timeouts come from the config. Waiting for a pooled connection is
        // capped at 10,000 ms. createHttpGet applies the same settings.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(config.getNetworkTimeout())
                .setConnectTimeout(config.getConnectTimeout()).setConnectionRequestTimeout(10 * 1000).build();
        httpRequest.setConfig(requestConfig);
        return httpRequest;
    }

    private HttpGet createHttpGet(String url) {
        HttpGet httpRequest = new HttpGet(url);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(config.getNetworkTimeout())
                .setConnectTimeout(config.getConnectTimeout()).setConnectionRequestTimeout(10 * 1000).build();
        httpRequest.setConfig(requestConfig);
        return httpRequest;
    }

    /**
     * get the url's path
     * 
     * @param url
     *            http://fastdfs.example:8080/group1/M00/00/00/CmkEGlSR2WKEEo1yAAAAAA==
     * @return /group1/M00/00/00/CmkEGlSR2WKEEo1yAAAAAA==
     */
    private String getSignData(String url) {
        URL urlObject;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        return urlObject.getPath();
    }

    @Override
    public String upload(byte[] data) throws IOException, FastDfsException {
        // The null name is replaced with "file" inside the stream overload.
        return upload(null, data);
    }

    @Override
    public String upload(String fileName, byte[] data) throws IOException, FastDfsException {
        return upload(fileName, new ByteArrayInputStream(data), data.length);
    }

    @Override
    public String upload(String fileName, File file) throws IOException, FastDfsException {
        // The length comes from file.length() before any reading, so it must match what the stream
        // later yields.
        return upload(fileName, new FileInputStream(file), file.length());
    }

    @Override
    public String upload(String fileName, InputStream is, long length) throws IOException, FastDfsException {
        String fastDfsUrl = config.getUploadUrl();
        String signData = getSignData(fastDfsUrl);
        // The signature covers the path of the configured upload URL, and its parameters are
        // appended to that URL.
        String postUrl = fastDfsUrl + createAuthParamter(signData);

        if (logger.isInfoEnabled()) {
            logger.info("upload url:" + postUrl + " filename:" + fileName);
        }

        HttpPost httpRequest = createHttpPost(postUrl);

        // A null or blank name becomes "file". The same value is used both for the header and for
        // the multipart part name.
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = "file";
        }

        Random rand = new Random();
        // The Content-Type header is set by hand, so the builder has to be given the same
        // boundary; otherwise the body would be split on a different marker than the one the
        // server reads. The value looks like _0.12…_BOUNDARY_0.87…_.
        String boundary = "_" + rand.nextDouble() + "_BOUNDARY_" + rand.nextDouble() + "_";
        // URLEncoder percent-encodes non-ASCII bytes as UTF-8 and turns spaces into "+", so the
        // header stays ASCII.
        httpRequest.setHeader("filename", URLEncoder.encode(fileName, "utf-8"));
        httpRequest.setHeader(CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileInputStreamBody(is, ContentType.APPLICATION_OCTET_STREAM,
                fileName, length));
        builder.setBoundary(boundary);
        HttpEntity entity = builder.build();

        httpRequest.setEntity(entity);

        HttpResponse response = httpClient.execute(httpRequest);
        if (hasError(response)) {
            throw makeHttpException(response);
        }

        HttpEntity responseEntity = response.getEntity();
        String result = EntityUtils.toString(responseEntity);
        if (logger.isInfoEnabled()) {
            logger.info("upload result:" + result);
        }
        // The server escapes slashes as "\/" in its JSON. Unescaping first means the returned id
        // uses plain slashes.
        String res = result.replace("\\/", "/").trim();
        Matcher matcher = UPLOAD_PATTERN.matcher(res);
        if (!matcher.matches()) {
            throw new IOException("Invalid Response Format: " + res);
        }
        return matcher.group(1);
    }

    @Override
    public void append(String fid, InputStream is, long length) throws IOException, FastDfsException {
        // The body is sent raw with an octet-stream type, not as multipart. Success is decided by
        // status alone; the response body is only logged.
        String appendUrl = config.getAppendUrl(fid);
        String signData = getSignData(appendUrl);
        String postUrl = appendUrl + createAuthParamter(signData);

        if (logger.isInfoEnabled()) {
            logger.info("append url:" + postUrl);
        }

        HttpPost httpRequest = createHttpPost(postUrl);

        httpRequest.setHeader(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
        // The given length is passed to HttpClient as the entity's content length, so it must
        // equal the number of bytes the stream supplies.
        InputStreamEntity entity = new InputStreamEntity(is, length);
        httpRequest.setEntity(entity);

        HttpResponse response = httpClient.execute(httpRequest);

        if (hasError(response)) {
            throw makeHttpException(response);
        }

        String result = EntityUtils.toString(response.getEntity());
        if (logger.isInfoEnabled()) {
            logger.info("append result:" + result);
        }
    }

    @Override
    public void append(String fid, File file) throws IOException, FastDfsException {
        append(fid, new FileInputStream(file), file.length());
    }

    @Override
    public void append(String fid, byte[] data) throws IOException, FastDfsException {
        append(fid, new ByteArrayInputStream(data), data.length);
    }

    @Override
    public void download(String fid, OutputStream os) throws IOException, FastDfsException {
        download(fid, os, 0);
    }

    @Override
    public void download(String fid, OutputStream os, long offset) throws IOException, FastDfsException {
        download(fid, os, offset, 0);
    }

    @Override
    public void download(String fid, OutputStream os, long offset, long length) throws IOException, FastDfsException {
        // Unlike the other operations, download adds no signature parameters; the config URL is
        // requested as is.
        String url = config.getDownloadUrl(fid);

        if (logger.isInfoEnabled()) {
            logger.info("download url:" + url);
        }

        HttpGet get = createHttpGet(url);
        String range = null;

        // A length of 0 asks for everything from offset onward: offset 0 gives bytes=0-. Otherwise
        // the end is inclusive: offset 100 and length 50 give bytes=100-149.
        if (length == 0) {
            range = String.format("bytes=%d-", offset);
        } else {
            range = String.format("bytes=%d-%d", offset, offset + length - 1);
        }
        get.setHeader("Range", range);

        HttpResponse response = httpClient.execute(get);
        if (hasError(response)) {
            throw makeHttpException(response);
        }

        // The body is streamed straight into os, which stays open for the caller to close.
        response.getEntity().writeTo(os);
    }

    @Override
    public void delete(String fid) throws IOException, FastDfsException {
        String deleteUrl = config.getDeleteUrl(fid);
        String signData = getSignData(deleteUrl);
        // Delete is a GET carrying the signed query. Success again depends only on the status
        // code.
        String url = deleteUrl + createAuthParamter(signData);

        if (logger.isInfoEnabled()) {
            logger.info("delete url:" + url);
        }

        HttpGet get = createHttpGet(url);

        HttpResponse response = httpClient.execute(get);
        if (hasError(response)) {
            throw makeHttpException(response);
        }

        String result = EntityUtils.toString(response.getEntity());
        if (logger.isInfoEnabled()) {
            logger.info("append result:" + result);
        }
    }

    @Override
    public FileInfo info(String fid) throws IOException, FastDfsException {
        String infourl = config.getInfoUrl(fid);
        String signData = getSignData(infourl);
        String url = infourl + createAuthParamter(signData);

        if (logger.isInfoEnabled()) {
            logger.info("info url:" + url);
        }

        HttpGet get = createHttpGet(url);

        HttpResponse response = httpClient.execute(get);

        if (hasError(response)) {
            throw makeHttpException(response);
        }

        // A missing entity on a successful status is reported as IOException, before any parsing.
        if (response.getEntity() == null) {
            throw new IOException("Invalid Response, No Entity");
        }

        String result = EntityUtils.toString(response.getEntity());
        if (logger.isInfoEnabled()) {
            logger.info("info result:" + result);
        }
        String res = result.trim();

        Matcher matcher = INFO_PATTERN.matcher(res);
        if (!matcher.matches()) {
            throw new IOException("Invalid Response: " + res);
        }

        // The numbers are taken as the server sends them. No unit conversion happens here;
        // FileInfoImpl receives the raw create time.
        long createTime = Long.parseLong(matcher.group(1));
        long fileSize = Long.parseLong(matcher.group(2));
        String srcAddr = matcher.group(3);

        return new FileInfoImpl(createTime, fileSize, srcAddr);
    }

    @Override
    public long crc32(String fid) throws FastDfsException, IOException {
        String crc32url = config.getCrc32Url(fid);
        String signData = getSignData(crc32url);
        // Follows the same signed-GET flow as info, but reads a single number instead of three
        // fields.
        String url = crc32url + createAuthParamter(signData);

        if (logger.isInfoEnabled()) {
            logger.info("crc32 url:" + url);
        }

        HttpGet get = createHttpGet(url);

        HttpResponse response = httpClient.execute(get);

        if (hasError(response)) {
            throw makeHttpException(response);
        }

        String result = EntityUtils.toString(response.getEntity());
        if (logger.isInfoEnabled()) {
            logger.info("crc32 result:" + result);
        }
        String res = result.trim();

        Matcher matcher = CRC32_PATTERN.matcher(res);
        if (!matcher.matches()) {
            throw new IOException("Invalid Response: " + res);
        }
        return Long.parseLong(matcher.group(1));
    }
}
