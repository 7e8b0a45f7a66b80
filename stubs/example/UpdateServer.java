// Stand-in for MiteRen's update server, which cannot be had: on 127.0.0.1:59284 (UDP) it answers each version check
// request (a packet that starts with the request header) with the latest version given on its command line, reply
// type 2, or with the message it was given and that version, type 6.
// Usage: UpdateServer <latest version, such as 1.14> [message]
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class UpdateServer implements Runnable, Closeable {
  private final DatagramSocket socket;
  private final String latest;
  private final String message;

  public UpdateServer(String latest, String message) throws IOException {
    this.latest = latest;
    this.message = message == null || message.isEmpty() ? null : message;
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 59284));
  }

  public void run() {
    byte[] buffer = new byte[2048];

    try {
      while (true) {
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        socket.receive(request);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, request.getLength()));

        if (request.getLength() >= 5 && in.readInt() == 1901309091 && in.readByte() == 0) {
          byte[] reply = reply();
          socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
          System.out.println("Answered the version check from " + request.getSocketAddress());
        }
      }
    } catch (IOException e) {
      // The socket was closed.
    }
  }

  private byte[] reply() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(-927401428);

    if (message == null) {
      out.writeByte(2);
    } else {
      out.writeByte(6);
      out.writeUTF(message);
    }

    String[] parts = latest.split("\\.");
    out.writeByte(Integer.parseInt(parts[0]));
    out.writeShort(Integer.parseInt(parts[1]));
    return bytes.toByteArray();
  }

  public void close() {
    socket.close();
  }

  public static void main(String[] args) throws IOException {
    UpdateServer server = new UpdateServer(args[0], args.length > 1 ? args[1] : null);
    System.out.println("Update server stand-in on 127.0.0.1:59284, latest version " + args[0]);
    server.run();
  }
}
