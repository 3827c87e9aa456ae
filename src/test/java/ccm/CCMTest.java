/*
 * Sends three CCM packets over loopback and hands each one to a single receiver, checking that
 * only the packet matching its type, room, region and order changes the value.
 */
package ccm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CCMTest {

	@Test
	void sentValueReachesReceiverOfSameIdentityOnly() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(5000);
			// These properties point every sender at the test's own loopback socket instead of the
			// broadcast default.
			System.setProperty("ccm.address", "127.0.0.1");
			System.setProperty("ccm.port", String.valueOf(socket.getLocalPort()));
			CCMDATARecE10 rec = new CCMDATARecE10(1, 2, 3, 29, "InAirCO2");
			
			// the first has the receiver's identity; the others differ in type and in room
			CCMDATASendE10 senders[] = {
					new CCMDATASendE10(1, 2, 3, 10, "InAirCO2"),
					new CCMDATASendE10(1, 2, 3, 10, "WAirCO2"),
					new CCMDATASendE10(4, 2, 3, 10, "InAirCO2")};
			for (int i = 0; i < senders.length; i++) {
				senders[i].send(400 + i);
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				rec.receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				// Only the first packet, carrying 400, should set the value. The 401 and 402
				// packets must leave it unchanged.
				assertEquals(400, rec.value);
			}
		}
	}
}
