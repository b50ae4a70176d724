/*
 * Stand-in of the phone's scratchpad (device storage, not the real one), served to CLDC's
 * Connector as the "scratchpad" scheme. It lives in one file, set by the system property
 * scratchpad.file (default: scratchpad.bin in the working directory); "scratchpad:///0;pos=N"
 * reads or writes from byte N. A scratchpad never written reads as absent.
 */
package phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class Scratchpad extends ConnectorAdapter {

    public static void register() {
        ImplFactory.registerGCF("scratchpad", new Scratchpad());
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        throw new ConnectionNotFoundException("only streams are served: " + name);
    }

    public InputStream openInputStream(String name) throws IOException {
        File file = file();
        if (!file.exists()) {
            throw new IOException("scratchpad never written");
        }
        InputStream in = new FileInputStream(file);
        in.skip(pos(name));
        return in;
    }

    public OutputStream openOutputStream(String name) throws IOException {
        final RandomAccessFile file = new RandomAccessFile(file(), "rw");
        file.seek(pos(name));
        return new OutputStream() {
            public void write(int b) throws IOException {
                file.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
            }

            public void close() throws IOException {
                file.close();
            }
        };
    }

    private static File file() {
        return new File(System.getProperty("scratchpad.file", "scratchpad.bin"));
    }

    private static long pos(String name) {
        int at = name.indexOf(";pos=");
        return at < 0 ? 0 : Long.parseLong(name.substring(at + 5));
    }
}
