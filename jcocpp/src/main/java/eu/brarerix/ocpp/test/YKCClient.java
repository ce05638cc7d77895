/*
 * Bridges one TCP socket to a local charger controller on one side and an OCPP charge point
 * (JCChargePoint) on the other. The run loop rebuilds frames that start with 0x68 and carry a
 * two-byte length, and parseMessage switches on the frame type to parseMsgXX handlers, which read
 * big-endian fields starting at POS_DATA. Requests decoded from a frame become OCPP calls on
 * chargePoint, while replies fill its confirmation objects and then raise the matching ...Ok
 * flags; webapp frames go to the static WebAppSerialPort and setting frames to the OTA websocket.
 * Outbound methods build frames with YKCMessage or CustomizeMsg and write them through send, which
 * calls close() when a write fails. Heartbeat and network frames also run Linux shell commands,
 * and HeartTime, refreshed by incoming traffic, feeds a five-minute silence watchdog in run.
 */
package eu.brarerix.ocpp.test;

import Authorize.AuthorizeSerializeUtil;
import Authorize.IdTagInfoObject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.core.AuthorizationStatus;
import eu.brarerix.ocpp.model.core.AvailabilityStatus;
import eu.brarerix.ocpp.model.core.ChangeVendorErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointStatus;
import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.core.ChargingRateUnitType;
import eu.brarerix.ocpp.model.core.ChargingSchedule;
import eu.brarerix.ocpp.model.core.ChargingSchedulePeriod;
import eu.brarerix.ocpp.model.core.ConfigurationStatus;
import eu.brarerix.ocpp.model.core.DataTransferStatus;
import eu.brarerix.ocpp.model.core.KeyValueType;
import eu.brarerix.ocpp.model.core.Location;
import eu.brarerix.ocpp.model.core.MeterValue;
import eu.brarerix.ocpp.model.core.Reason;
import eu.brarerix.ocpp.model.core.RemoteStartStopStatus;
import eu.brarerix.ocpp.model.core.ResetStatus;
import eu.brarerix.ocpp.model.core.SampledValue;
import eu.brarerix.ocpp.model.core.UnlockStatus;
import eu.brarerix.ocpp.model.core.ValueFormat;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.localauthlist.AuthorizationData;
import eu.brarerix.ocpp.model.localauthlist.UpdateStatus;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageStatus;
import eu.brarerix.ocpp.model.reservation.CancelReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReservationStatus;
import eu.brarerix.ocpp.model.smartcharging.ChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleStatus;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;
import eu.brarerix.ocpp.test.webapp.WebAppSerialPort;
import eu.brarerix.ocpp.test.webappSetting.WAChargerStatus;
import eu.brarerix.ocpp.test.webappSetting.WAGenSet;
import eu.brarerix.ocpp.test.webappSetting.WAHelp;
import eu.brarerix.ocpp.test.webappSetting.WAcoiList;
import eu.brarerix.ocpp.test.webappSetting.WAcpoItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YKCClient extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(YKCClient.class);

    /**
     * Offset of the first payload byte in every frame, and each parseMsgXX handler starts reading
     * here; send treats byte 6 as the frame type when it logs.
     */
    public static final int POS_DATA = 7;


    /**
     * Shell commands that parseMsg05 runs to stop the DHCP client and the 4G PPP daemon before it
     * applies a new network type or address.
     */
    public static final String CMD_STOP_DHCP = "killall udhcpc";
    public static final String CMD_STOP_4G = "killall pppd";

    /**
     * Static, so there is one serial port per process. run() creates it only when
     * GlobalConfig.CrvCode is 1 and it is still null, and every webapp handler (0x14, 0x16, 0x18,
     * 0x1A, 0x20, 0x44, 0x4A and others) calls it directly, so those frames need that setup first.
     */
    public static WebAppSerialPort webAppSerialPort;

    /**
     * downHeartbeats counts heartbeats while the 4G link is down and restarts after each fifth one.
     * failedProbes counts failed reachability probes and restarts after a SIM switch. Both are
     * changed only in parseMsg03.
     */
    public int downHeartbeats = 0;

    public int failedProbes = 0;

    /**
     * Set to null by close(); the while condition in run tests it, so closing from any thread ends
     * the receive loop on its next pass.
     */
    Socket socket = null;
    /**
     * Wrapper thread created by start(); once it is non-null, later start() calls do nothing.
     */
    private Thread t;
    private final String threadName;
    /**
     * Last availability of the central system that was reported to the controller. It starts
     * false, so NoticeWhenAcceptByCsStatusChanged sends nothing until the charge point first
     * becomes available.
     */
    private boolean preIsCsAvilable = false;
    private final YKCServer ykcServer;
    /**
     * Name of the temporary account that sendUpdateFirmware creates; parseMsgC3 removes all otu*
     * accounts by name pattern, not through this field.
     */
    private String otaUser = null;


    public JCChargePoint chargePoint;
    /**
     * Instance reference, assigned only in parseMsgE3. Many lines write otaClient.otaClient; Java
     * resolves that static field through the declared type, so it reads OtaClient.otaClient even
     * while this instance field is still null.
     */
    public OtaClient otaClient = null;

    public YKCMessage ykcMessage;
    /**
     * Sized by ChargePointIDNum (25 bytes) in the constructor and passed as-is to
     * build_38_transactionConf when a 0x38 frame arrives.
     */
    byte[]            chargePointID;

    HashMap<String, ChargePointStatus>	connectorStatus = new HashMap<>();

    /**
     * Time in ms of the last sign of life: every parsed frame, every heartbeat, and a successful
     * clock change. run() closes the link once it is more than 300000 ms old.
     */
    public long                       HeartTime;
    public byte                       heartTimeIsZeroCount = 0;
    /**
     * Set after parseMsg05 changes the system clock. A clock jump can make HeartTime look stale,
     * so run() uses this flag once to reset HeartTime instead of closing.
     */
    public boolean reHeartTime = false;

    InputStream in;
    OutputStream out;
    /**
     * Buffer for the addRecvBytes/RecvBufferProc/ParseProc path, which works apart from the
     * byte-by-byte reassembly inside run().
     */
    private CircleByteBuffer recvBuffer = new CircleByteBuffer();
    private CircleByteBuffer sendBuffer;

    /**
     * Sizes chargePointID; ChargeOrderNoNum is kept beside it for the order number width.
     */
    int ChargePointIDNum = 25;
    int ChargeOrderNoNum = 16;

    /**
     * Links the charge point back to this client through jcChargePoint.ykcClient, so JCChargePoint
     * can call the outbound methods below. The socket streams are taken here once.
     */
    public YKCClient(Socket s, String threadName, YKCServer server,JCChargePoint jcChargePoint){
        this.socket = s;
        this.threadName = threadName;
        this.ykcServer = server;
        this.chargePointID = new byte[ChargePointIDNum];
        this.chargePoint = jcChargePoint;
        this.chargePoint.ykcClient = this;

        // If either stream cannot be opened, the error is only printed and the stream stays null;
        // run() then returns at its in == null check and its finally block closes the link.
        try {
            in = s.getInputStream();
            out = s.getOutputStream();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overrides Thread.start so that this object runs as the Runnable of a new thread named
     * threadName. The YKCClient thread itself is never started, and a second call does nothing
     * because t is already set.
     */
    public void start ()
    {
        if (t == null)
        {
            t = new Thread (this, threadName);
            t.start ();
        }
    }

    /**
     * Tears down in a fixed order: the charge point first, then the socket, the static OTA client,
     * and the two streams. It can run several times (send failure, watchdog, finally in run); the
     * null checks skip the streams already closed, but chargePoint.doStop() runs on every call.
     */
    public void close() {
        chargePoint.doStop();
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {

            }
        }
        // Setting socket to null is what ends the while loop in run(), so it must happen even when
        // close() threw.
        socket = null;
        // Stops the process-wide OTA client through its static field, so losing this controller
        // link also drops the OTA websocket.
        if(OtaClient.otaClient != null)
        {
            OtaClient.otaClient.stop();
        }

        if(in != null)
        {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        in = null;
        logger.info("out11 {}",out);
        if(out != null)
        {
            try {
                out.close();
            } catch (Exception e) {

            }
        }
        out = null;

    }



    /**
     * Writes the first length bytes of cbuf and flushes. cbuf must hold at least 7 bytes because
     * byte 6 is read as the frame type for logging. Any exception, including the null out left by
     * an earlier close(), is logged and calls close(), so one failed write drops the whole link.
     */
    public void send(byte[] cbuf, int length) {
        try {
            byte[] flag = new byte[1];

            flag[0] = cbuf[6];
            // heartbeat replies (0x04) are only logged when heartbeat logging is enabled
            if(flag[0] != 4 || GlobalConfig.logHeartBeat)
            {
                logger.debug("YKC TX: 0x" + MyUtil.bytesToHexString(flag));
                logger.debug(MyUtil.bytesToHexString(cbuf, length));
            }
            out.write(cbuf, 0, length);
            out.flush();
        } catch (Exception ex) {
            logger.error("YKC TX Exception..." + ex);
            logger.info("when i send msg  ,i am  ,{}",this);
            ex.printStackTrace();
            close();
        }
    }

    /**
     * Copies bytes from startpos until a zero byte or strlength bytes, then decodes them with the
     * platform default charset. Example: bytes 'A','B',0,'C' with strlength 4 give "AB", and a
     * leading zero gives "". A negative strlength also gives "". The caller must keep startpos +
     * strlength within cbuf, since there is no bounds check.
     */
    String copy2String(byte[] cbuf, int startpos, int strlength) {
        int strlen = 0;
        for (int i = startpos; i < startpos + strlength; i++) {
            if (cbuf[i] == 0) break;
            strlen++;
        }
        if (strlen == 0) return "";

        byte[] b = new byte[strlen];
        int pos = 0;
        for (int i = startpos; i < startpos + strlength; i++) {
            if (cbuf[i] == 0) break;
            b[pos] = cbuf[i];
            pos++;
        }
        String str = new String(b);
        return str;
    }

    /**
     * Bounds-checked form of copy2String: a null message, or a field that runs past the array,
     * gives "" instead of an exception. Example: in a 30-byte message, pos 7 with length 20 is
     * read, while pos 20 with length 20 gives "" because 30 < 40.
     */
    private String ExtraASC(byte[] message, int pos, int length) {
        if (message == null)
            return "";
        if (message.length < pos + length)
            return "";
        int realLen = 0;
        for (realLen = 0; realLen < length; realLen++) {
            if (message[pos + realLen] == 0)
                break;
        }
        if (realLen == 0)
            return "";
        return new String(message, pos, realLen);
    }

    //AT01
    void parseMsg01(byte[] cbuf, int length) {

        // Fixed layout read from offset 7: model 20 bytes, serial 25, vendor 20, firmware 50, two
        // 25-byte version fields, OCPP identity 25, for 190 bytes in total. Each field is copied
        // into a zeroed 100-byte scratch buffer and cut at its first zero.
        int pos = POS_DATA;

        byte[] byteBuff = new byte[100];

        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 20);
        String chargePointModel = copy2String(byteBuff, 0, 20);
        GlobalConfig.chargePointModel = chargePointModel;

        pos += 20;

        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 25);
        GlobalConfig.chargeBoxSN = copy2String(byteBuff, 0, 25);
        pos += 25;
        logger.debug("Charger SN: [" + GlobalConfig.chargeBoxSN + "]");

        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 20);
        String chargePointVendor = copy2String(byteBuff, 0, 20);
        GlobalConfig.chargePointVendor = chargePointVendor;
        pos += 20;

        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 50);
        String firmwareVersion = copy2String(byteBuff, 0, 50);
        pos += 50;
        GlobalConfig.FW_VERSION_ALL = firmwareVersion;

        // PFC firmware version, read but not used
        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 25);
        copy2String(byteBuff, 0, 25);
        pos += 25;

        // CSU firmware version, read but not used
        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 25);
        copy2String(byteBuff, 0, 25);
        pos += 25;


        for (int i = 0; i < 100; i++) byteBuff[i] = 0;
        System.arraycopy(cbuf, pos, byteBuff, 0, 25);
        String ocppId = copy2String(byteBuff, 0, 25);
        pos += 25;
        logger.info("ocppId: " + ocppId);
        // The identity is compared before GlobalConfig.identity is overwritten. A changed identity
        // drops the OCPP connection so that it reconnects under the new id; keeping the order of
        // these two steps matters.
        if (!ocppId.equals(GlobalConfig.identity)){
            chargePoint.disconnect();
        }
        GlobalConfig.identity = ocppId;
        chargePoint.setVendor(chargePointVendor);
        chargePoint.setModel(chargePointModel);
        chargePoint.setIsNeedBootRequest(true); //send boot request to CMS

        // With CrvCode 1 the controller is asked, right after its self-report, for the webapp
        // settings, the CPO list and the system info. The answers come back as separate frames.
        if(GlobalConfig.CrvCode == 1) {
            try {
                getWebAppConfig();
            } catch (InterruptedException e) {
                logger.info("get webapp config exception...");
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Sends three request frames back to back, in order 0x1B, 0x55, 0x51, with no wait for any
     * answer between them.
     */
    void getWebAppConfig() throws InterruptedException {
        WebappGetUsualSettingRequest();
        WebappGetCpoList();
        WebappGetSysInfo();

    }

    /**
     * Each of these three senders builds one request in a fresh 2048-byte CustomizeMsg and writes
     * it at once through send.
     */
    public void WebappGetSysInfo() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_51_WebappGetSysInfo();
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    public void WebappGetCpoList() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_55_WebappGetCpoList();
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    public void WebappGetUsualSettingRequest() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_1B_WebappGetUsualSetting();
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    //AR03
    void parseMsg03(byte[] cbuf, int length) {
        // Minimal heartbeat answer: it refreshes HeartTime and replies with a 0x04 whose single
        // status byte is 1 when the central system is available and 0 otherwise. It runs none of
        // the watchdogs of the three-argument form.
        YKCMessage sendmsg = new YKCMessage();
        HeartTime = System.currentTimeMillis();
        byte OcppConnectStatus = 0;
        if (chargePoint.isCsAvilable())  {
            OcppConnectStatus = 1;
        }


        sendmsg.build_04_heardConf(OcppConnectStatus);
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    //AR03
    void parseMsg03(byte[] cbuf, int length,byte netType) throws Exception {
        // Heartbeat frame 0x03 as dispatched from parseMessage, with the current net type
        // in netType. Besides answering with 0x04, it drives several watchdogs. The first payload
        // byte switches the startYW connection. Connection states that stay stuck restart the
        // process or force a BootNotification. A down 4G link is probed and restarted on every
        // fifth heartbeat.
        int pos = POS_DATA;
        // A fee mode of 0 calls startYW only when needConnect was false, so repeated heartbeats do
        // not restart it. Modes 1 and 2 both clear needConnect and disconnect, and any other value
        // leaves the state as it was.
        byte feeMode = cbuf[pos++];
        if(0 == feeMode){
            if(!chargePoint.needConnect){
                chargePoint.needConnect = true;
                chargePoint.startYW();
            }
        }else if(1 == feeMode){
            chargePoint.needConnect = false;
            chargePoint.disconnect();
        }else if(2 == feeMode){
            chargePoint.needConnect = false;
            chargePoint.disconnect();
        }
        YKCMessage sendmsg = new YKCMessage();
        HeartTime = System.currentTimeMillis();
        byte OcppConnectStatus = 0;
        if (chargePoint.isCsAvilable())  {
            OcppConnectStatus = 1;
        }
        // tringCountPlus is called on each heartbeat spent in the tring state. When it returns
        // more than 5 the process exits with status 0, unless CrvCode is 1. Any other state sets
        // the count back to zero.
        if(chargePoint.getConnectStatus() == WsConnectStatus.tring) {
            if(chargePoint.tringCountPlus() > 5) {
                if(GlobalConfig.CrvCode != 1) {
                    logger.info("tringCount > 5 ,restart ocpp");
                    System.exit(0);
                }
            }
        }else{
            chargePoint.tringCountZero();
        }
        // Same pattern for the Opened state: past 5 it asks for a new BootNotification and clears
        // the count. With CrvCode 1 the clear sits inside the skipped branch, so the count keeps
        // rising.
        if(chargePoint.getConnectStatus() == WsConnectStatus.Opened) {
            if(chargePoint.OpendCountPlus() > 5) {
                if(GlobalConfig.CrvCode != 1) {
                    logger.info("OpendCount > 5 ,send boot");
                    chargePoint.isNeedBootRequest = true;
                    chargePoint.OpendCountZero();
                }
            }
        }else{
            chargePoint.OpendCountZero();
        }

        // Reply code: 0 when eth0 has no carrier or nothing was read, 1 when the carrier file
        // holds "1", and 2 when reading it reports Invalid argument. It is only computed when
        // netType is 1 and stays 0 otherwise.
        byte netStatus = 0;
        // net type 0 is 4G
        if(chargePoint.getConnectStatus() !=WsConnectStatus.Opened &&chargePoint.getConnectStatus() != WsConnectStatus.Accepted&& chargePoint.net.getNetType() == 0 ) {
            // Counted only while on 4G and neither Opened nor Accepted. Every fifth such heartbeat
            // runs one reachability probe, and downHeartbeats restarts at 0 whatever the probe result.
            downHeartbeats = downHeartbeats + 1;
            logger.info("downHeartbeats=" + downHeartbeats);
            if(downHeartbeats == 5) {
                boolean isReachable = false;
                try {
                    // The probe runs on the receive thread, since parseMessage calls this handler
                    // directly. With the 30000 ms timeout, plus the 3000 ms SIM pause below, the
                    // heartbeat reply and all further reads can wait more than half a minute.
                    InetAddress address = InetAddress.getByName(GlobalConfig.netProbeIp);
                    try {
                        isReachable = address.isReachable(30000);
                        logger.info("isReachable=" + isReachable);
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                } catch (UnknownHostException e) {

                    e.printStackTrace();
                }
                if (!isReachable) {
                    failedProbes = failedProbes + 1;
                    logger.info("failedProbes=" + failedProbes);
                    // The output of the 4G model probe command decides which restart path below is
                    // taken.
                    String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);

                    // Modules whose probe output contains N4G get the module start script; others
                    // only have pppd restarted. With FC_Y4GDOUBLE, the SIM slot is toggled on
                    // every second failed probe (failedProbes >= 2), after which failedProbes restarts.
                    if (s != null && s.contains("N4G")) {

                        MyUtil.execLinuxCmd("killall pppd;" + "/usr/local/ccs/start4gModel.sh");
                        MyUtil.execLinuxCmd("/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt");
                    } else {
                        // The configured model string is trimmed before the compare, so extra
                        // spaces in model4g still match FC_Y4GDOUBLE.
                        if (GlobalConfig.model4g.trim().equals("FC_Y4GDOUBLE") && failedProbes >= 2) {
                            String simCard = MyUtil.execLinuxCmd("/usr/local/ccs/findsim.sh");
                            logger.info("simCard=" + simCard);
                            // Toggles the SIM slot: when findsim.sh prints text containing "0",
                            // slot 1 is selected, otherwise slot 0. The 3 s sleep lets the modem
                            // settle before pppd is restarted.
                            if (simCard != null && simCard.contains("0")) {
                                MyUtil.execLinuxCmd(String.format(CommandUtil.switchSim,1));
                            } else {
                                MyUtil.execLinuxCmd(String.format(CommandUtil.switchSim,0));
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            failedProbes = 0;
                        }
                        // The slot is read again only for the log, so the log shows the slot in
                        // use after any switch.
                        String simCard = MyUtil.execLinuxCmd("/usr/local/ccs/findsim.sh");
                        logger.info("simCard=" + simCard);

                        MyUtil.execLinuxCmd("killall pppd;" + "/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt");
                    }
                }
                downHeartbeats = 0;
            }
        }
        // netType 1 checks the wired link. A renet flag file starting with "1" is reset to 0 and
        // both the OCPP and OTA links are dropped, so they reconnect over the new network.
        if (netType == 1) {

            String renet = MyUtil.execLinuxCmd("cat /usr/local/ccs/renet");
            if (renet != null && renet.startsWith("1")) {
                MyUtil.execLinuxCmd("echo 0 >/usr/local/ccs/renet");
                chargePoint.disconnect();

                if (otaClient.otaClient != null) {

                    otaClient.otaClient.stop();

                }
            }
            // The newline is stripped so that the exact "1" compare below works.
            String netStatusStr = MyUtil.execLinuxCmd("cat /sys/class/net/eth0/carrier");
            if(netStatusStr != null){
                netStatusStr = netStatusStr.replace("\n","");
            }

            if("1".equals(netStatusStr)) {
                netStatus = 1;
            }else if(netStatusStr != null && netStatusStr.contains("Invalid argument")){
                netStatus = 2;
            }
            // Only code 0 drops the links; code 2 (Invalid argument) leaves them up.
            if(netStatus == 0){
                chargePoint.disconnect();
                if(otaClient.otaClient != null)
                {
                    otaClient.otaClient.stop();


                }
            }
        }
        // 2 when khCode is 0, 1 when the OTA websocket exists and is open, otherwise 0.
        byte ywStatus = 0;
        if(GlobalConfig.khCode == 0) {
            ywStatus = 2;
        }else if(otaClient.otaClient!= null && otaClient.otaClient.webSocketClient != null && otaClient.otaClient.webSocketClient.isOpen()){
            ywStatus = 1;
        }
        // The four-byte reply carries the OCPP state, the current net type, the wired-link code
        // and the OTA state, in that order.
        sendmsg.build_04_heardConf(OcppConnectStatus,netType,netStatus,ywStatus);
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    //AR0E
    void parseMsg0E(byte[] cbuf, int length) {
        // Answers a 0x0E query with a 0x0F frame that YKCMessage fills with the 4G module
        // information; nothing from the query payload is read.
        YKCMessage sendmsg = new YKCMessage();
        sendmsg.build_0F_4gModelInfo();
        send(sendmsg.getMsg(), sendmsg.msglength);
    }




    /**
     * True when the uname -a output contains "5.10" anywhere in its text. parseMsg05 uses it to
     * pick between a live MAC change and an interface down/up cycle.
     */
    private boolean isLinux5_10() {
        String info = MyUtil.execLinuxCmd("uname -a");
        if (info != null && info.contains("5.10")) {
            return true;
        }
        return false;
    }


    //AR05
    void parseMsg05(byte[] cbuf, int length,int msgLen) {

        // Runs on an executor thread (see parseMessage), so its sleeps of up to 5 s do not stall
        // the receive loop, while it changes chargePoint.net and GlobalConfig alongside that loop.
        // The payload holds, in order: URL length and URL field, addressing mode, IP, mask,
        // gateway, DNS, MAC, security profile, password, CPO name, clock, net type, APN, a force
        // flag and a second DNS.
        int pos = POS_DATA;

        // The length is a signed byte, so a value of 0x80 or more becomes negative and copy2String
        // returns "". It must not exceed the field width, or the copy throws.
        int len = cbuf[pos++];
        String url = null;

        // The URL field is 79 bytes wide, or 127 when CrvCode is 1; the whole field is always
        // skipped, whatever the length byte says.
        int urlFieldLen = 0;
        if(GlobalConfig.CrvCode != 1){
            urlFieldLen = 79;
        }else{
            urlFieldLen = 127;
        }

        byte[] urlChar = new byte[urlFieldLen];

        System.arraycopy(cbuf, pos, urlChar, 0, urlFieldLen);
        url = copy2String(urlChar, 0, len);
        logger.debug("Central system url:" + url);

        pos += urlChar.length;
        byte dhcp = cbuf[pos++];
        String ipAddr = "0.0.0.0";
        String submask = "0.0.0.0";
        String gateway = "0.0.0.0";
        // A mode byte of 1 selects static addressing and turns DHCP off. Each address is four
        // unsigned bytes joined with dots; for example C0 A8 01 0A becomes 192.168.1.10.
        if (dhcp == 1) {
            chargePoint.net.setDHCP(false);
            ipAddr = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff)
                    + "." + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);


            pos += 4;
            submask = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff)
                    + "." + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);

            pos += 4;
            gateway = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff)
                    + "." + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);

            pos += 4;

        } else {
            // In DHCP mode the 12 address bytes are skipped, so that the DNS field still starts at
            // the same offset.
            chargePoint.net.setDHCP(true);
            //ignore must 00
            pos += 12;
        }

        String dns = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
        pos += 4;
        // The spaces of the hex dump become colons, for example "00 1A 2B 3C 4D 5E" becomes
        // "00:1A:2B:3C:4D:5E". If the conversion fails, the all-zero placeholder stays and no MAC
        // change is applied.
        String hexstr = MyUtil.bytesToHexString(cbuf, pos, 6);
        String macAddr = "00:00:00:00:00:00";
        if(hexstr == null){
            logger.error("bytesToHexString failed trying to convert msg05.  macAddr is invalid.");
        }else{
            macAddr = hexstr.trim().replace(' ', ':');
        }

        pos += 6;

        // Stored as the decimal text of the signed byte, so a byte of 2 becomes "2".
        GlobalConfig.secureProfile = ""+cbuf[pos++];
        logger.debug("GlobalConfig.secureProfile:" + GlobalConfig.secureProfile);

        // Two-byte big-endian signed length, for example 00 0C gives a 12-byte password. A length
        // of 0 gives an empty password.
        len = ByteBuffer.wrap(cbuf, pos, 2).getShort();
        pos += 2;
        logger.info("basicAuthPWlen:"+len);
        String basicAuthPW = new String(cbuf,pos,len);
        // The compare is made before the overwrite. A changed password alone is enough to force
        // the reconnect at the end of this method.
        boolean changePassword = (!basicAuthPW.equals(GlobalConfig.basicAuthPW));
        GlobalConfig.basicAuthPW = basicAuthPW;
        logger.info("basicAuthPW: ******");
        pos += len;

        len = ByteBuffer.wrap(cbuf,pos,2).getShort();
        pos +=2;
        GlobalConfig.cpoName = new String(cbuf,pos,len);
        logger.debug("GlobalConfig.cpoName:" + GlobalConfig.cpoName);
        pos += len;


        String time_6511;
        try{
            // Twenty ASCII bytes are passed to setSysTime. Success refreshes HeartTime and arms
            // reHeartTime, so the clock jump does not trip the watchdog in run.
            time_6511 = new String(cbuf,pos,20);

            MyUtil.setSysTime(time_6511);

            HeartTime = System.currentTimeMillis();
            reHeartTime = true;
        }
        catch (Exception e)
        {
            logger.info("Sync 6511 time failed====="+e.getMessage());
            logger.error("Sync 6511 time failed.", e);
        }

        // The clock field is skipped even when setting the time failed, so later fields stay
        // aligned.
        pos += 20;
        byte netType = cbuf[pos++];

        String apn = "";
        int apnLen = 0;
        try {
            // APN length and text are read inside a try; on failure the APN stays "" and the error
            // is logged.
            apnLen = cbuf[pos++];
            logger.info("apnLen: "+apnLen);
            byte[] apnChar = new byte[apnLen];
            System.arraycopy(cbuf, pos, apnChar, 0, apnLen);
            apn = copy2String(apnChar, 0, apnLen);
        }catch (Exception e){
            e.printStackTrace();
            logger.info(e.getMessage());
            logger.error("apn or apnLen failed.", e);
        }
        pos +=apnLen;

        // A value of 1 forces the static address and DNS to be applied even when they match what
        // chargePoint.net already holds.
        byte needsetNet =0;
        needsetNet = cbuf[pos++];
        logger.info("lens===={}",cbuf.length);
        logger.info("pos.length===={}",pos);
        String dns2 = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
        pos += 4;

        // A non-zero second DNS is appended to resolv.conf unless it is already listed there.
        if(!dns2.equals("0.0.0.0")){
            String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
            // The check looks for a whole "nameserver X" line that ends in a newline, so a name
            // server already listed as the last line with no newline is appended again.
            if (resolveInfo != null && !resolveInfo.contains("nameserver " + dns2 + "\n")) {
                MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf", dns2));
            }
        }
        // The MAC is changed only when the frame holds a real one that differs from
        // chargePoint.net. Kernels matching 5.10 take the change live, others need the interface
        // taken down and up again.
        if (!macAddr.equals("00:00:00:00:00:00") && !macAddr.equals(chargePoint.net.getMac())) {
            if (isLinux5_10()) {
                MyUtil.execLinuxCmd(String.format("ifconfig %s hw ether %s", GlobalConfig.publicEth, macAddr));
            } else {
                MyUtil.execLinuxCmd(String.format("ifconfig %s down; ifconfig %s hw ether %s; ifconfig %s up",
                        GlobalConfig.publicEth, GlobalConfig.publicEth, macAddr, GlobalConfig.publicEth));
            }
            chargePoint.net.setMac(macAddr);
        }
        // Net type 0 (4G) is reconfigured only when the type or the APN differs from what
        // chargePoint.net holds, so repeating the same 0x05 does not restart the modem.
        if(netType == 0x00) {
            if (chargePoint.net.getNetType() != netType || (!chargePoint.net.getApn().equals(apn))) {
                boolean openIs4g = false;

                // With a previous type of 9, the module is powered only when the 4G probe output
                // contains N4G. From any other non-4G type it is powered when model4g contains
                // E4G, followed by a 5 s pause for power-up.
                if(chargePoint.net.getNetType() == 9){
                    String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
                    if(s!= null && s.contains("N4G")){
                        openIs4g = true;
                    }
                }else if(chargePoint.net.getNetType() != 0 && GlobalConfig.model4g.contains("E4G")){
                    openIs4g = true;
                }

                if(openIs4g){
                    MyUtil.execLinuxCmd(String.format(CommandUtil.open4gModel));
                    logger.info("4G open-gpio");
                    try {
                        Thread.sleep( 5000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // The OCPP and OTA links are dropped only for a real change of type, and never
                // when coming from type 9.
                if ((chargePoint.net.getNetType() != 9) && chargePoint.net.getNetType() != netType) {
                    chargePoint.disconnect();
                    if (otaClient.otaClient != null) {
                        otaClient.otaClient.stop();
                    }
                }

                MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
                MyUtil.execLinuxCmd(CMD_STOP_4G);
                MyUtil.execLinuxCmd(CMD_STOP_DHCP);
                chargePoint.net.setNetType(netType);
                chargePoint.net.setApn(apn);
                MyUtil.execLinuxCmd(CommandUtil.killEth0Ip);
                chargePoint.net.setIp("0.0.0.0");


                MyUtil.execLinuxCmd(CommandUtil.start4GPath);
                // The APN passes through shellQuote, so quotes or spaces in it stay one argument
                // to the start script.
                MyUtil.execLinuxCmd(String.format("%s -s %s", CommandUtil.start4GPath, shellQuote(apn)));
                MyUtil.execLinuxCmd(CommandUtil.start4G);


                try {
                    Thread.sleep( 3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // After a 3 s pause, the two fixed public name servers are appended to resolv.conf
                // when they are missing; a failed read of the file skips both.
                String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
                if(resolveInfo != null) {
                    if (!resolveInfo.contains("8.8.8.8")) {
                        MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync", "8.8.8.8"));
                    }
                    if (!resolveInfo.contains("8.8.4.4")) {
                        MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync", "8.8.4.4"));
                    }
                }
            }
        } else  if ( netType == 0x01) {
            // Net type 1 uses the wired port. The OCPP and OTA links drop only on a real type
            // change that does not come from type 9, and pppd is stopped only when the previous
            // type was 4G.
            if ((chargePoint.net.getNetType() != 9) && chargePoint.net.getNetType() != netType) {
                chargePoint.disconnect();
                if (otaClient.otaClient != null) {
                    otaClient.otaClient.stop();
                }
            }

            logger.info("ooooo==="+GlobalConfig.model4g.contains("E4G"));

            if(GlobalConfig.model4g.contains("E4G")){ // close 4g power and reset
                MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio,1, 110));
            }
            switchNet(0);

            if(chargePoint.net.getNetType() == 0){
                MyUtil.execLinuxCmd(CMD_STOP_4G);
            }
            chargePoint.net.setNetType(netType);
            // Static mode applies its address only when a field is non-zero or the force flag is
            // set, and then only when something differs from the stored values or the force flag
            // is set. It then disconnects, stops DHCP, waits 2 s, stops auto-networking and runs
            // ifconfig plus a default route.
            if (dhcp == 1) {
                if (needsetNet ==1 || !ipAddr.equals("0.0.0.0")|| !submask.equals("0.0.0.0") || !gateway.equals("0.0.0.0")) {
                    if (needsetNet ==1 || !ipAddr.equals(chargePoint.net.getIp())||!submask.equals(chargePoint.net.getSubmask()) || !gateway.equals(chargePoint.net.getGateway())) {
                        String netConfig = "ifconfig " + GlobalConfig.publicEth + " " + ipAddr + " netmask " + submask
                                + ";route add default gw " + gateway;

                        chargePoint.disconnect();
                        MyUtil.execLinuxCmd(CMD_STOP_DHCP);
                        try {
                            Thread.sleep( 2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
                        MyUtil.execLinuxCmd(netConfig);

                        chargePoint.net.setIp(ipAddr);
                        chargePoint.net.setSubmask(submask);
                        chargePoint.net.setGateway(gateway);
                    }
                }
            } else {
                // DHCP mode turns auto-networking on and restarts udhcpc in the background (-b) on
                // the public interface.
                MyUtil.execLinuxCmd(CommandUtil.netAuto);
                MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i " + GlobalConfig.publicEth + " -b");
            }

            if (needsetNet ==1 || !"0.0.0.0".equals(dns)) {
                String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
                if (resolveInfo != null) {
                    if (!resolveInfo.contains(dns) && !"0.0.0.0".equals(dns)) {
                        MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf", dns));
                    }
                }
                chargePoint.net.setDns(dns);
            }


        } else {
			// Any other net type (for example Wi-Fi) follows the same disconnect rule. 4G power is
			// cut for E4G modules, pppd stops when leaving 4G, and auto-networking is stopped.
			if(chargePoint.net.getNetType() != 9 &&chargePoint.net.getNetType() != netType) {
            	chargePoint.disconnect();
            	if (otaClient.otaClient != null) {
                	otaClient.otaClient.stop();
            	}
        	}

            if(GlobalConfig.model4g.contains("E4G")){ // close 4g power and reset
                MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio,1, 110));
            }
			if(chargePoint.net.getNetType() == 0){
                MyUtil.execLinuxCmd(CMD_STOP_4G);
            }
			MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
            // 02 is an octal literal equal to 2, so type 2 switches the shared line to Wi-Fi with
            // switchNet(1); other types keep the current switch setting.
            if(netType == 02){
                switchNet(1);
            }
            chargePoint.net.setNetType(netType);

            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // After a 1 s pause, udhcpc is restarted in the background on the public interface.
            MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i " + GlobalConfig.publicEth + " -b");
        }
        // Waits 4 s for the new link, then sets the system and hardware clocks from network time
        // when it is available, refreshing HeartTime after the jump.
        try {
            Thread.sleep( 4000 );
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        String netDate = MyUtil.getNetDate();
        if(netDate != null){
            MyUtil.execLinuxCmd(String.format("date -s '%s';hwclock -w",netDate));
            HeartTime = System.currentTimeMillis();
        }

        // "wss:" does not contain "ws:" as text, so both tests are needed. A URL without either is
        // logged and the stored ocppUrl stays unchanged.
        if (!url.contains("ws:") && !url.contains("wss:")) {
            logger.error("OCPP URL error, must ws:// or wss://........");
        } else if (!(url.equals(chargePoint.ocppUrl))||changePassword){
            if(GlobalConfig.khCode ==1 && GlobalConfig.SS == 1) {
                chargePoint.ocppUrl = url;

            }else{
                chargePoint.ocppUrl = url;

            }
            chargePoint.disconnect();
        }
        chargePoint.net.setChangeNet(true); // tell the sending of msg06 to chargepoint websocket client

        // autoNet is switched on again only where the auto-network thread feature is enabled.
        if (GlobalConfig.autoNetThread) {
            GlobalConfig.autoNet = true;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'' so the shell sees one
     * literal word. Example: ab'c becomes 'ab'\''c', and null becomes ''.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * On the first call per process it runs the Wi-Fi GPIO setup unless the check command prints
     * the gpio98 value path, then marks the setup done in NetConfig. Returns true only when the
     * check command gave no output, and then skips the switch. Otherwise it runs switchWifiAndNet
     * with netType and returns false; callers here ignore the result.
     */
    public boolean switchNet(int netType){
        if(!NetConfig.isInitNet()){//not run yet
            String s =MyUtil.execLinuxCmd(CommandUtil.initWifiExist);  //check file exists
            if(s == null){
                logger.info("check wifi error,re null");
                return true;
            }
            s =  s.replace("\n","").replace("\r","");
            if(!s.equals("/sys/class/gpio/gpio98/value")){  //not exist
                MyUtil.execLinuxCmd(CommandUtil.initWifi);
            }
            NetConfig.setInitNet(true);

        }
        MyUtil.execLinuxCmd(String.format(CommandUtil.switchWifiAndNet,netType));
        return false;
    }

    //AR08
    void parseMsg08(byte[] cbuf, int length) {
        // Maps the result byte 0..3 to Rejected, Accepted, RebootRequired and NotSupported, and
        // anything else to Rejected. The status is stored before the flag is raised, so a reader
        // that checks the flag first finds the status in place.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        ConfigurationStatus status = ConfigurationStatus.Rejected;
        if (result == 0) {
            status = ConfigurationStatus.Rejected;
        } else if (result == 1) {
            status = ConfigurationStatus.Accepted;
        } else if (result == 2) {
            status = ConfigurationStatus.RebootRequired;
        } else if (result == 3) {
            status = ConfigurationStatus.NotSupported;
        } else {

            status = ConfigurationStatus.Rejected;
        }
        chargePoint.ChangeConfigurationCf.setStatus(status);
        chargePoint.changeConfigurationConfirmationOk = true;

    }

    /**
     * Payload: a set flag, then for set an SSID length and SSID, a key type, and a password length
     * and password. Setting drops the OCPP and OTA links and hands the credentials to a WifiConig
     * thread; clearing starts WifiConig with no credentials and leaves the links up.
     */
    void parseMsg09(byte[] cbuf, int length) {
        int pos = POS_DATA;
        boolean isSet = (cbuf[pos++] != 0);

        if (isSet) {
            byte len = cbuf[pos++];
            String ssid = new String(cbuf, pos, len);
            pos += len;
            byte type = cbuf[pos++];
            len = cbuf[pos++];
            String passwd = new String(cbuf, pos, len);

            chargePoint.disconnect();
            if (otaClient.otaClient != null) {
                otaClient.otaClient.stop();
            }

            new WifiConig(ssid, type, passwd,this).start();
        } else {
            new WifiConig(this).start();
        }
    }

    /**
     * Maps the controller status to OCPP: 0 Available, 1 Faulted, 3 Charging, 4 Preparing, 5
     * Finishing. Status 2 depends on the gun: 2 with gunIsLink 1 gives Preparing, 2 with any other
     * value gives Available. Unknown codes also give Available.
     */
    ChargePointStatus getchargeStatus(byte status, byte gunIsLink) {
        ChargePointStatus s = ChargePointStatus.Available;

        switch (status) {
            case 0:
                s = ChargePointStatus.Available;
                break;
            case 1:
                s = ChargePointStatus.Faulted;
                break;
            case 2:
                if (gunIsLink == 1) {
                    s = ChargePointStatus.Preparing;
                } else {
                    s = ChargePointStatus.Available;
                }
                break;
            case 3:
                s = ChargePointStatus.Charging;
                break;

            case 4:
                s = ChargePointStatus.Preparing;
                break;
            case 5:
                s = ChargePointStatus.Finishing;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Codes 1..8 map to OCPP reading contexts; 0 and any unknown code give "Other".
     */
    String getSampleContext(byte type) {
        String value = null;

        switch (type) {
            case 0x1:
                value = "Interruption.Begin";
                break;
            case 0x02:
                value = "Interruption.End";
                break;
            case 0x03:
                value = "Sample.Clock";
                break;
            case 0x04:
                value = "Sample.Periodic";
                break;
            case 0x05:
                value = "Transaction.Begin";
                break;
            case 0x06:
                value = "Transaction.End";
                break;
            case 0x07:
                value = "Trigger";
                break;
            case 0x08:
                value = "Other";
                break;
            default:
                value = "Other";
        }
        return value;
    }

    /**
     * Codes 0x01..0x16 map to OCPP measurand names; 0 and unknown codes give null, which the
     * callers store as the measurand. This order differs from the bit order used in
     * getStringByCslValue.
     */
    String getSampleMeasurand(byte type) {

        String value = null;

        switch (type) {

            case 0x01:
                value = "Energy.Active.Export.Register";
                break;
            case 0x02:
                value = "Energy.Active.Import.Register";
                break;
            case 0x03:
                value = "Energy.Reactive.Export.Register";
                break;
            case 0x04:
                value = "Energy.Reactive.Import.Register";
                break;
            case 0x05:
                value = "Energy.Active.Export.Interval";
                break;
            case 0x06:
                value = "Energy.Active.Import.Interval";
                break;
            case 0x07:
                value = "Energy.Reactive.Export.Interval";
                break;
            case 0x08:
                value = "Energy.Reactive.Import.Interval";
                break;
            case 0x09:
                value = "Power.Active.Export";
                break;
            case 0x0a:
                value = "Power.Active.Import";
                break;
            case 0x0b:
                value = "Power.Offered";
                break;
            case 0x0c:
                value = "Power.Reactive.Export";
                break;
            case 0x0d:
                value = "Power.Reactive.Import";
                break;
            case 0x0e:
                value = "Power.Factor";
                break;
            case 0x0f:
                value = "Current.Import";
                break;
            case 0x10:
                value = "Current.Export";
                break;
            case 0x11:
                value = "Current.Offered";
                break;
            case 0x12:
                value = "Voltage";
                break;
            case 0x13:
                value = "Frequency";
                break;
            case 0x14:
                value = "Temperature";
                break;
            case 0x15:
                value = "SoC";
                break;

            case 0x16:
                value = "RPM";
                break;
        }
        return value;
    }

    /**
     * Codes 1..10 map to phase names and unknown codes give null; the callers only call it for a
     * non-zero phase byte.
     */
    String getSamplePhase(byte type) {
        String value = null;
        switch (type) {
            case 0x01:
                value = "L1";
                break;
            case 0x02:
                value = "L2";
                break;
            case 0x03:
                value = "L3";
                break;
            case 0x04:
                value = "N";
                break;
            case 0x05:
                value = "L1-N";
                break;
            case 0x06:
                value = "L2-N";
                break;
            case 0x07:
                value = "L3-N";
                break;
            case 0x08:
                value = "L1-L2";
                break;
            case 0x09:
                value = "L2-L3";
                break;

            case 0x0a:
                value = "L3-L1";
                break;
        }
        return value;
    }

    /**
     * Codes 1..0x11 map to OCPP unit names; 0x0E and 0x0F both give "Celsius", and unknown codes
     * give null.
     */
    String getSampleUnit(byte type) {

        String value = null;

        switch (type) {
            case 0x01:
                value = "Wh";
                break;

            case 0x02:
                value = "kWh";
                break;
            case 0x03:
                value = "varh";
                break;
            case 0x04:
                value = "kvarh";
                break;
            case 0x05:
                value = "W";
                break;
            case 0x06:
                value = "kW";
                break;
            case 0x07:
                value = "VA";
                break;
            case 0x08:
                value = "kVA";
                break;
            case 0x09:
                value = "var";
                break;
            case 0x0a:
                value = "kvar";
                break;
            case 0x0b:
                value = "A";
                break;
            case 0x0c:
                value = "V";
                break;
            case 0x0d:
                value = "K";
                break;
            case 0x0e:
                value = "Celsius";
                break;
            case 0x0F:
                value = "Celsius";
                break;
            case 0x10:
                value = "Fahrenheit";
                break;
            case 0x11:
                value = "Percent";
                break;

        }
        return value;
    }

    //AR21
    void parseMsg21(byte[] cbuf, int length) {
        // Payload: connector id, then vendor id, message id and EVCC id, each behind a one-byte
        // length. The EVCC id bytes become upper-case hex with two digits each, so 0A FF becomes
        // "0AFF".
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];

        int vendorLen = cbuf[pos++];
        byte[] vendorIds = new byte[vendorLen];
        System.arraycopy(cbuf, pos, vendorIds, 0, vendorLen);
        String vendorId = copy2String(vendorIds, 0, vendorLen);
        pos += vendorLen;

        int messageIdLen = cbuf[pos++];
        byte[] messageIds = new byte[messageIdLen];
        System.arraycopy(cbuf, pos, messageIds, 0, messageIdLen);
        String messageId = copy2String(messageIds, 0, messageIdLen);
        pos += messageIdLen;

        int evccIdLen = cbuf[pos++];
        byte[] evccIds = new byte[evccIdLen];
        System.arraycopy(cbuf, pos, evccIds, 0, evccIdLen);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < evccIds.length; i++) {
            String hexString = String.format("%02X", evccIds[i] & 0xff);
            sb.append(hexString);
        }
        pos += evccIdLen;

        // Example: connector 1 with EVCC id 0AFF gives {"connectorId":1,"evccId":"0AFF"}.
        String data = String.format("{\"connectorId\":%d,\"evccId\":\"%s\"}", connectorId, sb);
        logger.info("vendorId:{}", vendorId);
        logger.info("messageIds:{}", messageIds);
        logger.info("data:{}", data);
        // an EVCC id requested by the central system answers the pending data transfer
        if ("com.cv-charging".equals(vendorId) && "GetEvccId".equals(messageId)) {
            chargePoint.dataTransferConfirmationCf.setData(data);
            chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.Accepted);
            chargePoint.dataTransferConfirmationOk = true;
            return;
        }
        // Any other vendor and message pair is sent upward as a new DataTransfer request; its
        // failure is only logged.
        try {
            chargePoint.sendDataTransferRequest(vendorId, messageId, data);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    //AR22
    void parseMsg22(byte[] cbuf, int length) {
        // Same header as 0x21, followed by a signed big-endian 16-bit insulation resistance, for
        // example 01 F4 gives 500, sent upward as DataTransfer JSON.
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];

        int vendorLen = cbuf[pos++];
        byte[] vendorIds = new byte[vendorLen];
        System.arraycopy(cbuf, pos, vendorIds, 0, vendorLen);
        String vendorId = copy2String(vendorIds, 0, vendorLen);
        pos += vendorLen;

        int messageIdLen = cbuf[pos++];
        byte[] messageIds = new byte[messageIdLen];
        System.arraycopy(cbuf, pos, messageIds, 0, messageIdLen);
        String messageId = copy2String(messageIds, 0, messageIdLen);
        pos += messageIdLen;

        int insulationResistance = ByteBuffer.wrap(cbuf, pos, 2).getShort();
        pos += 2;

        String data = String.format("{\"connectorId\":%d,\"insulation_resistance\":%d}", connectorId,
                insulationResistance);
        logger.info("vendorId:{}", vendorId);
        logger.info("messageIds:{}", messageIds);
        logger.info("data:{}", data);
        try {
            chargePoint.sendDataTransferRequest(vendorId, messageId, data);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    //AR2A
    void parseMsg2A(byte[] cbuf, int length) {
        // The data length byte is read only to move past it. Eight bytes are read and shifted
        // right by 16, which keeps their first six bytes as a 48-bit vehicle id, and pos advances
        // by 6. Example: 00 00 00 00 01 02 gives 258. The transaction id follows as a signed
        // 32-bit value.
        int pos = POS_DATA;

        int vendorLen = cbuf[pos++];
        byte[] vendorIds = new byte[vendorLen];
        System.arraycopy(cbuf, pos, vendorIds, 0, vendorLen);
        String vendorId = copy2String(vendorIds, 0, vendorLen);
        pos += vendorLen;

        int messageIdLen = cbuf[pos++];
        byte[] messageIds = new byte[messageIdLen];
        System.arraycopy(cbuf, pos, messageIds, 0, messageIdLen);
        String messageId = copy2String(messageIds, 0, messageIdLen);
        pos += messageIdLen;

        int dataLen = cbuf[pos++];
        long VehicleID = ByteBuffer.wrap(cbuf, pos, 8).getLong() >>> 16;
        pos += 6;
        int transactionID = ByteBuffer.wrap(cbuf, pos, 4).getInt();
        pos += 4;

        String data = String.format("{\"VehicleID\":%d,\"transactionID\":%d}", VehicleID, transactionID);
        logger.info("vendorId:{}", vendorId);
        logger.info("messageIds:{}", messageId);
        logger.info("data:{}", data);
        try {
            chargePoint.sendDataTransferRequest(vendorId, messageId, data);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    //AR23
    void parseMsg23(byte[] cbuf, int length) {
        // Every value has its own length byte, but the read width is fixed: 2 bytes for the
        // voltage and current fields, 4 for power and 1 for SoC. Each length byte must be at least
        // that width, and it alone decides how far pos advances.
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];

        int vendorLen = cbuf[pos++];
        byte[] vendorIds = new byte[vendorLen];
        System.arraycopy(cbuf, pos, vendorIds, 0, vendorLen);
        String vendorId = copy2String(vendorIds, 0, vendorLen);
        pos += vendorLen;

        int messageIdLen = cbuf[pos++];
        byte[] messageIds = new byte[messageIdLen];
        System.arraycopy(cbuf, pos, messageIds, 0, messageIdLen);
        String messageId = copy2String(messageIds, 0, messageIdLen);
        pos += messageIdLen;

        int EVLimitvoltageLen = cbuf[pos++];
        // Masked to 16 bits, so 9C 40 gives 40000 rather than a negative value; power stays a
        // signed int and SoC a signed byte.
        int EVLimitvoltage = ByteBuffer.wrap(cbuf, pos, EVLimitvoltageLen).getShort() & 0xffff;
        pos += EVLimitvoltageLen;

        int EVLimitcurrentLen = cbuf[pos++];
        int EVLimitcurrent = ByteBuffer.wrap(cbuf, pos, EVLimitcurrentLen).getShort() & 0xffff;
        pos += EVLimitcurrentLen;

        int EVLimitpowerLen = cbuf[pos++];
        int EVLimitpower = ByteBuffer.wrap(cbuf, pos, EVLimitpowerLen).getInt();
        pos += EVLimitpowerLen;

        int EVrealtimeSOCLen = cbuf[pos++];
        int EVrealtimeSOC = ByteBuffer.wrap(cbuf, pos, EVrealtimeSOCLen).get();
        pos += EVrealtimeSOCLen;

        int EVneedvoltageLen = cbuf[pos++];
        int EVneedvoltage = ByteBuffer.wrap(cbuf, pos, EVneedvoltageLen).getShort() & 0xffff;
        pos += EVneedvoltageLen;

        int EVneeddurrentLen = cbuf[pos++];
        int EVneeddurrent = ByteBuffer.wrap(cbuf, pos, EVneeddurrentLen).getShort() & 0xffff;
        pos += EVneeddurrentLen;

        String data = String.format("{\"connectorId\":%d,\"EVLimitvoltage\":%d,\"EVLimitcurrent\":%d,\"EVLimitpower\":%d,\"EVrealtimeSOC\":%d,\"EVtargetvoltage\":%d,\"EVtargetcurrent\":%d}",
                connectorId, EVLimitvoltage, EVLimitcurrent, EVLimitpower, EVrealtimeSOC, EVneedvoltage,
                EVneeddurrent);
        logger.info("vendorId:{}", vendorId);
        logger.info("messageIds:{}", messageIds);
        logger.info("data:{}", data);
        try {
            chargePoint.sendDataTransferRequest(vendorId, messageId, data);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    //AR11
    void parseMsg11(byte[] cbuf, int length) {
        // Payload: connector, 4-byte transaction id, meter value count, one 20-byte timestamp
        // shared by all meter values, sample count per meter value, then 11-byte samples of value
        // 4, exponent, context, format, measurand, phase, location and unit.
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];
        int transactionId = ByteBuffer.wrap(cbuf, pos, 4).getInt();
        pos += 4;
        int meterValNum = cbuf[pos++];
        MeterValue[] meterVal = new MeterValue[meterValNum];
        String timestamp = ExtraASC(cbuf, pos, 20);

        // If the timestamp cannot be parsed, the time of arrival is used for every meter value.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar = MyUtil.String2Calendar(timestamp);
        } catch (Exception e) {

            logger.debug("parseMsg11 error");
        }
        pos += 20;
        int sampleValNum = cbuf[pos++];
        for (int i = 0; i < meterValNum; i++) {
            meterVal[i] = new MeterValue();
            meterVal[i].setTimestamp(MyUtil.toZdt(calendar));
            SampledValue[] sampledVal = new SampledValue[sampleValNum];
            for (int j = 0; j < sampleValNum; j++) {
                sampledVal[j] = new SampledValue();
                long value = ByteBuffer.wrap(cbuf, pos, 4).getInt();
                pos += 4;
                byte exponent = cbuf[pos++];

                byte context = cbuf[pos++];
                sampledVal[j].setContext(getSampleContext(context));
                byte format = cbuf[pos++];
                if (format == 1) {
                    sampledVal[j].setFormat(ValueFormat.Raw);
                } else if (format == 2) {
                    sampledVal[j].setFormat(ValueFormat.SignedData);
                } else {
                    sampledVal[j].setFormat(null);
                }
                String sampleMeasurand = getSampleMeasurand(cbuf[pos++]);
                // only temperature values are signed
                if (!("Temperature".equals(sampleMeasurand))){
                    // Without the mask, bytes FF FF FF FF would read as -1; masked they give
                    // 4294967295.
                    value = value & 0xFFFFFFFFL;
                }
                // The value is scaled by ten to the power of the signed exponent. Example: raw
                // 12345 with exponent -2 gives 12345 × 0.01 = 123.45, and raw 5 with exponent 3
                // gives "5000.0" because the factor 1000.0 carries one decimal.
                BigDecimal rawValue = BigDecimal.valueOf(value);
                BigDecimal factor = BigDecimal.valueOf(Math.pow(10, exponent));

                BigDecimal scaledValue = rawValue.multiply(factor);
                logger.debug("0X11-----value===" + value+"-----INDEX==="+exponent+"----bigDecimal="+factor+"multiply=="+scaledValue);

                String valueStr = String.valueOf(scaledValue);

                sampledVal[j].setValue(valueStr);
                sampledVal[j].setMeasurand(sampleMeasurand);
                byte phase = cbuf[pos++];
                if (phase != 0) {
                    sampledVal[j].setPhase(getSamplePhase(phase));
                }
                // Codes 1..5 are the standard OCPP locations, 6..13 and 50..53 name module
                // sensors, and every other code leaves the location null.
                byte location = cbuf[pos++];
                if (location == 1) {
                    sampledVal[j].setLocation(Location.Cable);
                } else if (location == 2) {
                    sampledVal[j].setLocation(Location.EV);
                } else if (location == 3) {
                    sampledVal[j].setLocation(Location.Inlet);
                } else if (location == 4) {
                    sampledVal[j].setLocation(Location.Outlet);
                } else if (location == 5) {
                    sampledVal[j].setLocation(Location.Body);
                } else if (location == 6) {
                    sampledVal[j].setLocation(Location.Module_1_PFCENV);
                } else if (location == 7) {
                    sampledVal[j].setLocation(Location.Module_1_PFCRAD);
                } else if (location == 8) {
                    sampledVal[j].setLocation(Location.Module_1_LLCMOS);
                } else if (location == 9) {
                    sampledVal[j].setLocation(Location.Module_1_LLCDIO);
                } else if (location == 10) {
                    sampledVal[j].setLocation(Location.Module_2_PFCENV);
                } else if (location == 11) {
                    sampledVal[j].setLocation(Location.Module_2_PFCRAD);
                } else if (location == 12) {
                    sampledVal[j].setLocation(Location.Module_2_LLCMOS);
                } else if (location == 13) {
                    sampledVal[j].setLocation(Location.Module_2_LLCDIO);
                } else if (location == 50) {
                    sampledVal[j].setLocation(Location.Module_12_PFCENV);
                } else if (location == 51) {
                    sampledVal[j].setLocation(Location.Module_12_PFCRAD);
                } else if (location == 52) {
                    sampledVal[j].setLocation(Location.Module_12_LLCMOS);
                } else if (location == 53) {
                    sampledVal[j].setLocation(Location.Module_12_LLCDIO);
                } else {
                    sampledVal[j].setLocation(null);
                }
                byte unit = cbuf[pos++];
                String sampleUnit = getSampleUnit(unit);
                sampledVal[j].setUnit(sampleUnit);
            }
            meterVal[i].setSampledValue(sampledVal);
        }

        try {
            chargePoint.sendSTDMeterValuesRequest(connectorId, transactionId, meterVal);
        } catch (Exception e) {
            logger.error(e.toString());
        }

    }





    /**
     * The byte count is taken as the number of tokens in the hex dump of the first length bytes.
     * The loop then reads one-byte-length strings until two bytes before that end, dropping empty
     * ones, so later strings move down in the list. At least four non-empty strings are needed for
     * the four get calls.
     */
    void parseMsg14(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;

        String hexStr = MyUtil.bytesToHexString(cbuf,length);
        String [] hexArray= hexStr.split(" ");
        int cubflength = hexArray.length;

        byte dataLen;
        List<String> valuelist = new ArrayList<>();
        int i = 0;
        while (pos < cubflength - 2){

            dataLen = cbuf[pos++];

            byte[] dataChar = new byte[dataLen];
            System.arraycopy(cbuf, pos, dataChar, 0, dataLen);
            String data = copy2String(dataChar, 0, dataLen);
            if (data != null && !data.isEmpty()) {
                valuelist.add(data);
            }
            pos += dataLen;
            i++;
        }
        WAHelp.wAHelp(valuelist.get(0),valuelist.get(1),valuelist.get(2),valuelist.get(3));
        // The whole list, not only the first four entries, goes to the serial port as OR+HELP.
        webAppSerialPort.buildAndSendMsg("OR+HELP",valuelist.toArray());


    }

    //WebApp: 16 04+16+01 +00+01+01+01+76+14
    void  parseMsg16(byte[] cbuf, int length) throws InterruptedException {
        // Webapp status frame 0x16. Six status bytes are passed unchanged to WAChargerStatus and
        // the serial port. Unlisted charger status codes leave chargePointStatus null.
        int pos = POS_DATA;

        byte chargePointStatusByte = cbuf[pos++];
        ChargePointStatus chargePointStatus = null;

        String passwordstatus = "";
        String ocppstatus = "";
        String YWstatus = "";
        String netType = "";
        String netQuality ="";

        switch (chargePointStatusByte) {
            case 0x00:
                chargePointStatus = ChargePointStatus.Available;
                break;
            case 0x01:
                chargePointStatus = ChargePointStatus.Preparing;
                break;
            case 0x02:
                chargePointStatus = ChargePointStatus.Charging;
                break;
            case 0x03:
                chargePointStatus = ChargePointStatus.SuspendedEVSE;
                break;
            case 0x04:
                chargePointStatus = ChargePointStatus.SuspendedEV;
                break;
            case 0x05:
                chargePointStatus = ChargePointStatus.Finishing;
                break;
            case 0x06:    //预约
                chargePointStatus = ChargePointStatus.Reserved;
                break;
            case 0x07:
                chargePointStatus = ChargePointStatus.Unavailable;//充电模块已经禁能，但没有故障
                break;
            case 0x08:
                chargePointStatus = ChargePointStatus.Faulted; //充电模块在故障状态
                break;

        }

        byte passwordstatusByte = cbuf[pos++];
        if (passwordstatusByte == 0){
            passwordstatus = "password initialized";
        }else{
            passwordstatus = "password uninitialized";
        }

        byte ocppstatusByte = cbuf[pos++];
        if (ocppstatusByte == 0){
            ocppstatus = "ocpp unconnected";
        }else{
            ocppstatus = "ocpp connected";
        }
        byte YWstatusByte = cbuf[pos++];
        if (YWstatusByte == 0 ){
            YWstatus = "YW unconnected";
        }else{
            YWstatus = "YW connected";
        }
        // Any net type byte other than 0 and 1 counts as Wi-Fi in the text form; only the raw
        // bytes are forwarded.
        byte netTypeStatus = cbuf[pos++];
        if (netTypeStatus == 0){
            netType = "4g";
        }else if(netTypeStatus == 1){
            netType = "InterNet";
        }else {
            netType = "wifi";
        }
        byte netQualityStatus = cbuf[pos++];
        switch (netQualityStatus){
            case 0x00:
                netQuality ="Disconnect";
                break;
            case 0x01:
                netQuality ="connected Excellent";
                break;
            case 0x02:
                netQuality ="connected Good";
                break;
            case 0x03:
                netQuality ="connected Poor";
                break;
        }

        WAChargerStatus.wAChargerStatus(chargePointStatusByte,passwordstatusByte,ocppstatusByte,YWstatusByte,netTypeStatus,netQualityStatus);//check chargerstatus
        webAppSerialPort.buildAndSendMsg("OR+STATUS",chargePointStatusByte,passwordstatusByte,ocppstatusByte,YWstatusByte,netTypeStatus,netQualityStatus);
    }


    protected void WebAppfillLengthAndCrc() {
    }

    //AR18
    void parseMsg18(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // The raw result byte (0 means success) is forwarded as OR+REPWD; the local text is not
        // sent.
        byte resulbyte = cbuf[pos++];
        String resul = "";
        if (resulbyte == 0){
            resul = "Reset Password Success";
        }else {
            resul = "Reset Password Failure";
        }
        webAppSerialPort.buildAndSendMsg("OR+REPWD",resulbyte);

    }

    //AR1A
    void parseMsg1A(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;

        // The raw result byte (0 means correct password) is forwarded as OR+LOGIN.
        byte result = cbuf[pos++];
        byte result1 = 0;
        String resul = "";
        if (result == 0){
            resul = " Password is correct";
        }else {
            resul = " Password is incorrect";
        }
        webAppSerialPort.buildAndSendMsg("OR+LOGIN",result);


    }

    //AR1C
    void parseMsg1C(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Payload: time zone byte, 20-byte time text (T becomes a space, Z is removed), module
        // count, then two signed 16-bit maximum output currents. The time zone, module count and
        // both currents go to WAGenSet.
        byte time_zone = cbuf[pos++];
        String dateTime = ExtraASC(cbuf,pos,20);
        dateTime = dateTime.replace("T"," ");
        dateTime = dateTime.replace("Z","");
        pos += 20;
        int NumberOfModules = cbuf[pos++];

        int Maximum_Output_CurrentA = ByteBuffer.wrap(cbuf, pos, 2).getShort();
        pos+=2;
        int Maximum_Output_CurrentB = ByteBuffer.wrap(cbuf, pos, 2).getShort();
        pos+=2;


        WAGenSet.wAGenSet(time_zone,NumberOfModules,Maximum_Output_CurrentA,Maximum_Output_CurrentB);

    }

    //AR1E
    void parseMsg1E(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Result 0 takes the next entry from WAGenSet's deque; any failure removes the head of
        // pendingSetSns instead, so the pending list moves on either way.
        byte result = cbuf[pos++];
        String value = "";
        if (result == 0){
            value = " Set Success";
            WAGenSet.pollDeque();
        }else {
            value = " Set Failure";
            WAGenSet.pendingSetSns.poll();
        }
    }

    /**
     * Reads a one-byte length at posRef[0], then that many bytes, and advances the cursor past
     * both. The single-element array acts as a cursor the caller can see. Example: posRef {27}
     * with a length byte of 5 reads bytes 28..32 and leaves posRef at {33}.
     */
    private String parseStringFromBuffer(byte[] cbuf, int[] posRef) {
        int len = cbuf[posRef[0]++];
        byte[] bytes = new byte[len];
        System.arraycopy(cbuf, posRef[0], bytes, 0, len);
        posRef[0] += len;
        return copy2String(bytes, 0, len);
    }
    //AR20
    void parseMsg20(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;

        // A fixed 20-byte model field is followed by three length-prefixed strings. Empty strings
        // are sent as "\0", so the serial message always carries four fields.
        String modle    = ExtraASC(cbuf,pos,20);
        pos += 20;

        int[] posRef = {pos};
        String ProductSN = parseStringFromBuffer(cbuf, posRef);
        ProductSN = (ProductSN == null || ProductSN.isEmpty()) ? "\0" : ProductSN.trim();

        String OCPPID = parseStringFromBuffer(cbuf, posRef);
        OCPPID = (OCPPID == null || OCPPID.isEmpty()) ? "\0" : OCPPID.trim();

        String DisplayId = parseStringFromBuffer(cbuf, posRef);
        DisplayId = (DisplayId == null || DisplayId.isEmpty()) ? "\0" : DisplayId.trim();

        pos = posRef[0];

        webAppSerialPort.buildAndSendMsg("OR+INFO",modle,ProductSN,OCPPID,DisplayId);

    }

    //AR44
    void parseMsg44(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Forwards the raw result byte (0 means success) as OR+RESET.
        byte resultByte = cbuf[pos++];
        String result = "";
        if (resultByte == 0){
            result = " Success";
        }else {
            result = " Failure";
        }
        webAppSerialPort.buildAndSendMsg("OR+RESET",resultByte);

    }

    //AR46
    void parseMsg46(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Only success (0) calls WAcpoItem.newToOld; nothing is sent to the serial port.
        byte resultByte = cbuf[pos++];
        String result = "";
        if (resultByte == 0){
            result = "Set Success";
            WAcpoItem.newToOld();
        }else {
            result = "Set Failure";
        }


    }

    //AR50
    void parseMsg50(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Two length-prefixed strings, SSID then password, are forwarded as OR+SETAP.
        int WifiSSID_len = cbuf[pos++];
        byte[] WifiSSIDChar = new byte[WifiSSID_len];
        System.arraycopy(cbuf, pos, WifiSSIDChar, 0, WifiSSID_len);
        String WifiSSID = copy2String(WifiSSIDChar, 0, WifiSSID_len);
        pos += WifiSSID_len;

        int WifiPassword_len = cbuf[pos++];
        byte[] WifiPasswordChar = new byte[WifiPassword_len];
        System.arraycopy(cbuf, pos, WifiPasswordChar, 0, WifiPassword_len);
        String WifiPassword = copy2String(WifiPasswordChar, 0, WifiPassword_len);
        pos += WifiPassword_len;
        webAppSerialPort.buildAndSendMsg("OR+SETAP",WifiSSID,WifiPassword);

    }

    //AR52
    void parseMsg52(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Five length-prefixed strings; model and the three version strings go to GlobalConfig,
        // while the serial number is read only to move past it.
        int ModelLen = cbuf[pos++];
        byte[] ModelChar = new byte[ModelLen];
        System.arraycopy(cbuf, pos, ModelChar, 0, ModelLen);
        String Model = copy2String(ModelChar, 0, ModelLen);
        pos += ModelLen;

        int SNLen = cbuf[pos++];
        byte[] SNChar = new byte[SNLen];
        System.arraycopy(cbuf, pos, SNChar, 0, SNLen);
        String SN = copy2String(SNChar, 0, SNLen);
        pos += SNLen;

        int ControlVerisonLen = cbuf[pos++];
        byte[] ControlVerisonChar = new byte[ControlVerisonLen];
        System.arraycopy(cbuf, pos, ControlVerisonChar, 0, ControlVerisonLen);
        String ControlVerison = copy2String(ControlVerisonChar, 0, ControlVerisonLen);
        pos += ControlVerisonLen;

        int HMIVersionLen = cbuf[pos++];
        byte[] HMIVersionChar = new byte[HMIVersionLen];
        System.arraycopy(cbuf, pos, HMIVersionChar, 0, HMIVersionLen);
        String HMIVersion = copy2String(HMIVersionChar, 0, HMIVersionLen);
        pos += HMIVersionLen;

        int CCSVersionLen = cbuf[pos++];
        byte[] CCSVersionChar = new byte[CCSVersionLen];
        System.arraycopy(cbuf, pos, CCSVersionChar, 0, CCSVersionLen);
        String CCSVersion = copy2String(CCSVersionChar, 0, CCSVersionLen);
        pos += CCSVersionLen;

        GlobalConfig.chargePointModel = Model;
        GlobalConfig.CON_VERSION = ControlVerison;
        GlobalConfig.HMI_VERSION = HMIVersion;
        GlobalConfig.CCS_VERSION = CCSVersion;

    }

    //AR56
    void parseMsg56(byte[] cbuf, int length) throws InterruptedException {
        // The CPO number comes first, then length-prefixed strings read as in parseMsg14. The name
        // is taken from index 2n-1, so CPO 1 uses entry 1 and CPO 2 uses entry 3; n must be at
        // least 1 and the list long enough.
        int pos = POS_DATA;

        int selectCpoNo  = cbuf[pos++];

        String hexStr = MyUtil.bytesToHexString(cbuf,length);
        String [] hexArray= hexStr.split(" ");
        int cubflength = hexArray.length;

        byte dataLen;
        List<String> valuelist = new ArrayList<>();
        int i = 0;
        while (pos < cubflength - 2){

            dataLen = cbuf[pos++];

            byte[] dataChar = new byte[dataLen];
            System.arraycopy(cbuf, pos, dataChar, 0, dataLen);
            String data = copy2String(dataChar, 0, dataLen);
            if (data != null && !data.isEmpty()) {
                valuelist.add(data);
            }
            pos += dataLen;
            i++;
        }
        WAcoiList.selectCpoNo = selectCpoNo;
        int j = (2 *selectCpoNo) - 1;
        WAcoiList.selectCpoName = valuelist.get(j);
        webAppSerialPort.WebappGetCpo(valuelist.get(j));

    }

    //AR54
    void parseMsg54(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Forwards the raw result byte (0 means success) as OR+SetSysInfo.
        byte result = cbuf[pos++];
        String value = "";
        if (result == 0){
            value = "sucess";
        }else {
            value = "failure";
        }
        webAppSerialPort.buildAndSendMsg("OR+SetSysInfo",result);

    }



    //AR58
    void parseMsg58(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Success clears WAcpoItem.cpoStatus before the result is forwarded as OR+SETOFFLINE.
        byte result = cbuf[pos++];
        String value = "";
        if (result == 0){
            WAcpoItem.cpoStatus = 0x0;
            value = "sucess";
        }else {
            value = "failure";
        }

        webAppSerialPort.buildAndSendMsg("OR+SETOFFLINE",result);


    }

    //AR5E
    void parseMsg5E(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Forwards the raw result byte as OR+SETSS without storing it; parseMsg5C stores it.
        byte result = cbuf[pos++];

        webAppSerialPort.buildAndSendMsg("OR+SETSS",result);


    }
    //AR5A
    void parseMsg5A(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Uses the same OR+SETOFFLINE tag as parseMsg58 but changes no state.
        byte result = cbuf[pos++];
        webAppSerialPort.buildAndSendMsg("OR+SETOFFLINE",result);

    }

    //AR5C
    void parseMsg5C(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // The byte becomes GlobalConfig.SS, which parseMsg05 tests together with khCode when a new
        // URL arrives.
        byte result = cbuf[pos++];
        GlobalConfig.SS = result;
        webAppSerialPort.buildAndSendMsg("OR+SETSS",result);

    }



    //AR48
    void parseMsg48(byte[] cbuf, int length) throws InterruptedException {
        int pos = POS_DATA;
        // Payload: status, security profile, URL and password, the last two behind one-byte
        // lengths. An empty password becomes "\0" before it goes to WAcpoItem.
        byte cpo1Status = cbuf[pos++];
        byte cpo1SecurityProfile = cbuf[pos++];
        byte cpo1UrlLen = cbuf[pos++];
        byte[] cpo1urlChar = new byte[cpo1UrlLen];
        System.arraycopy(cbuf, pos, cpo1urlChar, 0, cpo1UrlLen);
        String cpo1Url = copy2String(cpo1urlChar, 0, cpo1UrlLen);
        pos += cpo1UrlLen;

        int cpo1PasswordLen = cbuf[pos++];
        byte[] cpo1PasswordChar = new byte[cpo1PasswordLen];
        System.arraycopy(cbuf, pos, cpo1PasswordChar, 0, cpo1PasswordLen);
        String cpo1Password = copy2String(cpo1PasswordChar, 0, cpo1PasswordLen);
        cpo1Password = (cpo1Password == null || cpo1Password.isEmpty()) ? "\0" : cpo1Password;
        pos += cpo1PasswordLen;
        WAcpoItem.wACpoItem(cpo1Status,cpo1SecurityProfile,cpo1Url,cpo1Password);


    }


    //AR4C
    void parseMsg4C(byte[] cbuf, int length) throws InterruptedException {
        // Forwards the raw result byte as OR+NET; parseMsg4A sends the same tag with the full
        // network data.
        int pos = POS_DATA;

        byte result = cbuf[pos++];

        String value = "";

        if (result == 0){
            value = "Set Success";


        }else {
            value = "Set Fail";

        }
        webAppSerialPort.buildAndSendMsg("OR+NET",result);


    }

    //AR4E
    void parseMsg4E(byte[] cbuf, int length) throws InterruptedException {
        // Forwards the raw result byte as OR+SETAP, the tag parseMsg50 uses for the SSID and
        // password.
        int pos = POS_DATA;

        byte result = cbuf[pos++];

        String value = "";

        if (result == 0){
            value = "Set Success";
        }else {
            value = "Set Fail";
        }
        webAppSerialPort.buildAndSendMsg("OR+SETAP",result);


    }
    //AR4A
    void parseMsg4A(byte[] cbuf, int length) throws InterruptedException {
        // Payload: net type, APN behind a one-byte length (an empty APN becomes "\0" and nothing
        // is skipped), addressing mode, 12 address bytes, then DNS. It follows the same layout
        // rules as parseMsg05.
        int pos = POS_DATA;

        byte type = cbuf[pos++];

        int apnLen = cbuf[pos++];
        String APN = "";
        if( apnLen == 0){
            APN = "\0";
        }else {
            byte[] apnChar = new byte[apnLen];
            System.arraycopy(cbuf, pos, apnChar, 0, apnLen);
            APN = copy2String(apnChar, 0, apnLen);
            pos += apnLen;
        }



        byte dhcp = cbuf[pos++];
        String ipAddr = "0.0.0.0";
        String submask = "0.0.0.0";
        String gateway = "0.0.0.0";
        if (dhcp == 1) {

            ipAddr = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                    + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
            pos += 4;

            submask = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                    + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
            pos += 4;

            gateway = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                    + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
            pos += 4;


        } else {

            pos += 12;
        }

        String dns = ((int) cbuf[pos] & 0xff) + "." + ((int) cbuf[pos + 1] & 0xff) + "."
                + ((int) cbuf[pos + 2] & 0xff) + "." + ((int) cbuf[pos + 3] & 0xff);
        pos += 4;

        String IMEI = "\0";

        // Type 1 sends "\0" in place of the IMEI; every other type sends GlobalConfig.IMEI.
        if (type == 1) {

            webAppSerialPort.buildAndSendMsg("OR+NET",type,APN,dhcp,ipAddr,submask,gateway,dns,IMEI);
        } else {
            webAppSerialPort.buildAndSendMsg("OR+NET",type,APN,dhcp,ipAddr,submask,gateway,dns,GlobalConfig.IMEI);
        }

    }

    //AR31
    void parseMsg31(byte[] cbuf, int length) {
        // Payload: connector, 20-byte id tag, meter start, reservation id, each of the two numbers
        // as a 32-bit big-endian value, then a 20-byte timestamp. Example: 00 00 30 39 gives a
        // meter start of 12345.
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];
        byte[] idTagByte = new byte[20];
        System.arraycopy(cbuf, pos, idTagByte, 0, 20);
        String idTag = copy2String(idTagByte, 0, 20);
        pos += 20;
        int meterStart = ((int) (cbuf[pos] & 0xff) << 24)
                | ((int) (cbuf[pos + 1] & 0xff) << 16)
                | ((int) (cbuf[pos + 2] & 0xff) << 8)
                | (int) ((int) cbuf[pos + 3] & 0xff);
        pos += 4;
        int reservationId = ((int) (cbuf[pos] & 0xff) << 24)
                | ((int) (cbuf[pos + 1] & 0xff) << 16)
                | ((int) (cbuf[pos + 2] & 0xff) << 8)
                | (int) ((int) cbuf[pos + 3] & 0xff);
        pos += 4;
        byte[] timeByte = new byte[20];
        System.arraycopy(cbuf, pos, timeByte, 0, 20);
        Calendar timestamp = Calendar.getInstance();
        // If the timestamp cannot be parsed, the time of arrival is used; the finally block keeps
        // pos aligned either way.
        try {
            timestamp = MyUtil.String2Calendar(copy2String(timeByte, 0, 20));
        } catch (ParseException e) {
            logger.error("ParseMsg31 String2Calendar error");
        }finally {
            pos += 20;
        }
        try {
            // Only connectors 0..2 are handled; any pending remote start on the connector is
            // cleared before the StartTransaction request is sent, and higher ids are dropped.
            if (connectorId < 3) {
                chargePoint.Connectors[connectorId].remoteStartTransactionRequest = null;
                chargePoint.sendStartTransactionRequest(connectorId, idTag, meterStart, reservationId, timestamp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //BF14
    void parseMsg33(byte[] cbuf, int length) {
        int pos = POS_DATA;
        // A result of 1 gives Accepted and any other value Rejected; the flag is raised before the
        // status is stored.
        byte result = cbuf[pos];


        RemoteStartStopStatus status;
        if (result == 1) {
            status = RemoteStartStopStatus.Accepted;
        } else {
            status = RemoteStartStopStatus.Rejected;
        }
        chargePoint.remoteStartTransactionConfirmationOk = true;
        chargePoint.RemoteStartTransactionCf.setStatus(status);
    }

    //BF16
    void parseMsg35(byte[] cbuf, int length) {
        int pos = POS_DATA;
        // Same mapping for the remote stop confirmation: 1 is Accepted, anything else Rejected.
        byte result = cbuf[pos];


        RemoteStartStopStatus status;
        if (result == 1) {
            status = RemoteStartStopStatus.Accepted;
        } else {
            status = RemoteStartStopStatus.Rejected;
        }
        chargePoint.remoteStopTransactionConfirmationOk = true;
        chargePoint.RemoteStopTransactionCf.setStatus(status);
    }

    /**
     * Builds a Calendar from seven bytes: year at +6 counted from 2000, month from the low 4 bits
     * of +5, day from the low 5 bits of +4, hour from +3, minute from +2, and seconds from
     * (b2*256+b1)/1000. The millisecond field keeps the current time's value, since set() with six
     * arguments leaves it.
     */
    Calendar CP56time2a2Calendar(byte[] cbuf, int pos) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(cbuf[pos + 6] + 2000, cbuf[pos + 5] & 0xf, cbuf[pos + 4] & 0x1f, cbuf[pos + 3] & 0x1f, cbuf[pos + 2] & 0x1f,
                (cbuf[pos + 2] * 256 + cbuf[pos + 1]) / 1000);
        return calendar;

    }

    //AR37
    void parseMsg37(byte[] cbuf, int length) {
        // Payload: 20-byte id tag, meter stop, 20-byte stop time, transaction id, reason byte,
        // connector, then a meter block laid out like 0x11. Reasons 0x00..0x0A map to OCPP
        // reasons; any other byte gives Other.
        int pos = POS_DATA;

        String idTag = ExtraASC(cbuf, pos, 20);
        pos += 20;
        int meterStop = (((int) (cbuf[pos] & 0xff) << 24)
                | ((int) (cbuf[pos + 1] & 0xff) << 16)
                | ((int) (cbuf[pos + 2] & 0xff) << 8)
                | (int) ((int) cbuf[pos + 3] & 0xff));
        pos += 4;
        String time = ExtraASC(cbuf, pos, 20);
        pos += 20;
        Calendar timestamp = Calendar.getInstance();
        try {
            timestamp = MyUtil.String2Calendar(time);
        } catch (ParseException e) {
            logger.error(e.toString());
        }
        int transactionId = (((int) (cbuf[pos] & 0xff) << 24)
                | ((int) (cbuf[pos + 1] & 0xff) << 16)
                | ((int) (cbuf[pos + 2] & 0xff) << 8)
                | (int) ((int) cbuf[pos + 3] & 0xff));
        pos += 4;
        byte reasonByte = cbuf[pos++];
        Reason reason;
        switch (reasonByte) {
            case 0x00:
                reason = Reason.EmergencyStop;
                break;
            case 0x01:
                reason = Reason.EVDisconnected;
                break;
            case 0x02:
                reason = Reason.HardReset;
                break;
            case 0x03:
                reason = Reason.Local;
                break;
            case 0x04:
                reason = Reason.Other;
                break;
            case 0x05:
                reason = Reason.PowerLoss;
                break;
            case 0x06:
                reason = Reason.Reboot;
                break;
            case 0x07:
                reason = Reason.Remote;
                break;
            case 0x08:
                reason = Reason.SoftReset;
                break;
            case 0x09:
                reason = Reason.UnlockCommand;
                break;
            case 0x0A:
                reason = Reason.DeAuthorized;
                break;
            default:
                reason = Reason.Other;
                break;
        }
        //meterValues
        int connectorId = cbuf[pos++];
        int meterValNum = cbuf[pos++];
        MeterValue[] meterVal = new MeterValue[meterValNum];
        String timestampMeter = ExtraASC(cbuf, pos, 20);

        Calendar calendar = Calendar.getInstance();
        try {
            calendar = MyUtil.String2Calendar(timestampMeter);
        } catch (Exception e) {

            logger.debug("parseMsg11 error");
        }
        pos += 20;
        int sampleValNum = cbuf[pos++];
        for (int i = 0; i < meterValNum; i++) {
            meterVal[i] = new MeterValue();
            meterVal[i].setTimestamp(MyUtil.toZdt(calendar));
            SampledValue[] sampledVal = new SampledValue[sampleValNum];
            for (int j = 0; j < sampleValNum; j++) {
                sampledVal[j] = new SampledValue();
                // Unlike 0x11, every sampled value is read as signed here, so FF FF FF FE gives -2
                // for any measurand.
                int value = ByteBuffer.wrap(cbuf, pos, 4).getInt();
                pos += 4;
                byte exponent = cbuf[pos++];
                logger.debug("0X37-----valueIndex==="+exponent);

                BigDecimal rawValue = BigDecimal.valueOf(value);
                BigDecimal factor = BigDecimal.valueOf(Math.pow(10, exponent));

                BigDecimal scaledValue = rawValue.multiply(factor);
                String valueStr = String.valueOf(scaledValue);

                sampledVal[j].setValue(valueStr);
                byte context = cbuf[pos++];
                sampledVal[j].setContext(getSampleContext(context));
                byte format = cbuf[pos++];
                if (format == 1) {
                    sampledVal[j].setFormat(ValueFormat.Raw);
                } else if (format == 2) {
                    sampledVal[j].setFormat(ValueFormat.SignedData);
                } else {
                    sampledVal[j].setFormat(null);
                }
                sampledVal[j].setMeasurand(getSampleMeasurand(cbuf[pos++]));
                byte phase = cbuf[pos++];
                if (phase != 0) {
                    sampledVal[j].setPhase(getSamplePhase(phase));
                }
                // Only locations 1..5 are known here; the module sensor codes that 0x11 accepts
                // give null.
                byte location = cbuf[pos++];
                if (location == 1) {
                    sampledVal[j].setLocation(Location.Cable);
                } else if (location == 2) {
                    sampledVal[j].setLocation(Location.EV);
                } else if (location == 3) {
                    sampledVal[j].setLocation(Location.Inlet);
                } else if (location == 4) {
                    sampledVal[j].setLocation(Location.Outlet);
                } else if (location == 5) {
                    sampledVal[j].setLocation(Location.Body);
                } else {
                    sampledVal[j].setLocation(null);
                }
                byte unit = cbuf[pos++];
                sampledVal[j].setUnit(getSampleUnit(unit));
            }
            meterVal[i].setSampledValue(sampledVal);
        }

        try {
            chargePoint.sendStopTransactionRequest(idTag, transactionId, meterStop, timestamp, reason, meterVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //AR39
    void parseMsg39(byte[] cbuf, int length) {
        // Payload: connector, error code, one skipped byte, status, 20-byte time, 30-byte vendor
        // id, one vendor error byte. Codes 0x00 and 0x0F both give ConnectorLockFailure, unknown
        // codes give NoError, and an unknown status gives Reserved.
        int pos = POS_DATA;
        int connectorId = cbuf[pos++];
        byte errorCodeByte = cbuf[pos++];
        ChargePointErrorCode errorCode;
        ChargePointStatus status;

        switch (errorCodeByte) {
            case 0x00:
                errorCode = ChargePointErrorCode.ConnectorLockFailure;
                break;
            case 0x01:
                errorCode = ChargePointErrorCode.EVCommunicationError;
                break;
            case 0x02:
                errorCode = ChargePointErrorCode.GroundFailure;
                break;
            case 0x03:
                errorCode = ChargePointErrorCode.HighTemperature;
                break;
            case 0x04:
                errorCode = ChargePointErrorCode.InternalError;
                break;
            case 0x05:
                errorCode = ChargePointErrorCode.LocalListConflict;
                break;
            case 0x06:
                errorCode = ChargePointErrorCode.NoError;
                break;
            case 0x07:
                errorCode = ChargePointErrorCode.OtherError;
                break;
            case 0x08:
                errorCode = ChargePointErrorCode.OverCurrentFailure;
                break;
            case 0x09:
                errorCode = ChargePointErrorCode.PowerMeterFailure;
                break;
            case 0x0A:
                errorCode = ChargePointErrorCode.PowerSwitchFailure;
                break;
            case 0x0B:
                errorCode = ChargePointErrorCode.ReaderFailure;
                break;
            case 0x0C:
                errorCode = ChargePointErrorCode.ResetFailure;
                break;
            case 0x0D:
                errorCode = ChargePointErrorCode.UnderVoltage;
                break;
            case 0x0E:
                errorCode = ChargePointErrorCode.OverVoltage;
                break;
            case 0x0F:
                errorCode = ChargePointErrorCode.ConnectorLockFailure;
                break;

            default:
                errorCode = ChargePointErrorCode.NoError;
                break;
        }
        pos++;
        byte statusByte = cbuf[pos++];

        switch (statusByte) {
            case 0x00:
                status = ChargePointStatus.Available;
                break;
            case 0x01:
                status = ChargePointStatus.Preparing;
                break;
            case 0x02:
                status = ChargePointStatus.Charging;
                break;
            case 0x03:
                status = ChargePointStatus.SuspendedEVSE;
                break;
            case 0x04:
                status = ChargePointStatus.SuspendedEV;
                break;
            case 0x05:
                status = ChargePointStatus.Finishing;
                break;
            case 0x06:    //预约
                status = ChargePointStatus.Reserved;
                break;
            case 0x07:
                status = ChargePointStatus.Unavailable;//充电模块已经禁能，但没有故障
                break;
            case 0x08:
                status = ChargePointStatus.Faulted; //充电模块在故障状态
                break;

            default:
                status = ChargePointStatus.Reserved;
                break;
        }
        // The timestamp stays null when the time text cannot be parsed; pos still advances 20.
        Calendar timestamp = null;
        try {
            String time = ExtraASC(cbuf, pos, 20);


            logger.info("0X39 time = {}", time);
            timestamp = MyUtil.String2Calendar(time);
            logger.info("0X39 timestamp = {}", timestamp);
        } catch (ParseException e) {
            logger.error(e.toString());
        }finally {
            pos += 20;
        }

        String vendorId = ExtraASC(cbuf, pos, 30);

        pos += 30;

        // The byte is turned unsigned by hand, for example 0xC8 reads as -56 and becomes 200,
        // before it is used to look up the error text.
        short vendorErrorCode = (short)cbuf[pos++];

        logger.debug("0X39---- vendorErrorCode =" + vendorErrorCode);
        if (vendorErrorCode < 0) {
            vendorErrorCode += 256;
        }
        logger.debug("0X39---- vendorErrorCode =" + vendorErrorCode);
        String stringError = ChangeVendorErrorCode.getStringError(vendorErrorCode);

        // With DC_O set and a non-zero code, the code number goes in front of its text, for
        // example "200-<text>"; otherwise only the text is sent.
        if (GlobalConfig.DC_O && vendorErrorCode != 0) {

            chargePoint.sendStatusNotificationRequest(connectorId, errorCode,/*info*/"", status, timestamp, vendorId, vendorErrorCode+"-"+stringError);

        } else {

            chargePoint.sendStatusNotificationRequest(connectorId, errorCode,/*info*/"", status, timestamp, vendorId, stringError);
        }

    }

    //AB142
    void parseMsgB0(byte[] cbuf, int length) {
        // Payload: 20-byte id tag, then four flags: cache on, local list on, offline authorisation
        // on, pre-authorisation on. The tag is stored on chargePoint first, and then one of the
        // paths below answers it.
        int pos = POS_DATA;
        String idTag = ExtraASC(cbuf, pos, 20);
        pos += 20;

        byte AuthorizationCacheEnabled = cbuf[pos++];
        byte LocalAuthListEnabled = cbuf[pos++];
        byte LocalAuthorizeOffline = cbuf[pos++];
        byte LocalPreAuthorize = cbuf[pos++];

        chargePoint.AuthorizeIdTag = idTag;
        String filepath = null;
        try {

            // When the central system is available: with pre-authorisation, the cache file is
            // preferred over the local list. A tag found there, not expired and with status 0 is
            // answered locally with a copy of its record; every other case sends Authorize upward.
            if(chargePoint.isCsAvilable()){
                if (LocalPreAuthorize == 1) {

                    if (AuthorizationCacheEnabled == 1) {
                        filepath = chargePoint.authorizeCacheFile;
                    } else if (LocalAuthListEnabled == 1) {
                        filepath = chargePoint.localListFile;
                    }
                    if (filepath == null) {

                        chargePoint.sendAuthorizeRequest(idTag);
                    } else {
                        IdTagInfoObject idTagInfoObject = AuthorizeSerializeUtil.read(idTag,filepath);
                        if(idTagInfoObject == null){
                            chargePoint.sendAuthorizeRequest(idTag);
                        } else {
                            String expiryDate = idTagInfoObject.getExpiryDate();
                            // A null or empty expiry date counts as never expiring; otherwise the
                            // date must lie after the present moment.
                            if (expiryDate == null || expiryDate.isEmpty() || MyUtil.String2Calendar(expiryDate).getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                                if (idTagInfoObject.getStatus() == 0) {
                                    IdTagInfoObject object = new IdTagInfoObject();
                                    object.setExpiryDate(idTagInfoObject.getExpiryDate());
                                    object.setParentIdTag(idTagInfoObject.getParentIdTag());
                                    object.setStatus(idTagInfoObject.getStatus());

                                    chargePoint.handleAuthorizeConfirmation(object);
                                } else {
                                    chargePoint.sendAuthorizeRequest(idTag);
                                }
                            } else {
                                chargePoint.sendAuthorizeRequest(idTag);
                            }
                        }
                    }
                } else {
                    chargePoint.sendAuthorizeRequest(idTag);
                }
            }else{
                // Offline with offline authorisation: no file or tag not found answers status 5,
                // an expiry at or before now answers status 2, otherwise the cached status is
                // used. Offline without it always answers status 3.
                if (LocalAuthorizeOffline == 1) {
                    if (AuthorizationCacheEnabled == 1) {
                        filepath = chargePoint.authorizeCacheFile;
                    } else if (LocalAuthListEnabled == 1) {
                        filepath = chargePoint.localListFile;
                    }


                    if (filepath == null) {
                        IdTagInfoObject object = new IdTagInfoObject();
                        object.setExpiryDate("");
                        object.setParentIdTag("");
                        object.setStatus(5);
                        chargePoint.handleAuthorizeConfirmation(object);
                    } else {
                        IdTagInfoObject idTagInfoObject = AuthorizeSerializeUtil.read(idTag,filepath);
                        if(idTagInfoObject == null){
                            IdTagInfoObject object = new IdTagInfoObject();
                            object.setExpiryDate("");
                            object.setParentIdTag("");
                            object.setStatus(5);
                            chargePoint.handleAuthorizeConfirmation(object);
                        }else {
                            String expiryDate = idTagInfoObject.getExpiryDate();
                            logger.info("expiryDate=={}",expiryDate);
                            if(expiryDate != null && !expiryDate.isEmpty() && MyUtil.String2Calendar(expiryDate).getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() ){
                                IdTagInfoObject object = new IdTagInfoObject();
                                object.setExpiryDate("");
                                object.setParentIdTag("");
                                object.setStatus(2);
                                chargePoint.handleAuthorizeConfirmation(object);
                            }else {
                                IdTagInfoObject object = new IdTagInfoObject();
                                object.setExpiryDate("");
                                object.setParentIdTag("");
                                object.setStatus(idTagInfoObject.getStatus());
                                logger.debug("auth cache status:"+idTagInfoObject.getStatus());
                                chargePoint.handleAuthorizeConfirmation(object);
                            }
                        }
                    }
                } else {
                    IdTagInfoObject object = new IdTagInfoObject();
                    object.setExpiryDate("");
                    object.setParentIdTag("");
                    object.setStatus(3);
                    chargePoint.handleAuthorizeConfirmation(object);
                }
            }
        } catch (Exception ex) {
            logger.error("0xB0 sendAuthorizeRequest failed: " + ex.toString());
            ex.printStackTrace();
        }

    }

    //AB183
    void parseMsgB5(byte[] cbuf, int length) {
        // Result 0 is Rejected, 1 Accepted, 2 Scheduled, anything else Rejected; the flag is
        // raised after the status.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.ChangeAvailabilityCf.setStatus(AvailabilityStatus.Rejected);

        } else if (result == 1) {
            chargePoint.ChangeAvailabilityCf.setStatus(AvailabilityStatus.Accepted);
        } else if (result == 2) {
            chargePoint.ChangeAvailabilityCf.setStatus(AvailabilityStatus.Scheduled);
        } else {
            chargePoint.ChangeAvailabilityCf.setStatus(AvailabilityStatus.Rejected);
        }
        chargePoint.changeAvailabilityConfirmationOk = true;

    }

    //AB185
    void parseMsgB7(byte[] cbuf, int length) {
        // 0 is Unlocked, 1 UnlockFailed, 2 and every other value NotSupported.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.unlockConnectorConfirmationCf.setStatus(UnlockStatus.Unlocked);
        } else if (result == 1) {
            chargePoint.unlockConnectorConfirmationCf.setStatus(UnlockStatus.UnlockFailed);
        } else if (result == 2) {
            chargePoint.unlockConnectorConfirmationCf.setStatus(UnlockStatus.NotSupported);
        } else {
            chargePoint.unlockConnectorConfirmationCf.setStatus(UnlockStatus.NotSupported);
        }
        chargePoint.unlockConnectorConfirmationOk = true;

    }

    //AB187
    void parseMsgB9(byte[] cbuf, int length) {
        // 0 is Rejected, 1 Accepted, 2 NotSupported, anything else Rejected.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.SetChargingProfileCf.setStatus(ChargingProfileStatus.Rejected);
        } else if (result == 1) {
            chargePoint.SetChargingProfileCf.setStatus(ChargingProfileStatus.Accepted);
        } else if (result == 2) {
            chargePoint.SetChargingProfileCf.setStatus(ChargingProfileStatus.NotSupported);
        } else {
            chargePoint.SetChargingProfileCf.setStatus(ChargingProfileStatus.Rejected);
        }
        chargePoint.setChargingProfileConfirmationOk = true;

    }

    //ABBB189
    void parseMsgBB(byte[] cbuf, int length) {
        // 1 is Accepted; 0 and every other value give Unknown.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.ClearChargingProfileCf.setStatus(ClearChargingProfileStatus.Unknown);
        } else if (result == 1) {
            chargePoint.ClearChargingProfileCf.setStatus(ClearChargingProfileStatus.Accepted);
        } else {
            chargePoint.ClearChargingProfileCf.setStatus(ClearChargingProfileStatus.Unknown);
        }
        chargePoint.clearChargingProfileConfirmationOk = true;

    }

    //ABBD191
    void parseMsgBD(byte[] cbuf, int length) {
        // 1 is Accepted; 0 and every other value give Rejected.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.ResetCf.setStatus(ResetStatus.Rejected);
        } else if (result == 1) {
            chargePoint.ResetCf.setStatus(ResetStatus.Accepted);
        } else {
            chargePoint.ResetCf.setStatus(ResetStatus.Rejected);
        }
        chargePoint.resetConfirmationOk = true;

    }

    //ABBF
    void parseMsgBF(byte[] cbuf, int length) {
        // Accepted payload: connector, 20-byte schedule start, 4-byte duration, 20-byte start
        // schedule, unit (1 gives W, anything else A), period count, 9-byte periods of start 4,
        // limit 4 and phases 1, then a 4-byte minimum rate. A limit of 325 becomes 32.5, since
        // limits and the minimum rate are in tenths.
        int pos = POS_DATA;
        ByteBuffer bf = ByteBuffer.wrap(cbuf);
        if (bf.get(pos++) == 1) {
            chargePoint.GetCompositeScheduleCf.setStatus(GetCompositeScheduleStatus.Accepted);
            int connectorId = bf.get(pos++);
            chargePoint.GetCompositeScheduleCf.setConnectorId(connectorId);
            byte[] scheduleStart = new byte[20];
            System.arraycopy(cbuf,pos,scheduleStart,0,20);
            String dateString = new String(scheduleStart);
            try{
                chargePoint.GetCompositeScheduleCf.setScheduleStart(MyUtil.toZdt(MyUtil.String2Calendar(dateString)));
            } catch (ParseException e) {
                logger.error("String2Calender error");
            }
            pos += 20;
            int duration = bf.getInt(pos);
            pos += 4;

            byte[] startSchedule = new byte[20];
            System.arraycopy(cbuf,pos,startSchedule,0,20);
            String dateString2= new String(startSchedule);
            Calendar startScheduleCalendar = Calendar.getInstance();
            try {
                startScheduleCalendar = MyUtil.String2Calendar(dateString2);
            } catch (ParseException e) {
                logger.error("String2Calender error");
            }

            pos += 20;
            int unit = bf.get(pos++);

            ChargingRateUnitType chargingRateUnit = ChargingRateUnitType.A;
            if (unit == 0) {
                chargingRateUnit = ChargingRateUnitType.A;
            } else if (unit == 1) {
                chargingRateUnit = ChargingRateUnitType.W;
            }
            int periodCount = bf.get(pos++);

            ChargingSchedulePeriod[] chargingSchedulePeriods = new ChargingSchedulePeriod[periodCount];

            for (int i = 0; i < periodCount; i++) {
                ChargingSchedulePeriod chargingSchedulePeriod = new ChargingSchedulePeriod();
                chargingSchedulePeriod.setStartPeriod(bf.getInt(pos));
                pos += 4;

                chargingSchedulePeriod.setLimit(bf.getInt(pos) / 10.0);
                pos += 4;

                int numberPhases = bf.get(pos++);
                // A phase count of 0 or a minimum rate of 0 is left unset, so the fields are
                // omitted rather than sent as zero.
                if (numberPhases != 0) {
                    chargingSchedulePeriod.setNumberPhases(numberPhases);
                }
                chargingSchedulePeriods[i] = chargingSchedulePeriod;
            }

            double minChargingRate = bf.getInt(pos) / 10.0;

            ChargingSchedule chargingSchedule = new ChargingSchedule(chargingRateUnit, chargingSchedulePeriods);
            chargingSchedule.setDuration(duration);
            chargingSchedule.setStartSchedule(MyUtil.toZdt(startScheduleCalendar));
            if (minChargingRate != 0) {
                chargingSchedule.setMinChargingRate(minChargingRate);
            }

            chargePoint.GetCompositeScheduleCf.setChargingSchedule(chargingSchedule);
            // The flag is raised only after the whole schedule is stored; the Rejected path sets
            // the status and raises the flag without a schedule.
            chargePoint.getCompositeScheduleOk = true;
        } else {
            chargePoint.GetCompositeScheduleCf.setStatus(GetCompositeScheduleStatus.Rejected);
            chargePoint.getCompositeScheduleOk = true;
        }
    }

    //AC195
    void parseMsgC3(byte[] cbuf, int length) {
        // Status 1 (failed) and 3 (installed) delete every otu* account and reset updateStatus.
        // Status 3 also tells the OTA websocket with {"type":7,"status":"Installed"}. Status 2 is
        // Installing, and any other value gives Idle.
        int pos = POS_DATA;

        int status = cbuf[pos++];
        final FirmwareStatus firmwareStatus;

        switch (status) {
            case 0x01:
                MyUtil.execLinuxCmd("awk -F: '/^otu/ {print $1}' /etc/passwd | xargs -n1  deluser --remove-home");
                firmwareStatus = FirmwareStatus.InstallationFailed;
                MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged,"updateStatus:","updateStatus:",0));

                break;
            case 0x02:
                firmwareStatus = FirmwareStatus.Installing;
                break;

            case 0x03:
                MyUtil.execLinuxCmd("awk -F: '/^otu/ {print $1}' /etc/passwd | xargs -n1  deluser --remove-home");
                firmwareStatus = FirmwareStatus.Installed;
                MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged,"updateStatus:","updateStatus:",0));
                if(OtaClient.otaClient != null && otaClient.webSocketClient!=null){
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type",7);
                    jsonObject.addProperty("status",firmwareStatus.toString());
                    OtaClient.otaClient.webSocketClient.send(jsonObject.toString());
                }

                break;

            // Status 4 records startStatus 2, arms the restart timer and returns, without sending
            // any firmware notification.
            case 0x04:
                logger.debug("Wait 6511 to restart,If timeout is reached, force to restart...");
                int startStatus = 2;// Restart status : start
                MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged,"startStatus:","startStatus:",startStatus));
                wait6511RestartTimeout();
                return;
            default:
                firmwareStatus = FirmwareStatus.Idle;
                break;
        }

        try {
            chargePoint.sendFirmwareStatusNotificationRequest(firmwareStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any outcome but Installing ends the wait that status 4 armed.
        if (firmwareStatus != FirmwareStatus.Installing && wait6511Timer != null) {
            wait6511Timer.cancel();
        }
        // After an installed report, the new jar is moved from the update directory into place and
        // the process ends with status 0.
        if (firmwareStatus == FirmwareStatus.Installed) {
            MyUtil.execLinuxCmd("mv /usr/local/ocpp/update/jcocpp.jar /usr/local/ocpp/ && sync");
            System.exit(0);
        }
    }

    /** The timer of the last status 4; static, as the controller reports back on a new link. */
    static Timer wait6511Timer;

    /**
     * Arms a 300 s (5 min) timer. If it fires, InstallationFailed is reported and the process
     * exits. A later 0xC3 status other than Installing cancels it.
     */
    public void wait6511RestartTimeout() {
        // new Timer() starts a non-daemon thread that keeps the process alive until the timer is
        // cancelled or exit is called.
        Timer timer = new Timer();
        wait6511Timer = timer;
        int timeoutS = 300; // 5min
        TimerTask task = new TimerTask() {
            public void run() {
                logger.debug("Wait 6511 restart timeout...");
                try {
                    chargePoint.sendFirmwareStatusNotificationRequest(FirmwareStatus.InstallationFailed);
                } catch (Exception e) {

                }
                System.exit(0);
            }
        };
        // Delay and period are both 300 * 1000L = 300000 ms; the first run ends the process, so
        // the period never repeats. Only the timer from the latest status 4 is kept in the field
        // for cancelling.
        timer.schedule(task, timeoutS*1000L, timeoutS*1000L);
    }

    //ACC197
    void parseMsgC5(byte[] cbuf, int length) {
        // 0 is Accepted, 1 Faulted, 2 Occupied, 3 Rejected, 4 Unavailable, anything else Rejected.
        int pos = POS_DATA;

        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Accepted);
        } else if (result == 1) {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Faulted);
        } else if (result == 2) {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Occupied);
        } else if (result == 3) {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Rejected);
        } else if (result == 4) {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Unavailable);
        } else {
            chargePoint.ReserveNowCf.setStatus(ReservationStatus.Rejected);
        }
        chargePoint.reserveNowConfirmationOk = true;
    }

    //ACC199
    void parseMsgC7(byte[] cbuf, int length) {
        // 1 is Accepted; 0 and every other value give Rejected.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.CancelReservationCf.setStatus(CancelReservationStatus.Rejected);
        } else if (result == 1) {
            chargePoint.CancelReservationCf.setStatus(CancelReservationStatus.Accepted);
        } else {
            chargePoint.CancelReservationCf.setStatus(CancelReservationStatus.Rejected);
        }
        chargePoint.cancelReservationConfirmationOk = true;
    }

    //ACC201
    void parseMsgC9(byte[] cbuf, int length) {
        // The version is read unsigned, so 0xC8 gives 200; the range is 0..255.
        int pos = POS_DATA;
        int version = cbuf[pos++] & 0xff;
        chargePoint.GetLocalListVersionCf.setListVersion(version);
        chargePoint.getLocalListVersionConfirmationOk = true;
    }

    //ACC203
    void parseMsgCB(byte[] cbuf, int length) {
        // 0 is Accepted, 1 Failed, 2 NotSupported, 3 VersionMismatch. Any other value leaves
        // whatever status the confirmation already held, but the flag is still raised.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.SendLocalListCf.setStatus(UpdateStatus.Accepted);
        } else if (result == 1) {
            chargePoint.SendLocalListCf.setStatus(UpdateStatus.Failed);
        } else if (result == 2) {
            chargePoint.SendLocalListCf.setStatus(UpdateStatus.NotSupported);
        } else if(result == 3){
            chargePoint.SendLocalListCf.setStatus(UpdateStatus.VersionMismatch);
        }

        chargePoint.sendLocalListConfirmationOk = true;
    }

    //ACC205
    void parseMsgCD(byte[] cbuf, int length) {
        // 1 is Accepted, 2 NotImplemented; 0 and every other value give Rejected.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        if (result == 0) {
            chargePoint.TriggerMessageCf.setStatus(TriggerMessageStatus.Rejected);
        } else if (result == 1) {
            chargePoint.TriggerMessageCf.setStatus(TriggerMessageStatus.Accepted);
        } else if (result == 2) {
            chargePoint.TriggerMessageCf.setStatus(TriggerMessageStatus.NotImplemented);
        } else {
            chargePoint.TriggerMessageCf.setStatus(TriggerMessageStatus.Rejected);
        }
        chargePoint.triggerMessageConfirmationOk = true;

    }


    /**
     * Codes 0..55 map to configuration key names and any other code, including a negative byte,
     * gives "". parseMsgCF uses it for both the known and the unknown key lists.
     */
    public String getKeyStringByCode(byte code) {
        String key = "";
        switch (code) {
            case 0:
                key = "AllowOfflineTxForUnknownId";
                break;
            case 1:
                key = "AuthorizationCacheEnabled";
                break;
            case 2:
                key = "AuthorizeRemoteTxRequests";
                break;
            case 3:
                key = "BlinkRepeat";
                break;
            case 4:
                key = "ClockAlignedDataInterval";
                break;
            case 5:
                key = "ConnectionTimeOut";
                break;
            case 6:
                key = "ConnectorPhaseRotation";
                break;
            case 7:
                key = "ConnectorPhaseRotationMaxLength";
                break;
            case 8:
                key = "GetConfigurationMaxKeys";
                break;
            case 9:
                key = "HeartbeatInterval";
                break;
            case 10:
                key = "LightIntensity";
                break;
            case 11:
                key = "LocalAuthorizeOffline";
                break;
            case 12:
                key = "LocalPreAuthorize";
                break;
            case 13:
                key = "MaxEnergyOnInvalidId";
                break;
            case 14:
                key = "MeterValuesAlignedData";
                break;
            case 15:
                key = "MeterValuesAlignedDataMaxLength";
                break;
            case 16:
                key = "MeterValuesSampledData";
                break;
            case 17:
                key = "MeterValuesSampledDataMaxLength";
                break;
            case 18:
                key = "MeterValueSampleInterval";
                break;
            case 19:
                key = "MinimumStatusDuration";
                break;
            case 20:
                key = "NumberOfConnectors";
                break;
            case 21:
                key = "ResetRetries";
                break;
            case 22:
                key = "StopTransactionOnEVSideDisconnect";
                break;
            case 23:
                key = "StopTransactionOnInvalidId";
                break;
            case 24:
                key = "StopTxnAlignedData";
                break;
            case 25:
                key = "StopTxnAlignedDataMaxLength";
                break;
            case 26:
                key = "StopTxnSampledData";
                break;
            case 27:
                key = "StopTxnSampledDataMaxLength";
                break;
            case 28:
                key = "SupportedFeatureProfiles";
                break;
            case 29:
                key = "SupportedFeatureProfilesMaxLength";
                break;
            case 30:
                key = "TransactionMessageAttempts";
                break;
            case 31:
                key = "TransactionMessageRetryInterval";
                break;
            case 32:
                key = "UnlockConnectorOnEVSideDisconnect";
                break;
            case 33:
                key = "WebSocketPingInterval";
                break;
            case 34:
                key = "LocalAuthListEnabled";
                break;
            case 35:
                key = "LocalAuthListMaxLength";
                break;
            case 36:
                key = "SendLocalListMaxLength";
                break;
            case 37:
                key = "ReserveConnectorZeroSupported";
                break;
            case 38:
                key = "ChargeProfileMaxStackLevel";
                break;
            case 39:
                key = "ChargingScheduleAllowedChargingRateUnit";
                break;
            case 40:
                key = "ChargingScheduleMaxPeriods";
                break;
            case 41:
                key = "ConnectorSwitch3to1PhaseSupported";
                break;
            case 42:
                key = "MaxChargingProfilesInstalled";
                break;
            case 43:
                key = "SecurityProfile";
                break;
            case 44:
                key = "AuthorizationKey";
                break;
            case 45:
                key = "CpoName";
                break;
            case 46:
                key = "Rssi";
                break;
            case 47:
                key = "OfflineAutoCharging";
                break;
            case 48:
                key = "CustomDisplayCostAndPrice";
                break;
            case 49:
                key = "OCPPIdentity";
                break;
            case 50:
                key = "url_qr_1";
                break;
            case 51:
                key = "url_qr_2";
                break;
            case 52:
                key = "management_platform";
                break;
            case 53:
                key = "CsMode";
                break;
            case 54:
                key = "AutoChargingEnable";
                break;
            case 55:
                key = "EVCCIDHeader";
                break;
            default:
                key="";
                break;
        }

        return key;
    }

    /**
     * Codes 0..7 name the status, security profile, URL and password of two CPO entries; any other
     * code gives "".
     */
    public String getKeyStringByCodeYW(byte code) {
        String key = "";
        switch (code) {
            case 0x00:
                key = "cpo1Status";
                break;
            case 0x01:
                key = "cpo1SecurityProfile";
                break;
            case 0x02:
                key = "cpo1URL";
                break;
            case 0x03:
                key = "cpo1password";
                break;
            case 0x04:
                key = "cpo2Status";
                break;
            case 0x05:
                key = "cpo2SecurityProfile";
                break;
            case 0x06:
                key = "cpo2URL";
                break;
            case 0x07:
                key = "cpo2password";
                break;
            default:
                key="";
                break;
        }

        return key;
    }

    /**
     * Turns a bitmask into a comma-joined list for keys 28, 6, 39 and the four measurand-list keys
     * (14, 16, 24, 26); any other key gives "". Example: key 28 with 0x13 (1+2+0x10) gives
     * "Core,FirmwareManagement,SmartCharging".
     */
    public String getStringByCslValue(int keyCode, int cslValue) {
        String str="";

        if (keyCode == 28) { // SupportedFeatureProfiles
            if ((cslValue&1)!=0)str+="Core,";
            if ((cslValue&2)!=0)str+="FirmwareManagement,";
            if ((cslValue&4)!=0)str+="LocalAuthListManagement,";
            if ((cslValue&8)!=0)str+="Reservation,";
            if ((cslValue&0x10)!=0)str+="SmartCharging,";
            if ((cslValue&0x20)!=0)str+="RemoteTrigger,";
        }
        else if (keyCode == 6) { // ConnectorPhaseRotation
            if ((cslValue&1)!=0)str+="NotApplicable,";
            if ((cslValue&2)!=0)str+="Unknown,";
            if ((cslValue&4)!=0)	str+="RST,";
            if ((cslValue&8)!=0)	str+="RTS,";
            if ((cslValue&0x10)!=0)str+="SRT,";
            if ((cslValue&0x20)!=0)str+="STR,";
            if ((cslValue&0x40)!=0)str+="TRS,";
            if ((cslValue&0x80)!=0)str+="TSR,";

        }
        else if (keyCode == 39) { // ChargingScheduleAllowedChargingRateUnit
            if ((cslValue&1)!=0)str+="Power,";
            if ((cslValue&2)!=0)str+="Current,";
        }
        else if (keyCode == 14 ||
                keyCode == 16 ||
                keyCode == 24 ||
                keyCode == 26) { // measurand lists
            if ((cslValue&1) != 0)	  str+="Current.Export,";
            if ((cslValue&2) != 0)	  str+="Current.Import,";
            if ((cslValue&4) != 0)	  str+="Current.Offered,";
            if ((cslValue&8) != 0)	  str+="Energy.Active.Export.Register,";
            if ((cslValue&0x10) != 0) str+="Energy.Active.Import.Register,";
            if ((cslValue&0x20) != 0) str+="Energy.Reactive.Export.Register,";
            if ((cslValue&0x40) != 0) str+="Energy.Reactive.Import.Register,";
            if ((cslValue&0x80) != 0) str+="Energy.Active.Export.Interval,";
            if ((cslValue&0x100) != 0) str+="Energy.Active.Import.Interval,";
            if ((cslValue&0x200) != 0) str+="Energy.Reactive.Export.Interval,";
            if ((cslValue&0x400) != 0) str+="Energy.Reactive.Import.Interval,";
            if ((cslValue&0x800) != 0) str+="Frequency,";
            if ((cslValue&0x1000) != 0) str+="Power.Active.Export,";
            if ((cslValue&0x2000) != 0) str+="Power.Active.Import,";
            if ((cslValue&0x4000) != 0) str+="Power.Factor,";
            if ((cslValue&0x8000) != 0) str+="Power.Offered,";
            if ((cslValue&0x10000) != 0) str+="Power.Reactive.Export,";
            if ((cslValue&0x20000) != 0) str+="Power.Reactive.Import,";
            if ((cslValue&0x40000) != 0) str+="RPM,";
            if ((cslValue&0x80000) != 0) str+="SoC,";
            if ((cslValue&0x100000) != 0) str+="Temperature,";
            if ((cslValue&0x200000) != 0) str+="Voltage,";
        }


        // The trailing comma is cut only when at least one bit matched; an empty mask gives "".
        if(str.contains(",")&&str.length()>1) str=str.substring(0,str.length()-1);
        return str;
    }

    //ACCF207
    void parseMsgCF(byte[] cbuf, int length) {
        // Payload: total key count, known key count, then per known key its code, a read-only byte
        // (0 means read-only), a 2-byte value length and the value; then one code byte per unknown
        // key.
        int pos = POS_DATA;
        ByteBuffer bf = ByteBuffer.wrap(cbuf);

        byte keyNum = bf.get(pos++);
        byte knowKeyNum = bf.get(pos++);

        KeyValueType[] values = new KeyValueType[knowKeyNum];
        for (int i = 0; i < knowKeyNum; i++) {
            values[i] = new KeyValueType();
            byte keyCode = bf.get(pos++);

            String key = getKeyStringByCode(keyCode);
            values[i].setKey(key);
            byte readOnly = bf.get(pos++);
            if (readOnly == 0) {
                values[i].setReadonly(true);
            } else {
                values[i].setReadonly(false);
            }
            // Value type 3 is read as text of that length. Other types read 1, 2 or 4 bytes; any
            // other length logs an error and leaves the value 0, yet pos still moves by the given
            // length.
            int len = bf.getShort(pos);
            pos += 2;
            byte valueType = CustomizeMsg.getConfigurationValueType(keyCode);
            String valueStr = "";

            if (valueType != 3) {
                int value = 0;
                if (len == 1) {
                    value = (int) bf.get(pos) & 0xff;
                } else if (len == 2) {
                    value = (int) bf.getShort(pos) & 0xffff;
                } else if (len == 4) {
                    value = bf.getInt(pos);
                } else {
                    logger.error("Wrong value length: " + len);
                }

                // A report of LocalAuthListEnabled also updates chargePoint's own flag, so later
                // 0xB0 decisions follow it.
                if ("LocalAuthListEnabled".equals(key)){
                    logger.info("LocalAuthListEnabled=={}",value);
                    if(value == 1){
                        chargePoint.LocalAuthListEnabled = true;
                    }else {
                        chargePoint.LocalAuthListEnabled = false;
                    }
                }

                // Type 1 gives "true" for 1 and "false" otherwise, and type 2 goes through
                // getStringByCslValue. Rssi is the low byte sign-extended, so 0xB5 gives "-75".
                if (valueType == 1) {
                    if (value == 1)
                        valueStr = "true";
                    else
                        valueStr = "false";
                } else if (valueType == 2) {
                    valueStr = getStringByCslValue(keyCode, value);
                } else if (keyCode == 46){ // Rssi
                    byte byteValue = (byte)value;
                    if(byteValue == 0){
                        valueStr = "0";
                    }else{
                        valueStr = String.valueOf(byteValue | 0xFFFFFF00);
                    }

                }else {
                    valueStr = String.valueOf(value);
                }
            } else {
                valueStr = copy2String(cbuf, pos, len);
            }
            values[i].setValue(valueStr);
            pos += len;
        }

        // Example: 10 keys of which 7 are known leaves 3 unknown codes to read; a negative
        // difference is clamped to 0.
        byte unknowKeyNum  = (byte) (keyNum - knowKeyNum);

        if (unknowKeyNum < 0){
            unknowKeyNum = 0;
        }

        String[] unknowKey = new String[unknowKeyNum];
        for (int i = 0; i < unknowKeyNum; i++) {
            unknowKey[i] = new String();
            unknowKey[i] = getKeyStringByCode(bf.get(pos++));
        }
        // With getConfigurationConfirmationOkFromCMS set, the answer completes the central
        // system's GetConfiguration. Otherwise, with an OTA client present, the list goes to
        // allConfigResult and a read of 27 further settings follows.
        if (chargePoint != null && chargePoint.getConfigurationConfirmationOkFromCMS) {
            chargePoint.GetConfigurationCf.setUnknownKey(unknowKey);
            chargePoint.GetConfigurationCf.setConfigurationKey(values);
            chargePoint.getConfigurationConfirmationOk = true;
        } else if (OtaClient.otaClient != null && otaClient.webSocketClient != null) {
            OtaClient.otaClient.allConfigResult.setGetIng(true); //开始get各种key值
            OtaClient.otaClient.allConfigResult.setList(new ArrayList<>(Arrays.asList(values)));
            // These 27 keys match the cases of the switch in parseMsgE1. Each answer there sets
            // its own setSetXX flag and, while getIng is true, is stored without a single-value
            // reply.
            getSetting(50);
            getSetting(51);
            getSetting(52);
            getSetting(54);
            getSetting(55);
            getSetting(57);
            getSetting(62);
            getSetting(58);
            getSetting(45);
            getSetting(65);
            getSetting(66);
            getSetting(67);
            getSetting(68);
            getSetting(69);
            getSetting(70);
            getSetting(71);
            getSetting(72);
            getSetting(73);
            getSetting(74);
            getSetting(75);
            getSetting(76);
            getSetting(77);
            getSetting(78);
            getSetting(79);
            getSetting(80);
            getSetting(81);
            getSetting(82);
        }
    }

    //ACCEF241
    void parseMsgF1(byte[] cbuf, int length) {
        // Same mapping as parseMsg08 and fills the same ChangeConfiguration confirmation, for the
        // DefaultPrice path that ChangeConfiguration sends as 0xF0.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        logger.info("result=="+result);
        ConfigurationStatus status = ConfigurationStatus.Rejected;
        if (result == 0) {
            status = ConfigurationStatus.Rejected;
        } else if (result == 1) {
            status = ConfigurationStatus.Accepted;
        } else if (result == 2) {
            status = ConfigurationStatus.RebootRequired;
        } else if (result == 3) {
            status = ConfigurationStatus.NotSupported;
        } else {

            status = ConfigurationStatus.Rejected;
        }
        chargePoint.ChangeConfigurationCf.setStatus(status);
        chargePoint.changeConfigurationConfirmationOk = true;

    }

    //yw 0XF7 响应247  57 00 02 f7 08 01 f1 0b 01 01 02 00 01 34 7a 01 9c
    void parseMsgF7(byte[] cbuf, int length) {
        // 1 is Accepted; 0 and every other value give Rejected.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        logger.info("result=="+result);
        DataTransferStatus status = DataTransferStatus.Rejected;

        if (result == 0) {
            status = DataTransferStatus.Rejected;
        } else if (result == 1) {
            status = DataTransferStatus.Accepted;
        } else {
            status = DataTransferStatus.Rejected;
        }
        chargePoint.dataTransferConfirmationCf.setStatus(status);
        chargePoint.dataTransferConfirmationOk = true;

    }

    //ACrecv 0x42
    void parseMsg42(byte[] cbuf, int length, int msgLen) {
        // Here 0 means Accepted and 1 Rejected, the reverse of 0xF7 and 0xF5; 2 and 3 give the
        // unknown message and vendor statuses.
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        logger.info("result==="+result);
        DataTransferStatus status = DataTransferStatus.Rejected;
        if (result == 0x0) {
            status = DataTransferStatus.Accepted;
        } else if (result == 0x1) {
            status = DataTransferStatus.Rejected;
        } else if (result == 0x2) {
            status = DataTransferStatus.UnknownMessageId;
        } else if (result == 0x3) {
            status = DataTransferStatus.UnknownVendorId;
        } else {
            status = DataTransferStatus.Rejected;
        }
        chargePoint.dataTransferConfirmationCf.setStatus(status);

        // Equals msgLen - 4, for example a message length of 6 gives 2. Only a message length of 4
        // gives 0, which ends with status only.
        int lenMsg = msgLen -6 + 2;
        logger.info("lenMsg=={}",lenMsg);
        if( lenMsg == 0){
            chargePoint.dataTransferConfirmationOk = true;
            return;
        }
        JsonObject jsonObject = new JsonObject();
        // && binds tighter than ||, so the data is read when the result is 0 or 1 and more than
        // one data byte follows.
        if(result == 0x00 && lenMsg > 1 || result == 0x01 &&lenMsg > 1) {
            byte vendorId = cbuf[pos++];

            switch (vendorId) {
                case 0x01:
                    byte messageId = cbuf[pos++];
                    if (messageId == 0x01) {   //heartbeat
                        chargePoint.dataTransferConfirmationOk = true;
                        return;
                    } else if (messageId == 0x02) {  //period energy
                        if( status == DataTransferStatus.Rejected ){
                            chargePoint.dataTransferConfirmationOk = true;
                            return;
                        }
                        byte no = cbuf[pos++];
                        JsonObject periodEnergy = new JsonObject();
                        long txid = ByteBuffer.wrap(cbuf, pos, 4).getInt() & 0xFFFFFFFFL;
                        pos += 4;
                        jsonObject.addProperty("txid",txid);

                        String evccid = "";
                        String hexstr = MyUtil.bytesToHexString(cbuf, pos, 6);
                        if(hexstr == null){
                            logger.error("bytesToHexString failed trying to convert msg42.  evccid is invalid.");

                        }else{
                            evccid = hexstr.trim().replace(" ","");

                        }
                        pos += 6;
                        jsonObject.addProperty("evccid",evccid);
                        //power Energy
                        for (int i = 0; i < 24; i++){
                            byte indexItem = cbuf[pos++];
                            byte exponent = cbuf[pos++];
                            long value = ByteBuffer.wrap(cbuf, pos, 4).getInt() & 0xFFFFFFFFL;
                            pos += 4;

                            BigDecimal rawValue = BigDecimal.valueOf(value);
                            BigDecimal factor = BigDecimal.valueOf(Math.pow(10, exponent));

                            BigDecimal scaledValue = rawValue.multiply(factor);
                            periodEnergy.addProperty(i + "", scaledValue);
                        }
                        jsonObject.add("periodEnergy",periodEnergy);
                        Gson gson = new Gson();
                        logger.info("0X42=02={}",gson.toJson(jsonObject));
                        chargePoint.dataTransferConfirmationCf.setData(gson.toJson(jsonObject));
                        chargePoint.dataTransferConfirmationOk = true;
                        return;
                    } else if (messageId == 0x03) {  //charging info
                        // Charging info record 1: transaction id, 36-byte serial, connector,
                        // 20-byte start time and 64 bytes of data, each text field decoded at its
                        // full width.
                        byte no = cbuf[pos++];
                        if (no == 0x01){
                            long txid = ByteBuffer.wrap(cbuf, pos, 4).getInt() & 0xFFFFFFFFL;
                            pos += 4;
                            jsonObject.addProperty("txid",txid);

                            String serialNo = "";
                            try{
                                serialNo = new String(cbuf,pos,36);
                            }
                            catch (Exception e)
                            {
                                logger.error("Sync serialNo failed.", e);
                            }
                            pos += 36;
                            jsonObject.addProperty("SerialNo",serialNo);

                            byte connectorId = cbuf[pos++];
                            jsonObject.addProperty("ConnectorId",connectorId);

                            String StartTime = "";
                            try{
                                StartTime = new String(cbuf,pos,20);
                            }
                            catch (Exception e)
                            {
                                logger.error("Sync StartTime failed.", e);
                            }
                            pos += 20;
                            jsonObject.addProperty("StartTime",StartTime);

                            String VEMData = "";
                            try{
                                VEMData = new String(cbuf,pos,64);
                            }
                            catch (Exception e)
                            {
                                logger.error("Sync VEMData failed.", e);
                            }
                            pos += 64;
                            jsonObject.addProperty("VEMData",VEMData);

                            Gson gson = new Gson();
                            logger.info("0X42=03={}",gson.toJson(jsonObject));
                            chargePoint.dataTransferConfirmationCf.setData(gson.toJson(jsonObject));
                            chargePoint.dataTransferConfirmationOk = true;
                            return;
                        }
                        // other record numbers continue with the vendor 0x02 handling below
                    } else {
                        // Any other message id under vendor 1 reports UnknownMessageId.
                        chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.UnknownMessageId);
                        chargePoint.dataTransferConfirmationOk = true;
                        return;
                    }

                case 0x02:
                    messageId = cbuf[pos++];
                    byte recordNo = cbuf[pos++];
                    byte reason = (byte)0xff;
                    // Vendor 2 knows only message 1 with record 1, whose reason byte 1..4 becomes
                    // a text in the JSON data; anything else reports UnknownVendorId.
                    if ((messageId == 0x01) && (recordNo == 0x01)) {
                        reason = cbuf[pos++];
                        switch (reason) {
                            case 1:
                                jsonObject.addProperty("reason","success");
                                break;
                            case 2:
                                jsonObject.addProperty("reason","invliad message Id");
                                break;
                            case 3:
                                jsonObject.addProperty("reason","invliad vendor Id");
                                break;
                            case 4:
                                jsonObject.addProperty("reason","invliad connector id");
                                break;
                            default:
                                jsonObject.addProperty("reason","unknown error");
                                break;
                        }
                        Gson gson = new Gson();

                        chargePoint.dataTransferConfirmationCf.setData(gson.toJson(jsonObject));
                        chargePoint.dataTransferConfirmationOk = true;
                        return;
                    }
                    chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.UnknownVendorId);
                    chargePoint.dataTransferConfirmationOk = true;
                    return;
                default:
                    chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.UnknownVendorId);
                    chargePoint.dataTransferConfirmationOk = true;
                    return;

            }
        }
        chargePoint.dataTransferConfirmationOk = true;
        return;
    }
    //AC235
    void parseMsgE1(byte[] cbuf, int length) {
        // Header: read/set byte, 2-byte key, result, failure cause. The whole frame is ignored
        // unless the OTA websocket exists. A value of 0x01 in the first byte means a read answer
        // with a 2-byte length and value; other values are write answers.
        int pos = POS_DATA;
        byte setOrRead = cbuf[pos++];
        int key = ByteBuffer.wrap(cbuf,pos,2).getShort();
        pos +=2;
        byte result = cbuf[pos++];
        byte failureCause = cbuf[pos++];
        if(OtaClient.otaClient != null && OtaClient.otaClient.webSocketClient != null){
            if(setOrRead == 0x01){
                int setLen = ByteBuffer.wrap(cbuf,pos,2).getShort();
                pos +=2;
                // Key 53 carries a gun count and one status byte per gun. Example: count 2 with 00
                // 03 sends {"type":13,"gunCount":2,"status1":0,"status2":3}.
                if(key == 53){ // gun status
                    byte gunCount = cbuf[pos++];
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type",13);
                    jsonObject.addProperty("gunCount",gunCount);
                    for (int i = 1; i<gunCount+1;i++){
                        jsonObject.addProperty("status"+i,cbuf[pos++]);
                    }
                    otaClient.otaClient.webSocketClient.send(jsonObject.toString());
                    return;
                }

                byte configurationValueType = CustomizeMsg.getConfigurationValueTypeYW(key);
                String valueStr = "";
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type",11);
                jsonObject.addProperty("setOrRead",setOrRead);
                jsonObject.addProperty("parKey",key);
                jsonObject.addProperty("result",result);
                jsonObject.addProperty("failureCause",failureCause);
                String hexValue = "";
                // The value length comes from CustomizeMsg for the key, not from the frame. Only
                // the text type (3) uses the length carried in the frame.
                if (configurationValueType != 3){
                    int value = 0;
                    int len = CustomizeMsg.getConfigurationValueLengthYW(key);
                    if (len == 1) {
                        value = (int) cbuf[pos++] & 0xff;
                    } else if (len == 2) {
                        value = (int) ByteBuffer.wrap(cbuf,pos,2).getShort() & 0xffff;
                    } else if (len == 4) {
                        // Key 68 is also kept as eight lower-case hex digits, so 00 00 01 F4
                        // becomes "000001f4".
                        if (key == 68){ // MaxCurrent_capacity is reported as hex
                            ByteBuffer buffer = ByteBuffer.wrap(cbuf, pos, 4);
                            StringBuilder sb = new StringBuilder();
                            while (buffer.hasRemaining()) {
                                byte b = buffer.get();
                                sb.append(String.format("%02x", b));
                            }
                            hexValue = sb.toString();
                        }
                        value = ByteBuffer.wrap(cbuf,pos,4).getInt();
                    } else {
                        logger.error("Wrong value length: " + len);
                    }

                    //发送boolen类型的数据
                    if (configurationValueType == 1) {
                        if (value == 1)
                            valueStr = "true";
                        else
                            valueStr = "false";
                    } else if (configurationValueType == 2) {
                        valueStr = getStringByCslValue(key, value);
                    } else if (key == 46) { // Rssi
                        byte byteValue = (byte) value;
                        if (byteValue == 0) {
                            valueStr = "0";
                        } else {
                            valueStr = String.valueOf(byteValue | 0xFFFFFF00);
                        }
                    } else if (key == 73
                            || key == 74
                            || key == 75
                            || key == 76
                            || key == 77) { // IP, netmask, gateway, DNS1, DNS2
                        // Keys 73..77 are four unsigned bytes in dotted form and advance pos by 4.
                        // Key 72 is a 6-byte MAC joined with colons and advances 6. All other keys
                        // advance by the looked-up length.
                        valueStr = ((int)cbuf[pos] & 0xff)+"." +((int)cbuf[pos+1] & 0xff)+"." +((int)cbuf[pos+2] & 0xff)+"." +((int)cbuf[pos+3] & 0xff);
                    } else if (key == 72){ // MAC address
                        String macAddr =  MyUtil.bytesToHexString(cbuf, pos, 6);
                        macAddr = macAddr.trim().replace(' ', ':');
                        valueStr = macAddr;
                    } else if (key == 68){
                        valueStr = hexValue;
                    } else {
                        valueStr = String.valueOf(value);
                    }

                    if (key == 73
                            || key == 74
                            || key == 75
                            || key == 76
                            || key == 77){
                        pos += 4;
                    } else if (key == 72){
                        pos += 6;
                    } else {
                        pos += len;
                    }
                } else {
                    byte[] valueChar = new byte[setLen];
                    System.arraycopy(cbuf, pos, valueChar, 0, setLen);
                    valueStr = copy2String(valueChar, 0, setLen);
                    pos += setLen;
                }
                /*赋值*/
                switch (key) {
                    case 45:
                        GlobalConfig.CPONAME = valueStr;
                        otaClient.otaClient.allConfigResult.setSet2D(true);
                        break;
                    case 50:
                        GlobalConfig.QRCODE1 = valueStr;
                        otaClient.otaClient.allConfigResult.setSet32(true);
                        break;
                    case 51:
                        GlobalConfig.QRCODE2 = valueStr;
                        otaClient.otaClient.allConfigResult.setSet33(true);
                        break;
                    case 52:
                        GlobalConfig.ocppUrl = valueStr;
                        otaClient.otaClient.allConfigResult.setSet34(true);
                        break;
                    case 54:
                        GlobalConfig.ServiceTel = valueStr;
                        otaClient.otaClient.allConfigResult.setSet36(true);
                        break;
                    case 55:
                        GlobalConfig.Email = valueStr;
                        otaClient.otaClient.allConfigResult.setSet37(true);
                        break;
                    case 57:
                        GlobalConfig.RemoteCommDevType = valueStr;
                        otaClient.otaClient.allConfigResult.setSet39(true);
                        break;
                    case 58:
                        GlobalConfig.Charge_Model = valueStr;
                        otaClient.otaClient.allConfigResult.setSet3A(true);
                        break;
                    case 62:
                        GlobalConfig.RTC = valueStr;
                        otaClient.otaClient.allConfigResult.setSet3E(true);
                        break;
                    case 65:
                        GlobalConfig.rectifier_module_num = valueStr;
                        otaClient.otaClient.allConfigResult.setSet41(true);
                        break;
                    case 66:
                        GlobalConfig.HMI_Language = valueStr;
                        otaClient.otaClient.allConfigResult.setSet42(true);
                        break;
                    case 67:
                        GlobalConfig.timezone = valueStr;
                        otaClient.otaClient.allConfigResult.setSet43(true);
                        break;
                    case 68:
                        GlobalConfig.MaxCurrent_capacity = valueStr;
                        otaClient.otaClient.allConfigResult.setSet44(true);
                        break;
                    case 69:
                        GlobalConfig.WIFI_SSID = valueStr;
                        otaClient.otaClient.allConfigResult.setSet45(true);
                        break;
                    case 70:
                        GlobalConfig.WIFI_KEY = valueStr;
                        otaClient.otaClient.allConfigResult.setSet46(true);
                        break;
                    case 71:
                        GlobalConfig.DHCP = valueStr;
                        otaClient.otaClient.allConfigResult.setSet47(true);
                        break;
                    case 72:
                        GlobalConfig.MacAddress = valueStr;
                        otaClient.otaClient.allConfigResult.setSet48(true);
                        break;
                    case 73:
                        GlobalConfig.IP = valueStr;
                        otaClient.otaClient.allConfigResult.setSet49(true);
                        break;
                    case 74:
                        GlobalConfig.NetMask = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4A(true);
                        break;
                    case 75:
                        GlobalConfig.GateWay = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4B(true);
                        break;
                    case 76:
                        GlobalConfig.DNS1 = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4C(true);
                        break;
                    case 77:
                        GlobalConfig.DNS2 = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4D(true);
                        break;
                    case 78:
                        GlobalConfig.WIFI_Key_type = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4E(true);
                        break;
                    case 79:
                        GlobalConfig.APN_4G = valueStr;
                        otaClient.otaClient.allConfigResult.setSet4F(true);
                        break;
                    case 80:
                        GlobalConfig.EVSE_MAX_POWER = valueStr;
                        otaClient.otaClient.allConfigResult.setSet50(true);
                        break;
                    case 81:
                        GlobalConfig.AutoChargingEnable = valueStr;
                        otaClient.otaClient.allConfigResult.setSet51(true);
                        break;
                    case 82:
                        GlobalConfig.EVCCIDHeader = valueStr;
                        otaClient.otaClient.allConfigResult.setSet52(true);
                        break;
                }
                // During a bulk read no single reply is sent; otherwise the value goes out as a
                // type 11 JSON message.
                if (otaClient.otaClient.allConfigResult.isGetIng()){ //已经开始获取全量配置
                    return;
                }

                jsonObject.addProperty("value",valueStr);
                otaClient.otaClient.webSocketClient.send(jsonObject.toString());
            }else {
                JsonObject jsonObject = new JsonObject();
                // a successful reset operation (key 64) schedules a reset
                if(key == 64 && result == 0x00){
                    chargePoint.isNeedReset = true;
                }
                jsonObject.addProperty("type",11);
                jsonObject.addProperty("setOrRead",setOrRead);
                jsonObject.addProperty("parKey",key);
                jsonObject.addProperty("result",result);
                jsonObject.addProperty("failureCause",failureCause);
                otaClient.otaClient.webSocketClient.send(jsonObject.toString());
            }
        }
    }

    //ACEF249
    void parseMsgE5(byte[] cbuf, int length) {
        // Only with the OTA websocket present: key 53 forwards the gun status as in parseMsgE1.
        // Every key, 53 or not, is answered with an 0xE6 frame carrying result 0.
        int pos = POS_DATA;
        if(otaClient.otaClient != null && otaClient.otaClient.webSocketClient != null){
            int key = ByteBuffer.wrap(cbuf,pos,2).getShort();
            pos +=2;
            int setLen = ByteBuffer.wrap(cbuf,pos,2).getShort();
            pos +=2;
            if(key == 53){ // gun status
                byte gunCount = cbuf[pos++];
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type",13);
                jsonObject.addProperty("gunCount",gunCount);
                for (int i = 1; i<gunCount+1;i++){
                    jsonObject.addProperty("status"+i,cbuf[pos++]);
                }
                otaClient.otaClient.webSocketClient.send(jsonObject.toString());
            }

            YKCMessage sendmsg = new YKCMessage();
            byte result = 0;
            sendmsg.build_E6_READ(result);

            send(sendmsg.getMsg(), sendmsg.msglength);
        }
    }

    /**
     * A set byte of 1 only stops the OTA client and sends no reply. Otherwise four length-prefixed
     * strings follow (URL, code, serial, model). Serial and model go to GlobalConfig and a new OTA
     * client is made with the code before 0xE4 with status 0 is sent.
     */
    void parseMsgE3(byte[] cbuf, int length) {
        int pos = POS_DATA;
        int set = cbuf[pos++];
        if(set == 1){
            if(OtaClient.otaClient != null){
                OtaClient.otaClient.stop();
            }
             return;
        }

        int len = cbuf[pos++];
        byte[] urlChar = new byte[len];

        System.arraycopy(cbuf, pos, urlChar, 0, len);
        String url = copy2String(urlChar, 0, len);
        logger.debug("operation platform url:" + url);
        pos += len;

        int codeLen = cbuf[pos++];
        byte[] codeByte = new byte[codeLen];
        System.arraycopy(cbuf, pos, codeByte, 0, codeLen);
        String code = copy2String(codeByte, 0, codeLen);
        logger.info("operation platform code:" + code);
        pos += codeLen;

        int snLen = cbuf[pos++];
        byte[] snByte = new byte[snLen];
        System.arraycopy(cbuf, pos, snByte, 0, snLen);
        String sn = copy2String(snByte, 0, snLen);
        logger.info("operation platform sn:" + sn);
        pos += snLen;
        GlobalConfig.chargeBoxSN = sn;

        int modelLen = cbuf[pos++];
        byte[] modelByte = new byte[modelLen];
        System.arraycopy(cbuf, pos, modelByte, 0, modelLen);
        String model = copy2String(modelByte, 0, modelLen);
        logger.info("operation platform model:" + model);
        pos += modelLen;
        GlobalConfig.chargePointModel = model;

        otaClient = new OtaClient("wss://ota-server.example",this,chargePoint,code);

        YKCMessage sendmsg = new YKCMessage();
        byte status = 0;
        sendmsg.build_E4_OTA(status);
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    //ACF5 yw
    void parseMsgF5(byte[] cbuf, int length) {
        int pos = POS_DATA;
        byte result = cbuf[pos++];
        logger.info("result=="+result);
        DataTransferStatus status = DataTransferStatus.Rejected;

        if (result == 0) {
            status = DataTransferStatus.Rejected;
        } else if (result == 1) {
            status = DataTransferStatus.Accepted;
        } else {
            status = DataTransferStatus.Rejected;
        }
        chargePoint.dataTransferConfirmationCf.setStatus(status);
        chargePoint.dataTransferConfirmationOk = true;

    }
    /**
     * Cached pool used only for 0x05 frames, so two such frames arriving close together can run
     * their network changes at the same time on separate threads.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Refreshes HeartTime for every frame, then returns false for frames that are not private
     * messages. Frame types with no case still return true. Exceptions from handlers reach the
     * caller; run() catches them and resets its frame cursor.
     */
    public boolean parseMessage(byte[] cbuf, int length) throws Exception {
        HeartTime = System.currentTimeMillis();
        YKCMessage sendmsg = new YKCMessage();
        YKCMessage recvmsg = new YKCMessage(cbuf, length);
        byte[] flag = new byte[1];

        flag[0] = (byte) recvmsg.getFrameType();
        // heartbeat frames (0x03) are only logged when heartbeat logging is enabled
        if(flag[0] != 3 || GlobalConfig.logHeartBeat)
        {
            logger.debug("YKC RX: 0x" + MyUtil.bytesToHexString(flag));
            logger.debug(MyUtil.bytesToHexString(cbuf, length));
        }


        if(recvmsg.isPrivateMessage() == false) {
            return false;
        }
        switch (recvmsg.getFrameType()) {

            case 0x01://charging box report self-info
                parseMsg01(cbuf, length);
                break;


            case 0x03://charging box periodically report heart beat
                parseMsg03(cbuf, length,chargePoint.net.getNetType());
                break;

            case 0x05://send to charging box ip configuration and central system URL
                // The task reads recvmsg rather than cbuf, because cbuf is run()'s receive buffer
                // and the next frame overwrites it.
                executorService.submit(new Runnable() {

                    @Override
                    public void run() {

                        parseMsg05(recvmsg.getMsg(), length,recvmsg.getMsglength());
                    }

                });
                break;


            case 0x08://response to msg 0x05
                parseMsg08(cbuf, length);
                break;


            case 0x09:
                parseMsg09(cbuf, length);
                break;

            case 0x0E:
                parseMsg0E(cbuf, length);
                break;


            case 0x11:
                parseMsg11(cbuf, length);
                break;


            case 0x14: //WebApp: AT14 HELP
                parseMsg14(cbuf, length);
                break;

            case 0x16: //WebApp: AT16  STATUS
                parseMsg16(cbuf, length);
                break;



            case 0x18: // WebApp: AT18 RESETPSD
                parseMsg18(cbuf, length);
                break;



            case 0x1A: //WebApp: AT1A PASSWORD
                parseMsg1A(cbuf, length);
                break;

            case 0x1C: //WebApp: AT1C GENSET
                parseMsg1C(cbuf, length);
                break;

            case 0x1E: //WebApp: AT1E EVSERSP
                parseMsg1E(cbuf, length);
                break;


            case 0x20:
                parseMsg20(cbuf, length);
                break;



            case 0x21:
                parseMsg21(cbuf, length);
                break;


            case 0x22:
                parseMsg22(cbuf, length);
                break;

            case 0x23:
                parseMsg23(cbuf, length);
                break;

            case 0x2A:
                parseMsg2A(cbuf, length);
                break;




            case 0x31:
                parseMsg31(cbuf, length);
                break;

            case 0x33:
                parseMsg33(cbuf, length);
                break;

            case 0x37:
                parseMsg37(cbuf, length);
                break;

            case 0x35:
                parseMsg35(cbuf, length);
                break;

            case 0x38:
                // 0x38 is answered at once with result 0 and the chargePointID bytes; the payload
                // is not read.
                sendmsg.build_38_transactionConf(chargePointID, (byte) 0);
                send(sendmsg.getMsg(), sendmsg.msglength);
                break;





            case 0x39:
                parseMsg39(cbuf, length);
                break;






            case 0x42:
                // 0x42 needs the message length from the header to know how many data bytes
                // follow.
                parseMsg42(cbuf, length,recvmsg.getMsglength());
                break;



            case 0x44: //WebApp: AT44  reset
                parseMsg44(cbuf, length);
                break;


            case 0x46: // AT46 SETOFFLINE  set offline order
                parseMsg46(cbuf, length);
                break;

            case 0x48: //WebApp: AT48 SETOFFLINE
                parseMsg48(cbuf, length);
                break;



            case 0x4A: //WebApp: AT4A SETNET
                parseMsg4A(cbuf, length);
                break;

            case 0x4C: //WebApp: AT4C RESETSN
                parseMsg4C(cbuf, length);
                break;

           case 0x4E: //WebApp: SETAP
                parseMsg4E(cbuf, length);
                break;

            case 0x50: //WebApp： AT50
                parseMsg50(cbuf, length);
                break;

            case 0x52:
                parseMsg52(cbuf, length);
                break;


            case 0x54:
                parseMsg54(cbuf, length);
                break;



            case 0x56:
                parseMsg56(cbuf,length);
                break;


            case 0x58:
                parseMsg58(cbuf, length);
                break;

            case 0x5A:
                parseMsg5A(cbuf, length);
                break;


            case 0x5C:
                parseMsg5C(cbuf, length);
                break;

            case 0x5E:
                parseMsg5E(cbuf, length);
                break;
            case 0xB0:
                parseMsgB0(cbuf, length);
                break;

            case 0xB5:
                parseMsgB5(cbuf, length);
                break;

            case 0xB7:
                parseMsgB7(cbuf, length);
                break;

            case 0xB9:
                parseMsgB9(cbuf, length);
                break;

            case 0xBB:
                parseMsgBB(cbuf, length);
                break;

            case 0xBD:
                parseMsgBD(cbuf, length);
                break;

            case 0xBF:
                parseMsgBF(cbuf, length);
                break;



            case 0xC3:
                parseMsgC3(cbuf, length);
                break;

            case 0xC5:
                parseMsgC5(cbuf, length);
                break;

            case 0xC7:
                parseMsgC7(cbuf, length);
                break;

            case 0xC9:
                parseMsgC9(cbuf, length);
                break;

            case 0xCB:
                parseMsgCB(cbuf, length);
                break;

            case 0xCD:
                parseMsgCD(cbuf, length);
                break;

            case 0xCF:
                parseMsgCF(cbuf, length);
                break;

            case 0xE1:
                parseMsgE1(cbuf, length);
                break;

            case 0xE3:
                parseMsgE3(cbuf, length);
                break;

            case 0xE5:
                parseMsgE5(cbuf, length);
                break;


            case 0xF7: //yw modify
                parseMsgF7(cbuf, length);
                break;

            case 0xF1:
                parseMsgF1(cbuf, length);
                break;

            case 0xF5: //yw modify
                parseMsgF5(cbuf, length);
                break;


        }

        return true;

    }





    /**
     * Sends 0xB1 with the expiry date and parent tag as default-charset bytes plus the status
     * number; both strings must be non-null.
     */
    public void Authorize(String ExpiryDate, String parentIdTag, int status) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_B1_authorize(ExpiryDate.getBytes(),parentIdTag.getBytes(),status);


        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void ClearCache() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_B2_clearCache();


        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * Sends 0xB4; parseMsgB5 later fills ChangeAvailabilityCf and raises its flag. The other
     * request senders below follow the same pattern with the next odd frame type: B6/B7, B8/B9,
     * BA/BB, BC/BD, BE/BF, C4/C5, C6/C7, C8/C9, CA/CB, CC/CD, CE/CF.
     */
    public void ChangeAvailability(int connectorId ,int availabilityType ) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_B4_changeAvailability(connectorId,availabilityType);


        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void UnlockConnector(int connectorId) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_B6_unlockConnector(connectorId);


        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void SetChargingProfile(SetChargingProfileRequest request ) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_B8_setChargingProfile(request);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void ClearChargingProfile(int profileId,int connectorId,int profileType,int stackLevel) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_BA_clearChargingProfile(profileId, connectorId, profileType, stackLevel);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void Reset(int resetType) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_BC_reset(resetType);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void GetCompositeSchedule(int connectorId,int duration,int unit) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_BE_getCompositeSchedule(connectorId, duration, unit);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * The expiry date is turned into text by MyUtil.Calendar2String before the 0xC4 frame is
     * built.
     */
    public void ReserveNow(int connectorId, ZonedDateTime expiryDate, String idTag, String parentIdTag,int reservationId) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_C4_reserveNow(connectorId, MyUtil.Calendar2String(expiryDate),
                idTag,
                parentIdTag,
                reservationId);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void CancelReservation(int reservationId) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_C6_cancelReservation(reservationId);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void GetLocalListVersion() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_C8_getLocalListVersion();

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void SendLocalList(int version, AuthorizationData[] authorizationData,int updateType) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_CA_sendLocalList(version,authorizationData,updateType);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void TriggerMessage(int msgType,int connectorId) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_CC_triggerMessage(msgType, connectorId);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void GetConfiguration(String[] key) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_CE_getConfiguration(key);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * Sends the same 0xCE frame as GetConfiguration, holding just one key; parseMsgCF decides from
     * chargePoint's flags where the answer goes.
     */
    public void GetConfigurationNoUpCloud(String key){
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_CE_getConfiguration(new String[]{key});
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    /**
     * The DefaultPrice key goes out as 0xF0 and every other key as 0x07. When the builder returns
     * null, nothing is sent.
     */
    public void ChangeConfiguration(String key,String value) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        byte [] bytes = null;
        if(!"DefaultPrice".equals(key)) {
            bytes =  sendCustomMsg.build_07_changeConfiguration(key, value);
        }else{
            bytes = sendCustomMsg.build_F0_DefaultPrice(key,value);
        }
        if(bytes != null) {
            send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
        }
    }
    
    /**
     * Answers the controller's self-report with the current time, the heartbeat interval and the
     * boot result in a 0x02 frame.
     */
    public void BootNotification(String currentTime,int interval,int bootResult) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_02_bootNotification(currentTime, interval, bootResult);
        
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void StartTransaction(String expiryDate,String parentIdTag,int Status,int transactionId) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_32_StartTransaction(expiryDate, parentIdTag,Status,transactionId);
        
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void StopTransaction(String expiryDate,String parentIdTag, int Status) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_38_StopTransaction(expiryDate, parentIdTag, Status);
        
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    public void responseReceivedMeterValues() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(128);
        sendCustomMsg.build_12_responseReceivedMeterValues();

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void responseReceivedStatusNotification() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(128);
        sendCustomMsg.build_40_responseReceivedStatusNotification();
        
        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    public void LocalStartTransaction(JCConnector connector,
                                      AuthorizationStatus authorizationStatus) {
        YKCMessage sendmsg = new YKCMessage();
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    public void LocalStopTransaction(JCConnector connector,
                                     AuthorizationStatus authorizationStatus) {
        YKCMessage sendmsg = new YKCMessage();
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    /**
     * Sends 0x34; the controller's 0x33 answer sets the remote start confirmation in parseMsg33.
     * RemoteStopTransaction pairs 0x36 with 0x35 in the same way.
     */
    public void RemoteStartTransaction(int connectorId, String idTag, ChargingProfile chargrProfile) {
        YKCMessage sendmsg = new YKCMessage();
        sendmsg.build_34_RemoteStartCharge(connectorId,idTag,chargrProfile);
        send(sendmsg.getMsg(), sendmsg.msglength);
    }
    public void RemoteStopTransaction(int transactionId) {
        YKCMessage sendmsg = new YKCMessage();
        sendmsg.build_36_RemoteStopCharge(transactionId);
        send(sendmsg.getMsg(), sendmsg.msglength);
    }

    /**
     * Sends the running price as 0xF6; parseMsgF7 fills the data transfer confirmation from the
     * 0xF7 frame. finalCost pairs 0xF4 with 0xF5 the same way.
     */
    public void RunningCost(int transactionId, String time,
                            String state, int meterValue, double cost,
                            JsonObject data, JsonObject nextPeriod,
                            JsonObject triggerMeterValue) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_F6_RunPrice(transactionId, time, state, meterValue, cost, data, nextPeriod, triggerMeterValue);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void finalCost(int transactionId, double cost, String priceText) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(256);
        sendCustomMsg.build_F4_FinalPrice(transactionId, cost, priceText);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void sendOpenCCSTool() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_24_OpenCCSTool();

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * Creates a short-lived OTA account and sends its credentials with 0xC2. The name is "otu"
     * plus the last 4 digits of the current time in ms, so a time ending in 5678 gives otu5678.
     * The password is "o", 16 random hex digits, then "ta", for example o3f9c0e12ab45d6e7ta.
     * parseMsgC3 deletes all otu* accounts once the update ends.
     */
    public void sendUpdateFirmware() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);

        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        String s  = timeInMillis + "";

        otaUser  = "otu"+ s.substring(s.length()-4,s.length());
        String passwd = "o"+ String.format("%016x", new SecureRandom().nextLong())+"ta";
        // Any stale passwd and shadow lock files are removed first, then the account is added with
        // useradd -f 1 and given its password through chpasswd. The account exists before 0xC2
        // carries the user name and password to the controller.
        MyUtil.execLinuxCmdNotDebug(String.format("rm /etc/shadow.lock;rm /etc/passwd.lock; useradd  -f 1  %s&&echo %s:%s | chpasswd",otaUser,otaUser,passwd),"add ota user ");
        sendCustomMsg.build_C2_RemoteUpdateFirmware("/usr/local/ocpp/update/",otaUser,passwd);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }
    /**
     * Sends the 0xC2 frame built with only the update directory, with no account data.
     */
    public void sendQrCode() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_C2_RemoteUpdateFirmware("/usr/local/ocpp/update/");

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * When the 0xE0 builder returns null, for example for a value it cannot encode, nothing is
     * sent.
     */
    public void setting(byte setOrRead, int key, Object v,boolean keyType) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        if (sendCustomMsg.build_E0_Setting(setOrRead,key,v,keyType) == null) {
            return;
        }

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * Sends an 0xE0 read for one key; parseMsgE1 handles the answer.
     */
    public void getSetting(int key) {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_E0_getSetting(key);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * A null key list asks for every key; parseMsgCF handles the answer.
     */
    public void getAllConfig() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_CE_getConfiguration(null);

        send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void addRecvBytes(byte[] buffer, int length) {
        recvBuffer.storeData(buffer, length);
    }

    private void addSendBytes(byte[] buffer) {
        sendBuffer.storeData(buffer, buffer.length);
    }


    /**
     * One blocking read of up to 1024 bytes into recvBuffer; any exception closes the link.
     */
    public void RecvBufferProc() {
        byte[] recv_buf = new byte[1024];
        try {
            int num = in.read(recv_buf, 0, recv_buf.length);
            if(num > 0)
            {
                addRecvBytes(recv_buf,num);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.info("RecvBufferProc exception111111111111cloesd");
            close();
        }
    }

    /**
     * Drains every complete frame held in recvBuffer. The length passed is the byte at index 1
     * plus 4, so a 0x20 there gives 36, unlike run(), which uses two length bytes plus 5.
     */
    public void ParseProc() throws Exception {
        byte[] frame = recvBuffer.getOneFrame();
        while(frame != null) {
            parseMessage(frame, Byte.toUnsignedInt(frame[1]) + 4);
            frame = recvBuffer.getOneFrame();
        }
    }


    /**
     * Called on every pass of run(); it sends a one-byte 0x04 only when the central system's
     * availability changed since the last report.
     */
    private void NoticeWhenAcceptByCsStatusChanged() {
        boolean isCsAvilable = chargePoint.isCsAvilable();

        if(preIsCsAvilable != isCsAvilable) {
            logger.info("preIsCsAvilable={},isCsAvilable={},", preIsCsAvilable,isCsAvilable);
            preIsCsAvilable = isCsAvilable;

            byte ocppConnectStatus = 0;
            if (isCsAvilable) {
                ocppConnectStatus = 1;
            }
            YKCMessage sendmsg = new YKCMessage();
            sendmsg.build_04_heardConf(ocppConnectStatus);
            send(sendmsg.getMsg(), sendmsg.msglength);
        }
    }

    /**
     * Takes the change flag that parseMsg05 sets on its executor thread, clears it first, then
     * reports the current IP, mask, gateway and DNS in 0x06. The run loop sees it within about 100
     * ms.
     */
    private void NoticeWhenNetworkParametersChanged() {
        if(chargePoint.net.isChangeNet()){
            chargePoint.net.setChangeNet(false);
            YKCMessage sendmsg = new YKCMessage();
            sendmsg.build_06_updateNetConfig(chargePoint.net.getIp(),chargePoint.net.getSubmask(),
                    chargePoint.net.getGateway(),chargePoint.net.getDns());
            send(sendmsg.getMsg(), sendmsg.msglength);
        }
    }

    /**
     * Appends the same nameserver line to both webappresolv.conf and resolv.conf, with a sync
     * after each.
     */
    private void addNameserverToConfig(String dnsServer) {
        String cmd = String.format("echo nameserver %s >> /etc/webappresolv.conf;sync", dnsServer);
        MyUtil.execLinuxCmd(cmd);
        cmd = String.format("echo nameserver %s >> /etc/resolv.conf;sync", dnsServer);
        MyUtil.execLinuxCmd(cmd);
    }

    /**
     * Main loop. It polls every 100 ms, applies the 5-minute silence watchdog, pushes pending
     * notices and reassembles frames from the socket one step per pass. It ends at the end of the
     * stream or when socket becomes null through close(), and the finally block closes the link
     * on every exit path.
     */
    public void run()
    {
        String readMessage=null;
        int pos = 0;
        int NeedLegth = 0;
        int readLength = 0;
        byte[] recv_buf = new byte[1024];
        boolean bStop = false;


        // The charge point is started before anything is read, so OCPP work runs even while the
        // controller is silent.
        chargePoint.start();
        HeartTime = System.currentTimeMillis();
        // In no6511Test mode the thread sleeps forever and never reads the socket, so the watchdog
        // and frame parsing never run.
        if(GlobalConfig.no6511Test){
            System.out.println("YKC clinet running...");
            while (true){
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        // The serial port is created once per process, and the first client to get here owns it.
        // setYkcClient is called after start().
        if(webAppSerialPort == null && GlobalConfig.CrvCode == 1) {
            webAppSerialPort = new WebAppSerialPort();
            webAppSerialPort.start();
            webAppSerialPort.setYkcClient(this);

        }



        try {
            while  ((!bStop) && (socket != null)) {
                sleep(100);
                // When the watchdog runs out just after a clock change, reHeartTime gives one
                // extra 300 s period by resetting HeartTime instead of closing.
                if (System.currentTimeMillis() - HeartTime > 300000) {
                    if(reHeartTime == true)
                    {
                        reHeartTime = false;
                        HeartTime = System.currentTimeMillis();
                        continue;
                    }

                    logger.debug("Heart outTime in.available={}", in.available());
                    close();
                    return;
                }

                // close() from another thread sets in to null; returning here lets the finally
                // block run close() once more.
                if (in == null) return;
                chargePoint.getDHCPInfo(30000);

                NoticeWhenNetworkParametersChanged();

                NoticeWhenAcceptByCsStatusChanged();

                try {
                    // frame: header byte 0x68, two length bytes, then the body
                    if (pos == 0) {
                        readLength = in.read(recv_buf, pos, 1);
                        if (readLength == 1) {
                            // Any byte other than 0x68 is dropped, so after garbage the loop syncs
                            // to the next header one byte at a time.
                            if (recv_buf[0] == 0x68) {
                                NeedLegth = 0;
                                pos = 1;
                            }
                        } else if (readLength < 0) {
                            bStop = true; // end of stream: the controller closed the link
                        }

                    } else if (pos == 1) {

                        // Both length bytes must arrive in one read, or the search for a header
                        // restarts. The total frame size is the length plus 5, so a length of
                        // 0x0020 gives 37 bytes. Frames over 1024 bytes are dropped, and their
                        // bytes are then scanned for a new header.
                        if (in.read(recv_buf, pos, 2) == 2) {
                            NeedLegth = MyUtil.twoBytesToInt(recv_buf, pos, false) + 5;
                            if (NeedLegth > recv_buf.length) {
                                pos = 0;
                                logger.debug("run... NeedLegth="+NeedLegth);
                            } else pos = 3;
                        } else {
                            pos = 0;
                        }
                    }

                    if (pos >= 3) {
                        if (NeedLegth > 0) {
                            // Only the missing bytes are requested, so a read never takes bytes of
                            // the next frame; a short read just continues on the next pass.
                            readLength = in.read(recv_buf, pos, NeedLegth - pos);
                            if (readLength > 0) {
                                pos += readLength;
                                if (pos >= NeedLegth) {

                                    // Handlers run on this thread, so a slow one, such as the
                                    // reachability probe in parseMsg03, delays all further reads.
                                    parseMessage(recv_buf, NeedLegth);
                                    pos = 0;
                                }
                            } else if (readLength < 0) {
                                bStop = true;
                            }

                        } else pos = 0;
                    }

                } catch (Exception ex) {
                    // A handler or read error drops the current frame and the loop goes on with
                    // the next header.
                    pos = 0;
                    ex.printStackTrace();
                }
            }
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally
        {
            // Every exit path, including end of stream and a thrown exception, closes the link
            // here.
            close();
        }
    }

}
