package quadano;

import static org.junit.jupiter.api.Assertions.*;

import ccm.CCMDATARecE10;
import initfile.House;
import initfile.ReadInitFile;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainTest {

	/**
	 * Steps the house through 5:00 to 6:59 of the day, with the inbound CO2 at 500 ppm, at 950
	 * from ppmMinute (minutes after 5:00) on, and from the model while measuring. Returns the
	 * feed packets sent, as "H:mm=value".
	 */
	static List<String> morning(House house, DatagramSocket socket, int day, int ppmMinute) throws Exception {
		List<String> sent = new ArrayList<String>();
		CCMDATARecE10 feeder = new CCMDATARecE10(9, 10, 11, 12, "Feed");
		for (int m = 0; m < 120; m++) {
			house.ccmCO2In.value = m >= 70 ? GaussNewtonCalculationTest.model((m - 70) / 60.0) : m >= ppmMinute ? 950 : 500;
			house.ccmCO2Out.value = GaussNewtonCalculationTest.COUT;
			boolean feed = house.co2Feed;
			Main.step(house, new GregorianCalendar(2026, 2, day, 5, m).getTimeInMillis());
			if (house.co2Feed != feed) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				feeder.receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				sent.add((5 + m / 60) + ":" + String.format("%02d", m % 60) + "=" + (int) feeder.value);
			}
		}
		return sent;
	}
	
	@Test
	void morningFeedsMeasuresAndCalculates() throws Exception {
		Path reports[] = {Path.of("calc_2026_03_02.txt"), Path.of("calc_2026_03_03.txt")};
		for (Path report : reports)
			Files.deleteIfExists(report);
		House house = new ReadInitFile(new File(getClass().getResource("/TestInit.xml").toURI())).parseFile().houses.get(0);
		
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(5000);
			System.setProperty("ccm.address", "127.0.0.1");
			System.setProperty("ccm.port", String.valueOf(socket.getLocalPort()));
			
			// feed from 5:30 for 20 minutes, and measure 6:10 to 6:40 every 5 minutes
			assertEquals(List.of("5:30=1", "5:50=0"), morning(house, socket, 2, 999));
			assertFalse(house.co2Measure);
			assertEquals(7, house.co2Data.size());
			// the next day 900 ppm is reached at 5:40 and stops the feed early
			assertEquals(List.of("5:30=1", "5:40=0"), morning(house, socket, 3, 40));
		}
		// the stop runs the calculation on a thread of its own
		for (Path report : reports) {
			for (int i = 0; i < 300 && !Files.exists(report); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(report, StandardCharsets.UTF_8).contains("データ数　：　7"));
		}
	}
}
