/*
 * Checks that ReadInitFile turns TestInit.xml into one fully filled House, and that broken input
 * makes it throw rather than return.
 */
package initfile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadInitFileTest {

	static File testInit() throws Exception {
		// TestInit.xml is expected on the test classpath root.
		return new File(ReadInitFileTest.class.getResource("/TestInit.xml").toURI());
	}
	
	@Test
	void parseFileFillsHouse() throws Exception {
		InformationInitFile info = new ReadInitFile(testInit()).parseFile();
		assertEquals(1, info.houses.size());
		House h = info.houses.get(0);
		
		assertEquals("InCO2", h.ccmCO2In.type);
		assertArrayEquals(new int[]{5, 6, 7, 8}, new int[]{h.ccmCO2In.room, h.ccmCO2In.region, h.ccmCO2In.order, h.ccmCO2In.priority});
		assertEquals("OutCO2", h.ccmCO2Out.type);
		assertArrayEquals(new int[]{0, 2, 3, 4}, new int[]{h.ccmCO2Out.room, h.ccmCO2Out.region, h.ccmCO2Out.order, h.ccmCO2Out.priority});
		assertEquals("Feed", h.ccmCO2Cont.type);
		assertArrayEquals(new int[]{9, 10, 11, 12}, new int[]{h.ccmCO2Cont.room, h.ccmCO2Cont.region, h.ccmCO2Cont.order, h.ccmCO2Cont.priority});
		
		assertArrayEquals(new int[]{6, 10, 6, 40, 5}, new int[]{h.measure.startHour, h.measure.startMinute, h.measure.stopHour, h.measure.stopMinute, h.measure.interval});
		// The feed row holds the start hour and minute, the feed length in minutes and the ppm
		// limit.
		assertArrayEquals(new int[]{5, 30, 20, 900}, new int[]{h.feed.startHour, h.feed.startMinute, h.feed.feedMinute, h.feed.ppm});
		assertEquals(1200, h.analyzeParameter.houseVolume);
		assertEquals(0.8, h.analyzeParameter.startVentilationRate);
		assertEquals(30000, h.analyzeParameter.startCO2AddRate);
		assertEquals(15, h.analyzeParameter.repeatNum);
	}
	
	@Test
	void brokenInitFileThrows(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Init.xml");
		// Removing the ppm attribute makes that value an empty string, which integer parsing
		// rejects with NumberFormatException.
		Files.writeString(file, Files.readString(testInit().toPath()).replace(" ppm=\"900\"", ""));
		assertThrows(NumberFormatException.class, () -> new ReadInitFile(file.toFile()).parseFile());
		Files.writeString(file, Files.readString(testInit().toPath()).replaceAll("<MEASURE[^>]*>", ""));
		// NumberFormatException is itself an IllegalArgumentException, so this also accepts a
		// number-parsing failure caused by the missing MEASURE.
		assertThrows(IllegalArgumentException.class, () -> new ReadInitFile(file.toFile()).parseFile());
		
		// a missing or malformed file stops the start instead of leaving a program with no house
		assertThrows(IllegalArgumentException.class, () -> new ReadInitFile(dir.resolve("none.xml").toFile()));
		// Unclosed tags make this input malformed XML.
		Files.writeString(file, "<PARAM><HOUSE>");
		assertThrows(IllegalArgumentException.class, () -> new ReadInitFile(file.toFile()));
	}
}
