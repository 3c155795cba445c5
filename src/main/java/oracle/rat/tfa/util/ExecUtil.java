/*
 * Runs an external command and returns its standard output, with each line ending in "\n", or an
 * empty string when starting or waiting fails. Within one per-call thread pool, one task reads
 * stdout, a nested task drains stderr, and a watcher task waits for exit. The watcher escalates
 * from destroy to destroyForcibly when the timeout passes. The caller blocks on the watcher first
 * and then on the stdout reader, so the call lasts about as long as the process or its timeout
 * plus up to six seconds.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecUtil {
	
	
	/**
	 * Runs as the daemon owner, so the su branch below is never taken from this overload.
	 */
	public static String execCommand(String cmd, long timeout, TimeUnit timeUnit)
	{
		return execCommand(Properties.daemonOwner,cmd, timeout, timeUnit);
	}
	
	public static String execCommand(String user, String cmd, long timeout, TimeUnit timeUnit)
	{
		Process process= null;
		// A cached pool starts a new thread for each task that finds no idle one. This lets the
		// stderr task submitted from inside the stdout task run alongside it, instead of waiting
		// behind it.
		ExecutorService service = Executors.newCachedThreadPool();
		String retval = "";
		try
		{
			// Only a root daemon switches users. "su -c" hands cmd to a shell, while
			// Runtime.exec(String) splits cmd on whitespace with no shell, so quotes and pipes
			// behave differently on the two paths.
			if(Properties.daemonOwner.equals("root") && (!user.equals("root")))
			{
				Output.printTrace("Running Command: su "+ user + " -c "+cmd,3);
				process = new ProcessBuilder( "su", user, "-c", cmd ).start();
			}
			else
			{
				Output.printTrace("Running Command: "+cmd,3);
				process =Runtime.getRuntime().exec(cmd);
			}
			final Process finalProcess = process;
			// Reads stdout while another task drains stderr, so neither pipe fills and blocks the
			// process. Stderr is traced but never returned.
			final Future<String> future = service.submit(new Callable<String>()
			{
				@Override
				public String call() throws Exception {
					BufferedReader stdinput=null,errinput=null;
					String line = null ;
					String stdout = "";
					String stderr = "";
					try
					{
						stdinput = new BufferedReader(new InputStreamReader(finalProcess.getInputStream()));
						errinput = new BufferedReader(new InputStreamReader(finalProcess.getErrorStream()));
						final BufferedReader errreader = errinput;
						final Future<String> errfuture = service.submit(() -> {
							String errline, errout = "";
							while ((errline = errreader.readLine()) != null)
							{
								errout += errline + "\n" ;
							}
							return errout;
						});
						while ((line = stdinput.readLine()) != null)
						{
							Output.printTrace("ExecUtil, line : "+line, 3);
							stdout += line + "\n" ;
						}
						// Stderr is awaited only after stdout reaches end of stream. Its text is
						// traced and then dropped.
						stderr = errfuture.get();
						Output.printTrace("ExecUtil, stdout content : "+stdout, 3);
						Output.printTrace("ExecUtil, stderr content : "+stderr, 3);
					}
					catch(final IOException e) {
						Output.printTrace("Caught Exception in IOException when executing Command "+ cmd, 3);
					}
					return stdout ;
				}
			});
			// The get() makes the caller wait until the process has exited or the escalation
			// finishes: up to the timeout, then three seconds after destroy, then three more after
			// destroyForcibly.
			service.submit(() -> {
				try {
					Output.printTrace("ExecUtil Waiting for process to exit ...", 3);
					if (finalProcess.waitFor(timeout, timeUnit)) {
						Output.printTrace("ExecUtil Process exited with: " + finalProcess.exitValue(), 3);
					} else {
						Output.printTrace("ExecUtil Process has not exited ... destroying", 3);
						finalProcess.destroy();
						if (finalProcess.waitFor(3, TimeUnit.SECONDS)) {
							Output.printTrace("ExecUtil Destruction exit code: " + finalProcess.exitValue(), 3);
						} else {
							Output.printTrace("ExecUtil Attempting forcible destruction ...", 3);
							finalProcess.destroyForcibly();
							if (finalProcess.waitFor(3, TimeUnit.SECONDS)) {
								Output.printTrace("ExecUtil Process forcibly destroyed ... exit code: " + finalProcess.exitValue(), 3);
							}
						}
					}
				} catch (InterruptedException ignored) {

				}
			}).get();
			// If the stdout task failed or the wait was interrupted, the exception lands in the
			// outer catch and retval stays "".
			retval = future.get();
			service.shutdown();
		}
		catch(final IOException e) {
			Output.printTrace("Caught Exception in IOException when executing Command "+ cmd, 3);
		}
		catch(final Exception e) {
			Output.printTrace("Caught Exception in"+  Thread.currentThread().getName()+ " when executing Command "+ cmd, 3);
		}
		Output.printTrace("ExecUtil retval : " + retval, 3);
		return retval;
	}

}
