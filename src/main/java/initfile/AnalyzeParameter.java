/*
 * Holds the four attributes of the ANALYZE element that ReadInitFile reads: house volume, starting
 * ventilation and CO2 addition rates, and a repeat count.
 */
package initfile;

public class AnalyzeParameter {

	public double houseVolume;
	public double startVentilationRate;
	public double startCO2AddRate;
	public int repeatNum;
	
	public AnalyzeParameter(double _houseVolume, double _startVentilationRate, double _startCO2AddRate, int _repeatNum){
		houseVolume = _houseVolume;
		startVentilationRate = _startVentilationRate;
		startCO2AddRate = _startCO2AddRate;
		repeatNum = _repeatNum;
	}
}
