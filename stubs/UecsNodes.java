// Stand-in for the greenhouse's UECS nodes, not part of the program: the inbound and outbound
// CO2 sensors and the CO2 feeder, for trying a whole cycle on one machine. Start it with
//   java stubs/UecsNodes.java [init file] [port] [n] [k] [V] [F] [Cout] [C0]
// It reads the identities of INCO2, OUTCO2 and CO2FEED from the init file, sends both CO2
// readings every second as UECS CCM packets to 127.0.0.1:16520, and switches its feeder by the
// CO2FEED packets it receives on 127.0.0.1:port. The inbound CO2 follows
// dC/dt = n(Cout - C) + (k + F)/V, F the feed rate while the feeder is on (n per hour, k and F
// in mL/h, V in m3).

import java.io.File;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UecsNodes {

	static String arg(String args[], int i, String def){
		return args.length > i ? args[i] : def;
	}
	
	static String packet(Element id, String value){
		return "<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\"><DATA type=\"" + id.getAttribute("type")
				+ "\" room=\"" + id.getAttribute("room") + "\" region=\"" + id.getAttribute("region")
				+ "\" order=\"" + id.getAttribute("order") + "\" priority=\"" + id.getAttribute("priority")
				+ "\">" + value + "</DATA><IP>127.0.0.1</IP></UECS>";
	}
	
	public static void main(String args[]) throws Exception {
		int port = Integer.parseInt(arg(args, 1, "16521"));
		double n = Double.parseDouble(arg(args, 2, "0.5"));
		double k = Double.parseDouble(arg(args, 3, "50000"));
		double v = Double.parseDouble(arg(args, 4, "1500"));
		double f = Double.parseDouble(arg(args, 5, "500000"));
		double cOut = Double.parseDouble(arg(args, 6, "400"));
		double c = Double.parseDouble(arg(args, 7, "420"));
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		Document init = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(arg(args, 0, "Init.xml")));
		Element in = (Element) xpath.evaluate("PARAM/HOUSE/RECCCM/INCO2", init, XPathConstants.NODE);
		Element out = (Element) xpath.evaluate("PARAM/HOUSE/RECCCM/OUTCO2", init, XPathConstants.NODE);
		Element feed = (Element) xpath.evaluate("PARAM/HOUSE/SENDCCM/CO2FEED", init, XPathConstants.NODE);
		
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		DatagramSocket socket = new DatagramSocket(port, loopback);
		boolean feeder = false;
		long next = System.currentTimeMillis();
		System.out.println("UECS nodes: CO2 to 127.0.0.1:16520, CO2FEED on 127.0.0.1:" + port);
		while(true){
			long wait = next - System.currentTimeMillis();
			if(wait <= 0){
				// one second of dC/dt = n(Cout - C) + (k + F)/V, solved exactly
				double cEq = cOut + (k + (feeder ? f : 0)) / (n * v);
				c = cEq + (c - cEq) * Math.exp(-n / 3600);
				for(String p : new String[]{packet(in, String.format(Locale.ROOT, "%.1f", c)), packet(out, String.format(Locale.ROOT, "%.1f", cOut))}){
					byte buf[] = p.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(buf, buf.length, loopback, 16520));
				}
				next += 1000;
				continue;
			}
			socket.setSoTimeout((int) wait);
			DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
			try {
				socket.receive(received);
			} catch (SocketTimeoutException e) {
				continue;
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
					new StringReader(new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8))));
			Element data = (Element) xpath.evaluate("UECS/DATA", doc, XPathConstants.NODE);
			boolean mine = data != null;
			for(String a : new String[]{"type", "room", "region", "order"})
				mine = mine && data.getAttribute(a).equals(feed.getAttribute(a));
			if(mine){
				feeder = Double.parseDouble(data.getTextContent()) != 0;
				System.out.println(new Date() + " feeder " + (feeder ? "ON" : "OFF") + ", CO2 " + String.format(Locale.ROOT, "%.1f", c) + " ppm");
			}
		}
	}
}
