// Stand-in for the Bluetooth Geiger counter, a device: a Robolectric shadow of the paired
// BluetoothDevice. Each RFCOMM socket is a new one, as on a phone; once the app connects, the
// counter sends nothing before "stt", stops on "stp", and after "stt" sends its counts, one line
// ("N\r\n") about every 500 ms, in a loop. While it is off or out of range, each connect fails.
package com.ca.SimpleTBluetoothGeiger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothDevice.class)
public class GeigerCounterShadow extends ShadowBluetoothDevice {
    /** Each command line the counter received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Each socket made to the counter, in order. */
    public final List<SocketShadow> sockets = new CopyOnWriteArrayList<>();
    public volatile boolean off;
    private volatile String[] counts = {};
    private volatile BluetoothSocket current;

    public void setCounts(String... counts) {
        this.counts = counts;
    }

    /**
     * The uuid is ignored and every socket reaches this counter, unlike Android, where the uuid
     * picks the service record that the socket connects to.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SocketShadow end = Shadow.extract(socket);
        end.counter = this;
        sockets.add(end);
        current = socket;
        new Thread(() -> serve(socket), "CaGeiger").start();
        return socket;
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        InputStream in = pipes.getOutputStreamSink();
        OutputStream out = pipes.getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        boolean sending = false;
        long due = 0;
        int next = 0;
        try {
            // A socket that is never connected ends here once the app asks for another.
            while (!socket.isConnected()) {
                if (current != socket) {
                    return;
                }
                Thread.sleep(10);
            }
            while (socket.isConnected()) {
                while (in.available() > 0) {
                    char c = (char) in.read();
                    if (c != '\n') {
                        line.append(c);
                        continue;
                    }
                    String command = line.toString();
                    line.setLength(0);
                    commands.add(command);
                    if (command.equals("stt")) {
                        sending = true;
                        due = System.currentTimeMillis() + 500;
                    } else if (command.equals("stp")) {
                        sending = false;
                    }
                }
                if (sending && counts.length > 0 && System.currentTimeMillis() >= due) {
                    out.write((counts[next++ % counts.length] + "\r\n").getBytes());
                    due += 500;
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // The app has gone; the counter stops with it.
        }
    }

    /** A socket to the counter: it knows when it is closed, and its connect fails while the counter is off. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        private GeigerCounterShadow counter;
        public volatile boolean closed;

        @Implementation
        protected void connect() throws IOException {
            if (counter.off) {
                try {
                    Thread.sleep(500); // the page timeout, shortened
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("the counter is off or out of range");
            }
            super.connect();
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }
}
