package initfile;

/**
 * Values read from the MEASURE element: the measuring window and the sampling interval in minutes.
 */
public class Measure {

	public int startHour;
	public int startMinute;
	public int stopHour;
	public int stopMinute;
	public int interval;
	
	public Measure(int _startHour, int _startMinute, int _stopHour, int _stopMinute, int _interval){
		startHour = _startHour;
		startMinute = _startMinute;
		stopHour = _stopHour;
		stopMinute = _stopMinute;
		interval = _interval;
	}
}
