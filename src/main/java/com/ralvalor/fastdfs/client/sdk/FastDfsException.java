package com.ralvalor.fastdfs.client.sdk;

/**
 * FastDfs 业务异常类
 *
 */
public class FastDfsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * HTTP响应码
     */
    private int httpCode;

    /**
     * FastDFS应用层响应码
     */
    private int appCode;

    /**
     * HTTP响应消息
     */
    private String httpMsg;

    /**
     * FastDFS应用层响应消息
     */
    private String appMsg;

    /**
     * 构造函数
     * @param httpCode HTTP响应码
     * @param httpMsg  HTTP响应文本
     * @param appCode  FastDFS应用层响应码
     * @param appMsg   FastDFS应用层响应消息
     */
    public FastDfsException(int httpCode, String httpMsg, int appCode, String appMsg) {
        super(httpCode + ":" + httpMsg + ", " + appCode + ":" + appMsg);
        // The setters are package-private, so the code values stay fixed for callers outside this
        // package.
        this.setHttpCode(httpCode);
        this.setHttpMsg(httpMsg);
        this.setAppCode(appCode);
        this.setAppMsg(appMsg);
    }

    /**
     * HTTP响应码
     * @return HTTP状态码
     */
    public int getHttpCode() {
        return this.httpCode;
    }

    /**
     * HTTP响应码
     * @param httpCode  HTTP状态码
     */
    void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * FastDfs应用层响应码
     * @return 自定义状态码
     */
    public int getAppCode() {
        return appCode;
    }

    /**
     * FastDfs应用层响应码
     * @param appCode  自定义状态码
     */
    void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    /**
     * HTTP响应消息
     * @return HTTP状态描述
     */
    public String getHttpMsg() {
        return httpMsg;
    }

    /**
     * HTTP响应消息
     * @param httpMsg HTTP状态描述
     */
    void setHttpMsg(String httpMsg) {
        this.httpMsg = httpMsg;
    }

    /**
     * FastDFS应用层响应消息
     * @return  自定义错误信息描述
     */
    public String getAppMsg() {
        return appMsg;
    }

    /**
     * FastDFS应用层响应消息
     * @param appMsg 自定义错误信息描述
     */
    void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }

    @Override
    public String toString() {
        // The format is [httpCode, httpMsg] [appCode, appMsg]. For example, a 404 with an
        // unparsable body prints [404, Not Found] [-1, Invalid Error Message Format: ...].
        return String.format("[%d, %s] [%d, %s]",
                this.httpCode,
                this.httpMsg,
                this.appCode,
                this.appMsg);
    }

}
