/*
 * Builds a JFreeChart time-series chart whose series are split between a left range axis and an
 * optional right one, and saves it as a JPEG file. The constructor creates one series per key,
 * sets up the axes and fonts, and writes a first image before any points exist. addValue then puts
 * per-minute points into whichever collection holds the key. makegraph must be called again to
 * write those points to the file.
 */
package quadano;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class CO2GraphMin {
	
	private static final long serialVersionUID = 1L;	
	ChartPanel chartPanel;
	JFreeChart chart;
	TimeSeriesCollection dataLeft;
	TimeSeriesCollection dataRight;
	TimeSeries ts;
	File file;
	
	int width = 400;
	int height = 300;
	int maxItem = 1440;
	
	/**
	 * Copies of the series names, in the order given to the constructor.
	 */
	public String key[];
	/**
	 * Axis choice for each entry of key, read at the same index.
	 */
	int axisNum[];
	public XYPlot thisplot;
	
	public CO2GraphMin(){
	}
	
	/**
	 * data_key and _axisNum are read in step, so _axisNum must be at least as long as
	 * data_key. Axis number 1 means the right axis; any other value means the left. Each series
	 * keeps at most _maxItem points, dropping the oldest.
	 */
	CO2GraphMin(String data_key[], int _axisNum[],
				String title, String filename, 
				String rangename1, String rangename2,
				int _width, int _height, int _maxItem)
	{
		
		// The same path is rewritten by every makegraph call.
		this.file = new File(filename);
		
		this.dataLeft  = new TimeSeriesCollection();
		this.dataRight = new TimeSeriesCollection();
		this.key = new String[data_key.length];
		this.axisNum = new int[_axisNum.length];
		
		this.width = _width;
		this.height= _height;
		
		boolean useAnotherAxis = false;
		
		// 軸番号1のデータは右軸、それ以外は左軸に振り分ける
		for(int i = 0 ; i < data_key.length ; i++){
			this.axisNum[i] = _axisNum[i];
			// A single series on axis 1 is enough to create the second axis below.
			if(axisNum[i] == 1) useAnotherAxis = true;
			key[i] = new String(data_key[i]);
			// After the loop this field points at the last series created. addValue later reuses
			// the field for its lookup result.
			this.ts = new TimeSeries(data_key[i]);
			
			if(axisNum[i] == 1){
				this.dataRight.addSeries(this.ts);
				this.dataRight.getSeries(data_key[i]).setMaximumItemCount(_maxItem);
			}else{
				this.dataLeft.addSeries(this.ts);
				this.dataLeft.getSeries(data_key[i]).setMaximumItemCount(_maxItem);
			}
		}
		
		// The left collection becomes dataset 0 on the primary range axis. The three flags turn on
		// the legend and turn off tooltips and URLs.
		this.chart = ChartFactory.createTimeSeriesChart(
				title, "Time", rangename1, this.dataLeft, true, false, false);
		this.thisplot = this.chart.getXYPlot();
		NumberAxis anotherAxis = null;
		if(useAnotherAxis){
			// 右軸用のNumberAxisとレンダラーを追加する
			anotherAxis = new NumberAxis(rangename2);
			this.thisplot.setRangeAxis(1, anotherAxis);
			this.thisplot.setDataset(1, this.dataRight);
			// Maps dataset 1 to range axis 1. Without this mapping the right-hand series would be
			// scaled against the left axis.
			this.thisplot.mapDatasetToRangeAxis(1, 1);
			StandardXYItemRenderer renderer2 = new StandardXYItemRenderer();
			this.thisplot.setRenderer(1,renderer2);
		}
		
		chart.getTitle().setFont(new Font("MSUIGothic", Font.PLAIN, 14));
		chart.getLegend().setItemFont(new Font("MSUIGothic", Font.PLAIN, 10));
		this.thisplot.getRangeAxis().setLabelFont(new Font("MSUIGothic",Font.PLAIN,12));
		this.thisplot.getDomainAxis().setLabelFont(new Font("MSUIGothic",Font.PLAIN,12));
		// The cast holds because createTimeSeriesChart builds a DateAxis for the domain. The
		// pattern "H:mm" shows, for example, 9:05 with no leading zero on the hour.
		DateAxis axis = (DateAxis) this.thisplot.getDomainAxis();
		axis.setAutoRange(true);
		axis.setDateFormatOverride(new SimpleDateFormat("H:mm"));
		this.thisplot.getRangeAxis().setAutoRange(true);
		
		this.chartPanel = new ChartPanel(this.chart);
		// Writes an image at construction time, while every series is still empty.
		this.makegraph();
	}
	
	/** 
	 * data_keyのいずれかのTimeSeriesに値を追加する
	 */
	public TimeSeries addValue(
					Date date, 
					String _key, 
					double _value)
	{
		// 左軸のグラフ
		this.ts = this.dataLeft.getSeries(_key);
		// The left collection is searched first, so a key present in both collections only updates
		// the left one. Minute truncates to the minute and addOrUpdate replaces the existing
		// value, so samples at 10:15:05 and 10:15:50 both land on 10:15 and the second one wins.
		if(this.ts != null){
			this.ts.addOrUpdate(new Minute(date), _value);
		}else{
			// 右軸のグラフ
			this.ts = this.dataRight.getSeries(_key);
			if(this.ts != null){
				this.ts.addOrUpdate(new Minute(date), _value);
			}
		}
		
		// Returns the updated series, or null when neither collection has the key.
		return this.ts;
	}
	
	/** 
	 * グラフをJPEGファイルに保存する.
	 */
	public boolean makegraph(){
		
		boolean success = true;
		
		try{
			// Uses the current width and height and overwrites any existing file. An IOException
			// is turned into a false return.
			ChartUtilities.saveChartAsJPEG(this.file, this.chart, width, height);
		}catch (IOException e){
			success = false;
		}
		
		return success;
	}

}
