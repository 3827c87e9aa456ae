/*
 * Builds 13 synthetic samples from a closed-form CO2 curve with a known ventilation rate and
 * addition rate. It fits them with GaussNewtonCalculation and checks that the parameters it
 * recovers are close to the known ones, and that the report text and the JPEG graph are written.
 */
package quadano;

import static org.junit.jupiter.api.Assertions.*;

import initfile.AnalyzeParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class GaussNewtonCalculationTest {

	// ventilation rate n (1/h), CO2 addition rate k (mL/h), house volume V (m3), C0 and Cout (ppm)
	public static final double N = 0.6, K = 40000, V = 1200, C0 = 900, COUT = 400;
	
	public static double model(double t) {
		// At t = 0 this gives C0 = 900. As t grows it settles at COUT + K / (N V) = 400 + 40000 /
		// 720 ≈ 455.6.
		return COUT + K * (1 - Math.exp(-N * t)) / (N * V) + (C0 - COUT) * Math.exp(-N * t);
	}
	
	/** 13 samples 5 minutes apart, from the model plus a noise of +-0.2 ppm after the first */
	public static ArrayList<Data> samples() {
		ArrayList<Data> data = new ArrayList<Data>();
		for (int i = 0; i < 13; i++) {
			double t = i * 5 / 60.0;
			// i % 2 * 2 - 1 is +1 for odd i and -1 for even i, so the noise alternates +0.2, -0.2.
			// Sample 0 carries no noise.
			data.add(new Data(t, model(t) + (i == 0 ? 0 : 0.2 * (i % 2 * 2 - 1)), COUT));
		}
		return data;
	}
	
	public static AnalyzeParameter param() {
		return new AnalyzeParameter(V, 0.8, 30000, 20);
	}
	
	@Test
	void fitsModelAndWritesReportAndGraph() throws Exception {
		// The files are named by the start date and deleted first, so the checks read this run's
		// output.
		Path report = Path.of("calc_2026_01_15.txt"), graph = Path.of("Graph_2026_01_15.jpg");
		Files.deleteIfExists(report);
		Files.deleteIfExists(graph);
		long start = new GregorianCalendar(2026, 0, 15, 6, 0).getTimeInMillis();
		
		CalcResult calc = new GaussNewtonCalculation(samples(), param(), start, false).calculation();
		
		assertEquals(N, calc.ventilation, 0.01);
		assertEquals(K, calc.co2Add, 1500);
		// Every sample carries exactly COUT, which is why the outside value must come back
		// unchanged. The ±0.2 noise is why the standard error should be near 0.2.
		assertEquals(COUT, calc.co2Out, 1e-9);
		assertEquals(0.2, calc.standardError, 0.05);
		
		DecimalFormat df = new DecimalFormat("#.###");
		String text = Files.readString(report, StandardCharsets.UTF_8);
		assertTrue(text.contains("データ数　：　13"), text);
		// The expected values are formatted with the same "#.###" pattern, up to three decimals,
		// as the report text.
		assertTrue(text.contains("換気回数　:　" + df.format(calc.ventilation) + "　回 / hour"), text);
		assertTrue(text.contains("CO2発生速度　:　" + df.format(calc.co2Add)), text);
		assertTrue(text.contains("モデル標準誤差　:　" + df.format(calc.standardError)), text);
		byte jpeg[] = Files.readAllBytes(graph);
		// FF D8 is the start-of-image marker that every JPEG file begins with.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}
}
