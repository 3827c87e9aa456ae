/*
 * Loads one XML init file and turns it into an InformationInitFile holding a single House. The
 * constructor parses the file once with the builder from newDocumentBuilder. parseFile then runs
 * XPath queries on the stored Document and builds two CCMDATARecE10 receivers, one CCMDATASendE10
 * sender, a Measure, a Feed and an AnalyzeParameter from element attributes. It passes them all to
 * the House constructor. Read failures surface as unchecked exceptions instead of a partly filled
 * result.
 */
package initfile;

import ccm.CCMDATARecE10;
import ccm.CCMDATASendE10;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReadInitFile {
	
	/**
	 * These are set once in the constructor and only read by parseFile, so parseFile can be called
	 * again to build a new InformationInitFile from the same document.
	 */
	DocumentBuilder db;
	XPath xpath;
	Document doc;
	
	/**
	 * A missing or malformed init file throws, so nothing runs without its settings.
	 */
	public ReadInitFile(File initFile){
		try {
			db = newDocumentBuilder();
			xpath = XPathFactory.newInstance().newXPath();	

			doc = db.parse(initFile);
		} catch (ParserConfigurationException e) {
			// setFeature throws ParserConfigurationException when the platform parser lacks one of
			// the features set in newDocumentBuilder, which is a setup problem rather than a fault
			// of the file.
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalArgumentException("cannot read " + initFile, e);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + initFile, e);
		}
	}
	
	/**
	 * The DocumentBuilder that every XML reading of the program uses.
	 */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder();
	}
	
	/**
	 * Each path uses only its first matching element through item(0), so extra elements with the
	 * same path are ignored and exactly one House is added.
	 */
	public InformationInitFile parseFile(){
		
		InformationInitFile infoInit = new InformationInitFile();
		
		try {
			XPathExpression expression;
			NodeList nl;
			String type;
			// These locals are reused for every element, and each block reassigns all that its
			// constructor needs before the call, so any block moved or added must do the same.
			int room, region, order, priority;
			int starthour, startminute, stophour, stopminute, interval;
			int feedminute, ppm;
			double houseVolume, startVentilation, startCO2AddRate;
			int repeatNum;
			
			// Paths are relative to the document node, so the root element must be PARAM. An
			// absent attribute evaluates to an empty string, and parseInt then throws
			// NumberFormatException, which the catch below does not handle.
			expression = xpath.compile("PARAM/HOUSE/RECCCM/OUTCO2");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			type = xpath.evaluate("@type", nl.item(0));
			room = Integer.parseInt(xpath.evaluate("@room", nl.item(0)));
			region = Integer.parseInt(xpath.evaluate("@region", nl.item(0)));
			order = Integer.parseInt(xpath.evaluate("@order", nl.item(0)));
			priority = Integer.parseInt(xpath.evaluate("@priority", nl.item(0)));
	
			CCMDATARecE10 recCCMCO2Out = new CCMDATARecE10(room, region, order, priority, type);
			
			// OUTCO2 is read before INCO2, but the House call below passes the variables by name,
			// so the read order does not matter.
			expression = xpath.compile("PARAM/HOUSE/RECCCM/INCO2");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			type = xpath.evaluate("@type", nl.item(0));
			room = Integer.parseInt(xpath.evaluate("@room", nl.item(0)));
			region = Integer.parseInt(xpath.evaluate("@region", nl.item(0)));
			order = Integer.parseInt(xpath.evaluate("@order", nl.item(0)));
			priority = Integer.parseInt(xpath.evaluate("@priority", nl.item(0)));
	
			CCMDATARecE10 recCCMCO2In = new CCMDATARecE10(room, region, order, priority, type);
			
			expression = xpath.compile("PARAM/HOUSE/SENDCCM/CO2FEED");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			type = xpath.evaluate("@type", nl.item(0));
			room = Integer.parseInt(xpath.evaluate("@room", nl.item(0)));
			region = Integer.parseInt(xpath.evaluate("@region", nl.item(0)));
			order = Integer.parseInt(xpath.evaluate("@order", nl.item(0)));
			priority = Integer.parseInt(xpath.evaluate("@priority", nl.item(0)));
	
			// The sender takes the same five attributes as the receivers, read from CO2FEED under
			// SENDCCM.
			CCMDATASendE10 sendCCMCO2Feed = new CCMDATASendE10(room, region, order, priority, type);
			
			expression = xpath.compile("PARAM/HOUSE/MEASURE");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			starthour = Integer.parseInt(xpath.evaluate("@starthour", nl.item(0)));
			startminute = Integer.parseInt(xpath.evaluate("@startminute", nl.item(0)));
			stophour = Integer.parseInt(xpath.evaluate("@stophour", nl.item(0)));
			stopminute = Integer.parseInt(xpath.evaluate("@stopminute", nl.item(0)));
			interval = Integer.parseInt(xpath.evaluate("@intervalmin", nl.item(0)));
	
			Measure meas = new Measure(starthour, startminute, stophour, stopminute, interval);
			
			expression = xpath.compile("PARAM/HOUSE/FEED/SCHEDULE");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			// starthour and startminute still hold the MEASURE values until these lines overwrite
			// them, so Feed gets the SCHEDULE start time and not the measurement start.
			starthour = Integer.parseInt(xpath.evaluate("@starthour", nl.item(0)));
			startminute = Integer.parseInt(xpath.evaluate("@startminute", nl.item(0)));
			
			expression = xpath.compile("PARAM/HOUSE/FEED/STOPCOND");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			// The stop condition comes from a separate STOPCOND element, and Feed combines its
			// feed minutes and ppm with the SCHEDULE start.
			feedminute = Integer.parseInt(xpath.evaluate("@feedminute", nl.item(0)));
			ppm = Integer.parseInt(xpath.evaluate("@ppm", nl.item(0)));
	
			Feed feed = new Feed(starthour, startminute, feedminute, ppm);
			
			expression = xpath.compile("PARAM/HOUSE/ANALYZE");
			nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			
			// Double.parseDouble accepts forms such as 12.5 or 1e3, and an empty attribute throws
			// NumberFormatException just as with the integer fields.
			houseVolume = Double.parseDouble(xpath.evaluate("@housevolume", nl.item(0)));
			startVentilation = Double.parseDouble(xpath.evaluate("@startvent", nl.item(0)));
			startCO2AddRate = Double.parseDouble(xpath.evaluate("@startCO2rate", nl.item(0)));
			repeatNum = Integer.parseInt(xpath.evaluate("@repeatnum", nl.item(0)));
			
			AnalyzeParameter ap = new AnalyzeParameter(houseVolume, startVentilation, startCO2AddRate, repeatNum);
	
			// The inside receiver goes first to match the House parameter order.
			House house = new House(recCCMCO2In, recCCMCO2Out, sendCCMCO2Feed, meas, feed, ap);
			
			infoInit.addHouse(house);
		} catch (XPathExpressionException e) {
			// Compiling or evaluating a path raises this checked exception, and it is rethrown
			// unchecked so callers need no handling.
			throw new IllegalArgumentException("an element of the init file is missing", e);
		}
		
		
		return infoInit;
	}
}
