/*
 * Sends an action message over SSL sockets to TFA hosts and returns a status string. The two
 * shorter entry points wrap one node in a list, or take every host TFA knows, and then call the
 * list version. That version checks the list and builds one message. For each host other than the
 * local one, it opens a socket on the configured port and writes the message. It echoes output
 * lines to the caller's writer when asked, and stops reading at the first status line.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;

public class RemoteUtil
{
  /**
   * The single node goes through the same list checks. Passing "all" targets every TFA host.
   */
  public static String performActionsInNode(String clientCommand,
                                            PrintWriter writer,
                                            String action,
                                            String statusPrefix,
                                            String otherStatusPrefix,
                                            boolean echo,
                                            String node)
  {
    return performActionsInRemoteNodes(clientCommand, writer, action, statusPrefix, otherStatusPrefix, echo, Arrays.asList(node));
  }
  
  public static String performActionsInRemoteNodes(String clientCommand,
                                                   PrintWriter writer,
                                                   String action,
                                                   String statusPrefix,
                                                   String otherStatusPrefix,
                                                   boolean echo)
  {
    return performActionsInRemoteNodes(clientCommand, writer, action, statusPrefix, otherStatusPrefix, echo, TFAHost.getHostsInTFA());
  }
  
  /**
   * Sends the action to each of the given remote hosts ("all" for every host in TFA)
   * and returns the last status received ("FAILED" for a host that is unknown, unreachable or
   * fails on I/O).
   */
  public static String performActionsInRemoteNodes(String clientCommand,
                                                   PrintWriter writer,
                                                   String action,
                                                   String statusPrefix,
                                                   String otherStatusPrefix,
                                                   boolean echo, List<String> remoteHostList)
  {
    String myHostName = null;
    String hostName = null;
    myHostName = new Host().getHostname().trim();
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    SSLSocket serviceSocket = null;
    BufferedReader syncReader = null;
    String returnString = "SUCCESS";
    List<String> configHosts = TFAHost.getHostsInTFA();
    Set<String> uniqueHosts = new HashSet<String>(remoteHostList);
    // Rejects the list before any connection when a name repeats or when "all" is combined with
    // other names, so ["n1","n1"] and ["all","n1"] both return FAILED here. The set lookup for
    // "all" is case-sensitive.
    if(remoteHostList != null && ((null!=remoteHostList && uniqueHosts.size() < remoteHostList.size()) || ((uniqueHosts.contains("all") && remoteHostList.size() > 1) || (uniqueHosts.contains("all") && !(remoteHostList.get(0).equalsIgnoreCase("all"))))))
    {
      returnString = "FAILED";
      return returnString;
    }
    try
    {
      // Every named host must be in the TFA host list. One unknown name fails the whole call
      // before any host is contacted.
      if(!uniqueHosts.contains("all"))
      {
        for(String node: remoteHostList)
        {
          if(!configHosts.contains(node))
          {
            throw new UnknownHostException("RemoteUtil : Don't know about host: " + node);
          }
        }
      }
      else
      {
        remoteHostList = configHosts;
      }
      String msg = "";
      if(clientCommand != null)
      {
        // The action is trimmed but the command is not. For local host n1, action " start " and
        // command x, the message is "n1:start:x".
        msg = myHostName + ":" + action.trim() + ":" + clientCommand;
      }
      else
      {
        msg = myHostName + ":" + action.trim();
      }
      Iterator<String> itr = remoteHostList.iterator();
      while(itr.hasNext())
      {
        hostName = itr.next();
        // The local host is skipped, compared ignoring case, so a list naming only the local host
        // sends nothing and returns SUCCESS.
        if (!(hostName.equalsIgnoreCase(myHostName)))
        {
          int statusCount = 0;
          Output.printTrace("Making Socket connection to :" + hostName,
                            3);
          serviceSocket = SocketManager.getSecureSocketConnection(hostName.trim(), 
                                                                  Global.getSocketPort(), 
                                                                  trustStore, 
                                                                  trustStorePassword);
          // An unreachable host is reported to the writer and fails. The remaining hosts are
          // still tried.
          if(serviceSocket == null)
          {
            writer.println("RemoteUtil : Connection refused!" + hostName);
            returnString = "FAILED";
            continue;
          }

          // An I/O error fails this host only; the remaining hosts are still tried.
          try
          {
            // Autoflush makes println send the message at once, before the reply is read.
            PrintWriter out = new PrintWriter(serviceSocket.getOutputStream(),
                                              true);
            out.println(msg);
            syncReader = new BufferedReader(new InputStreamReader(serviceSocket.getInputStream()));
            String syncMessage = "";
            while (true)
            {
              // If the stream ends before a status line, returnString keeps its earlier value.
              // That is SUCCESS unless an earlier host failed.
              syncMessage = syncReader.readLine();
              if ((syncMessage != null))
              {
                // "DONE", or a line starting with either status prefix, is this host's status. Both
                // status prefixes must be non-null. Each host's status overwrites the previous one,
                // so the last host's status is returned.
                if (syncMessage.equals("DONE") ||
                    (syncMessage.startsWith(statusPrefix.trim())) ||
                    (syncMessage.startsWith(otherStatusPrefix.trim())))
                {
                  Output.printTrace("RemoteUtil: Status from " + hostName + " : " + syncMessage, 3);
                  returnString = syncMessage;
                  statusCount++;
                }
                else if(echo)
                {
                  writer.println(syncMessage);
                }
              }
              // Stop at end of stream or once the status line arrived
              if (syncMessage == null || statusCount == 1)
              {
                break;
              }
            }
            // Closed for each host here. The finally block only closes a reader that an exception
            // left open.
            syncReader.close();
            syncReader = null;
            if (!serviceSocket.isClosed())
            {
              serviceSocket.close();
            }
          }
          catch (IOException e)
          {
            Output.printTrace("RemoteUtil : Couldn't get I/O for the connection to Host : " + hostName,
                              1);
            returnString = "FAILED";
            serviceSocket.close();
          }
        }
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace(e.getMessage(), 1);
      returnString = "FAILED";
    }
    catch (IOException e)
    {
      Output.printTrace("RemoteUtil : Couldn't get I/O for the connection to Host : " + hostName,
                        1);
      Output.print("RemoteUtil : IOException in performActionsInRemoteNodes" );
      returnString = "FAILED";
    }
    finally
    {
      try
      {
        if(null!=syncReader)
          syncReader.close();
      }
      catch(Exception e)
      {
        Output.print("RemoteUtil : Exception in performActionsInRemoteNodes while closing resources: "+e.getMessage());
      }
    }
    // SUCCESS when no host was contacted, or when every contact ended without a status line.
    return returnString;
  }
}
