/*
 * Starts the charge point process. The constructor starts a YKCServer on port 2404 and exits the
 * JVM if that throws. main registers a shutdown hook that stops any OtaClient and then starts this
 * thread, whose loop sleeps two seconds and calls removeNotUseClient unless no6511Test is set.
 */
package eu.brarerix.ocpp.test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCOcpp extends Thread {
	private Thread t;
	private String threadName = "JCOcpp";
	public YKCServer privateServer;
    private static final Logger logger = LoggerFactory.getLogger(JCOcpp.class);

	JCOcpp() {
		 int port = 2404;
		try {
			privateServer = new YKCServer(port);
			privateServer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	public void run() {
		long now = System.currentTimeMillis();
		while(true)
		{
			// Exceptions from sleep or from the cleanup call are swallowed, so the loop keeps
			// running.
			try {
				sleep(2000);
				if(!GlobalConfig.no6511Test)
					privateServer.removeNotUseClient();
			} catch (Exception ex) {
				;
			}
		}
	}

	public static void main(String[] args) {
		System.out.println("start...");
		logger.debug(String.format("Version : %s(%s)",GlobalConfig.FW_VERSION,GlobalConfig.FW_TIMESTAMP));
		JCOcpp jcOcpp = new JCOcpp();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			logger.error("OOM ERROR-----EXIT;");
			if(OtaClient.otaClient != null) {
				OtaClient.otaClient.stop();
			}
		}));
		jcOcpp.start();
	}
}
