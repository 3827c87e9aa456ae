package mail;

import initfile.ReadInitFile;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the mail settings file: root MAIL with SENDER (address, nickname), one REPORT (address)
 * per receiver, SMTP (server, port, ssl, auth, starttls, user, password) and POP (use, server,
 * port, user, password).
 */
public class ReadXmlFile {

	/**
	 * Failures are only printed, and para is returned with what was read so far.
	 */
	public static ParameterMail setMail(String _file, ParameterMail para){
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Document doc = ReadInitFile.newDocumentBuilder().parse(new File(_file));
			
			para.mail.senderAddress = xpath.evaluate("MAIL/SENDER/@address", doc);
			para.mail.senderNickName = xpath.evaluate("MAIL/SENDER/@nickname", doc);
			
			NodeList nl = (NodeList) xpath.evaluate("MAIL/REPORT/@address", doc, XPathConstants.NODESET);
			for(int i = 0 ; i < nl.getLength() ; i++)
				para.mail.reportAddress.add(nl.item(i).getNodeValue());
			
			para.mail.smtpServerName = xpath.evaluate("MAIL/SMTP/@server", doc);
			para.mail.smtpPort = Integer.parseInt(xpath.evaluate("MAIL/SMTP/@port", doc));
			para.mail.smtpSSLIndex = Integer.parseInt(xpath.evaluate("MAIL/SMTP/@ssl", doc));
			para.mail.smtpAuthIndex = Integer.parseInt(xpath.evaluate("MAIL/SMTP/@auth", doc));
			para.mail.smtpStartTLSIndex = Integer.parseInt(xpath.evaluate("MAIL/SMTP/@starttls", doc));
			para.mail.smtpUser = xpath.evaluate("MAIL/SMTP/@user", doc);
			para.mail.smtpPassword = xpath.evaluate("MAIL/SMTP/@password", doc);
			
			para.mail.popSMTP = Integer.parseInt(xpath.evaluate("MAIL/POP/@use", doc));
			para.mail.popServerName = xpath.evaluate("MAIL/POP/@server", doc);
			para.mail.popPort = Integer.parseInt(xpath.evaluate("MAIL/POP/@port", doc));
			para.mail.popUser = xpath.evaluate("MAIL/POP/@user", doc);
			para.mail.popPassword = xpath.evaluate("MAIL/POP/@password", doc);
		} catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return para;
	}
}
