/*
 * Bridges a serial front end on /dev/ttyAPP0 to the YKC client. A reader thread pulls frames off
 * the port that carry a length field and a CRC, and parseCRVMsg dispatches each frame by the
 * command name before its first '='. Queries are either answered at once from static state in
 * GlobalConfig, WAGenSet, WAcpoItem or WAcoiList through buildAndSendMsg, or rebuilt as
 * CustomizeMsg requests and forwarded with ykcClient.send. Network commands also run shell scripts
 * and rewrite the shared GlobalConfig network fields. Replies go back on the same port as NAME=LLL
 * followed by NUL-separated fields and a two-byte CRC. setYkcClient must be called before the
 * first frame arrives, and the static stop flag and port are shared by every instance.
 */
package eu.brarerix.ocpp.test.webapp;

import com.fazecast.jSerialComm.SerialPort;

import eu.brarerix.ocpp.test.CommandUtil;
import eu.brarerix.ocpp.test.CustomizeMsg;
import eu.brarerix.ocpp.test.GlobalConfig;
import eu.brarerix.ocpp.test.MyUtil;
import eu.brarerix.ocpp.test.YKCClient;
import eu.brarerix.ocpp.test.webappSetting.WAGenSet;
import eu.brarerix.ocpp.test.webappSetting.WAcoiList;
import eu.brarerix.ocpp.test.webappSetting.WAcpoItem;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the receive loop on its own thread, so parsing, forwarding and serial replies all happen on
 * that thread.
 */
public class WebAppSerialPort extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(WebAppSerialPort.class);
    /**
     * Checked at the top of each pass of the read loop; once true, the loop ends after the current
     * pass and the port is closed. Being static, it stops every instance at once.
     */
    public static boolean stop = false;
    /**
     * Target of every forwarded request and holder of HeartTime, which each parsed frame
     * refreshes; it must be non-null before run hands over a frame.
     */
    private YKCClient ykcClient;
    public YKCClient getYkcClient()
    {
        return ykcClient;
    }
    public void setYkcClient(YKCClient ykcClient)
    {
        this.ykcClient = ykcClient;
    }

    /**
     * Sent as the only field of the OR+GetAllConfig reply and put back to 1 right after, so any
     * other value assigned to it is reported to at most one query.
     */
    public static int allConfigStatus = 1;
    /**
     * 串口设备 /dev/ttyAPP0
     */
    static SerialPort serialPort = SerialPort.getCommPort("/dev/ttyAPP0");

    /**
     * 打开串口并循环读取数据，
     * 校验长度和CRC后交给parseCRVMsg处理
     */
    @Override
    public void run() {
            // Together with setComPortParameters below this gives 9600 baud, 8 data bits, 1 stop
            // bit and no parity, with RTS/CTS hardware flow control.
            serialPort.setBaudRate(9600);
            // Read and write timeouts are 3000 ms, but the loop only asks readBytes for what
            // bytesAvailable already reports, so it polls rather than waits.
            serialPort.setComPortTimeouts(272, 3000, 3000);
            serialPort.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED|SerialPort.FLOW_CONTROL_CTS_ENABLED);
            serialPort.setComPortParameters(9600, 8, 1, SerialPort.NO_PARITY);

            // If the port cannot be opened, run returns at once without logging and the thread
            // ends.
            if(serialPort.openPort()) //判断是否连上串口
            {
                logger.info("connect success ! now you can send message");
                // Bytes not yet handled, kept for the next pass: a frame not yet complete waits for
                // more bytes, while bytes that follow a whole frame are handled without waiting.
                byte[] rest = new byte[0];
                // Cleared at the start of every pass and set only after a frame passes its CRC, so
                // leftover bytes from a bad or incomplete frame never trigger a pass on their own.
                boolean restReady = false;
                // When no bytes are waiting and restReady is false, a pass does nothing and the
                // loop checks again straight away.
                while (!stop) {
                int availableBytes = serialPort.bytesAvailable();
                if (availableBytes > 0 || restReady) {
                    restReady = false;
                    // Math.max covers a negative bytesAvailable result during a restReady pass:
                    // the buffer is then empty, the read is skipped, and only the kept bytes are
                    // parsed.
                    byte[] newData = new byte[Math.max(availableBytes, 0)];// Create a new byte array size equal to available bytes in the port's buffer
                    int numRead = availableBytes > 0 ? serialPort.readBytes(newData, availableBytes) : 0;// Read all available bytes that will fit in the newData buffer.<=availableBytes;
                    // A negative read count skips the pass before rest is touched, so kept bytes
                    // survive and wait for the next read.
                    if (numRead < 0) {
                        logger.info("numRead < 0 " + numRead);
                        continue;
                    }
                    // Prepends the unhandled bytes to the new ones, so a frame split across reads
                    // is parsed as one; for example, 5 kept bytes plus 10 read gives a 15-byte
                    // buffer. rest is then emptied, so any later continue that does not reassign
                    // it drops the whole buffer.
                    byte[] data = Arrays.copyOf(rest, rest.length + numRead);
                    System.arraycopy(newData, 0, data, rest.length, numRead);
                    newData = data;
                    rest = new byte[0];
                    // ISO-8859-1 maps each byte to exactly one char, so indexes in command equal
                    // byte offsets in newData, which the copy and CRC steps below rely on.
                    String command = new String(newData, StandardCharsets.ISO_8859_1);
                        logger.info("Get Command :" + command);
                        ////判断该命令的长度并截取
                        //"OAT+4G=02E!"==》"02E"
                        int i = command.indexOf("=");
                        // No '=' yet, or fewer than three chars after it: the buffer is kept whole
                        // in rest and waits for more bytes.
                        if (i < 0 || i + 4 > command.length()) {
                            logger.info("length field missing");
                            rest = newData;
                            continue;
                        }
                        String lenStr = command.substring(i + 1, i + 4);
                        int len;
                        // A length field that is not hex drops the whole buffer, since rest was
                        // already emptied above.
                        try {
                            len = Integer.parseInt(lenStr, 16);
                        } catch (NumberFormatException e) {
                            logger.info("length field invalid: " + lenStr);
                            continue;
                        }
                        // parseInt accepts a sign, so a field such as -01 parses to -1, and 000
                        // parses to 0; both are rejected here along with the buffer.
                        if (len < 1) {
                            logger.info("length field invalid: " + lenStr);
                            continue;
                        }
                        // A frame is taken from the start of the bytes read so far. Bytes past len + 2
                        // (the text plus two CRC bytes) are kept for the next frame, and a frame
                        // still short of len + 2 bytes is kept until the rest arrives.
                        if (len + 2 < command.length()) {
                            // Example: with len 0x00D (13) and 20 bytes buffered, bytes 15 to 19
                            // are kept in rest and bytes 0 to 14 form this frame.
                            rest = Arrays.copyOfRange(newData, len + 2, newData.length);
                            command = command.substring(0, len + 2);
                            logger.info("Get Command2222 :" + command);
                            logger.info("command222Len:" + command.length());
                        } else if (len + 2 > command.length()) {
                            //长度不足
                            logger.info("len+2 > command.length");
                            // Incomplete frame: all bytes wait in rest, and restReady stays false,
                            // so nothing is parsed until new bytes arrive.
                            rest = newData;
                            continue;
                        }
                        // command is now exactly len + 2 chars. The message and CRC input are its
                        // first len - 1 bytes, the CRC is read from offsets len and len + 1, and
                        // the byte at offset len - 1 belongs to neither. With len 46: message
                        // bytes 0 to 44, byte 45 skipped, CRC from bytes 46 and 47.
                        int msgLen = command.length() - 3;
                        byte[] msg = new byte[msgLen];
                        System.arraycopy(newData, 0, msg, 0, msgLen);
                        // webappCopy2String decodes with the platform default charset rather than
                        // the ISO-8859-1 used for framing, so non-ASCII bytes in msgStr depend on
                        // that default.
                        String msgStr = webappCopy2String(msg,0, msgLen);
                        int crcMe = MyUtil.ansi_crc16(msg, msgLen);
                        int crcIt = MyUtil.twoBytesToInt(newData, command.length() - 2, true);
                        logger.info("crcMe:" + crcMe + " crcIt:" + crcIt);
                        // On a CRC mismatch rest is cleared as well, so any bytes that followed
                        // the bad frame are discarded and parsing restarts with the next bytes
                        // read.
                        if (crcMe != crcIt) {
                            logger.info("crcme != crcit");
                            rest = new byte[0];
                            continue;
                        }
                        restReady = rest.length > 0;
                        try {
                            // Every valid frame is parsed at least 500 ms after it is read, which
                            // also spaces out back-to-back frames taken from rest. An interrupt
                            // only cuts the wait short; it is logged and the frame is still
                            // parsed.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            logger.error("webapp start error===" + e);
                        }

                        logger.info("msgStr: " + msgStr);
                        // parseCRVMsg runs on this reader thread, so no further bytes are read
                        // until it returns. An unchecked exception thrown inside it leaves run
                        // before closePort is reached.
                        parseCRVMsg(msgStr);
                    }

                }
                // Reached only after stop is set; the port is static, so a later run opens the
                // same device again.
                serialPort.closePort();
        }

    }

    /**
     * 解析yKC的C->V消息
     *
     * @param msgStr 去掉CRC后的消息
     */
    public void parseCRVMsg(String msgStr) {
        // Refreshed for every frame that passed the CRC, before any check, so even an unknown
        // command or malformed fields count.
        ykcClient.HeartTime = System.currentTimeMillis();
        // Expected layout: NAME=LLL, one separator char, then the fields; before is the name and
        // after is everything past the separator, for example ? for a query.
        int equalIndex = msgStr.indexOf('=');
        if (equalIndex == -1) {
            logger.info("Message not contain '=' ");
            return;
        }

        String before = msgStr.substring(0, equalIndex);
        // substring never returns null, so only the empty check matters. With the next check, at
        // least four chars must follow the '='; exactly four leaves after empty, which set-style
        // cases treat as a single empty field.
        if (msgStr.substring(equalIndex + 1) == null || msgStr.substring(equalIndex + 1).isEmpty()) {
            logger.info("No message after '='");
            return;
        }
        if (msgStr.length() < equalIndex + 5) {
            logger.info("Message too short after '='");
            return;
        }
        // Skips the '=', the three length digits and the separator after them.
        String after = msgStr.substring(equalIndex + 5);
        // Names are matched case-sensitively; an unknown name falls to default and gets no reply.
        switch (before) {
            case "OAT+HELP":
                if (after.equals("?")) {
                    try {
                        WebappGetHelpData();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetHelpData===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+STATUS":
                if (after.equals("?")) {
                    try {
                        WebappGetChargepointStatus();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetChargepointStatus===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+INFO":
                if (after.equals("?")) {
                    try {
                        WebappSearchInformation();
                    } catch (InterruptedException e) {
                        logger.error("WebappSearchInformation===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+NET":
                if (after.equals("?")) {
                    try {
                        WebappGetNet();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetNet===" + e);
                    }
                } else {
                    // trim strips leading and trailing chars up to space, NUL included, and split
                    // drops trailing empty strings. Empty fields at the end therefore vanish,
                    // while empty fields in the middle survive as empty strings and are replaced
                    // by a NUL placeholder below.
                    String[] parts = after.trim().split("\00");
                    String[] values = new String[parts.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = "\00";
                    }
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i] != null && !parts[i].isEmpty()) {
                            values[i] = parts[i];
                        }
                    }
                    logger.info("values.length :" + values.length);
                    for (int i = 0; i < values.length; i++) {
                        logger.info("values[" + i + "]:" + values[i]);
                    }
                    //改变sh执行权限
                    MyUtil.execLinuxCmd("chmod 755 /usr/local/ccs/eatonO/switchDHCPForEaton.sh");
                    // Field 0 selects the mode: 0 is 4G and 1 is Ethernet. Any other value changes
                    // nothing and sends no reply.
                    if (values[0].equals("0")) {
                        // A missing APN field is passed as 0, which WebappSet4GNet turns into an
                        // empty APN.
                        String apn = (values.length > 1) ? values[1] : "0"; //第二个参数：接入点（APN）
                        try {
                            WebappSet4GNet(values[0], apn);
                        } catch (InterruptedException e) {
                            logger.error("WebappSet4GNet===" + e);
                        }
                    } else if (values[0].equals("1")) {
                        //DHCP 0:dhcp 1:静态IP
                        if (values.length > 2 && values[2].equals("0")) {
                            try {
                                WebappSetNetDHCP(values[0], values[2]);
                            } catch (InterruptedException e) {
                                logger.error("WebappSetNetDHCP===" + e);
                            }
                        } else if (values.length > 6 && values[2].equals("1")) {
                            try {
                                WebappSetNet(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
                            } catch (InterruptedException e) {
                                logger.error("WebappSetNet===" + e);
                            }
                        } else {
                            logger.info("DHCP IS INCORRECT!");
                        }
                    }
                }
                break;
            case "OAT+GENSET":
                if (after.equals("?")) {
                    try {
                        WebappGetUsualSettingRequestForLocal();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetUsualSettingRequest===" + e);
                    }
                } else {
                    // Exactly two fields set one item by number and value. Six or more fields with
                    // field 0 equal to 0 set all items. Any other count is ignored with no reply.
                    String[] parts = after.trim().split("\00");
                    String setsn = "ff";
                    String value = "\00";
                    if (parts.length == 2) {
                        if (parts[0] != null && !parts[0].isEmpty()) {
                            setsn = parts[0];
                        }
                        if (parts[1] != null && !parts[1].isEmpty()) {
                            value = parts[1];
                        }
                        try {
                            // The OR+GENSET acknowledgement goes out on the serial port before the
                            // request is forwarded, so it does not depend on what the forwarded
                            // request does.
                            buildAndSendMsg("OR+GENSET", MyUtil.byteZero);
                            WebappSetUsualSettingRequest(setsn, value);
                        } catch (InterruptedException e) {
                            logger.error("WebappSetUsualSettingRequest1===" + e);
                        }
                    } else if (parts.length > 5 && parts[0].equals("0")) {
                        try {
                            buildAndSendMsg("OR+GENSET", MyUtil.byteZero);
                            WebappSetUsualALLSettingRequest(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
                        } catch (InterruptedException e) {
                            logger.error("WebappSetUsualSettingRequest===" + e);
                        }
                    }
                }
                break;
            case "OAT+CPOS":
                if (!after.equals("?")) {
                    String[] parts = after.trim().split("\00");
                    logger.info("parts.length====" + parts.length);
                    if (parts.length > 0) {
                        // Two or more fields set a CPO: up to five are used, extra ones are
                        // ignored, and empty ones become NUL. A single field, which after trim may
                        // be empty, is a query by CPO name.
                        if ((parts.length > 1)) {
                            //SetCpo，存入本地数据
                            String[] values = new String[5];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = "\00";
                            }
                            for (int i = 0; i < parts.length && i < values.length; i++) {
                                if (parts[i] != null && !parts[i].isEmpty()) {
                                    values[i] = parts[i];
                                }
                            }
                            try {
                                buildAndSendMsg("OR+CPOS", MyUtil.byteZero);
                                WebappSetCpoForLocal(values[0], values[1], values[2], values[3], values[4]);
                            } catch (InterruptedException | NumberFormatException e) {
                                logger.error("WebappSetCpo===" + e);
                            }
                        } else {
                            //GetCpo
                            try {
                                // A query is answered from the WAcpoItem static fields when
                                // profile and URL are both non-null, whatever name was asked for;
                                // otherwise it is forwarded with the given name.
                                if (WAcpoItem.cpoProfile != null && WAcpoItem.cpoUrl != null) {
                                    buildAndSendMsg("OR+CPOS", WAcpoItem.cpoStatus, WAcpoItem.cpoProfile, WAcpoItem.cpoUrl, WAcpoItem.password);
                                } else {
                                    WebappGetCpo(parts[0]);
                                }
                            } catch (InterruptedException e) {
                                logger.error("WebappGetCpo===" + e);
                            }
                        }
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+CPOLIST":
                if (after.equals("?")) {
                    // Answered at once from the WAcoiList static selection, with nothing
                    // forwarded.
                    buildAndSendMsg("OR+CPOLIST", WAcoiList.selectCpoNo, WAcoiList.selectCpoName);
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+SETAP":
                if (after.equals("?")) {
                    try {
                        WebappGetWifiAp();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetWifiAp===" + e);
                    }
                } else {
                    // Same trim and split rules as OAT+NET. split always yields at least one
                    // element, so partswifi[0] exists, and a missing or empty part becomes NUL.
                    String[] partswifi = after.trim().split("\00");

                    String wifissid = "\00";
                    String wifipassword = "\00";
                    if (partswifi[0] != null && !partswifi[0].isEmpty()) {
                        wifissid = partswifi[0];
                    }
                    if (partswifi.length > 1 && partswifi[1] != null && !partswifi[1].isEmpty()) {
                        wifipassword = partswifi[1];
                    }
                    try {
                        WebappSetWifiAp(wifissid, wifipassword);
                    } catch (InterruptedException e) {
                        logger.error("WebappSetWifiAp===" + e);
                    }
                }
                break;
            case "OAT+REPWD":
                if (!after.equals("?")) {
                    String[] partsREPWD = after.trim().split("\00");
                    String oldpwd = "";
                    String newpwd = "\00";
                    // The old password is taken as it stands and may be empty; a missing new
                    // password becomes NUL.
                    oldpwd = partsREPWD[0];
                    if (partsREPWD.length > 1 && partsREPWD[1] != null && !partsREPWD[1].isEmpty()) {
                        newpwd = partsREPWD[1];
                    }
                    try {
                        WebappResetPasswordRequest(oldpwd, newpwd);
                    } catch (InterruptedException e) {
                        logger.error("WebappResetPasswordRequest===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+LOGIN":
                if (!after.equals("?")) {
                    String[] partslogin = after.trim().split("\00");
                    // Only the first field is used, and an empty password is forwarded as an empty
                    // string.
                    String pwd = partslogin[0];
                    try {
                        WebappLoginRequest(pwd);
                    } catch (InterruptedException e) {
                        logger.error("WebappLoginRequest===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+RESET":
                if (!after.equals("?")) {
                    String[] partsreset = after.trim().split("\00");
                    String pwd = "\00";
                    // An empty password becomes a single NUL, so the logged length is 1 in that
                    // case.
                    if (partsreset[0] != null && !partsreset[0].isEmpty()) {
                        pwd = partsreset[0];
                    }
                    logger.info("pwd length:==" + pwd.length());
                    try {
                        WebappReset(pwd);
                    } catch (InterruptedException e) {
                        logger.error("WebappReset===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+SYSINFO":
                if (after.equals("?")) {
                    try {
                        WebappGetSysInfoForLocal();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetSysInfo===" + e);
                    }
                } else {
                    String[] partsSYSINFO = after.trim().split("\00");
                    // With fewer than five fields this break leaves the switch, so nothing is
                    // forwarded and no reply is sent.
                    if (partsSYSINFO.length < 5) {
                        logger.info("SYSINFO fields missing");
                        break;
                    }
                    try {
                        WebappSetSysInfo(partsSYSINFO[0], partsSYSINFO[1], partsSYSINFO[2], partsSYSINFO[3], partsSYSINFO[4]);
                    } catch (InterruptedException e) {
                        logger.error("WebappSetSysInfo===" + e);
                    }
                }
                break;
            case "OAT+NDPIN":
                if (after.equals("?")) {
                    try {
                        WebappGet4GPinCode();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetSysInfo===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+SS":
                if (after.equals("?")) {
                    try {
                        WebappGetSuperVersion();
                    } catch (InterruptedException e) {
                        logger.error("WebappGetSuperVersion===" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+SETSS":
                if (!after.equals("?")) {
                    // Only the first field is forwarded; any further fields are ignored.
                    String[] partsSS = after.trim().split("\00");
                    try {
                        WebappSetSS(partsSS[0]);
                    } catch (InterruptedException e) {
                        logger.error("WebappSetSS==" + e);
                    }
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+GetAllConfig":
                if (after.equals("?")) {
                    WebappGetAllConfig();
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;

            case "OAT+SETOFFLINE":
                if (!after.equals("?")) {
                    String[] partsOffline = after.trim().split("\00");
                    try {
                        String offline = partsOffline[0];
                        WebappSetOffline(offline);
                    } catch (InterruptedException e) {
                        logger.error("WebappSetSS==" + e);
                    }
                } else {
                    // A ? forwards an offline-setting query; any other text forwards its first
                    // field as the new setting.
                    WebappGetOFFLINE();
                }
                break;
            case "OAT+4GINFO":
                if (after.equals("?")) {
                    WebappGet4GINFO();
                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            case "OAT+ForgetNetwork":
                if (after.equals("?")) {
                    WebappForgetNetwork();

                } else {
                    logger.info("This function has not been launched yet.");
                }
                break;
            default:
                break;
        }
    }

    //========================手动拼装想要返回的字符串=========================
    public void buildAndSendMsg(String commandType, Object... element) {
        // The length is first written as a two-char placeholder and replaced once the whole text
        // is known. The length counts the final text, and the placeholder grows to three hex
        // digits, which adds one.
        String delimiter = "\00";
        //拼装返回字符串
        StringBuilder sb = new StringBuilder();
        sb.append(commandType).append("=");
        sb.append("%s\00");//sendLen
        //OR+HELP 先写入元素个数
        if ("OR+HELP".equals(commandType)) {
            // Only OR+HELP gets a leading field holding the number of elements; for example, three
            // elements add 3 and a NUL before them.
            sb.append(element.length + delimiter);
        }
        //依次添加每个元素
        for (Object s : element) {//访问每个元素
            // StringBuilder.append(Object) writes a null element as the text null. Every element,
            // the last included, is followed by a NUL.
            sb.append(s).append(delimiter);
        }
        //得到完整的字符串
        String sendMsg = sb.toString();
        //=========以下为 替换 字符串 中的 %s ，得到最终要传输的字符串=========
        //计算字符串长度（%s 被3位长度替换，故+1）
        //转换为16进制字符串并补全为3位，前面补充0，例如 A（10）应为 00A
        String hexLen = Integer.toHexString(sendMsg.length() + 1);
        // %3s left-pads to three chars but never truncates, so text longer than 0xFFF (4095) chars
        // gets a wider length field.
        String paddedHex = String.format("%3s", hexLen).replace(' ', '0');//得到最终长度
        //用长度替换字符串中的%s
        String msg = sendMsg.replaceFirst("%s", paddedHex);
        // 定义字符集
        byte[] bytes = msg.getBytes(StandardCharsets.ISO_8859_1);
        byte[] msgByte = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, msgByte, 0, bytes.length);
        // The CRC covers every text byte and is written low byte first, then high byte, after the
        // text; frames are text length + 2 bytes, which is 15 in the example above.
        int crc = MyUtil.ansi_crc16(bytes, bytes.length);
        msgByte[bytes.length + 1] = (byte) ((crc & 0xff00) >> 8);
        msgByte[bytes.length] = (byte) (crc & 0xff);
        // Logged with each NUL shown as a comma.
        logger.info(new String(msgByte, StandardCharsets.ISO_8859_1).replace(delimiter, ","));
        serialPort.writeBytes(msgByte, msgByte.length);
    }

    /**
     * Like the other forwarding methods, this builds a CustomizeMsg constructed with 2048 through
     * one build call and hands its bytes and msglength to ykcClient.send. Nothing here waits for
     * or sends back an answer on the serial port.
     */
    public void WebappGetHelpData() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_13_GetHelpData();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappGet4GPinCode() throws InterruptedException {
        // Answered locally with a single 0 field; nothing is forwarded.
        buildAndSendMsg("OR+NDPIN", 0);
    }

    public void WebappGetSuperVersion() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_5B_WebappGetSuperVersion();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    /**
     * The reply carries the value held before the reset, because the send comes first.
     */
    public void WebappGetAllConfig() {
        buildAndSendMsg("OR+GetAllConfig", allConfigStatus);
        allConfigStatus = 1;
    }

    public void WebappGet4GINFO() {
        // The reply holds an empty first field, then Signal, IMEI and APN. A null or empty APN is
        // sent as NUL, while a NUL IMEI is sent as an empty field.
        String apn =
                (GlobalConfig.WebappApn != null && !GlobalConfig.WebappApn.isEmpty()) ? GlobalConfig.WebappApn : "\00";//Apn
        String imei = GlobalConfig.IMEI.equals("\00") ? "" : GlobalConfig.IMEI;//IMEI

        buildAndSendMsg("OR+4GINFO", "", GlobalConfig.Signal, imei, apn);
    }

    /**
     * Turns 4G off, with a two-second wait in the same shell command, then reads 4G status only to
     * log it. It resets the stored fields to static mode (webappDhcp 1) with no APN, signal or
     * IMEI, then acknowledges with 0.
     */
    public void WebappForgetNetwork() {
        MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/switchDHCPForEaton.sh 4g off;sleep 2");
        String input = MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/getStatus.sh 4g1");

        logger.info("input====" + input);
        GlobalConfig.webappDhcp = "1";
        GlobalConfig.WebappApn = "";
        GlobalConfig.Signal = "";
        GlobalConfig.IMEI = "\00";
        buildAndSendMsg("OR+ForgetNetwork", "0");
    }

    public void WebappGetOFFLINE() {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_59_WebappGetOFFLINE();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappGetChargepointStatus() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_15_WebappGetChargepointStatus();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappResetPasswordRequest(String oldPd, String newPd) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_17_WebappResetPassword(oldPd, newPd);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappLoginRequest(String Pd) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_19_WebappLogin(Pd);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappGetUsualSettingRequestForLocal() throws InterruptedException {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Answered from WAGenSet plus the current time as yyyy-MM-dd HH:mm:ss in the JVM default
        // time zone.
        buildAndSendMsg("OR+GENSET", WAGenSet.timeZone, dateFormat.format(date), WAGenSet.numberOfModule, WAGenSet.maxCurrentA, WAGenSet.maxCurrentB);
    }

    public void WebappSetUsualSettingRequest(String setsn, String value) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_1D_WebappSetUsualSetting(setsn, value);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetUsualALLSettingRequest(String setsn, String time_zone, String date_time, String NumberOfModules,
                                                String Maximum_Output_Current_A, String Maximum_Output_Current_B) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_1D_WebappSetUsualSetting(setsn, time_zone, date_time, NumberOfModules, Maximum_Output_Current_A, Maximum_Output_Current_B);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSearchInformation() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_1F_WebappSearchInformation();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappReset(String pd) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_43_WebappReset(pd);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetSS(String SS) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_5D_WebappSetSuperVerison(SS);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetOffline(String offline) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_57_WebappSetOffline(offline);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetCpo(String cponame, String cpo1Status, String cpo1SecurityProfile, String cpo1URL, String
            cpo1password) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_45_WebappSetCpo(cponame, cpo1Status, cpo1SecurityProfile, cpo1URL, cpo1password);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetCpoForLocal(String cponame, String cpo1Status, String cpo1SecurityProfile, String cpo1URL, String
            cpo1password) throws InterruptedException {
        // Status and security profile must be decimal numbers in byte range (-128..127). Otherwise
        // Byte.parseByte throws NumberFormatException, including for the NUL placeholder, before
        // the request is forwarded; the caller catches it, so nothing is stored or forwarded.
        WAcpoItem.wACpoItemNew(Byte.parseByte(cpo1Status), Byte.parseByte(cpo1SecurityProfile), cpo1URL, cpo1password);
        // The local item is replaced before forwarding, so it holds the new values whatever the
        // forwarded request leads to.
        WebappSetCpo(cponame, cpo1Status, cpo1SecurityProfile, cpo1URL, cpo1password);

    }

    public void WebappGetCpo(String cpoName) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_47_WebappGetCpo(cpoName);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappSetWifiAp(String WifiSSID, String WifiPassword) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_4D_WebappSetWifiAp(WifiSSID, WifiPassword);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    public void WebappGetWifiAp() throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_4F_WebappGetWifiAp();
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

    private void updateNetworkConfig(String status) {
        // Keeps only lines with exactly one '=' and a non-empty value: split drops a trailing
        // empty string, so a line ending in '=' has one part and is skipped. A key that appears
        // twice makes Collectors.toMap throw IllegalStateException.
        Map<String, String> config = Arrays.stream(status.split("\n"))
                .map(line -> line.split("="))
                .filter(parts -> parts.length == 2)
                .collect(Collectors.toMap(parts -> parts[0], parts -> parts[1]));

        // DHCP, 1:static ip, 0:dhcp
        String proto = config.get("wan0_proto");
        // Only wan0_proto=dhcp selects DHCP (0); any other value or a missing key is taken as
        // static (1).
        GlobalConfig.webappDhcp = proto != null && proto.equals("dhcp") ? "0" : "1";

        // IP
        String ip = config.get("_wan0_get_ip");
        // A missing or empty address, netmask or gateway is stored as 0.0.0.0.
        GlobalConfig.webappIP = ip != null && !ip.isEmpty() ? ip : "0.0.0.0";

        // NETMASK
        String netmask = config.get("_wan0_get_netmask");
        GlobalConfig.webappNetMask = netmask != null && !netmask.isEmpty() ? netmask : "0.0.0.0";

        // Gateway
        String gateway = config.get("_wan0_get_gateway");
        GlobalConfig.webappGateway = gateway != null && !gateway.isEmpty() ? gateway : "0.0.0.0";
        // 打印变量值用于验证
        logger.info("webappIP {} webappNetMask{} webappGateway{}", GlobalConfig.webappIP, GlobalConfig.webappNetMask, GlobalConfig.webappGateway);
    }

    public void WebappGetNet() throws InterruptedException {
        String s = "";
        // Each status command sleeps two seconds in the shell before running the script, so a
        // query takes two seconds, or four when Ethernet gives no output and 4G is tried.
        s = MyUtil.execLinuxCmd("sleep 2;/usr/local/ccs/eatonO/getStatus.sh eth");
//以太网络优先
        s = (s == null || s.isEmpty()) ? MyUtil.execLinuxCmd("sleep 2;/usr/local/ccs/eatonO/getStatus.sh 4g1") : s;
        if (s == null || s.isEmpty()) {
            logger.error("Network connection failed: both Ethernet and 4G are unavailable");
            // With no status at all, a fixed reply is sent: type 1, empty APN, DHCP flag 0, zero
            // addresses and DNS 8.8.8.8. IMEI is NUL when webappType is 1.
            buildAndSendMsg("OR+NET", "1", "", "0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "8.8.8.8", GlobalConfig.webappType.equals("1") ? "\00" : GlobalConfig.IMEI);
        } else {

            logger.info("s===" + s);
            updateNetworkConfig(s);
            // getDns must run after updateNetworkConfig, since it branches on the webappDhcp value
            // just written.
            String dns = getDns(s);
            buildAndSendMsg("OR+NET", GlobalConfig.webappType, GlobalConfig.WebappApn, GlobalConfig.webappDhcp, GlobalConfig.webappIP, GlobalConfig.webappNetMask, GlobalConfig.webappGateway, dns, GlobalConfig.webappType.equals("1") ? "\00" : GlobalConfig.IMEI);
            // The Type_net and Type_4G flags, which the set methods raise, are cleared only after
            // a status query that returned output.
            GlobalConfig.Type_net = false;
            GlobalConfig.Type_4G = false;
        }
    }

    /**
     * Answered entirely from GlobalConfig fields; nothing is forwarded.
     */
    public void WebappGetSysInfoForLocal() throws InterruptedException {
        buildAndSendMsg("OR+SYSINFO", GlobalConfig.chargePointModel, GlobalConfig.chargeBoxSN, GlobalConfig
                .CON_VERSION, GlobalConfig.HMI_VERSION, GlobalConfig.CCS_VERSION);
    }

    public void WebappSetSysInfo(String Model, String SN, String ControlVerison, String HMIVersion, String CCSVersion) throws InterruptedException {
        CustomizeMsg sendCustomMsg = new CustomizeMsg(2048);
        sendCustomMsg.build_53_WebappSetSysInfo(Model, SN, ControlVerison, HMIVersion, CCSVersion);
        ykcClient.send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
    }

	/**
	 * Copies strlength bytes starting at startpos. The first loop only counts them, so strlen
	 * equals strlength when it is positive, and a zero or negative strlength returns an empty
	 * string.
	 */
	String webappCopy2String(byte[] cbuf, int startpos, int strlength)
	{

		byte b[];
		int strlen = 0;
		String str;

		for (int i = startpos; i < (startpos + strlength); i++)
		{
			strlen++;//字符串的长度==截取的字节数
		}

		if (strlen == 0)
			return "";
		else
		{
			b = new byte[strlen];
			int pos = 0;
			for (int i = startpos; i < (startpos + strlength); i++)
			{
				b[pos] = cbuf[i];
				pos++;
			}
			str = new String(b);
		}
		return str;
	}

    /**
     * The stored fields and Type_net are set in every case, but the static address is applied to
     * the system only when dhcp is 1. The DNS list is split on ';', and each server not yet found
     * in the resolver file text is appended to both resolver files before the 0 acknowledgement.
     */
    public void WebappSetNet(String type, String Apn, String dhcp, String ip, String submask, String gateway, String dns) throws InterruptedException {

        GlobalConfig.webappType = type;
        GlobalConfig.webappDhcp = dhcp;
        logger.info("dhcp====" + dhcp);
        GlobalConfig.webappIP = ip;
        GlobalConfig.webappNetMask = submask;
        GlobalConfig.webappGateway = gateway;
        GlobalConfig.Type_net = true;
        if (dhcp.equals("1")) {
            MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/switchDHCPForEaton.sh eth on");
            // CommandUtil.StaticDhcp is formatted with IP, netmask and gateway in that order, each
            // passed through shellQuote.
            MyUtil.execLinuxCmd(String.format(CommandUtil.StaticDhcp, shellQuote(ip), shellQuote(submask), shellQuote(gateway)));
        }
        String[] dnsServers = dns.split(";");
        String resolveInfo = MyUtil.execLinuxCmd("cat /etc/webappresolv.conf");
        for (String server : dnsServers) {
            // contains is a plain substring test on the whole file text, so a server is skipped if
            // its text appears anywhere in it, not only as a whole nameserver line.
            if (!resolveInfo.contains(server)) {
                addNameserverToConfig(server);
            }
        }
        buildAndSendMsg("OR+NET", 0);
    }

    private void addNameserverToConfig(String dnsServer) {
        // Writes the same nameserver line to both resolver files, and each write is followed by
        // sync.
        String cmd = String.format("echo nameserver %s >> /etc/webappresolv.conf;sync", shellQuote(dnsServer));
        MyUtil.execLinuxCmd(cmd);
        cmd = String.format("echo nameserver %s >> /etc/resolv.conf;sync", shellQuote(dnsServer));
        MyUtil.execLinuxCmd(cmd);
    }

    // 仅含安全字符时原样返回，否则用单引号包裹，防止shell注入
    private static String shellQuote(String value) {
        // Values made only of letters, digits and the chars . _ : / - are returned unquoted,
        // including the empty string and null. Anything else is wrapped in single quotes, with
        // each inner quote closed, escaped and reopened; for example, it's becomes 'it'\''s'.
        if (value == null || value.matches("[A-Za-z0-9._:/-]*")) {
            return value;
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * APN "0" means no APN and reaches the script as an empty argument. IMEI falls back to a NUL
     * (no IMEI) if the status lacks _wan1_imei, and Signal to "0". The same toMap rules as
     * updateNetworkConfig apply.
     */
    public void WebappSet4GNet(String type, String Apn) throws InterruptedException {
        GlobalConfig.webappType = type;
        // An empty APN passes shellQuote unquoted, so the APN script is run with nothing after its
        // name.
        GlobalConfig.WebappApn = Apn.equals("0") ? "" : Apn;
        Apn = Apn.equals("0") ? "" : Apn;
        logger.info("Apn====" + Apn);
        // 4G is switched on before the APN is set, and status is read only after both scripts
        // return, so IMEI and Signal come from the state after that setup.
        String net4g = MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/switchDHCPForEaton.sh 4g on");
        logger.info("net4g====" + net4g);
        MyUtil.execLinuxCmd(String.format("/usr/local/ccs/eatonO/4gApn.sh %s", shellQuote(Apn)));
        GlobalConfig.Type_4G = true;
        String input = MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/getStatus.sh 4g1");
        logger.info("input====" + input);
        Map<String, String> config = Arrays.stream(input.split("\n"))
                .map(line -> line.split("="))
                .filter(parts -> parts.length == 2)
                .collect(Collectors.toMap(parts -> parts[0], parts -> parts[1]));
        GlobalConfig.IMEI = config.getOrDefault("_wan1_imei", "\00");
        GlobalConfig.Signal = config.get("_wan1_rsrp");
        GlobalConfig.Signal = (GlobalConfig.Signal == null || GlobalConfig.Signal.isEmpty()) ? "0" : GlobalConfig.Signal;
        logger.info("IMEI====" + GlobalConfig.IMEI);
        logger.info("Signal====" + GlobalConfig.Signal);

        buildAndSendMsg("OR+NET", 0);
    }

    /**
     * Stores type and DHCP flag, raises Type_net and enables Ethernet, then runs the DHCP switch
     * only for 0. parseCRVMsg calls this only with 0.
     */
    public void WebappSetNetDHCP(String type, String DHCP) throws InterruptedException {
        GlobalConfig.webappType = type;
        GlobalConfig.webappDhcp = DHCP;
        GlobalConfig.Type_net = true;
        MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/switchDHCPForEaton.sh eth on");
        if (DHCP.equals("0")) {
            switchToDhcp();
        }
        buildAndSendMsg("OR+NET", 0);
    }

    /**
     * With DHCP, the value of the first _wan0_get_dns line is used, split at the first '=' only,
     * so an '=' inside the value is kept. Otherwise, each resolver-file line with exactly two
     * space-separated tokens adds its second token.
     */
    private String getDns(String statusOutput) {
        String rawDns;
        // 获取原始DNS字符串或值
        if (GlobalConfig.webappDhcp.equals("0")) {
            rawDns = Arrays.stream(statusOutput.split("\n"))
                    .filter(line -> line.startsWith("_wan0_get_dns="))
                    .findFirst()
                    .map(line -> line.split("=", 2))
                    .filter(parts -> parts.length == 2 && !parts[1].trim().isEmpty())
                    .map(parts -> parts[1])
                    .orElse("");
        } else {
            String resolveOutput = MyUtil.execLinuxCmd("cat /etc/webappresolv.conf");
            rawDns = Arrays.stream(resolveOutput.split("\n"))
                    .map(line -> line.split(" "))
                    .filter(parts -> parts.length == 2)
                    .map(parts -> parts[1])
                    .collect(Collectors.joining(" "));
        }

        // 解析DNS（从rawDns开始）
        String[] dnsServers = rawDns.split(" ");
        return dnsServers.length == 0 ? "\00" :
                dnsServers.length == 1 ? dnsServers[0] :
                        dnsServers[0] + ";" + dnsServers[1];
    }

    private void switchToDhcp() {
        // The script is made executable before each run, and its output is only logged.
        MyUtil.execLinuxCmd("chmod 755 /usr/local/ccs/eatonO/switchNetForEaton.sh");
        String input = MyUtil.execLinuxCmd("/usr/local/ccs/eatonO/switchNetForEaton.sh dhcp");
        logger.info("input====" + input);
    }


}
