/*
 * Keeps a websocket to an operations server open and answers its commands. The constructor starts
 * a watchdog thread that checks every 2 seconds. It opens the client the first time, reconnects it
 * when it is not open, and closes it when no type 2 message has arrived for 30 seconds. Each
 * successful open starts one reporter thread that sends a type 1 status every 10 seconds. Type 4
 * and type 10 messages go on to FirmwareUpdate and ykcClient, and stop ends both loops.
 */
package eu.brarerix.ocpp.test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;

import eu.brarerix.ocpp.test.msg.FirmwareUpdate;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaClient {
    private final static Logger logger = LoggerFactory.getLogger(OtaClient.class);
    private  String url;
    public WebSocketClient webSocketClient;
    protected  YKCClient ykcClient;
    /**
     * Refreshed by each open and by each type 2 message. The watchdog reads its age.
     */
    long heartTime = System.currentTimeMillis();
    private  boolean isCon = false;
    private  Thread thread = null;
    /**
     * heart ends the status loop and running ends the watchdog. Only stop clears them.
     */
    private volatile boolean heart = true;
    private volatile boolean running = true;
    private String code;
    JCChargePoint chargePoint;
    public OtaClient(String url,YKCClient ykcClient,JCChargePoint chargePoint,String code) {
        this.url = url;
        this.ykcClient = ykcClient;
        this.chargePoint = chargePoint;
        this.code = code;
        // An interrupt during the sleep is rethrown unchecked, which ends this watchdog thread for
        // good.
        new Thread(()->{
            while (running){
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Example: the last type 2 arrives at t=0 and none after it. At about t=32 s,
                // 32000 > 30000 closes the socket and clears isCon, and the same pass then
                // reconnects.
                if (System.currentTimeMillis() - heartTime > 30000){
                    webSocketClient.close();
                    isCon =false;
                }
                if (running) {
                    if (isCon && webSocketClient.isOpen()){continue;}
                    // The first pass finds no client and calls open. Later passes reuse the same
                    // client through reconnect.
                    if (webSocketClient != null) {
                        webSocketClient.reconnect();
                    } else {
                        open();
                    }
                }
            }
        }).start();
    }
    public WebSocketClient open(){
        String serverUri = url+"/websocket/"+code+"/"+GlobalConfig.chargeBoxSN+"/"+GlobalConfig.chargePointModel;
        serverUri = serverUri.replace(" ","%20");
        logger.info("url={}",serverUri);
        URI uri = null;
        try {
            uri = new URI(serverUri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // A connection that completes after stop is closed at once, and no reporter
                // starts.
                if (!running) { close(); return; }
                webSocketClient = this;
                logger.info("e con");
                heartTime = System.currentTimeMillis();
                isCon =true;
                // The old reporter's sleep then throws, and that thread ends. This leaves one
                // reporter per open.
                if (thread!=null){
                    thread.interrupt();
                }
                // The overridden run replaces the Runnable passed in, so the client itself is not
                // run by this thread.
                thread = new Thread(webSocketClient){
                    @Override
                    public void run() {
                        while (heart){
                            if (isCon){
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("type",1);
                                byte OcppConnectStatus = 0;
                                // connectStatus is 1 only when the charge point reports the
                                // central system available. It is 0 when chargePoint is null.
                                if (chargePoint!=null &&chargePoint.isCsAvilable()){
                                    OcppConnectStatus= 1;
                                }
                                jsonObject.addProperty("connectStatus",OcppConnectStatus);
                                webSocketClient.send(jsonObject.toString());
                            }
                            try {
                                Thread.sleep(10000);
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
                logger.info("sss="+message+"th="+toString()+"thhh="+Thread.currentThread().getName());
                JsonObject jsonObject = gson.fromJson(message,JsonObject.class);
                // Types other than 2, 4 and 10 are ignored.
                int type = jsonObject.get("type").getAsInt();
                switch (type){
                    case 2:
                        heartTime = System.currentTimeMillis();
                        break;
                    case 4:
                        // A missing or JSON null url gets no reply. Otherwise the type 5 reply
                        // goes out as soon as firmwareUpdate.start returns, not when the update
                        // ends.
                        String url = jsonObject.has("url") && !jsonObject.get("url").isJsonNull() ? jsonObject.get("url").getAsString() : null;
                        if (url!=null){
                            FirmwareUpdate firmwareUpdate = new FirmwareUpdate(url,ykcClient,this);
                            firmwareUpdate.start();
                            JsonObject reply = new JsonObject();
                            reply.addProperty("type",5);
                            reply.addProperty("status",1);
                            send(reply.toString());
                        }
                        break;
                    case 10:
                        // setOrRead 1 reads parKey through ykcClient. Any other value writes it:
                        // valueType true sends value as a string and false as an int. The outcome
                        // returns later as a type 11 message from YKCClient's E1 handler.
                        byte setOrRead =jsonObject.get("setOrRead").getAsByte();
                        Integer key = jsonObject.get("parKey").getAsInt();
                        if (setOrRead==1){
                            ykcClient.getSetting(key);
                        }else {
                            boolean keyType = jsonObject.get("valueType").getAsBoolean();
                            Object value;
                            if (keyType) {
                                value = jsonObject.get("value").getAsString();
                            } else {
                                value = jsonObject.get("value").getAsInt();
                            }
                            ykcClient.setting(setOrRead,key,value,keyType);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                logger.info("Connection closed with code " + code + "reason = "+reason);
                // Only isCon is cleared here. The watchdog reconnects on its next pass while
                // running is set.
                isCon = false;
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                System.err.println("Error occurred: " + e.getMessage());
            }
        };
        webSocketClient.connect();;
        return webSocketClient;
    }

    public void stop(){
        heart = false;
        running = false;
        webSocketClient.close();
    }
    public static void main(String[] args) throws InterruptedException {
        GlobalConfig.chargePointModel ="abc%20bcd";
        // ykcClient and chargePoint are null here, so every status report carries connectStatus 0.
        OtaClient otaClient= new OtaClient("ws://192.168.160.68:38089",null,null,"1231111   90");
        otaClient.webSocketClient =  otaClient.open();
   }
}
