package ccm;

import initfile.ReadInitFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Receives one UECS CCM (ver 1.00-E10) data item: the latest value of the packets whose DATA type,
 * room, region and order are its own.
 */
public class CCMDATARecE10 {

	public int room;
	public int region;
	public int order;
	public int priority;
	public String type;
	
	// 最新の受信値
	public volatile double value;
	
	public CCMDATARecE10(int _room, int _region, int _order, int _priority, String _type){
		room = _room;
		region = _region;
		order = _order;
		priority = _priority;
		type = _type;
	}
	
	/**
	 * 受信パケットのXMLテキストを読み、自分宛てのデータなら値を更新する。
	 * Any other or unreadable packet leaves the value as it was.
	 */
	public void receive(String _packet){
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Document doc = ReadInitFile.newDocumentBuilder().parse(
					new ByteArrayInputStream(_packet.getBytes(StandardCharsets.UTF_8)));
			
			if(type.equals(xpath.evaluate("UECS/DATA/@type", doc))
					&& String.valueOf(room).equals(xpath.evaluate("UECS/DATA/@room", doc))
					&& String.valueOf(region).equals(xpath.evaluate("UECS/DATA/@region", doc))
					&& String.valueOf(order).equals(xpath.evaluate("UECS/DATA/@order", doc))){
				value = Double.parseDouble(xpath.evaluate("UECS/DATA", doc));
			}
		} catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
			e.printStackTrace();
		}
	}
}
