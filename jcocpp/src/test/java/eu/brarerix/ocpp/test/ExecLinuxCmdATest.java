/*
 * Exercises MyUtil.execLinuxCmdA, which takes a shell command, an attempt count and an
 * acknowledgment string and returns output text. With a local HTTP server the command succeeds on
 * its first attempt; with no acknowledgment every attempt runs. Each test starts from an emptied
 * work directory.
 */
package eu.brarerix.ocpp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExecLinuxCmdATest {
    private final File dir = new File("target/execLinuxCmdA-test");
    private HttpServer server;

    @Before
    public void setUp() {
        dir.mkdirs();
        // Emptying the directory makes the second test's counter file start absent, so its line
        // count equals this run's attempts.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firmwareDownloadFromLocalServerStopsAtAck() throws Exception {
        final byte[] body = "firmware-image-0123456789".getBytes();
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the handler counts requests so the test can
        // show only one download happened.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        File file = new File(dir, "fw.bin");

        String resp = MyUtil.execLinuxCmdA(String.format("curl -s -C - -o %s http://127.0.0.1:%d/x && echo ACK",
                file.getPath(), server.getAddress().getPort()), 20, "ACK");

        assertTrue(resp.contains("ACK"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // One request despite 20 allowed attempts means execution stopped at the first output
        // containing ACK.
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutAckItRunsAllAttemptsAndReturnsTheLastOutput() {
        File count = new File(dir, "count");
        // Each attempt appends one line and wc -l prints the total, so output 3 shows all three
        // attempts ran and the last attempt's output is returned.
        String resp = MyUtil.execLinuxCmdA("echo try >> " + count.getPath() + "; wc -l < " + count.getPath(), 3, "ACK");
        assertEquals("3", resp.trim());
    }
}
