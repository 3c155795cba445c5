/*
 * Runs a TLS listener thread. It loads a JKS key store, builds key and trust managers from that
 * same store, and binds an SSLServerSocket that requires client certificates. It then accepts
 * connections until stopped, handing each accepted socket to a new MessageHandler thread. The bind
 * address and port come from Properties; in loopback mode the OS assigns the port, which is then
 * published to Global, Properties and the port files. Another thread stops the loop through
 * stopThread, whose flag is rechecked at least every five seconds because accept times out.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;

/**
 * This is the main class responsible to listen on the socket infinitely for new remote clients
 * Once that's is done, it handles requests to the client by delegating responsibility to MessageHandler
 */
public class ConnectionAcceptor extends Thread {
    /**
     * Read by the accept loop before each accept and cleared by stopThread, an interrupt or a
     * ThreadInterruptedException; it is volatile so a write from another thread is seen without
     * run taking the lock.
     */
    private volatile boolean listening = true;

    public ConnectionAcceptor() {
    }

    /**
     * Only clears the flag, so run notices it once the current accept returns or times out, and
     * shutdown can lag by up to the 5000 ms socket timeout.
     */
    public synchronized void stopThread() {
        listening = false;
    }

    public void run() {
        SSLServerSocket serverSocket = null;
        String keyStore = Properties.keyStore;
        // The trust store password opens the key store file, while the key store password unlocks
        // its private keys in kmf.init.
        char[] pass = Properties.serverTrustStorePassword.toCharArray();
        char[] password = Properties.serverKeyStorePassword.toCharArray();

        // These system properties apply to the whole JVM, and UploadCollection clears the trust
        // store ones, so context.init below is given trust managers of the key store itself.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", Properties.serverTrustStorePassword);
        System.setProperty("javax.net.ssl.keyStorePassword", Properties.serverKeyStorePassword);
        System.setProperty("https.protocols", "TLSv1.2");

        Output.printTrace("Connection Acceptor Thread started", 3);
        Output.printTrace("Setting port in ConnectionAcceptor " + Properties.getSocketPort(), 3);

        // parseInt sits outside the try, so a non-numeric port ends this thread with an uncaught
        // NumberFormatException; -1 is the value meaning no free port was found.
        int portNumber = Integer.parseInt(Properties.getSocketPort());

        if (portNumber == -1) {
            Output.print("Could not find a free port to run TFA");
            return;
        }

        // Published before binding; in loopback mode it is overwritten with the port the OS
        // assigns.
        Global.setSocketPort(portNumber);

        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream readStream = new FileInputStream(keyStore);

            ks.load(readStream, pass);

            // Both dates are read from the store just loaded, before any socket exists.
            Properties.serverCertExpDate = Security.getCertExpDate(ks);
            Properties.serverCertValidFrom = Security.getCertValidFrom(ks);

            String osName = Properties.platform;
            Output.printTrace("OS Name : " + osName, 3);
            // A null factory means the platform has no key manager support, so the thread ends
            // without listening.
            KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();
            if (kmf == null) {
                Output.print("Platform " + osName + " is not supported.");
                return;
            }
            
            kmf.init(ks, password);

            // A protocol already set in Global wins. Otherwise it is chosen from at most the first
            // three characters of java.version, e.g. "1.8.0_291" gives "1.8" and "17" gives "17",
            // which are at least 1.7, so TLSv1.2.
            if (Global.protocol == null) {
                String javaVersion = System.getProperty("java.version");
                javaVersion = javaVersion.substring(0, Math.min(3, javaVersion.length()));
                // A version such as "11.0.2" is cut to "11.", which Double still parses as 11.0.
                if (new Double(javaVersion) >= 1.7)
                    Global.protocol = "TLSv1.2";
                else
                    Global.protocol = "TLS";
            }
            Output.printTrace("Restricted Protocols : " + Global.restrictedProtocols, 3);
            Output.printTrace("SSLContext Protocol : " + Global.protocol, 3);

            SSLContext context = SSLContext.getInstance(Global.protocol);
            // Trust comes from the same key store, so with client authentication required below, a
            // client completes the handshake only if its certificate chains to an entry in that
            // store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLServerSocketFactory factory = context.getServerSocketFactory();

            Host host = new Host();
            String localHost = host.getHostname().trim();
            Output.printTrace("Local Host : " + localHost, 3);
            String atpBackupHost = localHost;

            // The ATP backup name is kept only if DNS resolves it. On UnknownHostException the
            // code falls back to the plain host name, and if that also fails to resolve, the outer
            // IOException handler exits the JVM.
            try {
                if (Properties.envType != null && Properties.envType.equals("ATP")) {
                    atpBackupHost = localHost + "-backup";
                    LogFile.writeLog("ATP Backup Network IP : " + InetAddress.getByName(atpBackupHost));
                    Output.print("ATP Backup Network Host : " + atpBackupHost);
                }
            } catch (UnknownHostException e) {
                atpBackupHost = localHost;
                LogFile.writeLog("Backup ATP Network Not Found Using Network IP : " + InetAddress.getByName(atpBackupHost));
                Output.print("ATP Network Host : " + atpBackupHost);
            }

            // With publicIp, Windows binds all interfaces on the configured port with the default
            // backlog, and other platforms bind only the chosen host address with a backlog of 5;
            // otherwise the socket binds loopback on port 0.
            if (Properties.publicIp) {
                if (Properties.isWindows())
                    serverSocket = (SSLServerSocket) factory.createServerSocket(portNumber);
                else
                    serverSocket = (SSLServerSocket) factory.createServerSocket(portNumber, 5, InetAddress.getByName(atpBackupHost));
            } else {
                Output.print("Starting Connection Acceptor on LoopBack Address localhost/127.0.0.1");
                serverSocket = (SSLServerSocket) factory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
                // Port 0 lets the OS pick a free port, so the real number is read back and written
                // to the port file, Global and Properties.
                portNumber = serverSocket.getLocalPort();
                Properties.getInstance().writePortToFile(portNumber);

                Global.setSocketPort(portNumber);
                Properties.setSocketPort(Integer.toString(portNumber));

                // A missing mapping starts empty, and an entry for the same host name is replaced,
                // so the map records only the newest port for this host.
                Map<String, Integer> portMapping = Global.getPortMapping();
                if (portMapping == null) {
                    portMapping = new HashMap<String, Integer>();
                }

                portMapping.put(localHost, portNumber);
                Properties.writePortMappingToFile(portMapping);
                Global.setPortMapping(portMapping);
            }

            // The 5000 ms timeout makes accept throw SocketTimeoutException, so the loop can
            // recheck listening and the interrupt flag.
            serverSocket.setSoTimeout(5000);
            serverSocket.setNeedClientAuth(true);

            String[] enabledProtocols = serverSocket.getEnabledProtocols();

            // Keeps the enabled protocols not found in Global.restrictedProtocols; e.g. with
            // TLSv1.1 and TLSv1.2 enabled and TLSv1.1 restricted, only TLSv1.2 is left for both
            // the socket and Global.availableProtocols.
            Set<String> allowedProtocols = new HashSet<String>();
            for (int j = 0; j < enabledProtocols.length; j++) {
                if (!Global.restrictedProtocols.contains(enabledProtocols[j]))
                    allowedProtocols.add(enabledProtocols[j]);
            }
            Output.print("EnabledProtocol : " + allowedProtocols);

            serverSocket.setEnabledProtocols(allowedProtocols.toArray(new String[0]));
            Global.availableProtocols = new ArrayList<String>(allowedProtocols);
            
            Output.print("Inet Address : " + serverSocket.getInetAddress());
            Output.print("Port : " + serverSocket.getLocalPort());


            Output.printTrace("Supported Cipher Suites :", 3);
            String[] choices = serverSocket.getSupportedCipherSuites();
            // isSupported becomes true only on an exact, case-sensitive match with the configured
            // suite, while every supported suite is traced at level 3.
            boolean isSupported = false;
            for (String choice : choices) {
                Output.printTrace(choice, 3);
                if (choice.equals(Properties.cipherSuite)) {
                    Output.print(Properties.cipherSuite + " is supported Cipher Suite");
                    isSupported = true;
                }
            }
            
            //Force certificate reload so that latest certificate can be loaded on socket initialization.
            Properties.setKeystoresUpdated(true);
            
            // Exactly one suite is enabled. If the default suite is not supported either,
            // setEnabledCipherSuites throws IllegalArgumentException, which reaches the Throwable
            // handler and triggers a restart.
            if (isSupported) {
                serverSocket.setEnabledCipherSuites(new String[]{Properties.cipherSuite});
            } else {
                serverSocket.setEnabledCipherSuites(new String[]{Properties.defaultCipherSuite});
            }
            for (String cipherSuite : serverSocket.getEnabledCipherSuites()) {
                Output.print("Cipher Suite Enabled : " + cipherSuite);
            }
            // Holds the most recently accepted socket so the shutdown and OutOfMemoryError paths
            // have one to close.
            SSLSocket socket = null;
            while (listening) {
                try {
                    socket = (SSLSocket) serverSocket.accept();
                    if (null != socket) {
                        // Server certificate validity is rechecked on every connection. WARNING is
                        // only logged, but FAIL closes that connection without starting a handler.
                        String validityStatus = Properties.getCertValidityStatus("server");
                        if (validityStatus.startsWith("WARNING - Certificate")) {
                            Output.printTrace(validityStatus, 3);
                        } else if (validityStatus.startsWith("FAIL - Certificate")) {
                            Output.printTrace(validityStatus, 1);
                            socket.close();
                            continue;
                        }

                        (new Thread(new MessageHandler(socket))).start();
                    }
                } catch (SocketTimeoutException e) {
                    Output.printTrace("SocketTimeoutException while listening", 2);
                } catch (ThreadInterruptedException tie) {
                    Output.print("ThreadInterruptedException while listening");
                    listening = false;
                } catch (Exception e) {
                    Output.print("Exception while listening");
                    e.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }

                    if (!serverSocket.isClosed()) {
                        serverSocket.close();
                    }
                    // close sockets and re-throw
                    throw oome;
                }

                // Thread.interrupted also clears the interrupt flag; an interrupt ends the loop
                // after the current iteration.
                if (Thread.interrupted()) {
                    Output.printTrace("ConnectionAcceptor is Interrupted", 2);
                    listening = false;
                }
            }
            
            Output.print("Received Message to shutdown");

            //Close the socket.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Output.printTrace("Could not listen on port : " + portNumber, 1);
            System.exit(-1);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Properties.restartTFA();
                Thread.sleep(30000);
            } catch (InterruptedException e) {
            } catch (Throwable t1) {
                System.exit(-1);

            }
        }
    }

    /**
     * Logs the socket's class, address, port, client-auth settings and client mode at trace level
     * 4.
     */
    private static void printServerSocketInfo(SSLServerSocket s) {

        Output.printTrace("Server socket class: " + s.getClass(), 4);

        Output.printTrace("   Socker address = " + s.getInetAddress().toString(), 4);
        Output.printTrace("   Socker port = " + s.getLocalPort(), 4);
        Output.printTrace("   Need client authentication = " + s.getNeedClientAuth(), 4);
        Output.printTrace("   Want client authentication = " + s.getWantClientAuth(), 4);
        Output.printTrace("   Use client mode = " + s.getUseClientMode(), 4);

    }
}
