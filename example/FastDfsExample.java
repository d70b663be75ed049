import com.ralvalor.fastdfs.client.sdk.FastDfsClientBuilder;
import com.ralvalor.fastdfs.client.sdk.IFastDfsClient;

import java.io.File;

/**
 * Example: uploads the file named by the first argument with the client that
 * fdfs_client.properties in the current directory describes, appends a line, prints the id, info
 * and crc32, writes the whole file and then its first 10 bytes to standard output, and deletes it.
 */
public class FastDfsExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the builder reads fdfs_client.properties from the current directory,
        // so run the example from there.
        IFastDfsClient client = FastDfsClientBuilder.builder();
        // With no argument this throws ArrayIndexOutOfBoundsException before anything is uploaded.
        File file = new File(args[0]);
        String fid = client.upload(file.getName(), file);
        // The appended line becomes part of the file, so the info size, the crc32 and the download
        // all include it.
        client.append(fid, "appended by FastDfsExample\n".getBytes("UTF-8"));
        System.out.println("id: " + fid);
        System.out.println("info: " + client.info(fid));
        System.out.println("crc32: " + client.crc32(fid));
        System.out.println("whole file:");
        client.download(fid, System.out);
        System.out.println("first 10 bytes:");
        client.download(fid, System.out, 0, 10);
        // The 10-byte slice need not end in a newline, so this ends the line.
        System.out.println();
        // Delete comes last because info and download of a deleted id fail with 404.
        client.delete(fid);
        System.out.println("deleted: " + fid);
    }

}
