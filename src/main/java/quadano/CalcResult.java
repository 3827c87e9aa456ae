package quadano;

/**
 * Result holder filled by GaussNewtonCalculation.calculation().
 */
public class CalcResult {
	
	double ventilation;	// 換気速度
	double co2Add;		// CO2発生速度
	double standardError;
	double co2Out;		// 計算結果外CO2濃度
	
}
