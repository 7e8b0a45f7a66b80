/*
 * Runs a version check over UDP against a fixed host and port, recording progress as a numeric
 * status in the parent checker. Each round sends a packet built by VersionChecker.buildPacket from
 * a request number and the bytes returned by checker.readOwnJarBytes, then hands the reply to
 * checker.handleResponse, which returns the next request number or 0 to stop. Each kind of network
 * failure maps to its own status value. After the socket is closed, VersionChecker.logResult runs
 * whatever the outcome.
 */
package miteren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class UpdateCheckTask
implements Runnable
{
	// The parent version checker, whose fields to update as our status changes:
	private VersionChecker checker;


	UpdateCheckTask(VersionChecker checker) { this.checker = checker; }


	@Override
	public final void run()
	{
		checker.status = 2;
		// Cleared at the start so a message from an earlier run is not reported alongside this
		// one.
		checker.serverMessage = null;

		DatagramSocket socket = null;
		byte[] clientHash = checker.readOwnJarBytes();

		check:
		try
		{
			//---Create the socket, send the 1st request, and await a reply---
			socket = new DatagramSocket(); socket.setSoTimeout(10000);
			// After connect, sends and receives only use this peer; a name that cannot be resolved
			// raises UnknownHostException, which the outer catch records as status 3.
			socket.connect(InetAddress.getByName("updatecheck.example"), 59284);

			byte[] sendData = VersionChecker.buildPacket(0, clientHash);
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
			byte[] receiveData = new byte[2048];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length); // use same packet instance
			int retries = 0;

			do
			{
				try
				{
					socket.send(sendPacket);
					socket.receive(receivePacket);
				}
				catch (final SocketTimeoutException e) // one retry on timeout
				{
					// Only one resend is made; a second timeout propagates to the outer catch and
					// sets status 5.
					socket.send(sendPacket);
					socket.receive(receivePacket);
				}

				final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
						receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));

				// A usable reply has at least five bytes: the four-byte marker compared here, and
				// the one byte read next and passed to handleResponse.
				if (stream.available() < 5 || stream.readInt() != -927401428)
				{
					checker.status = 6;
					break check;
				}

				final int nextRequest = checker.handleResponse(socket, stream, stream.read());
				if (nextRequest == 0) break check;

				sendData = VersionChecker.buildPacket(nextRequest, clientHash);
				sendPacket.setData(sendData);
			}
			while (++retries < 3);
			checker.status = 7;
		}
		catch (final UnknownHostException e) { checker.status = 3; }
		catch (final PortUnreachableException e) { checker.status = 4; }
		catch (final SocketTimeoutException e) { checker.status = 5; }
		catch (final Exception e)
		{
			MiteRenMod.logger.warn("Version check failed unexpectedly.", e);
			checker.status = 8;
		}
		finally { if (socket != null) socket.close(); }

		//---Check complete, process the results and handle further actions---
		VersionChecker.logResult(checker);
	}
}
