package quadano;

/**
 * One sample: time in hours since the measurement start, inbound and outbound CO2 in ppm, and
 * the per-pass values that GaussNewtonCalculation fills.
 */
public class Data {

	public double time;
	public double co2In;
	public double co2Out;
	
	public double residue[];
	public double jr_T1[];
	public double jr_T2[];
	public double jr_T_jr_Rev_jr_T1[];
	public double jr_T_jr_Rev_jr_T2[];
	public double k[];
	public double n[];
	public double jr_T_jr[][];
	public double jr_T_jr_Rev[][];
	
	public Data(double _time, double _co2In, double _co2Out){
		time = _time;
		co2In = _co2In;
		co2Out = _co2Out;
	}
	
	/**
	 * 繰り返し回数分の配列を確保する
	 */
	public void setRepeatNum(int _repeatNum){
		residue = new double[_repeatNum];
		jr_T1 = new double[_repeatNum];
		jr_T2 = new double[_repeatNum];
		jr_T_jr_Rev_jr_T1 = new double[_repeatNum];
		jr_T_jr_Rev_jr_T2 = new double[_repeatNum];
		k = new double[_repeatNum];
		n = new double[_repeatNum];
		jr_T_jr = new double[_repeatNum][4];
		jr_T_jr_Rev = new double[_repeatNum][4];
	}
}
