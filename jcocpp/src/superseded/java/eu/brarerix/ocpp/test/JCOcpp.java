/*
 * Runs the private-protocol server on a fixed port and keeps it tidy. The constructor creates and
 * starts YKCServer on port 2404, main then starts this thread, and run wakes every 2 seconds to
 * have the server remove unused clients.
 */
package eu.brarerix.ocpp.test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCOcpp extends Thread {
    public YKCServer privateServer;
    private Thread t;
    private static final Logger logger = LoggerFactory.getLogger(JCOcpp.class);
    private String threadName = "JCOcpp";

    JCOcpp() {
        // 私有协议
            int port = 2404;
            try {
                // 把服务端口定义为2404
                this.privateServer = new YKCServer(port);
                this.privateServer.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A server that cannot be created or started ends the process with status 1, so
                // the cleanup loop never runs without a server.
                System.exit(1);
            }

    }


    public void run() {
        long startTime = System.currentTimeMillis();
        // 间隔2秒
        long interval = 2 * 1000;

        while (true) {
            // Every exception, including interruption, is swallowed, so this loop never ends.
            try {
                sleep(interval);
                // Runs only when no6511 is off in the config.
                if (!GlobalConfig.no6511Test) {
                    this.privateServer.removeNotUseClient();
                }

            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) {
        System.out.println("start...");
        logger.debug(String.format("Version : %s(%s)", GlobalConfig.FW_VERSION, GlobalConfig.FW_TIMESTAMP));
        JCOcpp jcOcpp = new JCOcpp();

        jcOcpp.start();
    }
}
