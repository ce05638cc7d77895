/*
 * Holds process-wide charger settings as public static fields, many of them read once from an ini
 * file when the class is first loaded, the rest fixed constants or mutable defaults. confUtil and
 * the logger are created first, then the static block loads the file, and only after that do the
 * field initializers below it query confUtil. Moving the block lower would let those fields read
 * before any file is loaded. A separate main sends one UDP request to an NTP server and prints the
 * time decoded from the reply.
 */
package eu.brarerix.ocpp.test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfig
{
	public static ConfUtil confUtil = new ConfUtil();
	private static final Logger logger = LoggerFactory.getLogger(GlobalConfig.class);
	public static boolean ota4G = false; // 是否4G升级的flag

	// 必须在下面的字段初始化之前加载配置文件
	static {
		String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
		if (s != null)
			model4g = s;
		// Tries the absolute install path first. Only if load returns false does it print
		// classpath and logging diagnostics and retry with the bare name ocpp.ini. Static
		// initializers run in textual order, so every confUtil-backed field further down sees
		// whichever file loaded here, or neither if both attempts fail.
		if(false == confUtil.load("/usr/local/ocpp/ocpp.ini") )
		{
			logger.debug("devtag11");
			// getResource returns null when log4j2.xml is not on the classpath, which selects the
			// second message. These println calls go to standard output, so they still show when
			// logging is not set up.
			URL configUrl = GlobalConfig.class.getClassLoader().getResource("log4j2.xml");
			if (configUrl != null) {
				System.out.println("配置文件存在，路径：" + configUrl.getPath());
			} else {
				System.out.println("配置文件不存在！请检查路径是否正确。");
			}
			// Prints the class name of the active SLF4J logger factory, which shows which logging
			// backend was bound.
			System.out.println("SLF4J 绑定：" + LoggerFactory.getILoggerFactory().getClass().getName());
			System.out.println("/usr/local/ocpp/ocpp.ini not found!");
			logger.debug("devtag2");
			if(false == confUtil.load("ocpp.ini") )
				logger.debug("ocpp.ini not found! Use default configuration.");
			else
				logger.debug("ocpp.ini is found!");
		}
		else
			logger.debug("/usr/local/ocpp/ocpp.ini is found!");
	}

	public final static String FW_VERSION="00674800S1";
	public static String CON_VERSION = "";
	public static String HMI_VERSION = "";
	public static String CCS_VERSION = "";
	public static byte khCode = 0;
	public static byte CrvCode = 1;

	public static  boolean secondSwitch = false;

	public final static String FW_TIMESTAMP="202510290A";

	public static String modelType = "DC_150"; // 1 150kw中压    2,240kw低压

	public final static boolean deviceInit=true;//设备刚上线，接收到1001，1002,2005,4003不主动上报

	public static boolean autoNet = false; // 是否上送AutoNet配置

	/**
	 * Read once at class initialization. Being non-final, it may be overwritten later, while the
	 * final fields below keep their loaded value for the life of the process.
	 */
	public static boolean autoNetThread = confUtil.getBoolean("autoNetThread"); // 是否上送AutoNet配置

	public static String FW_VERSION_ALL = null; // 整机版本

	public static String ocppUrl = confUtil.getValue("ocppUrl");
	public final static boolean logHeartBeat = confUtil.getBoolean("logHeartBeat");

	public final static boolean no6511Test=confUtil.getBoolean("no6511");
	public static String YWTestURL = confUtil.getValue("YWTestURL");
	public final static String  publicEth=confUtil.getValue("publicEth");
	public final static boolean dataTransferTest=confUtil.getBoolean("dataTransferTest");
	public final static boolean rejectInstallRootCert=confUtil.getBoolean("rejectInstallRootCert");

	public static final String ocppHome = confUtil.getValue("ocppHome");
	public static String model4g = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
	public final static String securityLogFileName=confUtil.getValue("securityLogFileName");
	public final static String privateServerIp=confUtil.getValue("privateServerIp");
	public final static String privateClientIp=confUtil.getValue("privateClientIp");
	public final static String netProbeIp=confUtil.getValue("netProbeIp");
	public final static String ccs2Ip=confUtil.getValue("ccs2Ip");
	public final static String wifiModuleIp=confUtil.getValue("wifiModuleIp");

	public final static String certPw = "ocatool";

	/**
	 * These fields start out as text equal to their own names rather than as real values, unlike
	 * the webapp address fields, which start as 0.0.0.0.
	 */
	public static String rectifier_module_num = "rectifier_module_num";
	public static String HMI_Language = "HMI_Language";
	public static String timezone = "timezone";
	public static String IMEI = "\0";  //LTE ONLY
	public static String Signal = ""; 			//LTE ONLY
	public static String MaxCurrent_capacity = "MaxCurrent_capacity";
	public static String WIFI_SSID = "WIFI_SSID";
	public static String WIFI_KEY = "WIFI_KEY";
	public static String DHCP = "DHCP";
	public static String MacAddress = "MacAddress";
	public static byte SS = 1;			// LTE ONLY
	public static String IP = "IP";					// 充电桩网络设置之IP
	public static String NetMask = "NetMask";			// 充电桩网络设置Mask
	public static String GateWay = "GateWay";			// 充电桩网络设置Gateway
	public static String DNS1 = "DNS1";				// 充电桩网络设置DNS1
	
	public static String webappDns1 = "0.0.0.0";			// HMI设置
	public static String webappDns2 = "0.0.0.0";			// HMI设置	
	
	public static String DNS2 = "DNS2";				// 充电桩网络设置DNS2
	public static String webappDhcp = "0";				// 网络连接设置 0表示IP手工配置，非0表示DHCP获取IP
	public static String webappIP = "0.0.0.0";			// 充电桩网络设置之IP
	public static String webappNetMask = "0.0.0.0";			// 充电桩网络设置Mask
	public static String webappGateway = "0.0.0.0";			// 充电桩网络设置Gateway
	public static String WebappApn = "";			 // 网络连接设置APN
	public static String webappType = "1";				// 网络连接设置之网络类型， 0是4G， 1是WIFI

	public static boolean Type_net = false;     	//LTE ONLY
	public static boolean Type_4G = false;			//TC264 ONLY

	public static String WIFI_Key_type = "WIFI_Key_type";		//LTE ONLY
	public static String APN_4G = "APN_4G";			//LTE ONLY
	public static String EVSE_MAX_POWER = "EVSE_MAX_POWER";		//LTE ONLY
	public static String EVCCIDHeader = "123456";		//LTE ONLY
	public static String AutoChargingEnable = "true";	//LTE ONLY

	public static final String certCpKeyStoreBaseName = "cp_keystore_rsa"; // 客户端证书，cert-1.bin/cert-1.passwd
	public static final String certCsTrustStoreBaseName = "central_system_truststore_rsa"; // csms端证书，csms_bundle.pem
	public static final String certMfTrustStoreBaseName = "manufacturer_truststore_rsa"; // 客户端根证书,cabundle_allbak.pem

	public static String chargeBoxSN = confUtil.getValue("chargeBoxSN"); // 充电桩的序列号
	public static String chargePointModel = confUtil.getValue("chargePointModel"); // 充电桩型号
	public static String identity = confUtil.getValue("identity");
	public static String CPONAME = confUtil.getValue("CPONAME"); //运营商名称

	// 0:No security 普通wws
	// 1:Basic Authentication 加密wss
	// 2:Basic Authentication  + TLS 加密wss
	// 3.TLS+Client Side Certificate
	public static String secureProfile = confUtil.getValue("securityProfile"); // 安全类型 1是加密wss，0是普通wws
	public static String basicAuthPW = confUtil.getValue("basicAuthPW"); // wss证书密码
	public static String QRCODE1 = confUtil.getValue("qrcode1");
	public static String chargePointVendor = confUtil.getValue("chargePointVendor");
	public static String QRCODE2 = confUtil.getValue("qrcode2");
	public static String ServiceTel = confUtil.getValue("Service_tel");
	public static String Email = confUtil.getValue("Email");
	public static String RemoteCommDevType = confUtil.getValue("RemoteCommDevType");
	public static String RTC = confUtil.getValue("RTC");
	public static String Charge_Model = confUtil.getValue("Charge_Model");
	public static String hmiPassword = confUtil.getValue("hmiPassword");
	public static Boolean encryptBasicAuthPW = confUtil.getBoolean("EnPwd");
	public static String cpoName = confUtil.getValue("cpoName");
	/**
	 * Negative settings are clamped to zero: a configured -10 gives 0, and 30 stays 30.
	 */
	public static int advanceHeartbeat = Math.max(confUtil.getNumber("advanceHeartbeat"), 0);

	public static boolean DC_O = confUtil.getBoolean("DC_O"); // 区分开放平台共用的cert文件与独立的cert文件

	public static boolean wifiChange = true; //4G上报枪空闲时，wifi拔插问题

	// 获取不上云的配置
	public static HashMap<String, Boolean> getConfigurationNoUpCloudList = new HashMap<>();

	// ================================================================================
	// 获取 NTP 时间的函数
	// 获取ntp时间的方案，可在主方法中调用
	public static void main(String[] args) {
		String ntpServer = "time.windows.com"; // 可以替换为其他 NTP 服务器地址
		// try-with-resources closes the socket on every exit path, including when send or receive
		// throws.
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress address = InetAddress.getByName(ntpServer);
			// An NTP header is 48 bytes. The same buffer is reused for the reply, so after receive
			// it holds the server's header, not the request.
			byte[] data = new byte[48];
			data[0] = 0x1B; // 设置 NTP 请求包的第一个字节为 0x1B
			DatagramPacket packet = new DatagramPacket(data, data.length, address, 123); // 创建请求包
			socket.send(packet); // 发送请求

			packet = new DatagramPacket(data, data.length); // 创建接收包
			// No socket timeout is set, so receive blocks until a datagram arrives.
			socket.receive(packet); // 接收响应

			// 解析响应包
			long secondsSince1900 = parseNtpResponse(data); // 解析时间戳（自1900年起的秒数）
			long unixTimestamp = secondsSince1900 - 2208988800L; // 转换为自1970年起的秒数
			// Date takes milliseconds since 1970, so the seconds value is scaled by 1000 in long
			// arithmetic.
			Date date = new Date(unixTimestamp * 1000L); // 转换为日期格式
			System.out.println("NTP服务器时间: " + date);
		} catch (Exception e) {
			// Any failure, such as an unknown host or a socket error, is only printed, and main
			// then returns normally.
			e.printStackTrace(); // 打印异常信息
		}
	}
	// 解析 NTP 响应包的时间戳
	private static long parseNtpResponse(byte[] data) {
		// Builds the big-endian, unsigned 32-bit seconds field of the transmit timestamp, at offsets
		// 40 to 43 of the header.
		// The fraction bytes that follow are ignored.
		long timestamp = 0;
		// The result is kept in a long because the unsigned 32-bit value can exceed
		// Integer.MAX_VALUE.
		for (int i = 0; i < 4; i++) {
			// Masking with 0xFF stops sign extension: byte 0xC0 is -64 in Java and would otherwise
			// fill the upper bits with ones. With the mask, bytes 01 02 03 04 accumulate to
			// 0x01020304.
			timestamp = (timestamp << 8) | (data[40 + i] & 0xFF); // 从数据中提取时间戳
		}
		return timestamp; // 返回时间戳
	}
	// ================================================================================
}
