/*
 * Listens on a TCP port for charge point connections and hands each accepted socket to a YKCClient
 * paired with a new JSON JCChargePoint. start runs the accept loop on a separate named thread, and
 * accept times out every 10 seconds so the loop keeps polling. Each new connection first stops and
 * drops every existing client, so clientSocketList normally holds only the newest one. An
 * IOException from accept closes the server socket and ends the loop.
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

/**
 * 封装用户线程
 */
public class YKCServer extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(YKCServer.class);
    private Thread t;
    private String threadName;
    private ServerSocket serverSocket; // 监听请求

    /**
     * Shared state: run adds to it, while removeNotUseClient and removeAllClient shrink it.
     */
    public List<YKCClient> clientSocketList = new ArrayList<>();

    public YKCServer(int port) throws IOException {

        // An empty privateServerIp binds on all local interfaces; otherwise the socket binds only
        // to that IPv4 address, with a backlog of 50 pending connections.
        if (GlobalConfig.privateServerIp.isEmpty())
        {
            serverSocket = new ServerSocket(port);
        }else{
            serverSocket = new ServerSocket(port,50, Inet4Address.getByName(GlobalConfig.privateServerIp));
        }
        // Makes accept throw SocketTimeoutException every 10 seconds, which run catches to loop
        // again.
        serverSocket.setSoTimeout(10000); // 设置超时时间为 10 秒
        this.setName("PrivateServer");
        threadName = "PrivateServer";
        if (!serverSocket.isClosed()) {
            logger.debug("YKC Server: Open Success!!!" + port);
        } else {
            logger.debug("YKC Server: Open Failed!!!" + port);
        }
    }

    /**
     * Overrides Thread.start to run this object's run on a new Thread named PrivateServer; because
     * t is set, a second call does nothing.
     */
    public void start() {
        if (t == null) {
            t = new Thread(this, threadName);
            t.start();
        }
    }

    public void removeNotUseClient() {
        // Walks from the end so that removing an element does not shift the indices still to be
        // visited.
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient client = (YKCClient) clientSocketList.toArray()[i];
            if (client != null) {
                // A client is stale when its socket is null or closed, or when HeartTime is more
                // than 300000 ms old; for example, a heartbeat 301 seconds ago qualifies.
                if ((null == client.socket || client.socket.isClosed()) || (System.currentTimeMillis() - client.HeartTime  > 300000 )) {
                    client.chargePoint.disconnect();
                    client.chargePoint.doStop();
                    client.chargePoint.disconnect();
                    // 把socket断开
                    if (client != null){
                        client.close();
                    }

                    clientSocketList.remove(client);
                    logger.debug("YKC Server: removeNotUseClient. size=" + clientSocketList.size());
                }
            }

        }
    }

    public void removeAllClient() {
        // Stops, closes and removes every client, last to first, leaving the list empty.
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient client = (YKCClient) clientSocketList.toArray()[i];
            client.chargePoint.disconnect();
            client.chargePoint.doStop();
            // 把socket断开
            if (client != null){
                client.close();
            }

            clientSocketList.remove(client);
            logger.debug("YKC Server: removeNotUseClient. size=" + clientSocketList.size());
        }
    }

    public void run() {
            logger.debug("YKC Server: Waiting for remote connection, the port number is:" + serverSocket.getLocalPort() + "...");
            while (true) {
                JCChargePoint jcChargePoint = null;
                try {
                    // A fresh charge point is built before each accept; when accept times out, it
                    // is dropped unused.
                    jcChargePoint = new JCChargePoint(FakeChargePoint.clientType.JSON);
                    Socket socket = serverSocket.accept();

                    String address = socket.getRemoteSocketAddress().toString();
                    logger.debug("YKC Server: New JC6511 connection host address " + address);

                    try {
                        // Earlier clients are stopped before the new one is added, so only the
                        // latest connection stays active; a failure here is printed and does not
                        // block the new client.
                        removeAllClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    YKCClient client = new YKCClient(socket, socket.getRemoteSocketAddress().toString(), this, jcChargePoint);
                    client.start();
                    clientSocketList.add(client);
                    logger.debug("YKC Server: addNewClient. size=" + clientSocketList.size());

                    // Outside no6511Test mode, the loop goes back to accepting.
                    if (!GlobalConfig.no6511Test)
                    {
                        continue;
                    }

                    // 测试模式下不再接受新连接
                    while (true) {
                        // Parks this thread indefinitely; only an interrupt leaves it, reaching
                        // the InterruptedException handler, after which accepting resumes.
                        Thread.sleep(5000);
                    }
                } catch (SocketTimeoutException s) {
                    continue;
                } catch (IOException e) {
                    // Any other I/O error closes the listening socket and ends the server thread.
                    logger.debug(e.toString());
                    logger.debug("YKC Server: exit!");
                    try { serverSocket.close(); } catch (IOException ex) { }
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

    }
}
