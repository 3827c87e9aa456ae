package initfile;

/**
 * Values read from FEED/SCHEDULE's start time and FEED/STOPCOND's feed minutes and ppm limit.
 */
public class Feed {

	public int startHour;
	public int startMinute;
	public int feedMinute;
	public int ppm;
	
	public Feed(int _startHour, int _startMinute, int _feedMinute, int _ppm){
		startHour = _startHour;
		startMinute = _startMinute;
		feedMinute = _feedMinute;
		ppm = _ppm;
	}
}
