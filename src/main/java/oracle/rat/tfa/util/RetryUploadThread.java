package oracle.rat.tfa.util;

/**
 * Thread to do retryupload in background
 */
public class RetryUploadThread extends Thread
{

  private boolean stopThread = false;

  public void run()
  {
    Thread.currentThread().setName("RetryUploadThread");
    while (!stopThread)
    {
      Output.printTrace("RetryUploadThread Started...", 3);
      try
      {
        UploadCollection.retryUpload();
        synchronized(this)
        {
          // Waits 30 minutes (1,800,000 ms) between retries, unless stopThread already ran during
          // the retry. stopThread's notifyAll wakes it early so the loop sees the flag.
          if (!stopThread)
            this.wait(1800000L);
        }
      }
      catch (InterruptedException e)
      {
        // Thread was interrupted: stop the thread.
        stopThread = true;
      }
      catch(Exception e)
      {
         Output.printTrace("Exception in RetryUploadThread : "+e.getMessage(),1);
         e.printStackTrace();
      }
    }
  }

  /**
   * Synchronized so that notifyAll holds the monitor the run loop waits on.
   */
  public synchronized void stopThread()
  {
    stopThread = true;
    this.notifyAll();
  }
}
