/*
 * Keeps one shared set of SMTP and POP settings in static fields, which setMailSendParameter must
 * fill before sendMailWithFile runs, so every caller in the process sends with whatever
 * configuration was set last. sendMailWithFile builds a JavaMail session from those settings. If
 * POP is on, it first logs into POP3. It then builds a UTF-8 multipart message with the text body
 * followed by one part per file path, sends it over the smtp or smtps transport, and reports the
 * outcome as a status code rather than an exception.
 */
package mail;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a text mail with attached files through SMTP, with POP before SMTP when it is set.
 */
public class MailSend {

	/**
	 * Until setMailSendParameter runs, these stay null, false or 0.
	 */
	static String smtpServer;
	static int smtpPort;
	static boolean ssl;
	static boolean auth;
	static String user;
	static String password;
	static boolean popUse;
	static int popPort;
	static String popServer;
	static String popUser;
	static String popPassword;
	static boolean startTLS;
	
	public static void setMailSendParameter(String _server, int _port, boolean _ssl, boolean _auth,
			String _user, String _password, boolean _popUse, int _popPort, String _popServer,
			String _popUser, String _popPassword, boolean _startTLS){
		smtpServer = _server;
		smtpPort = _port;
		ssl = _ssl;
		auth = _auth;
		user = _user;
		password = _password;
		popUse = _popUse;
		popPort = _popPort;
		popServer = _popServer;
		popUser = _popUser;
		popPassword = _popPassword;
		startTLS = _startTLS;
	}
	
	/**
	 * 添付ファイル付きメールを送信する
	 * @return 0 送信成功, 1 NoSuchProviderException, 2 MessagingException, 3 UnsupportedEncodingException
	 */
	public static int sendMailWithFile(String _to[], String _subject, String _text, String _files[],
			String _fromAddress, String _fromName){
		// ssl switches every property key too: with ssl and auth both true, the keys become
		// mail.smtps.auth=true and mail.smtps.starttls.enable.
		String protocol = ssl ? "smtps" : "smtp";
		Properties props = new Properties();
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		props.put("mail." + protocol + ".starttls.enable", String.valueOf(startTLS));
		Session session = Session.getInstance(props);
		
		try {
			// POP before SMTP
			if(popUse){
				// The store is opened only so the POP login happens before SMTP. A rejected login
				// throws MessagingException, which returns 2 before any SMTP connection is made.
				Store store = session.getStore("pop3");
				store.connect(popServer, popPort, popUser, popPassword);
				store.close();
			}
			
			MimeMessage msg = new MimeMessage(session);
			// Only this charset-taking constructor can raise UnsupportedEncodingException, which
			// returns 3.
			msg.setFrom(new InternetAddress(_fromAddress, _fromName, "UTF-8"));
			for(int i = 0 ; i < _to.length ; i++)
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(_to[i]));
			msg.setSubject(_subject, "UTF-8");
			msg.setSentDate(new Date());
			
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(_text, "UTF-8");
			multipart.addBodyPart(body);
			for(int i = 0 ; i < _files.length ; i++){
				MimeBodyPart attach = new MimeBodyPart();
				attach.setDataHandler(new DataHandler(new FileDataSource(_files[i])));
				// The attachment is named by the last path component only, so "out/Graph.jpg" is
				// shown as "Graph.jpg".
				attach.setFileName(new File(_files[i]).getName());
				multipart.addBodyPart(attach);
			}
			msg.setContent(multipart);
			
			Transport transport = session.getTransport(protocol);
			// JavaMail authenticates whenever a user and password are given, so they go only with AUTH
			transport.connect(smtpServer, smtpPort, auth ? user : null, auth ? password : null);
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return 1;
		} catch (MessagingException e) {
			e.printStackTrace();
			return 2;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 3;
		}
		return 0;
	}
}
