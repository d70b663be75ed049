package com.ralvalor.fastdfs.client.sdk;

import com.ralvalor.fastdfs.client.sdk.impl.FastDfsClient;

import java.io.IOException;
import java.util.Properties;

/**
 * FastDfsClientBuilder 构造FastDFS客户端实例
 *
 */
public class FastDfsClientBuilder {

    /**
     * 通过配置文件fdfs_client.properties构造FastDfsClient <br/>
     * 会先从类路径加载fdfs_client.properties，如果没有则在当前目录加载fdfs_client.properties
     * @return IFastDfsClient
     * @throws IOException
     */
    public static final IFastDfsClient builder() throws IOException {
        // The no-argument form reads the file named by FastDfsClient.FASTDFS_CLIENT_CONFIG_FILE.
        // Each call builds a new client with its own connection pool.
        return new FastDfsClient();
    }

    /**
     * 通过配置文件构造FastDfsClient <br/>
     * 会先从类路径加载，如果没有则在当前目录加载该配置文件
     * @param proptiesFile 配置文件路径
     * @return IFastDfsClient
     * @throws IOException
     */
    public static final IFastDfsClient builder(String proptiesFile) throws IOException {
        // Lookup is classpath first, then the plain file path. A missing file surfaces as an
        // IOException from the file stream.
        return new FastDfsClient(proptiesFile);
    }

    /**
     * 通过键值对配置构造FastDfsClient
     * @param properties FastDfs客户端配置
     * @return IFastDfsClient
     * @throws IOException
     */
    public static final IFastDfsClient builder(Properties properties) throws IOException {
        // Keys given here override the bundled defaults. The fdfs.client.appkey key must still be
        // present in one of them.
        return new FastDfsClient(properties);
    }

}
