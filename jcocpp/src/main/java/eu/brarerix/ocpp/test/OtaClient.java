/*
 * Keeps a websocket link to a maintenance server open and answers its requests: firmware update,
 * reading or writing one setting, dumping all configuration, reporting versions and starting a
 * diagnostics upload. The constructor stops any earlier instance, registers a shutdown hook and
 * starts a watchdog thread that opens or reconnects the link. It then publishes itself in the
 * static field. open() builds the URI and client, and each onOpen starts a fresh heartbeat sender.
 * Incoming JSON is dispatched on its "type" field, and each reply here uses the request type plus
 * one. stop() clears the shared flags first, then closes the socket, ends both threads and removes
 * the hook.
 */
package eu.brarerix.ocpp.test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.core.KeyValueType;
import eu.brarerix.ocpp.test.msg.AllConfigResult;
import eu.brarerix.ocpp.test.msg.FirmwareUpdate;
import eu.brarerix.ocpp.test.msg.UploadDiagnose;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaClient {
    private static final Logger logger = LoggerFactory.getLogger(OtaClient.class);
    private String url;
    public WebSocketClient webSocketClient;
    protected YKCClient ykcClient;
    /**
     * The single live instance: set last in the constructor, replaced (after stopping the old one)
     * by any later construction, and stopped by the process shutdown hook in JCOcpp when present.
     */
    public static OtaClient otaClient;

    /**
     * Time of the last type 2 message or successful open; the watchdog closes the link once it is
     * more than 30 s old.
     */
    long heartTime = System.currentTimeMillis();
    /**
     * True from onOpen until onClose, stop() or a watchdog timeout; it gates heartbeat sending and
     * makes the watchdog reconnect when false.
     */
    private boolean isCon = false;
    private Thread thread = null;
    private Thread heartCheck = null;
    /**
     * Written by stop() and read by the heartbeat and watchdog threads, hence volatile; heart ends
     * the heartbeat loop.
     */
    private volatile boolean heart = true;
    /**
     * Ends the watchdog loop and makes a handshake that finishes after stop() close itself at
     * once.
     */
    private volatile boolean running = true;
    private Thread closeHook;

    /**
     * Case 14 clears its completion flag and polls getAll() from its own thread, so whatever marks
     * it complete must run on another thread.
     */
    public AllConfigResult allConfigResult = new AllConfigResult();
    //配置结果
    public boolean getAllConfigOK = false;
    //配置超时
    public int WAIT_TIMEOUT_MS = 5000;

    /**
     * Inserted as a path segment of the websocket URI built in open().
     */
    private String code;
    JCChargePoint chargePoint;

    /**
     * Nothing connects here: on its first pass the watchdog finds isCon false and, with no client
     * yet, calls open().
     */
    public OtaClient(String url, YKCClient ykcClient, JCChargePoint chargePoint, String code) {
        // Stopping the previous instance keeps its watchdog from reconnecting a second socket
        // alongside this one.
        if (otaClient != null) otaClient.stop();
        this.url = url;
        this.ykcClient = ykcClient;
        this.chargePoint = chargePoint;
        this.code = code;
        // The hook reference is kept so stop() can deregister it; otherwise each replaced instance
        // would leave a hook behind.
        Runtime.getRuntime().addShutdownHook(closeHook = new Thread(() -> {
            if (webSocketClient != null) {
                webSocketClient.close();
                logger.info("关闭完成");
            }
        }));
        //检测是否断线了 。重新连接
        heartCheck = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // stopThread() interrupts this thread; the interrupt during sleep ends the
                    // watchdog by throwing out of its run.
                    throw new RuntimeException(e);
                }
                // Example: with heartTime at 0, the pass at 30,500 ms sees 30,500 > 30,000, closes
                // the link and clears isCon, so the reconnect branch below runs in the same pass.
                if (System.currentTimeMillis() - heartTime > 30 * 1000) {
                    webSocketClient.close();
                    isCon = false;
                }
                // Checked again because stop() may have run during the sleep; without it a stopped
                // client could be reconnected.
                if (running)
                    if (!isCon || !webSocketClient.isOpen()) {
                        if (webSocketClient != null) {
                            try {
                                // Reuses the existing client object and blocks until the handshake
                                // ends, so the watchdog pauses meanwhile; a successful open sets
                                // isCon again through onOpen.
                                webSocketClient.reconnectBlocking();
                            } catch (InterruptedException e) {
                                logger.error("con error ");
                                throw new RuntimeException(e);
                            }
                        } else open();
                    }
            }
        });
        heartCheck.start();
        otaClient = this;
    }

    public WebSocketClient open() {
        // A non-empty test URL overrides the constructor's URL and is stored back into url, so
        // later calls keep using it.
        if (!GlobalConfig.YWTestURL.isEmpty()) {
            url = GlobalConfig.YWTestURL;
        }
        // Shape is base + "/websocket/" + code + "/" + serial + "/" + model.
        String serverUri = url + "/websocket/" + code + "/" + GlobalConfig.chargeBoxSN + "/" + GlobalConfig.chargePointModel;
        // java.net.URI rejects raw spaces; for example a model "A B" becomes "A%20B". Text that is
        // already encoded passes through unchanged.
        serverUri = serverUri.replace(" ", "%20");
        logger.info("YWURL======{}", serverUri);
        URI uri = null;
        try {
            uri = new URI(serverUri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void send(String text) {
                // Sends are dropped silently while the link is down, so the heartbeat and reply
                // paths never fail on a closed socket.
                if (isOpen())
                    super.send(text);
            }

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // A handshake that completes after stop() must not revive the client, so it closes
                // itself.
                if (!running) { close(); return; }
                // Points the shared field at the client that actually opened, which the heartbeat
                // thread below sends through.
                webSocketClient = this;
                logger.info("e con");
                // Gives the watchdog a fresh 30 s window before the first type 2 reply is due.
                heartTime = System.currentTimeMillis();
                isCon = true;
                //心跳
                if (thread != null)
                    thread.interrupt();
                // run() is overridden, so the Runnable passed to the constructor is never invoked
                // by this thread.
                thread = new Thread(webSocketClient) {
                    @Override
                    public void run() {
                        logger.info("heart==={}", heart);
                        logger.info("isCon==={}", isCon);

                        // Sends a type 1 message every 10 s while connected; it ends when stop()
                        // clears heart or an interrupt hits the sleep.
                        while (heart) {
                            if (isCon) {
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("type", 1);
                                // connectStatus is 1 only when a charge point exists and reports
                                // isCsAvilable(); with no charge point, as in main, it is always
                                // 0.
                                byte OcppConnectStatus=0;
                                if(chargePoint!=null)
                                     if(chargePoint.isCsAvilable()){
                                         OcppConnectStatus=1;
                                     }
                                jsonObject.addProperty("connectStatus", OcppConnectStatus);
                                webSocketClient.send(jsonObject.toString());
                            }
                            try {
                                Thread.sleep(10 * 1000);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }

                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onMessage(String message) {

                Gson gson = new Gson();
                logger.info("sss=" + message + "th=" + this.toString() + "thhh=" + Thread.currentThread().getName());
                //解析
                JsonObject jsonObject = gson.fromJson(message, JsonObject.class);
                // Every message must carry a numeric "type"; any type not listed below is ignored.
                int type = jsonObject.get("type").getAsInt();
                switch (type) {
                    case 2:
                        // Type 2 is the server's heartbeat reply and is what keeps the watchdog
                        // from dropping the link.
                        heartTime = System.currentTimeMillis();
                        break;

                    case 4:
                        // An absent or JSON-null url starts nothing and sends no reply.
                        String url = jsonObject.has("url") && !jsonObject.get("url").isJsonNull() ? jsonObject.get("url").getAsString() : null;
                        if (url != null) {
                            // The update runs on its own thread, and the type 5 acceptance is sent
                            // at once without waiting for it to finish.
                            FirmwareUpdate firmwareUpdate = new FirmwareUpdate(url, ykcClient, this);
                            firmwareUpdate.start();
                            JsonObject reply = new JsonObject();
                            reply.addProperty("type", 5);
                            reply.addProperty("status", 1);  //确认升级 一定
                            send(reply.toString());
                        }

                        break;
                    case 10:
                        // setOrRead 1 reads parKey through getSetting; any other value writes it.
                        // When valueType is true the value is sent as text, otherwise as an int.
                        // For example {"setOrRead":2,"parKey":7,"valueType":false,"value":15}
                        // calls setting(2, 7, 15, false).
                        byte setOrRead = jsonObject.get("setOrRead").getAsByte();
                        Integer key = jsonObject.get("parKey").getAsInt();
                        if(setOrRead==1){
                            ykcClient.getSetting(key);
                        }else {
                            Object value;
                            boolean keyType = jsonObject.get("valueType").getAsBoolean();
                            if(keyType)
                                value = jsonObject.get("value").getAsString();
                            else value = jsonObject.get("value").getAsInt();

                            ykcClient.setting(setOrRead,key,value,keyType);
                        }


                        break;
                    case 14:
                        // Runs apart so the socket's callback thread is not held for up to 30 s
                        // and can still deliver heartbeats.
                        new Thread(() -> {

                            ykcClient.getAllConfig();
                            long time = Calendar.getInstance().getTimeInMillis();
                            allConfigResult.setAllBoolean(false);
                            // Polls every 100 ms; after 30 s it stops waiting and still sends
                            // whatever the list holds by then.
                            while (!allConfigResult.getAll()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                                if (Calendar.getInstance().getTimeInMillis() - time > 30 * 1000) {
                                    break;
                                }
                            }
                            logger.info("siz= {}", allConfigResult.getList().size());
                            //添加其他
                            allConfigResult.configListAdd(new KeyValueType("qrcode1", GlobalConfig.QRCODE1));
                            allConfigResult.configListAdd(new KeyValueType("qrcode2", GlobalConfig.QRCODE2));
                            allConfigResult.configListAdd(new KeyValueType("URL", GlobalConfig.ocppUrl));
                            allConfigResult.configListAdd(new KeyValueType("Service_tel", GlobalConfig.ServiceTel));
                            allConfigResult.configListAdd(new KeyValueType("Email", GlobalConfig.Email));
                            allConfigResult.configListAdd(new KeyValueType("RemoteCommDevType", GlobalConfig.RemoteCommDevType));
                            allConfigResult.configListAdd(new KeyValueType("Charge_Model", GlobalConfig.Charge_Model));
                            allConfigResult.configListAdd(new KeyValueType("RTC", GlobalConfig.RTC));
                            allConfigResult.configListAdd(new KeyValueType("OCPPID", GlobalConfig.identity));
                            allConfigResult.configListAdd(new KeyValueType("chargePointSN", GlobalConfig.chargeBoxSN));
                            allConfigResult.configListAdd(new KeyValueType("chargePointVendor", GlobalConfig.chargePointVendor));
                            allConfigResult.configListAdd(new KeyValueType("chargePointModel", GlobalConfig.chargePointModel));
                            allConfigResult.configListAdd(new KeyValueType("AuthorizationKey", GlobalConfig.basicAuthPW));
                            allConfigResult.configListAdd(new KeyValueType("CpoName", GlobalConfig.CPONAME));

                            allConfigResult.configListAdd(new KeyValueType("rectifier_module_num", GlobalConfig.rectifier_module_num));
                            allConfigResult.configListAdd(new KeyValueType("HMI_Language", GlobalConfig.HMI_Language));
                            allConfigResult.configListAdd(new KeyValueType("timezone", GlobalConfig.timezone));

                            allConfigResult.configListAdd(new KeyValueType("MaxCurrent_capacity", GlobalConfig.MaxCurrent_capacity));
                            allConfigResult.configListAdd(new KeyValueType("WIFI_KEY", GlobalConfig.WIFI_KEY));
                            allConfigResult.configListAdd(new KeyValueType("WIFI_SSID", GlobalConfig.WIFI_SSID));
                            allConfigResult.configListAdd(new KeyValueType("DHCP", GlobalConfig.DHCP));
                            allConfigResult.configListAdd(new KeyValueType("MacAddress", GlobalConfig.MacAddress));
                            allConfigResult.configListAdd(new KeyValueType("IP", GlobalConfig.IP));
                            allConfigResult.configListAdd(new KeyValueType("NetMask", GlobalConfig.NetMask));
                            allConfigResult.configListAdd(new KeyValueType("GateWay", GlobalConfig.GateWay));
                            allConfigResult.configListAdd(new KeyValueType("DNS1", GlobalConfig.DNS1));
                            allConfigResult.configListAdd(new KeyValueType("DNS2", GlobalConfig.DNS2));
                            allConfigResult.configListAdd(new KeyValueType("WIFI_Key_type", GlobalConfig.WIFI_Key_type));
                            allConfigResult.configListAdd(new KeyValueType("APN_4G", GlobalConfig.APN_4G));

                            allConfigResult.configListAdd(new KeyValueType("EVSE_MAX_POWER", GlobalConfig.EVSE_MAX_POWER));
                            allConfigResult.configListAdd(new KeyValueType("AutoChargingEnable",GlobalConfig.AutoChargingEnable));
                            allConfigResult.configListAdd(new KeyValueType("EVCCIDHeader",GlobalConfig.EVCCIDHeader));

                            logger.info("222= {}", allConfigResult.getList().size());
                            allConfigResult.setGetIng(false);
                            JsonObject reply = new JsonObject();
                            // The list is serialized to a string and stored as a string property,
                            // so the receiver parses "configs" a second time, for example
                            // {"type":15,"configs":"[...]"}.
                            String configsString = new Gson().toJson(allConfigResult.getList());
                            reply.addProperty("type", 15);
                            reply.addProperty("configs", configsString);
                            send(reply.toString());
                            logger.info(reply.toString());
                        }).start();


                        break;
                    case 16:
                        //回复版本
                        JsonObject reply = new JsonObject();
                        // Needs at least five '-' separated parts, since parts 1 to 4 are indexed
                        // directly and part 0 is ignored. Example: "X-a-b-c-d" gives control a,
                        // OCPP b, CCS c, HMI d. An empty part is sent as "".
                        String[] parts = GlobalConfig.FW_VERSION_ALL.split("-");
                        String CONTROL_VERSION = parts[1];
                        String OCPP_VERSION = parts[2];
                        String CCS_VERSION = parts[3];
                        String HMI_VERSION = parts[4];
                        reply.addProperty("type", 17);
                        reply.addProperty("CONTROL_VERSION", CONTROL_VERSION != null && !CONTROL_VERSION.isEmpty() ? CONTROL_VERSION : "");
                        reply.addProperty("OCPP_VERSION", OCPP_VERSION != null && !OCPP_VERSION.isEmpty() ? OCPP_VERSION : "");
                        reply.addProperty("HMI_VERSION", HMI_VERSION != null && !HMI_VERSION.isEmpty() ? HMI_VERSION : "");
                        reply.addProperty("CCS_VERSION", CCS_VERSION != null && !CCS_VERSION.isEmpty() ? CCS_VERSION : "");

                        send(reply.toString());
                        logger.info(reply.toString());
                        break;

                    case 20:

                        // url, startTime and stopTime are all required; the upload starts on its
                        // own thread and the type 21 acceptance goes out immediately.
                        String uploadurl = jsonObject.get("url").getAsString();
                        String startTime = jsonObject.get("startTime").getAsString();
                        String stopTime = jsonObject.get("stopTime").getAsString();
                        UploadDiagnose uploadDiagnose = new UploadDiagnose(uploadurl, startTime, stopTime, this);
                        uploadDiagnose.start();

                        JsonObject uploadReply = new JsonObject();
                        uploadReply.addProperty("type", 21);  //开始上传日志
                        uploadReply.addProperty("status", 1);
                        send(uploadReply.toString());
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                logger.info("Connection closed with code " + code + "reason = " + reason);
                // Reconnecting is left to the watchdog, which notices isCon is false on its next
                // 500 ms pass.
                isCon = false;

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                System.err.println("Error occurred: " + e.getMessage());
            }
        };

        webSocketClient.connect();

        return webSocketClient;


    }

    /**
     * 停止线程
     */
    public void stopThread(Thread thread) {
        if (thread != null) {
            thread.interrupt();
            try {
                // Wait for the thread to exit.
                try {
                    thread.join(1000);
                    if (thread.isAlive()) {
                        logger.warn("1s not exit : {}", thread.getState());
                        if (thread.isAlive()) {
                            logger.error("start stop ");
                            thread.stop();
                        }

                    }
                } catch (InterruptedException e) {
                    logger.debug("stop thread error1");
                    // Restores the caller's interrupt status, which join() cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            } catch (Exception ex) {
                logger.error("stop thread error", ex);
            } finally {
                // Only clears the parameter; callers must null their own field, as stop() does.
                thread = null;
            }
        }

    }

    /**
     * The flags are cleared before closing, so neither the watchdog nor a late onOpen can reopen
     * the link while the threads are being stopped.
     */
    public void stop() {
        heart = false;
        running = false;
        isCon = false;
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        stopThread(thread);
        thread = null;
        stopThread(heartCheck);
        heartCheck = null;
        try {
            // Throws IllegalStateException when the JVM is already shutting down, which is the
            // case when JCOcpp's shutdown hook calls stop().
            Runtime.getRuntime().removeShutdownHook(closeHook);
        } catch (IllegalStateException e) {
            // already shutting down
        }

    }

    /**
     * Manual run with no YKC client or charge point: the constructor starts the watchdog, and
     * open() connects directly.
     */
    public static void main(String[] args) throws InterruptedException {
        GlobalConfig.chargePointModel = "abc%20bcd";
        OtaClient otaClient = new OtaClient("ws://192.168.160.68:38089", null, null, "1231111   90");
        otaClient.webSocketClient = otaClient.open();


    }

    /**
     * The library's KeyValueType has no (key, value) constructor and refuses a null value.
     */
    private static class KeyValueType extends eu.brarerix.ocpp.model.core.KeyValueType {
        /**
         * Declared inside OtaClient, it shadows the imported KeyValueType for every use in this
         * class.
         */
        KeyValueType(String key, String value) {
            setKey(key);
            setValue(value == null ? "" : value);
        }
    }

}
