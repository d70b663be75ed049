/*
 * Exercises each client operation end to end over HTTP against a local server. One server and one
 * client are shared by all tests, started once before the class and stopped after it, and each
 * test uploads its own file so none relies on another's data. settings points a client at the
 * server's port with the test appid and a chosen appkey, which lets the refusal test build a
 * second client with another key.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvalor.fastdfs.client.sdk.FastDfsClientBuilder;
import com.ralvalor.fastdfs.client.sdk.FastDfsException;
import com.ralvalor.fastdfs.client.sdk.IFastDfsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the client, built by FastDfsClientBuilder, against the stand-in server in stubs/
 * (in the default package, as this test is).
 */
public class FastDfsClientTest {

    private static final String APPID = "test-app";
    /**
     * 32 hex digits decode to the 16-byte key the MAC needs; server and client get the same
     * string, so their signatures match.
     */
    private static final String APPKEY = "0123456789abcdeffedcba9876543210";

    private static FastDfsStubServer stub;
    private static IFastDfsClient client;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, which settings reads back through getPort, so
        // the server must start before settings is first called.
        stub = new FastDfsStubServer(0, APPID, APPKEY);
        client = FastDfsClientBuilder.builder(settings(APPKEY));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    private static Properties settings(String appkey) {
        Properties settings = new Properties();
        settings.setProperty("fdfs.server.port", String.valueOf(stub.getPort()));
        settings.setProperty("fdfs.client.appid", APPID);
        settings.setProperty("fdfs.client.appkey", appkey);
        return settings;
    }

    private static byte[] download(String fid) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.download(fid, out);
        return out.toByteArray();
    }

    /**
     * Each call makes a new file in the per-test folder, which the rule deletes after the test.
     */
    private File file(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return file;
    }

    @Test
    public void uploadOfBytesFileAndStreamDownloadsTheSameBytes() throws Exception {
        // The bytes include CR LF followed by dashes, the start of a multipart delimiter, plus
        // 0x00 and 0xff, so the round trip shows the body is carried byte for byte.
        byte[] data = {0, 1, (byte) 0xff, '\r', '\n', '-', '-', 0};
        assertArrayEquals(data, download(client.upload(data)));
        assertArrayEquals("from a file".getBytes(UTF_8), download(client.upload("a.txt", file("from a file"))));
        // The stream upload is given its length explicitly, here 8.
        assertArrayEquals(data, download(client.upload("s.bin", new ByteArrayInputStream(data), data.length)));
    }

    @Test
    public void appendOfBytesAndFileConcatenates() throws Exception {
        String fid = client.upload("log.txt", "one,".getBytes(UTF_8));
        client.append(fid, "two,".getBytes(UTF_8));
        client.append(fid, file("three"));
        // Appends of bytes and of a file land after the uploaded content in call order.
        assertEquals("one,two,three", new String(download(fid), UTF_8));
    }

    @Test
    public void downloadFromAnOffsetAndWithALengthGivesThatSlice() throws Exception {
        String fid = client.upload("0123456789".getBytes(UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One number reads from that offset to the end: offset 4 of the ten digits gives 456789;
        // offset 2 with length 3 gives bytes 2 to 4, that is 234.
        client.download(fid, out, 4);
        assertEquals("456789", out.toString("UTF-8"));
        out.reset();
        client.download(fid, out, 2, 3);
        assertEquals("234", out.toString("UTF-8"));
    }

    @Test
    public void infoGivesSizeCreateTimeAndSourceAddress() throws Exception {
        long now = System.currentTimeMillis();
        IFastDfsClient.FileInfo info = client.info(client.upload("12345".getBytes(UTF_8)));
        assertEquals(5, info.getFileSize());
        // The create time only has to fall within 5 seconds of the upload, and a failure shows the
        // date; the server keeps whole seconds, so an exact match would not hold.
        assertTrue(info.getCreateTime().toString(), Math.abs(info.getCreateTime().getTime() - now) < 5000);
        // The server listens on loopback and reports its own address as the source.
        assertEquals("127.0.0.1", info.getSrcAddr());
    }

    @Test
    public void crc32IsThatOfTheContent() throws Exception {
        byte[] data = "checksum me".getBytes(UTF_8);
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // java.util.zip.CRC32 computes the expected value locally from the same bytes.
        assertEquals(crc32.getValue(), client.crc32(client.upload(data)));
    }

    @Test
    public void afterDeleteInfoAndDownloadFailWith404() throws Exception {
        String fid = client.upload("gone".getBytes(UTF_8));
        client.delete(fid);
        FastDfsException info = assertThrows(FastDfsException.class, () -> client.info(fid));
        // The message joins the HTTP code and reason with the errno and errmsg of the JSON body:
        // 404 and Not Found, then 2 and file not found.
        assertEquals("404:Not Found, 2:file not found", info.getMessage());
        FastDfsException download = assertThrows(FastDfsException.class, () -> download(fid));
        // download reports the same failure split into its parts.
        assertEquals(404, download.getHttpCode());
        assertEquals(2, download.getAppCode());
        assertEquals("file not found", download.getAppMsg());
    }

    @Test
    public void aWrongAppkeyIsRefusedWith403() throws Exception {
        String fid = client.upload("kept".getBytes(UTF_8));
        // The reversed key is valid hex of the same length, so the client builds, but each
        // signature it makes differs from the one the server computes with the real key.
        IFastDfsClient wrong = FastDfsClientBuilder.builder(settings("fedcba98765432100123456789abcdef"));
        assertEquals(403, assertThrows(FastDfsException.class, () -> wrong.upload(new byte[1])).getHttpCode());
        // info on an existing id is refused as well, because the server checks the signature
        // before it looks up the file.
        assertEquals(403, assertThrows(FastDfsException.class, () -> wrong.info(fid)).getHttpCode());
    }

    @Test
    public void builderReadsANamedPropertiesFile() throws Exception {
        File file = folder.newFile("client.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store writes the same three settings the other tests pass in memory.
            settings(APPKEY).store(out, null);
        }
        IFastDfsClient fromFile = FastDfsClientBuilder.builder(file.getPath());
        assertEquals(4, fromFile.info(fromFile.upload("file".getBytes(UTF_8))).getFileSize());
        // A file that does not exist fails with IOException when the builder is called, not at
        // first use.
        assertThrows(IOException.class,
                () -> FastDfsClientBuilder.builder(new File(folder.getRoot(), "missing.properties").getPath()));
    }

}
