/*
 * Listens for controller connections and keeps a single active client. run accepts a socket and
 * closes it unless its remote address text contains GlobalConfig.privateClientIp. It then removes
 * every existing client, hands a new JCChargePoint to the shared AutoNetThread, starts a YKCClient
 * for the socket and records it in clientSocketList. removeNotUseClient drops clients whose socket
 * is gone or whose heartbeat is older than five minutes. An IOException other than the accept
 * timeout closes the listening socket and ends the thread.
 */
package eu.brarerix.ocpp.test;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YKCServer extends Thread {
    private Thread t;
    private String threadName;
    public YKCClient ykcClient;
    private static final Logger logger = LoggerFactory.getLogger(YKCServer.class);
    private ServerSocket serverSocket;
    private AutoNetThread1 autoNetThread;
    private AutoNetThread netswitchThread;
    public List<YKCClient> clientSocketList = new ArrayList<YKCClient>();

    public YKCServer(int port) throws IOException {
        // Backlog of 50; an empty privateServerIp passes a null address, which binds to all local
        // interfaces.
        serverSocket = new ServerSocket(port, 50, GlobalConfig.privateServerIp.isEmpty() ? null : Inet4Address.getByName(GlobalConfig.privateServerIp));

        // accept returns every 10 s with SocketTimeoutException, which run ignores, so the loop
        // keeps waiting.
        serverSocket.setSoTimeout(10000);

        //set ykc server thread name;
        this.setName("PrivateServer");
        threadName = "PrivateServer";

        if(!serverSocket.isClosed()) {
            logger.debug("YKC Server: Open Success!!!" + port);
        } else {
            logger.debug("YKC Server: Open Failed!!!" + port);
        }

    }

    /**
     * Runs this object on a separate thread named threadName instead of starting itself; later
     * calls do nothing once that thread exists.
     */
    public void start() {
        if (t == null) {
            t = new Thread(this, threadName);
            t.start();
        }
    }


    public void removeNotUseClient() {
        // Walks backwards so that removing element i leaves the indexes still to be visited
        // unchanged.
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient client = (YKCClient) clientSocketList.toArray()[i];
            if (client != null && (client.socket == null || client.socket.isClosed() || System.currentTimeMillis() - client.HeartTime > 1000 * 60 * 5)) {
                // A client whose HeartTime was never set gets two stale passes of grace: the
                // counter goes 0, 1, 2 and the client is removed on the third pass.
                if(client.HeartTime == 0 && client.heartTimeIsZeroCount < 2){
                    client.heartTimeIsZeroCount++;
                } else {
                    // Shuts the charge point down before the client connection is closed and its
                    // entry dropped.
                    client.chargePoint.disconnect();
                    client.chargePoint.doStop();
                    client.chargePoint.disconnect();
                    if(client != null) client.close();
                    clientSocketList.remove(client);
                    logger.debug("YKC Server: removeNotUseClient. size=" + clientSocketList.size());
                }
            }
        }
    }

    public void removeAllClient() {
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient client = (YKCClient) clientSocketList.toArray()[i];
            client.chargePoint.disconnect();
            client.chargePoint.doStop();

            if(client != null) client.close();
            clientSocketList.remove(client);
            logger.debug("YKC Server: removeAllClient. size=" + clientSocketList.size());
        }
    }

    public void run() {
        logger.debug("YKC Server: Waiting for remote connection, the port number is:" + serverSocket.getLocalPort() + "...");

        while(true) {
            try {
                Socket socket = serverSocket.accept();
                // The text tested below is the "/host:port" form of the remote address, and the
                // check is a substring match.
                String address = socket.getRemoteSocketAddress().toString();
                if(!address.contains(GlobalConfig.privateClientIp)) {
                    logger.debug("YKC Server: Illegal connection has been blocked " + address);
                    socket.close();
                    continue;
                }

                logger.debug("YKc Server: New Jc6511 connection host address " + address);
                JCChargePoint jcChargePoint = new JCChargePoint();
                try {
                    // Every accepted connection replaces all earlier ones; a failure while
                    // removing them is printed and the new client is still set up.
                    removeAllClient();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only one AutoNetThread exists for the server's life; later connections just
                // point it at the new charge point.
                if (netswitchThread == null) {
                    netswitchThread = new AutoNetThread(jcChargePoint);
                    netswitchThread.start();
                } else
                    netswitchThread.setChargePoint(jcChargePoint);
                YKCClient ykcClient = new YKCClient(socket, socket.getRemoteSocketAddress().toString(), this, jcChargePoint);
                ykcClient.start();

                clientSocketList.add(ykcClient);
                logger.debug("YKC Server: addNewClient. size=" + clientSocketList.size());
                // In this test mode the server thread sleeps forever after the first client, so no
                // further connections are accepted.
                if(GlobalConfig.no6511Test) {
                    while (true) {
                        Thread.sleep(5000);
                    }
                }

            } catch (SocketTimeoutException s) {
            } catch (IOException e) {
                // Any other I/O error ends the accept loop for good.
                logger.debug(e.toString());
                logger.debug("YKC Server: exit!");
                try { serverSocket.close(); } catch (IOException ex) { }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
