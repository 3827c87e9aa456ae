package ccm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends one UECS CCM (ver 1.00-E10) data item. The address and port come from the system
 * properties ccm.address and ccm.port, by default the broadcast 255.255.255.255 and 16520.
 */
public class CCMDATASendE10 {

	public int room;
	public int region;
	public int order;
	public int priority;
	public String type;
	
	public CCMDATASendE10(int _room, int _region, int _order, int _priority, String _type){
		room = _room;
		region = _region;
		order = _order;
		priority = _priority;
		type = _type;
	}
	
	/**
	 * 値を1パケットのCCMとして送信する。Failures are only printed.
	 */
	public void send(int _value){
		try (DatagramSocket socket = new DatagramSocket()) {
			String packet = "<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\"><DATA type=\"" + type
					+ "\" room=\"" + room + "\" region=\"" + region + "\" order=\"" + order
					+ "\" priority=\"" + priority + "\">" + _value + "</DATA><IP>"
					+ InetAddress.getLocalHost().getHostAddress() + "</IP></UECS>";
			byte buf[] = packet.getBytes(StandardCharsets.UTF_8);
			
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(buf, buf.length,
					InetAddress.getByName(System.getProperty("ccm.address", "255.255.255.255")),
					Integer.getInteger("ccm.port", 16520)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
