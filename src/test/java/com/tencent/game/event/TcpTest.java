/*
 * Checks TCP's message framing against a real loopback peer. Outgoing bytes reach the peer
 * unchanged. An incoming message is handed over only once all the bytes its header announces have
 * arrived, and it comes whole, header included.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** TCP's framing through a loopback socket. */
public class TcpTest {
    /**
     * Calls receive every 10 ms until it returns a message or millis pass, and returns null on
     * timeout, so a test can tell an incomplete message from a slow one.
     */
    static byte[] poll(TCP tcp, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        byte[] message;
        while ((message = tcp.receive(null)) == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return message;
    }

    @Test
    public void sendsPayloadAndReceivesMessageArrivingInTwoPieces() throws Exception {
        // Port 0 takes any free port, which is read back to build the address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TCP tcp = new TCP("socket://127.0.0.1:" + server.getLocalPort());
            tcp.connect();
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                tcp.send(new byte[] {0, 9, 1, 2, 3, 4, 5, 6, 7}, 0, 9);
                byte[] sent = new byte[9];
                new DataInputStream(peer.getInputStream()).readFully(sent);
                assertArrayEquals(new byte[] {0, 9, 1, 2, 3, 4, 5, 6, 7}, sent);

                // length 8 counts its own 2-byte header
                OutputStream out = peer.getOutputStream();
                // The header bytes 0, 8 read high byte first give 8, so these 4 bytes are only
                // half the message.
                out.write(new byte[] {0, 8, 0x2E, (byte) 0xE2});
                out.flush();
                // With 4 of the 8 bytes in, nothing is delivered.
                assertNull(poll(tcp, 300));
                out.write(new byte[] {0, 0, 5, 6});
                out.flush();
                byte[] message = poll(tcp, 5000);
                assertNotNull(message);
                assertArrayEquals(new byte[] {0, 8, 0x2E, (byte) 0xE2, 0, 0, 5, 6}, message);
                // No bytes are left over after the one message.
                assertNull(tcp.receive(null));
            }
            tcp.shutdown();
        }
    }
}
