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
        serverSocket = new ServerSocket(port, 50, GlobalConfig.privateServerIp.isEmpty() ? null : Inet4Address.getByName(GlobalConfig.privateServerIp));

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

    public void start() {
        if (t == null) {
            t = new Thread(this, threadName);
            t.start();
        }
    }


    public void removeNotUseClient() {
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient socketBean = (YKCClient) clientSocketList.toArray()[i];
            if (socketBean != null && (socketBean.socket == null || socketBean.socket.isClosed() || System.currentTimeMillis() - socketBean.HeartTime > 1000 * 60 * 5)) {
                if(socketBean.HeartTime == 0 && socketBean.heartTimeIsZeroCount < 2){
                    socketBean.heartTimeIsZeroCount++;
                } else {
                    socketBean.chargePoint.disconnect();
                    socketBean.chargePoint.doStop();
                    socketBean.chargePoint.disconnect();
                    if(socketBean != null) socketBean.close();
                    clientSocketList.remove(socketBean);
                    logger.debug("YKC Server: removeNotUseClient. size=" + clientSocketList.size());
                }
            }
        }
    }

    public void removeAllClient() {
        for (int i = clientSocketList.size() - 1; i >= 0; i--) {
            YKCClient socketBean = (YKCClient) clientSocketList.toArray()[i];
            socketBean.chargePoint.disconnect();
            socketBean.chargePoint.doStop();

            if(socketBean != null) socketBean.close();
            clientSocketList.remove(socketBean);
            logger.debug("YKC Server: removeAllClient. size=" + clientSocketList.size());
        }
    }

    public void run() {
        logger.debug("YKC Server: Waiting for remote connection, the port number is:" + serverSocket.getLocalPort() + "...");

        while(true) {
            try {
                Socket server = serverSocket.accept();
                String RemoteSocketAddress = server.getRemoteSocketAddress().toString();
                if(!RemoteSocketAddress.contains(GlobalConfig.privateClientIp)) {
                    logger.debug("YKC Server: Illegal connection has been blocked " + RemoteSocketAddress);
                    server.close();
                    continue;
                }

                logger.debug("YKc Server: New Jc6511 connection host address " + RemoteSocketAddress);
                JCChargePoint mJCChargePoint = new JCChargePoint();
                try {
                    removeAllClient();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (netswitchThread == null) {
                    netswitchThread = new AutoNetThread(mJCChargePoint);
                    netswitchThread.start();
                } else
                    netswitchThread.setChargePoint(mJCChargePoint);
                YKCClient ykcClient = new YKCClient(server, server.getRemoteSocketAddress().toString(), this, mJCChargePoint);
                ykcClient.start();

                clientSocketList.add(ykcClient);
                logger.debug("YKC Server: addNewClient. size=" + clientSocketList.size());
                if(GlobalConfig.no6511Test) {
                    while (true) {
                        Thread.sleep(5000);
                    }
                }

            } catch (SocketTimeoutException s) {
            } catch (IOException e) {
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
