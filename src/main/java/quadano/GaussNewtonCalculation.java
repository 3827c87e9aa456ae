/*
 * Fits a two-parameter model of indoor CO2 concentration to the samples by Gauss–Newton iteration,
 * estimating a ventilation rate n and a CO2 addition rate k. The model is C(t) = Cout +
 * k(1-e^(-nt))/(nV) + (C0-Cout)e^(-nt). Here Cout is the mean outdoor CO2 of all samples, C0 is
 * the first sample's indoor CO2 and V is the house volume. Every pass stores its residuals and
 * Jacobian columns in each Data element's per-iteration arrays, while n, k and the 2x2 matrices
 * live only on element 0. When the fit ends, the code charts measured against estimated values as
 * a JPEG and saves a text summary. If enabled, it also mails the summary with the chart attached
 * on a separate thread.
 */
package quadano;

import initfile.AnalyzeParameter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mail.MailSend;
import mail.ParameterMail;
import mail.ReadXmlFile;

import org.jfree.chart.ChartColor;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class GaussNewtonCalculation extends Thread
{
	boolean mailSend = false;
	ArrayList<Data> data;
	AnalyzeParameter analyzeParameter;
	/**
	 * Mean outdoor CO2 over all samples, used as the constant Cout in the model.
	 */
	double co2OutAve;
	/**
	 * Indoor CO2 at t=0, taken from the first sample.
	 */
	double co20;
	/**
	 * Measurement start time. It sets the graph's time origin and the date suffix of the output
	 * file names.
	 */
	Date date;
	SimpleDateFormat sdfStart = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Output files are named by start date, so a second run with the same start day overwrites
	 * them.
	 */
	SimpleDateFormat sdfFileDate = new SimpleDateFormat("_yyyy_MM_dd");
	
	DecimalFormat df = new DecimalFormat("#.###");
	
	/**
	 * コンストラクタ
	 */
	public GaussNewtonCalculation(
					ArrayList<Data> _data,
					AnalyzeParameter _param,
					long _starttime,
					boolean _mail){
		
		this.data = _data;
		this.analyzeParameter = _param;
		double temp = 0;
		// _data must be non-empty. With no samples, get(0) on the following lines throws.
		for(int i = 0 ; i < _data.size() ; i++){
			temp += _data.get(i).co2Out;
		}
		// 外気CO2濃度平均を取得
		co2OutAve = temp/_data.size();
		co20 = this.data.get(0).co2In;
		date = new Date(_starttime);
		
		mailSend = _mail;
	}
	
	public void run(){
		// 計算のみの実行にしておく
		calculation();
	}
	/** 計算実行
	 */
	public CalcResult calculation(){
		// 結果を返す用
		CalcResult calc = new CalcResult();
		
		// 一応格納しておく
		for(int i = 0 ; i < this.data.size() ; i++)
			this.data.get(i).setRepeatNum(this.analyzeParameter.repeatNum);
		
		// 計算を行う。repeatNum回の繰り返し計算
		for(int i = 0 ; i < this.analyzeParameter.repeatNum ; i++){
			
			// 「n」および「k」の算出
			if(i != 0){
				
				double temp1 = 0;
				double temp2 = 0;
				
				// さきほど算出したjr_T_jr_Rev_jr_T1を使う。
				for(int i2 = 0 ; i2 < this.data.size() ; i2++){
					// Sums residual times each row of (J^T J)^-1 J^T from the previous pass. This
					// gives that pass's Gauss–Newton step for k (temp1) and n (temp2).
					temp1 += this.data.get(i2).residue[i-1] * this.data.get(i2).jr_T_jr_Rev_jr_T1[i-1];
					temp2 += this.data.get(i2).residue[i-1] * this.data.get(i2).jr_T_jr_Rev_jr_T2[i-1];
				}
				
				// Applies p_new = p_old - step. Component 1 belongs to k because jr_T1 is the
				// derivative with respect to k.
				this.data.get(0).k[i] = this.data.get(0).k[i-1] - temp1;
				this.data.get(0).n[i] = this.data.get(0).n[i-1] - temp2;
			}else{
				
				// まず値を初期設定
				this.data.get(0).k[i] = this.analyzeParameter.startCO2AddRate;
				this.data.get(0).n[i] = this.analyzeParameter.startVentilationRate;
			}
			
			System.out.println(i + "回目：");
			System.out.println(this.data.get(0).n[i] + " （換気回数）  ," + this.data.get(0).k[i] + " （土壌CO2発生）");
			
			// 剰差とヤコビ行列の算出
			double temp0 = 0;
			double temp12 = 0;
			double temp3 = 0;
			for(int i2=0; i2<this.data.size(); i2++){
				// Residual is measured minus modelled concentration at this sample's elapsed time.
				this.data.get(i2).residue[i] = this.data.get(i2).co2In 
										- this.co2OutAve  
										- this.data.get(0).k[i] 
													* (1 - Math.exp(-this.data.get(0).n[i] * this.data.get(i2).time))
													/ (this.data.get(0).n[i] * this.analyzeParameter.houseVolume)
										- (this.co20 - this.co2OutAve) * Math.exp(-this.data.get(0).n[i] * this.data.get(i2).time);
				// Partial derivative of the residual with respect to k: -(1-e^(-nt))/(nV).
				this.data.get(i2).jr_T1[i] = -(1 - Math.exp(-this.data.get(0).n[i] * this.data.get(i2).time))
										/ (this.data.get(0).n[i] * this.analyzeParameter.houseVolume);
				// Partial derivative of the residual with respect to n. It combines the derivative
				// of the k term, k((nt+1)e^(-nt)-1)/(n^2 V), and that of the decay term,
				// -t(C0-Cout)e^(-nt), both with reversed sign.
				this.data.get(i2).jr_T2[i] = -this.data.get(0).k[i] 
													*((this.data.get(0).n[i] * this.data.get(i2).time + 1) * Math.exp(-this.data.get(0).n[i] * this.data.get(i2).time) - 1)
													/ (this.data.get(0).n[i] * this.data.get(0).n[i] * this.analyzeParameter.houseVolume)
										+ this.data.get(i2).time * (this.co20 - this.co2OutAve) * Math.exp(-this.data.get(0).n[i] * this.data.get(i2).time);
				
				// J^T J の各成分を積算
				temp0 += this.data.get(i2).jr_T1[i] * this.data.get(i2).jr_T1[i];
				temp12 += this.data.get(i2).jr_T1[i] * this.data.get(i2).jr_T2[i];
				temp3 += this.data.get(i2).jr_T2[i] * this.data.get(i2).jr_T2[i];
			}
			// J^T J を格納
			this.data.get(0).jr_T_jr[i][0] = temp0;
			this.data.get(0).jr_T_jr[i][1] = temp12;
			this.data.get(0).jr_T_jr[i][2] = temp12;
			this.data.get(0).jr_T_jr[i][3] = temp3;
			
			// 逆行列を算出
			this.data.get(0).jr_T_jr_Rev[i][0] = temp3/(temp0*temp3 - temp12*temp12);
			this.data.get(0).jr_T_jr_Rev[i][1] = -temp12/(temp0*temp3 - temp12*temp12) ;
			this.data.get(0).jr_T_jr_Rev[i][2] = this.data.get(0).jr_T_jr_Rev[i][1];
			this.data.get(0).jr_T_jr_Rev[i][3] = temp0/(temp0*temp3 - temp12*temp12);
			
			for(int i3 = 0 ; i3 < this.data.size() ; i3++){
				// Per-sample rows of (J^T J)^-1 J^T, used by the next pass. The step computed on
				// the final pass is never applied.
				this.data.get(i3).jr_T_jr_Rev_jr_T1[i] = this.data.get(i3).jr_T1[i] * this.data.get(0).jr_T_jr_Rev[i][0]
														+ this.data.get(i3).jr_T2[i] * this.data.get(0).jr_T_jr_Rev[i][2];
				this.data.get(i3).jr_T_jr_Rev_jr_T2[i] = this.data.get(i3).jr_T1[i] * this.data.get(0).jr_T_jr_Rev[i][1]
														+ this.data.get(i3).jr_T2[i] * this.data.get(0).jr_T_jr_Rev[i][3];
			}
		}
		
		// 計算結果を返す
		calc.co2Add = this.data.get(0).k[this.analyzeParameter.repeatNum-1];
		calc.ventilation = this.data.get(0).n[this.analyzeParameter.repeatNum-1];
		calc.co2Out = this.co2OutAve;
		// モデル標準誤差：最終回の全データの残差から sqrt(Σr^2 / (N - 2))
		double sumSquare = 0;
		for(int i = 0 ; i < this.data.size() ; i++)
			sumSquare += Math.pow(this.data.get(i).residue[this.analyzeParameter.repeatNum-1], 2);
		// Divides by N-2 because two parameters were fitted. For example, 12 samples with a
		// squared sum of 50 give sqrt(50/10) ≈ 2.236.
		calc.standardError = Math.sqrt(sumSquare / (this.data.size() - 2));
		
		// グラフを作りたい//
		String fileArray[] = new String[1];
		fileArray[0] = "Graph" + sdfFileDate.format(this.date) + ".jpg";
		this.makeGraph(date, calc, fileArray[0]);
		
		// 設定ファイルの読み込み//
		ParameterMail para = new ParameterMail();		
		// Mail settings are loaded even when mailing is off.
		para = ReadXmlFile.setMail("Mail.xml", para);
		
		// メール本文を作成//
		StringBuffer mailBuf = new StringBuffer();
		mailBuf.append("*** 換気率自動測定ソフトウェアからの自動計算結果のお知らせです。"
						+ System.getProperty("line.separator")
						+ System.getProperty("line.separator"));
		mailBuf.append("データ数　：　" + this.data.size() + System.getProperty("line.separator"));
		mailBuf.append("データ収集開始時間　:　" + sdfStart.format(date) 
						+ System.getProperty("line.separator"));
		mailBuf.append("換気回数　:　" + df.format(calc.ventilation) + "　回 / hour"
						+ System.getProperty("line.separator"));
		mailBuf.append("CO2発生速度　:　" + df.format(calc.co2Add) + "　mL / hour（施設当たり）"
						+ System.getProperty("line.separator"));
		mailBuf.append("モデル標準誤差　:　" + df.format(calc.standardError) + System.getProperty("line.separator")
						+ System.getProperty("line.separator"));
		mailBuf.append("※　本ソフトウェアは農林水産省の\"革新的技術緊急展開事業\"により北浜技術研究所で開発されました。");
		String filename = "calc" + sdfFileDate.format(this.date) + ".txt";
		// The summary file is written whether or not mail is sent, and its boolean result is
		// ignored.
		this.saveFile(mailBuf, filename);
		
		if(this.mailSend){
			this.mailSendWithFile(
					mailBuf.toString(),
					fileArray,
					"換気測定ソフトウェアからのお知らせです。",
					"",
					para);
		}
		
		return calc;
	}
	
	public void makeGraph(Date date, CalcResult calc, String _file)
	{
		String dataname[] = {"実測値", "推定値"};
		// All entries are zero, so both series go on the left axis and no right axis is created.
		int axisNum[] = new int[dataname.length];
		CO2GraphMin cgm = new CO2GraphMin(dataname,
											 axisNum, 
											 "CO2濃度変化", 
											 _file,
											 "CO2（ppm）", "",
											 600, 400, 1440);
		
		Calendar cal;
		// The x axis starts from the measurement start, offset by each sample's elapsed hours.
		Calendar cal0 = GregorianCalendar.getInstance();
		cal0.setTime(date);
		for(int i = 0 ; i < this.data.size() ; i++){
			cal = (Calendar)cal0.clone();
			/* 基準時刻＋経過時間（時刻表示）を計算 */
			cal.add(Calendar.HOUR_OF_DAY, (int)this.data.get(i).time);
			cal.add(Calendar.MINUTE, (int)Math.round((this.data.get(i).time - (int)this.data.get(i).time)*60));
						
			cgm.addValue(
					cal.getTime(), 
					dataname[0], 
					this.data.get(i).co2In);
			
			// Evaluates the same model with the fitted k, n and Cout, using the first sample's
			// indoor CO2 as C0.
			double estimate = calc.co2Out 
						+ calc.co2Add * (1 - Math.exp(-calc.ventilation * this.data.get(i).time))
							/ (calc.ventilation * this.analyzeParameter.houseVolume)
						+ (this.data.get(0).co2In - calc.co2Out)
								* Math.exp(-calc.ventilation * this.data.get(i).time);
			
			cgm.addValue(
					cal.getTime(), 
					dataname[1], 
					estimate);
			
			System.out.println(calc.ventilation);
		}
		
		// グラフの種類を変更
		cgm.chart.getXYPlot().setRenderer(new XYLineAndShapeRenderer());
		((XYLineAndShapeRenderer)cgm.chart.getXYPlot().getRenderer()).setSeriesLinesVisible(0, false);
		((XYLineAndShapeRenderer)cgm.chart.getXYPlot().getRenderer()).setSeriesPaint(0, ChartColor.RED);
		((XYLineAndShapeRenderer)cgm.chart.getXYPlot().getRenderer()).setSeriesShapesFilled(0, false);
		
		((XYLineAndShapeRenderer)cgm.chart.getXYPlot().getRenderer()).setSeriesShapesVisible(1, false);
		((XYLineAndShapeRenderer)cgm.chart.getXYPlot().getRenderer()).setSeriesPaint(1, ChartColor.BLUE);
		
		// Overwrites the empty image that the CO2GraphMin constructor wrote to the same file.
		cgm.makegraph();
	}
	
	/** 別スレッドで添付ファイル付きメールを送信する
	 * 
	 */
	public static void mailSendWithFile(
							String _text,
							String _fileArray[],
							String _subject,
							String _sendname,
							ParameterMail _para)
	{
		MailSendWithFileThread mswfd = new MailSendWithFileThread(
																_text,
																_fileArray,
																_subject,
																_sendname,
																_para);
		// start returns at once, so the caller gets no send result; the outcome is only printed by
		// the thread.
		mswfd.start();
		mswfd = null;
	}
	
	/** 
	 * 内部クラス　Threadでメール送信
	 */
	public static class MailSendWithFileThread extends Thread
	{
		String text;
		String subject;
		String sendAddress;
		String sendName;
		String file[];
		MailSend mailSend;
		Date date = new Date();
		ParameterMail para;

		/** 
		 * コンストラクタ
		 * @param _text
		 * @param _subject
		 */
		MailSendWithFileThread(
						String _text,
						String _fileArray[],
						String _subject, 
						String _sendName,
						ParameterMail _para
						){
		
			this.text 		   = _text;
			this.subject       = _subject;
			this.sendAddress   = "";
			this.sendName      = _sendName;
			this.file          = _fileArray;
			this.para		   = _para;
		}
	
		public void run(){
			super.run();
			
			int errorcode;
			
			// Resets the timestamp to the moment of sending rather than the moment of
			// construction.
			this.date.setTime(System.currentTimeMillis());
		
			try{
				sendAddress = para.mail.senderAddress;
				sendName = para.mail.senderNickName;
				
				boolean ssl = true;
				// For each setting, index 0 means off and any other value means on.
				if(para.mail.smtpSSLIndex == 0) ssl = false;
				boolean auth = true;
				if(para.mail.smtpAuthIndex == 0) auth = false;
				boolean popUse = true;
				if(para.mail.popSMTP == 0) popUse = false;
				boolean startTLS =true;
				if(para.mail.smtpStartTLSIndex == 0) startTLS = false;
				
				MailSend.setMailSendParameter(
							para.mail.smtpServerName,
							para.mail.smtpPort,
							ssl,
							auth,
							para.mail.smtpUser,
							para.mail.smtpPassword,
							popUse,
							para.mail.popPort,
							para.mail.popServerName,
							para.mail.popUser,
							para.mail.popPassword,
							startTLS);
				
				// Sends to every address in reportAddress. A return of 0 means success, and 1 to 3
				// name specific exceptions.
				errorcode = MailSend.sendMailWithFile(
										para.mail.reportAddress.toArray(new String[0]), 
										subject, 
										text, 
										file,
										sendAddress,
										sendName);
				
				if(errorcode == 0){
					System.out.println("正常にメールを送信しました。");
				}else{
					String error = "";
					// A code outside 1 to 3 prints the message with an empty exception name.
					switch(errorcode){
					case 1:
						error = "NoSuchProviderException";
						break;
					case 2:
						error = "MessagingException";
						break;
					case 3:
						error = "UnsuportedEncodingException";
						break;
					}
				System.out.println("メール送信エラー。" + error + "が発生しました。");
				}
			}catch(Exception e){
				// Also catches runtime failures such as a null para or mail field, printing only a
				// generic message.
				System.out.println("メール送信エラー。Exceptionが発生しました。");
				
			}
		}
	}
	
	/** 
	 * @param buf
	 * @param _filename 
	 */
	private boolean saveFile(StringBuffer buf, String _filename) {
		boolean success = false;
		try
		{
			// The false argument truncates any existing file instead of appending to it.
			PrintWriter pw = new PrintWriter(new BufferedWriter( 
													new FileWriter(_filename,
																   false)));
			pw.print(buf);
			// Only a failure to open the file reaches the catch, because PrintWriter does not
			// throw IOException from print or close.
			success = true;
			pw.close();
		}
		catch (IOException e)
		{
			//ファイルにＲＥＳＵＬＴが正常に出力できませんでした。
			success = false;
		}
		return success;
	}
}
