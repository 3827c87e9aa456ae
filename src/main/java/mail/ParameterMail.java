package mail;

import java.util.ArrayList;

/**
 * Mail settings read by ReadXmlFile.setMail. Index values and popSMTP mean off when 0 and on
 * otherwise.
 */
public class ParameterMail {

	public Mail mail = new Mail();
	
	public static class Mail {
		public String senderAddress;
		public String senderNickName;
		public ArrayList<String> reportAddress = new ArrayList<String>();
		
		public String smtpServerName;
		public int smtpPort;
		public int smtpSSLIndex;
		public int smtpAuthIndex;
		public int smtpStartTLSIndex;
		public String smtpUser;
		public String smtpPassword;
		
		public int popSMTP;
		public String popServerName;
		public int popPort;
		public String popUser;
		public String popPassword;
	}
}
