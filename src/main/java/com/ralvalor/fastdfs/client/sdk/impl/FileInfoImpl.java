/*
 * Holds the file metadata handed to clients as IFastDfsClient.FileInfo: size, creation time,
 * source address and an optional map of extra values looked up by key. The setters are
 * package-private, so only code in this package fills the fields, through the constructors.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import com.ralvalor.fastdfs.client.sdk.IFastDfsClient;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class FileInfoImpl
        implements IFastDfsClient.FileInfo {

    private long fileSize;
    private Date createTime;
    private String srcAddr;
    private Map<String,Object> infos = Collections.emptyMap();

    FileInfoImpl(long createTime, long fileSize, String srcAddr) {
        // createTime arrives in seconds while Date expects milliseconds, hence the factor of 1000;
        // for example, 60 becomes 60000.
        this.setCreateTime(new Date(createTime * 1000));
        this.setFileSize(fileSize);
        this.setSrcAddr(srcAddr);
    }
    
    FileInfoImpl(long createTime, long fileSize, String srcAddr, Map<String,Object> infos) {
    	this(createTime, fileSize, srcAddr);
    	// A null map keeps the empty default, so getInfo returns null for any key instead of
    	// throwing; a non-null map is kept as given, not copied.
    	if(infos != null) {
    		this.infos = infos;
    	}
    }

    public long getFileSize() {
        return this.fileSize;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return String.format("[CreateTime: %s, FileSize: %d, SrcAddr: %s]", this.createTime, this.fileSize, this.srcAddr);
    }

    public String getSrcAddr() {
        return this.srcAddr;
    }

    void setSrcAddr(String srcAddr) {
        this.srcAddr = srcAddr;
    }

	@Override
	public Object getInfo(String key) {
		return infos.get(key);
	}
}
