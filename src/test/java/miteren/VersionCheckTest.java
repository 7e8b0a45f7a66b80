/*
 * Tests VersionChecker through UpdateCheckTask against a local UpdateServer or a raw UDP socket,
 * and also calls handleResponse directly with hand-built bytes. Log lines are captured into LOG,
 * and status is checked afterwards. It is 10 when the server names a newer version, 9 for the same
 * version, and 6 for replies that are short or fail to match.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import example.UpdateServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class VersionCheckTest {
  static final List<String> LOG = new CopyOnWriteArrayList<>();

  static {
    // The appender copies each formatted message into LOG. MiteRenMod.logger is pointed at this
    // logger so the checker writes there.
    org.apache.logging.log4j.core.Logger l = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("MiteRen");
    AbstractAppender a = new AbstractAppender("t", null, null, true, Property.EMPTY_ARRAY) {
      public void append(LogEvent e) {
        LOG.add(e.getMessage().getFormattedMessage());
      }
    };
    a.start();
    l.addAppender(a);
    MiteRenMod.logger = l;
  }

  VersionChecker c = new VersionChecker();

  // Runs a check against the server on its own thread, then closes the server and waits for it to end.
  VersionChecker run(Runnable server, Closeable socket) throws Exception {
    Thread t = new Thread(server);
    t.start();
    // The check runs to completion on the test thread. Closing the socket afterwards is what ends
    // the loop in serve.
    c = new VersionChecker();
    new UpdateCheckTask(c).run();
    socket.close();
    t.join();
    return c;
  }

  VersionChecker check(String latest, String message) throws Exception {
    LOG.clear();
    UpdateServer s = new UpdateServer(latest, message);
    return run(s, s);
  }

  @Test
  void newerVersionIsOutdated() throws Exception {
    assertEquals(10, check("1.14", null).status);
    assertEquals(Arrays.asList("Your MiteRen version is outdated."), LOG);
  }

  @Test
  void sameVersionIsLatest() throws Exception {
    assertEquals(9, check("1.13", null).status);
    assertEquals(Arrays.asList("You are using the latest suitable version."), LOG);
  }

  @Test
  void serverMessageIsKeptAndLogged() throws Exception {
    // The CRLF-separated message is kept exactly as sent but logged one line per entry.
    VersionChecker v = check("1.13", "First\r\nSecond");
    assertEquals(9, v.status);
    assertEquals("First\r\nSecond", v.serverMessage);
    assertEquals(Arrays.asList("You are using the latest suitable version.", "First", "Second"), LOG);
  }

  @Test
  void noServerIsPortUnreachable() {
    LOG.clear();
    // This uses the checker JUnit created with the test instance, with no server started.
    new UpdateCheckTask(c).run();
    assertEquals(4, c.status);
    assertEquals(Arrays.asList("The version check failed, error 3."), LOG);
  }

  static byte[] bytes(int... v) {
    byte[] b = new byte[v.length];
    // The cast keeps only the low eight bits, so 0xC8 becomes -56.
    for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
    return b;
  }

  int handle(int code, int... body) throws IOException {
    c = new VersionChecker();
    return c.handleResponse(null, new DataInputStream(new ByteArrayInputStream(bytes(body))), code);
  }

  @Test
  void versionComparison() throws IOException {
    handle(2, 2, 0, 0);
    assertEquals(10, c.status);
    handle(2, 0, 0, 99);
    assertEquals(9, c.status);
    handle(2, 1, 0x9C, 0x40);
    assertEquals(10, c.status);
  }

  @Test
  void nextRequestAndShortReplies() throws IOException {
    // A type 3 reply returns its body as a big-endian int: 0x30 and 0x39 make 0x3039, which is
    // 12345.
    assertEquals(12345, handle(3, 0, 0, 0x30, 0x39));
    assertEquals(1, c.status);
    // Each row is a reply type followed by its body; every one must return 0 and leave status 6.
    int[][] bad = {{2, 1, 0}, {3, 0, 0, 1}, {5, 0, 5, 'a'}, {7}};
    for (int[] r : bad) {
      assertEquals(0, handle(r[0], Arrays.copyOfRange(r, 1, r.length)));
      assertEquals(6, c.status, "type " + r[0]);
    }
  }

  byte[] last;

  List<Integer> serve(int... reply) throws Exception {
    List<Integer> sent = new CopyOnWriteArrayList<>();
    // The check must reach this fixed loopback port for any request to be recorded.
    DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 59284));
    run(() -> {
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
          s.receive(p);
          last = Arrays.copyOf(p.getData(), p.getLength());
          // Records the int in bytes 5 to 8 of each request.
          sent.add(new DataInputStream(new ByteArrayInputStream(p.getData(), 5, 4)).readInt());
          byte[] r = bytes(reply);
          s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        }
      } catch (IOException e) {
      }
    }, s);
    return sent;
  }

  @Test
  void requestPacketsCarryNextRequestUntilStatus7() throws Exception {
    // The first request carries 0, and the two after it carry 77, the last four bytes of the
    // reply.
    assertEquals(Arrays.asList(0, 77, 77), serve(0xC8, 0xB8, 0xFA, 0x2C, 3, 0, 0, 0, 77));
    assertEquals(7, c.status);
    assertArrayEquals(bytes(0x71, 0x53, 0xAC, 0xA3, 0, 0, 0, 0, 77, 1, 0, 13, 3, 1, 7, 10), Arrays.copyOf(last, 16));
    // Bytes 5 to 8 of the last request are 0, 0, 0, 77, matching the int recorded for it; the
    // whole packet is 48 bytes long.
    assertEquals(48, last.length);
  }

  @Test
  void shortOrUnmarkedReplyIsStatus6() throws Exception {
    // A three-byte reply, and a five-byte one whose first four bytes differ from the reply used
    // above, both end with status 6.
    serve(0xC8, 0xB8, 0xFA);
    assertEquals(6, c.status);
    serve(1, 0, 0, 0, 0);
    assertEquals(6, c.status);
  }
}
