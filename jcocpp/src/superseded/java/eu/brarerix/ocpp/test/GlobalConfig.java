/*
 * Loads the charge point's settings once, in a static initialiser, into public static fields that
 * the rest of the program reads directly. It first asks the operating system for the 4G modem
 * model. It then loads an ini file through the shared ConfUtil instance, trying an absolute path
 * before a relative one, and copies each key into its field. The main method is a standalone check
 * that asks an NTP server for the time over UDP and prints it.
 */
package eu.brarerix.ocpp.test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfig {
    /**
     * Static initialisers run in textual order, so this instance and the logger below both exist
     * before the static block uses them.
     */
    public static ConfUtil confUtil = new ConfUtil();
    // 是否使用私有协议
    public static final boolean no6511Test;
    // 是否允许执行安装命令
    public static final boolean rejectInstallRootCert;

    public static int advanceHeartbeat;

    public static String chargeBoxSN;

    public static boolean ota4G = false;

    public static String model4g;

    public static String cpoName;
    // Boolean类型才可以转换为null
    public static Boolean encryptBasicAuthPW;

    private static final Logger logger = LoggerFactory.getLogger(GlobalConfig.class);
    // 发送心跳消息是否记log
    public static final boolean logHeartBeat;
    // 控制台网关的IP别名
    public static final String privateServerIp;
    // 是否测试Data Transfre
    public static final boolean dataTransferTest;
    public static final String FW_VERSION = "0046470S25";
    public static String FW_VERSION_ALL;
    public static final String FW_TIMESTAMP = "202406190A";
    public static final String ocppUrl;
    public static final String certPw = "ocatool";
    public static final String certCpKeyStoreBaseName = "cp_keystore_rsa";
    public static final String certCsTrustStoreBaseName = "central_system_truststore_rsa";
    public static final String certMfTrustStoreBaseName = "manufacturer_truststore_rsa";
    public static String basicAuthPW;
    public static final String ocppHome;
    public static String secureProfile;
    public static final String securityLogFileName;
    public static String APNLen;
    public static String APN;
    public static String modelType;
    public static boolean DC_O;

    public static HashMap<String, Boolean> getConfigurationNoUpCloudList = new HashMap();

    public static boolean wifiChange;

    public static String netType;
    public static final String publicEth;
    public static String chargePointModel;
    public static String identity;

    static {
        //在类加载阶段时，就获取4G模块信息
        String fourG_model = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
        // A model found by the command wins; the ini value for model4g is read later, and only
        // when this step left the field null.
        if (fourG_model!=null) {
            model4g=fourG_model;
        }

        // Tries the absolute path first, then ocpp.ini in the working directory; the reads below
        // run whichever outcome occurs.
        if (!GlobalConfig.confUtil.load("/usr/local/ocpp/ocpp.ini")) {
            System.out.println("/usr/local/ocpp/ocpp.ini not found!");
            if (!GlobalConfig.confUtil.load("ocpp.ini")) {
                logger.debug("ocpp.ini not found! Use default configuration.");
            } else {
                logger.debug("ocpp.ini is found!");
            }
        } else {
            logger.debug("/usr/local/ocpp/ocpp.ini is found!");
        }
        // 是否使用私有协议
        no6511Test = confUtil.getBoolean("no6511");

        logHeartBeat = confUtil.getBoolean("logHeartBeat");
        ocppUrl = GlobalConfig.confUtil.getValue("ocppUrl");
        publicEth = confUtil.getValue("publicEth");

        // 是否测试Data Transfre
        dataTransferTest = confUtil.getBoolean("dataTransferTest");

        ocppHome = confUtil.getValue("ocppHome");
        if (model4g == null) model4g = confUtil.getValue("model4g");

        chargeBoxSN = confUtil.getValue("chargeBoxSN");
      chargePointModel = confUtil.getValue("chargePointModel");
        identity = GlobalConfig.confUtil.getValue("identity");
        basicAuthPW = GlobalConfig.confUtil.getValue("basicAuthPW");
        secureProfile = confUtil.getValue("securityProfile");
        securityLogFileName = GlobalConfig.confUtil.getValue("securityLogFileName");
        privateServerIp = confUtil.getValue("privateServerIp");
        cpoName = GlobalConfig.confUtil.getValue("cpoName");
        encryptBasicAuthPW = GlobalConfig.confUtil.getBoolean("EnPwd");
        // modelType is fixed in code here rather than read from the file.
        modelType="DC_150";
        netType = GlobalConfig.confUtil.getValue("netType");

        rejectInstallRootCert = confUtil.getBoolean("rejectInstallRootCert");

        APNLen = confUtil.getValue("APNLen");
        APN = confUtil.getValue("APN");
        // Negative values are clamped to 0, so -30 becomes 0 while 45 stays 45.
        advanceHeartbeat = Math.max(confUtil.getNumber("advanceHeartbeat"), 0);
        DC_O = confUtil.getBoolean("DC_O");

        wifiChange = true;

    }

    public static void main(String[] args) {
        String ntpServer = "time.windows.com"; // NTP服务器地址

        try {
            // 创建UDP套接字
            try (DatagramSocket socket = new DatagramSocket()) {
                // 获取NTP服务器的IP地址
                InetAddress inetAddress = InetAddress.getByName(ntpServer);

                // 构建NTP请求
                byte[] requestData = new byte[48];
                requestData[0] = 0x1B; // 0x1B 代表了VN=3和Mode=3（客户端模式）
                // Port 123 is the standard NTP port; the other 47 bytes of the request stay zero.
                DatagramPacket request = new DatagramPacket(requestData, requestData.length, inetAddress, 123);

                // 发送NTP请求
                socket.send(request);

                // 接收NTP响应
                DatagramPacket response = new DatagramPacket(requestData, requestData.length);
                socket.receive(response);

                // 解析NTP响应的时间戳
                long timestamp = parseNtpResponse(requestData);

                // 将时间戳转换为UTC时间
                // JDK1.8计算机元年是1970年1月1日UTC，而NTP时间戳是从1900年1月1日UTC开始的，因此需要减去2208988800秒（即70年的秒数），将其转换为从1970年开始的时间戳。
                long offset = 2208988800L; // NTP到1970年的偏移量，单位为秒
                // Worked example: 3892314113 - 2208988800 = 1683325313 seconds since 1970, which
                // becomes milliseconds for Date after the * 1000L.
                long utcTime = timestamp - offset;

                // 打印NTP服务器的时间(UTC)
                Date date = new Date(utcTime * 1000L);
                System.out.println("NTP服务器时间: " + date);
            }
        } catch (Exception e) {
            // Any failure, from name lookup to send or receive, is only printed, and main then
            // returns normally.
            e.printStackTrace();
        }
    }
    /**
     * Reads bytes 40 to 43, the transmit timestamp, as one big-endian unsigned 32-bit count of
     * seconds since 1900. The & 0xff stops sign extension of bytes above 0x7F, e.g. E8 00 00 01
     * gives 3892314113. The buffer must hold at least 44 bytes.
     */
    private static long parseNtpResponse(byte[] response) {
        long timestamp = 0;
        // 从第40到第43字节提取时间戳
        for (int i = 0; i < 4; i++) {
            timestamp = (timestamp << 8) | (response[40 + i] & 0xff );
        }
        return timestamp;
    }

}
