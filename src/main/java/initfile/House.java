/*
 * Groups everything configured for one house: the two CCMDATARecE10 receivers, the CCMDATASendE10
 * sender, the Measure and Feed schedules and the analysis parameters, all built by
 * ReadInitFile.parseFile. It also carries mutable flags and a list of StoreData samples for other
 * code to fill.
 */
package initfile;

import ccm.CCMDATARecE10;
import ccm.CCMDATASendE10;

import java.util.ArrayList;

public class House {

	public Measure measure;	
	public Feed feed;
	
	public CCMDATARecE10 ccmCO2In;
	public CCMDATARecE10 ccmCO2Out;
	public CCMDATASendE10 ccmCO2Cont;
	
	public String ccmCO2InName;
	public String ccmCO2OutName;
	
	/**
	 * All three flags start false, and nothing in this class changes them.
	 */
	public boolean co2Feed = false;
	public boolean co2Measure = false;
	public boolean doCalculate = false;
	
	public AnalyzeParameter analyzeParameter;
	
	public ArrayList<StoreData> co2Data = new ArrayList<StoreData>();	
	
	public House(CCMDATARecE10 _ccmCO2In, CCMDATARecE10 _ccmCO2Out, CCMDATASendE10 _ccmCO2Cont, 
			Measure _meas, Feed _feed, AnalyzeParameter _analyzeParameter){
		// The caller must pass the inside receiver first and the outside receiver second, since
		// both share one type and nothing here tells them apart.
		ccmCO2In = _ccmCO2In;
		ccmCO2Out = _ccmCO2Out;
		ccmCO2Cont = _ccmCO2Cont;
		measure = _meas;
		feed = _feed;
		
		analyzeParameter = _analyzeParameter;
	}
	
}
