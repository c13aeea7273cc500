package com.tencent.game.event;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J33: a line typed in the chat's native box goes out (1002) and comes back on its channel, into
 * the chat list and the main screen's chat line, also to a second account online, whose line
 * comes in the same way; an empty line is not sent, only hinted at; the server's message box
 * waits for its OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ChatTest {
    /** A second account online over its own socket: the chat lines it gets. */
    static class Other {
        final Socket socket;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Other(int port, String account) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            send(1000, account.length(), account);
            Thread t = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] m = new byte[in.readUnsignedShort() - 2];
                        in.readFully(m);
                        if ((m[0] & 0xFF) << 8 == (1002 & 0xFF00) && (m[1] & 0xFF) == (1002 & 0xFF))
                            lines.add(m[4] + ":" + new String(m, 7, m.length - 7, "UTF-8"));
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** A message: code, then a byte (the chat's channel) unless negative, then u16 n and the text. */
        void send(int code, int first, String text) throws IOException {
            byte[] t = text.getBytes("UTF-8");
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            boolean chat = code == 1002;
            out.writeShort(6 + (chat ? 1 : 0) + 2 + t.length);
            out.writeShort(code);
            out.writeShort(0);
            if (chat)
                out.writeByte(first);
            out.writeShort(t.length);
            out.write(t);
            out.flush();
        }
    }

    @Test
    public void aLineGoesOutAndComesBackOnItsChannel() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Other other = new Other(game.server.port(), "23456");
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 130, 201, 44);
        CList lines = (CList) CGame.findFormById(44).getWidgetById(5);
        CStringItem line = (CStringItem) CGame.findFormById(CGame.FORM_MAIN).getWidgetById(41);
        game.step("tap 165 248");
        game.step("type 大家好");
        Steps.press(game, "tap 341 248", () -> game.server.received().contains("1002"));
        assertTrue(game.await(() -> lines.getItemCount() == 1));
        assertEquals("[世界]12345：大家好", lines.getColumn(0).getText(0));
        assertEquals("[世界]12345：大家好", line.getCaption());
        assertTrue(game.await(() -> other.lines.contains("0:12345：大家好")));

        other.send(1002, 0, "你好");
        assertTrue(game.await(() -> lines.getItemCount() == 2));
        assertEquals("[世界]23456：你好", line.getCaption());

        // the box is empty again: nothing goes out, a hint says why
        game.step("tap 341 248");
        assertEquals(2, java.util.Collections.frequency(game.server.received(), "1002")); // ours and the other's
        assertEquals("请输入要说的话", CGame.hintText);
        assertTrue(CGame.hintTimer > 0);

        // a message box from the server (the player inviting himself) holds the game until its OK
        game.step("tap 440 305");
        Steps.openScreen(game, 130, 157, 41);
        game.step("tap 210 248");
        game.step("type 12345");
        Steps.press(game, "tap 380 248", () -> CGame.msgText != null);
        assertEquals("请输入其他玩家的帐号", CGame.msgText);
        game.step("tap 100 160");
        assertNull(CGame.msgText);
    }
}
