package com.ralvalor.fastdfs.client.sdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Client contract for a file store reached over HTTP; every operation names a stored file by the
 * id string that upload returns, and any call may fail with an IOException or a FastDfsException.
 */
public interface IFastDfsClient {
    /**
     * 文件上传。
     * 
     * @param data
     *            要上传的文件数据。
     * @return 文件id。
     */
    public String upload(byte[] data) throws IOException, FastDfsException;

    /**
     * 文件上传。
     * 
     * @param fileName
     *            要上传的文件名。可以不带目录及扩展名部分。
     * @param data
     *            要上传的文件数据。
     * @return 文件id。
     */
    public String upload(String fileName, byte[] data) throws IOException, FastDfsException;

    /**
     * 文件上传。
     * 
     * @param fileName
     *            要上传的文件名。可以不带目录及扩展名部分。
     * @param file
     *            要上传的文件。
     * @return 文件id。
     */
    public String upload(String fileName, File file) throws IOException, FastDfsException;

    /**
     * 文件上传。
     * 
     * @param fileName
     *            要上传的文件名。可以不带目录及扩展名部分。
     * @param is
     *            要上传的文件数据输入流。
     * @param fileSize
     *            要上传的文件的字节数。
     * 
     * @return 文件id。
     */
    public String upload(String fileName, InputStream is, long fileSize) throws IOException, FastDfsException;

    /**
     * 文件内容追加。
     * 
     * @param fid
     *            要追加的文件的id。
     * @param file
     *            追加的文件。
     */
    public void append(String fid, File file) throws IOException, FastDfsException;

    /**
     * 文件内容追加。
     * 
     * @param fid
     *            要追加的文件的id。
     * @param is
     *            追加的文件数据输入流。
     * @param fileSize
     *            要追加的文件的字节数。
     */
    public void append(String fid, InputStream is, long fileSize) throws IOException, FastDfsException;

    /**
     * 文件内容追加。
     * 
     * @param fid
     *            要追加的文件的id。
     * @param data
     *            追加的文件数据。
     */
    public void append(String fid, byte[] data) throws IOException, FastDfsException;

    /**
     * 整个文件下载。
     * 
     * @param fid
     *            要下载的文件的id。
     * @param os
     *            下载的文件数据输出流。流的close由调用者负责。
     */
    public void download(String fid, OutputStream os) throws IOException, FastDfsException;

    /**
     * 从指定位置开始下载文件。
     * 
     * @param fid
     *            要下载的文件的id。
     * @param os
     *            下载的文件数据输出流。流的close由调用者负责。
     * @param start
     *            开始下载的位置。
     */
    public void download(String fid, OutputStream os, long start) throws IOException, FastDfsException;

    /**
     * 从指定位置开始下载文件，并限制下载的长度。
     * 
     * @param fid
     *            要下载的文件的id。
     * @param os
     *            下载的文件数据输出流。流的close由调用者负责。
     * @param start
     *            开始下载的位置。
     * @param length
     *            要下载的字节数。如果为0，表示下载至文件结尾。
     */
    public void download(String fid, OutputStream os, long start, long length) throws IOException, FastDfsException;

    /**
     * 删除文件。
     * 
     * @param fid
     *            要删除的文件的id。
     */
    public void delete(String fid) throws IOException, FastDfsException;

    /**
     * 文件信息查询。
     * 
     * @param fid
     *            要查询的文件的id。
     */
    public FileInfo info(String fid) throws IOException, FastDfsException;

    /**
     * 计算CRC32校验值。
     * 
     * @param fid
     *            要计算的文件的id。
     */
    public long crc32(String fid) throws FastDfsException, IOException;

    /**
     * Metadata returned by info; the implementation fills it from the create time, size and source
     * address fields of the server reply.
     */
    public interface FileInfo {
        /**
         * Size in bytes as reported by the server when info was called.
         */
        public long getFileSize();

        /**
         * Creation time of the stored file; the implementation builds it from the numeric
         * create_time field of the reply.
         */
        public Date getCreateTime();

        /**
         * Source address string taken unchanged from the reply.
         */
        public String getSrcAddr();

        /**
         * Looks up a further metadata value by key; what keys exist is up to the implementation.
         */
        Object getInfo(String key);
    }
}
