/*
 * Reads the init file named by the first argument, or Init.xml if there is none. A listener thread
 * on UDP port 16520 hands every CCM packet to each house's inbound and outbound CO2 receivers,
 * while the main thread wakes at each wall-clock minute and steps every house. step compares the
 * current time with each schedule to switch the feeder, collect samples and, at the measurement
 * stop, start a fit on its own thread. The receivers' latest values are the state shared between
 * the two threads.
 */
package quadano;

import initfile.House;
import initfile.InformationInitFile;
import initfile.ReadInitFile;
import initfile.StoreData;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 起動クラス：初期設定ファイルを読み、CCMを受信しながら毎分、各ハウスのCO2施用と測定を進める。
 */
public class Main {

	public static void main(String[] args) throws InterruptedException {
		final InformationInitFile infoInit = new ReadInitFile(new File(args.length > 0 ? args[0] : "Init.xml")).parseFile();
		
		// CCM受信スレッド：受信した全パケットを各ハウスの受信器に渡す
		new Thread(){
			public void run(){
				try (DatagramSocket socket = new DatagramSocket(16520)) {
					// The buffer is reused for every packet; that works because each packet's text
					// is copied into a String before the next receive.
					byte buf[] = new byte[2048];
					while(true){
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
						for(House house : infoInit.houses){
							house.ccmCO2In.receive(text);
							house.ccmCO2Out.receive(text);
						}
					}
				} catch (IOException e) {
					// After an I/O failure the thread ends, and every receiver keeps its last
					// value from then on.
					e.printStackTrace();
				}
			}
		}.start();
		
		// 毎分0秒に1ステップ
		while(true){
			// Sleeps to the next multiple of 60000 ms; at 12:34:20.5 this waits 39500 ms.
			Thread.sleep(60000 - System.currentTimeMillis() % 60000);
			long now = System.currentTimeMillis();
			for(House house : infoInit.houses)
				step(house, now);
		}
	}
	
	/**
	 * Minutes from hour:minute to the time of cal, within one day.
	 */
	static int minutesSince(Calendar cal, int hour, int minute){
		// Adding 1440 keeps the sum non-negative before the modulo: at 5:20 against 5:30, 320 -
		// 330 + 1440 gives 1430, and only the exact minute gives 0.
		return (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) - hour * 60 - minute + 1440) % 1440;
	}
	
	/**
	 * 1分ごとの処理：CO2施用の開始と停止、測定データの収集、測定終了後の計算開始
	 */
	public static void step(House house, long now){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		
		// CO2施用
		int feedMinutes = minutesSince(cal, house.feed.startHour, house.feed.startMinute);
		if(!house.co2Feed && feedMinutes == 0){
			house.co2Feed = true;
			house.ccmCO2Cont.send(1);
		}else if(house.co2Feed && (feedMinutes >= house.feed.feedMinute || house.ccmCO2In.value >= house.feed.ppm)){
			house.co2Feed = false;
			house.ccmCO2Cont.send(0);
		}
		
		// 測定
		int measureMinutes = minutesSince(cal, house.measure.startHour, house.measure.startMinute);
		// Minute 0 also takes a sample, because 0 % interval is 0, so co2Data is never empty when
		// the calculation starts.
		if(measureMinutes == 0){
			house.co2Measure = true;
			house.co2Data.clear();
		}
		if(house.co2Measure && measureMinutes % house.measure.interval == 0)
			house.co2Data.add(new StoreData(now, house.ccmCO2In.value, house.ccmCO2Out.value));
		// This runs after the sampling, so a stop minute that falls on the interval keeps its
		// sample: 6:10 to 6:40 every 5 minutes gives 7 samples.
		if(house.co2Measure && minutesSince(cal, house.measure.stopHour, house.measure.stopMinute) == 0){
			house.co2Measure = false;
			house.doCalculate = true;
		}
		
		// 計算
		if(house.doCalculate){
			// Times become hours since the first sample: a sample 5 minutes later is 300000 /
			// 3600000 = 0.0833 h.
			long start = house.co2Data.get(0).time;
			ArrayList<Data> data = new ArrayList<Data>();
			for(StoreData sd : house.co2Data)
				data.add(new Data((sd.time - start) / 3600000.0, sd.valueCO2In, sd.valueCO2Out));
			// The fit works on the fresh list, so clearing co2Data at the next start does not
			// affect it.
			new GaussNewtonCalculation(data, house.analyzeParameter, start, true).start();
			house.doCalculate = false;
		}
	}
}
