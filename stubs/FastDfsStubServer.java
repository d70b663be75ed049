/*
 * Each request goes through handle, which splits the raw path into a first segment and the rest as
 * file id; the five signed routes pass the appid and signature check before any file is touched,
 * and every other path is read as a download id with an optional Range. Unlike a real FastDFS
 * deployment, which stores files on disk, content lives only in a map in this process and is lost
 * when it stops.
 */
import com.ralvalor.fastdfs.client.sdk.mac.Hex;
import com.ralvalor.fastdfs.client.sdk.mac.MacUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the FastDFS HTTP server, which can't be had here: a small working replacement that
 * keeps the files in memory and answers on loopback the routes of the SDK's bundled default URL
 * templates (upload, append, delete, info, crc32 and the unsigned download). Every route but the
 * download checks the appid and the MacUtil signature of the raw path. Used by the tests and the
 * example; not part of the SDK.
 */
public class FastDfsStubServer {

    private static final String NOT_FOUND = "{\"errno\":2,\"errmsg\":\"file not found\"}";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static final class StoredFile {
        final long createTime = System.currentTimeMillis() / 1000;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String appid;
    private final byte[] appkey;

    /**
     * Starts serving on loopback; port 0 takes a free port, see getPort().
     */
    public FastDfsStubServer(int port, String appid, String appkeyHex) throws Exception {
        this.appid = appid;
        this.appkey = Hex.decodeHexString(appkeyHex);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String route = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String id = slash < 0 ? "" : path.substring(slash + 1);
            StoredFile file = files.get(id);
            switch (route) {
                case "upload":
                case "append":
                case "delete":
                case "info":
                case "crc32":
                    if (!signed(exchange, path)) {
                        send(exchange, 403, "{\"errno\":1,\"errmsg\":\"invalid appid or sign\"}");
                    } else if (route.equals("upload")) {
                        upload(exchange);
                    } else if (file == null) {
                        send(exchange, 404, NOT_FOUND);
                    } else {
                        fileRoute(exchange, route, id, file);
                    }
                    break;
                default:
                    download(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private boolean signed(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        try {
            return appid.equals(query.get("appid"))
                    && MacUtil.verify(appkey, path, query.get("seqid"), query.get("sign"));
        } catch (Exception e) {
            // a missing or malformed seqid
            return false;
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] data = filePart(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")),
                read(exchange.getRequestBody()));
        if (data == null) {
            send(exchange, 400, "{\"errno\":3,\"errmsg\":\"no multipart part named file\"}");
            return;
        }
        String id = "group1/M00/00/00/" + UUID.randomUUID().toString().replace("-", "");
        StoredFile file = new StoredFile();
        file.content.write(data);
        files.put(id, file);
        send(exchange, 200, "{\"errno\":0,\"errmsg\":\"ok\",\"fileid\":\"" + id + "\"}");
    }

    /**
     * The bytes of the multipart/form-data part named "file", or null if there is none.
     */
    private static byte[] filePart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            return null;
        }
        String delimiter = "\r\n--" + boundary.group(1);
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start + delimiter.length());
            int end = headersEnd < 0 ? -1 : text.indexOf(delimiter, headersEnd);
            if (end < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = end;
        }
        return null;
    }

    private void fileRoute(HttpExchange exchange, String route, String id, StoredFile file) throws IOException {
        switch (route) {
            case "append":
                file.content.write(read(exchange.getRequestBody()));
                send(exchange, 200, "{\"errno\":0,\"errmsg\":\"ok\"}");
                break;
            case "delete":
                files.remove(id);
                send(exchange, 200, "{\"errno\":0,\"errmsg\":\"ok\"}");
                break;
            case "info":
                send(exchange, 200, "{\"create_time\":" + file.createTime + ",\"file_size\":" + file.content.size()
                        + ",\"source_ip_addr\":\"" + server.getAddress().getAddress().getHostAddress() + "\"}");
                break;
            default:
                CRC32 crc32 = new CRC32();
                crc32.update(file.content.toByteArray());
                send(exchange, 200, "{\"crc32\":" + crc32.getValue() + "}");
        }
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        StoredFile file = files.get(id);
        if (file == null) {
            send(exchange, 404, NOT_FOUND);
            return;
        }
        byte[] content = file.content.toByteArray();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            send(exchange, 200, content);
            return;
        }
        int from = (int) Math.min(Long.parseLong(matcher.group(1)), content.length);
        int to = matcher.group(2).isEmpty() ? content.length
                : (int) Math.min(Long.parseLong(matcher.group(2)) + 1, content.length);
        send(exchange, 206, Arrays.copyOfRange(content, from, Math.max(from, to)));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // -1 tells HttpServer there is no body
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves on fdfs.server.port of fdfs_client.properties (the path in the first argument, else the
     * one in the current directory), accepting its fdfs.client.appid and fdfs.client.appkey.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "fdfs_client.properties")) {
            settings.load(in);
        }
        FastDfsStubServer stub = new FastDfsStubServer(Integer.parseInt(settings.getProperty("fdfs.server.port")),
                settings.getProperty("fdfs.client.appid"), settings.getProperty("fdfs.client.appkey"));
        System.out.println("FastDFS stand-in serving on " + stub.server.getAddress() + "; stop it with Ctrl-C");
    }

}
