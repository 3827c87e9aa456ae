/*
 * Holds one timestamped sample of inside and outside CO2 values.
 */
package initfile;

public class StoreData {

	public long time;
	public double valueCO2In, valueCO2Out;
	
	public StoreData(long _time, double _co2In, double _co2Out){
		time = _time;
		valueCO2In = _co2In;
		valueCO2Out = _co2Out;
	}
}
