/*
 * Sends one mail per thread by piping the headers and body to the sendmail binary; the caller
 * constructs a Notification and calls start. The result goes to the daemon log, along with
 * sendmail's exit code and output when it fails. An I/O error or an interrupt is reported on the
 * console and in the log through Output.
 */
package oracle.rat.tfa.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * A mail, sent in its own thread through the local sendmail command: the config key sendmail
 * names it, else `sendmail` is looked up on the PATH. The message, with its From, To and Subject
 * headers, goes to `sendmail -t -oi` on its standard input.
 */
public class Notification extends Thread {

	private String from;
	private String to;
	private String subject;
	private String body;

	/**
	 * A mail from the sender to the address; cc and bcc, which the callers leave null, are not
	 * written.
	 */
	public Notification(String from, String to, String cc, String bcc, String subject, String body) {
		super("Notification");
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	@Override
	public void run() {
		String sendmail = Global.get("sendmail") == null ? "sendmail" : Global.get("sendmail");
		String message = "From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
		try {
			Process process = new ProcessBuilder(sendmail, "-t", "-oi").redirectErrorStream(true).start();
			// Closing the stream marks the end of the message, so sendmail can finish before its
			// output is read below.
			try (OutputStream in = process.getOutputStream()) {
				in.write(message.getBytes("UTF-8"));
			}
			// redirectErrorStream merges sendmail's errors into this stream, so a failed run logs
			// sendmail's own diagnostics.
			String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
			int rc = process.waitFor();
			LogFile.writeLog(rc == 0 ? "Mail sent to " + to + ": " + subject
					: "Mail to " + to + " failed with exit code " + rc + ": " + output);
		} catch (IOException | InterruptedException e) {
			Output.print("Could not send the mail to " + to + ": " + e.getMessage());
		}
	}
}
