/*
 * Streams an upload body while reporting a caller-supplied length, which the base InputStreamBody
 * would otherwise report as unknown.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * 带有指定内容长度的InputStreamBody，用于以流的方式上传文件。
 * 
 */
public class FileInputStreamBody extends InputStreamBody {
	private long contentLength; // The content length of this stream.

	public FileInputStreamBody(InputStream in, ContentType contentType,
                               String filename, Long contentLength) {
		super(in, contentType, filename);
		// The Long is unboxed here, so a null length fails with a NullPointerException.
		this.contentLength = contentLength;
	}

	public long getContentLength() {
		return contentLength;
	}
}
