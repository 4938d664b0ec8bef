/*
 * Tests the unit through WorkflowHost against a ServerSocket on the loopback address that plays
 * the device. Each test gets a new server on a free port and a new host. connect() sets the
 * "ipad", "port" and "conn" inputs, runs execute and accepts the unit's socket as peer. The test
 * then reads carriage-return terminated commands from peer and writes replies. Because the "resp"
 * and "coed" ports change after a reply has been written, the test polls them instead of checking
 * once. System.err goes into log, so tests can wait for logged messages or check them.
 */
package oncore.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.toolsonair.core.workflow.model.Unit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import host.WorkflowHost;

/** Drives the unit through the host example against a peer on 127.0.0.1. */
public class FABSubtitlerTest {
    /**
     * Every polling loop below waits without a limit, so this rule is what ends a test whose
     * expected value never appears.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ServerSocket server;
    private Socket peer;
    private WorkflowHost host;

    @Before
    public void setUp() throws Exception {
        // Autoflush is on, so each println reaches log at once and the loops that search it see
        // new messages.
        System.setErr(new PrintStream(log, true));
        // Port 0 picks a free port, so tests never clash over a fixed number.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        host = new WorkflowHost(FABSubtitler.class);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests have already called shutDown, and this call runs again regardless.
        host.shutDown();
        server.close();
    }

    /**
     * Returns whether execute fired the default output trigger. execute runs first and accept
     * second: the backlog holds the unit's connection until accept takes it.
     */
    private boolean connect() throws Exception {
        host.set("ipad", "127.0.0.1");
        host.set("port", "" + server.getLocalPort());
        host.set("conn", "true");
        boolean fired = host.execute();
        peer = server.accept();
        return fired;
    }

    /** The next command up to its carriage return; null at end of stream. */
    private static String read(Socket _peer) throws Exception {
        StringBuilder command = new StringBuilder();
        // Reads one byte at a time and casts each byte to a char, so only single-byte characters
        // come back intact. The '\r' is consumed but not kept, and -1 means the unit closed its
        // end.
        for (int b; (b = _peer.getInputStream().read()) != '\r'; command.append((char) b)) {
            if (b == -1) {
                return null;
            }
        }
        return command.toString();
    }

    private void reply(String _text) throws Exception {
        peer.getOutputStream().write((_text + "\r").getBytes());
        // Waits until the unit has stored the reply in "resp", so the next step sees it. If "resp"
        // already holds this text, it returns at once.
        awaitResponse(_text);
    }

    private void awaitResponse(String _text) throws Exception {
        while (!host.ports.get("resp").get().equals(_text)) {
            Thread.sleep(10);
        }
    }

    @Test
    public void connectsAndDisconnectsAfterReplies() throws Exception {
        assertTrue(connect());
        assertEquals(true, host.ports.get("coed").get());
        reply("READY");
        host.set("conn", "false");
        assertTrue(host.execute());
        assertEquals(false, host.ports.get("coed").get());
        assertNull(read(peer));
    }

    @Test
    public void reconnectsWhenThePortChanges() throws Exception {
        connect();
        Socket first = peer;
        // Only the port changes, so the next execute sees a changed port while "conn" stays true.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        host.set("port", "" + server.getLocalPort());
        host.execute();
        server.accept();
        // Expects the old connection to be closed and a new one to be open.
        assertNull(read(first));
        assertEquals(true, host.ports.get("coed").get());
    }

    @Test
    public void refusedOrUnansweredConnectLogsAndStaysDisconnected() throws Exception {
        server.close();
        // The port now refuses connections, and "conn" becomes true for the first time in this
        // test.
        host.set("port", "" + server.getLocalPort());
        host.set("conn", "true");
        assertFalse(host.execute());
        assertEquals(false, host.ports.get("coed").get());
        assertTrue(log.toString().contains("unable to connect"));
        // A full accept queue leaves further connects unanswered.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            // Connects until one times out after 500 ms. Each socket stays open, so its place in
            // the one-slot queue stays taken.
            for (;;) {
                new Socket().connect(server.getLocalSocketAddress(), 500);
            }
        } catch (SocketTimeoutException e) {
        }
        host.set("port", "" + server.getLocalPort());
        assertFalse(host.execute());
        assertTrue(log.toString().contains("unable to connect: connect timed out"));
    }

    @Test
    public void functionsSendTheirCommands() throws Exception {
        connect();
        // Pairs of a call line and the command expected after "COMMAND=". In "24:00:00:00" the
        // hours fail the Timecode check (hours must be below 24), so RT fields are expected
        // instead. A missing argument reaches the unit as "", and its DATA part is then left out.
        String[] calls = { "STARTFILE a.txt 10:00:00:00 true", "STARTFILE;FILENAME=a.txt;DATA=TC:10:00:00:00",
            "STARTFILE a.txt 24:00:00:00", "STARTFILE;FILENAME=a.txt;DATA=TC:RT:RT:RT:RT",
            "QUERYFILE b en", "QUERYFILE;FILENAME=b;DATA=LANG:en", "QUERYFILE b", "QUERYFILE;FILENAME=b",
            "ONAIRFILE b en", "ONAIRFILE;FILENAME=b;DATA=LANG:en", "ONAIRFILE b", "ONAIRFILE;FILENAME=b",
            "SETXMT true", "SETXMT;DATA=true", "SETSOURCE s", "SETSOURCE;DATA=s", "LOADCONFIG c", "LOADCONFIG;DATA=c",
            "SETMONITOROUT fr", "SETMONITOROUT;FILENAME=fr", "SHOWBITMAP p", "SHOWBITMAP;DATA=p",
            "STARTDECODE d", "STARTDECODE;DATA=d", "STOPFILE", "STOPFILE", "PAUSEFILE", "PAUSEFILE",
            "RESUMEFILE", "RESUMEFILE", "GETXMT", "GETXMT", "HIDEBITMAP", "HIDEBITMAP", "STOPDECODE", "STOPDECODE" };
        for (int i = 0; i < calls.length; i += 2) {
            String[] words = calls[i].split(" ");
            Unit call = host.call(words[0], Arrays.copyOfRange(words, 1, words.length));
            // Each call has to send exactly one command, or the reads fall out of step with the
            // calls.
            assertEquals("COMMAND=" + calls[i + 1], read(peer));
            assertTrue(call.getPortWithId("succ").get() && call.isDefaultTrigger());
        }
    }

    @Test
    public void functionsFailWhileDisconnected() throws Exception {
        Unit call = host.call("STOPFILE");
        assertFalse(call.getPortWithId("succ").get() || call.isDefaultTrigger());
    }

    @Test
    public void repliesReachResponseAsTheyArrive() throws Exception {
        connect();
        host.call("GETXMT");
        read(peer);
        // writeUTF puts a two-byte length before the text (0x00 0x06 for "XMT:ON"). The test
        // expects "resp" to hold exactly "XMT:ON", so those two bytes must not appear in it.
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        out.writeUTF("XMT:ON");
        out.write('\r');
        awaitResponse("XMT:ON");
        // A plain line after the prefixed one must still come through.
        reply("plain line");
    }

    @Test
    public void emptyReplyKeepsThePreviousOne() throws Exception {
        connect();
        reply("FIRST");
        // Sends an empty reply, which is a lone carriage return.
        peer.getOutputStream().write('\r');
        while (!log.toString().contains("invalid reply")) {
            Thread.sleep(10);
        }
        assertEquals("FIRST", host.ports.get("resp").get());
    }

    @Test
    public void brokenConnectionLeavesNoServiceThreadBehind() throws Exception {
        connect();
        peer.close();
        while (host.ports.get("coed").get().equals(true)) {
            Thread.sleep(10);
        }
        assertTrue(connect());
        host.shutDown();
        // Checks right after shutDown, so every thread running code of the unit's nested classes
        // must already have ended.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getClassName().startsWith("oncore.units.FABSubtitler$"));
            }
        }
    }

    @Test
    public void shutDownClosesTheConnection() throws Exception {
        connect();
        reply("READY");
        assertTrue(host.shutDown());
        // End of stream shows that shutDown closed the unit's socket.
        assertNull(read(peer));
    }
}
