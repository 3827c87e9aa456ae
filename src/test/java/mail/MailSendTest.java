/*
 * Runs a local SMTP and POP3 mail server on free ports for each test. The tests check the
 * calculation's mailing to every REPORT address, the POP-before-SMTP order, and the status code
 * for a dead server. Because MailSend's settings are static, each test sets its own before
 * sending.
 */
package mail;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;

import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import quadano.GaussNewtonCalculation;
import quadano.GaussNewtonCalculationTest;

class MailSendTest {

	GreenMail greenMail;
	
	@BeforeEach
	void start() {
		greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		greenMail.start();
	}
	
	@AfterEach
	void stop() throws Exception {
		greenMail.stop();
		// The first test writes Mail.xml into the working directory, and it is deleted here so it
		// cannot affect other runs.
		Files.deleteIfExists(Path.of("Mail.xml"));
	}
	
	@Test
	void calculationMailsReportAndGraphToEveryReportAddress() throws Exception {
		Files.writeString(Path.of("Mail.xml"), "<MAIL><SENDER address=\"co2@localhost\" nickname=\"換気測定\"/>"
				+ "<REPORT address=\"a@one.test\"/><REPORT address=\"b@two.test\"/>"
				+ "<SMTP server=\"127.0.0.1\" port=\"" + greenMail.getSmtp().getPort() + "\" ssl=\"0\" auth=\"0\" starttls=\"0\" user=\"\" password=\"\"/>"
				+ "<POP use=\"0\" server=\"\" port=\"0\" user=\"\" password=\"\"/></MAIL>");
		long start = new GregorianCalendar(2026, 0, 16, 6, 0).getTimeInMillis();
		new GaussNewtonCalculation(GaussNewtonCalculationTest.samples(), GaussNewtonCalculationTest.param(), start, true).calculation();
		
		// the mail goes out on a thread of its own
		for (int i = 0; i < 150 && greenMail.getReceivedMessages().length < 2; i++)
			Thread.sleep(100);
		assertEquals(2, greenMail.getReceivedMessages().length);
		for (String address : new String[]{"a@one.test", "b@two.test"}) {
			List<StoredMessage> mails = greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessages();
			assertEquals(1, mails.size());
			MimeMultipart content = (MimeMultipart) mails.get(0).getMimeMessage().getContent();
			// The 13 comes from GaussNewtonCalculationTest.samples(). Month 0 in GregorianCalendar
			// is January, so the attachment is named with the date 2026_01_16.
			assertTrue(((String) content.getBodyPart(0).getContent()).contains("データ数　：　13"));
			assertEquals("Graph_2026_01_16.jpg", content.getBodyPart(1).getFileName());
		}
	}
	
	int send() {
		return MailSend.sendMailWithFile(new String[]{"c@three.test"}, "subject", "text", new String[0], "co2@localhost", "co2");
	}
	
	@Test
	void popBeforeSmtpLogsInFirst() {
		greenMail.setUser("pop@localhost", "pop", "secret");
		int smtp = greenMail.getSmtp().getPort(), pop = greenMail.getPop3().getPort();
		// With the wrong POP password the login fails first, so the call returns 2 and nothing
		// reaches SMTP.
		MailSend.setMailSendParameter("127.0.0.1", smtp, false, false, "", "", true, pop, "127.0.0.1", "pop", "wrong", false);
		assertEquals(2, send());
		assertEquals(0, greenMail.getReceivedMessages().length);
		MailSend.setMailSendParameter("127.0.0.1", smtp, false, false, "", "", true, pop, "127.0.0.1", "pop", "secret", false);
		assertEquals(0, send());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
	
	@Test
	void closedPortGives2() throws Exception {
		int port;
		// The port is bound and then released, leaving nothing listening there, so the SMTP
		// connect fails with MessagingException.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MailSend.setMailSendParameter("127.0.0.1", port, false, false, "", "", false, 0, "", "", "", false);
		assertEquals(2, send());
	}
}
