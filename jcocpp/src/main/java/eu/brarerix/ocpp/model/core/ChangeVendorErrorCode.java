/*
 * Turns a numeric vendor error code into a short English description. Each known code has its own
 * static String field, and getStringError selects that field through a switch on a short, so
 * adding a code means declaring a field and a matching case. Code 0 yields an empty string, and
 * any unlisted code (gaps such as 1, 21 or 97, negatives, anything above 132) yields the shared
 * otherError text. Every call also prints the code to standard output, and main runs one sample
 * lookup.
 */
package eu.brarerix.ocpp.model.core;

/**
 * 厂商错误码与对应描述文字的映射（后台根据错误码查询对应的文字）。
 */
public class ChangeVendorErrorCode {

	/**
	 * Every field here is static, package-private and not final, so any class in this package can
	 * reassign one and thereby change what getStringError returns for that code from then on.
	 */
	static String error3 = "Input contactor rejection";  /// 输入接触器拒动
	static String error4 =" Output contactor rejection";  /// 输出接触拒动
	static String error5 =  "Busbar contactor rejection";  /// 母线接触器拒动
	static String error8 =  "Fuse fault";  /// 熔断器故障
	static String error10 =  "LCD communication anomaly";  /// LCD触屏通信异常
	static String error11 =  "voltage not reach preset value  insulation test";  /// 绝缘检测阶段电压未达到预设值
	static String error12 = "Fume";  /// 冒烟
	static String error13 = " Internal network communication anomaly";  /// 内部网络通信异常
	static String error14 = "Lightning arrester fault";  /// 避雷器故障
	static String error15 = "Emergency stop";  /// 急停动作
	static String error16 = "Input power off";  /// 缺相关断电/断电
	static String error17 = "Door is opened";  /// 门被打开
	static String error18 = "Charging module fault";  /// 充电模块故障
	static String error20 = "Charging module startup failure";  /// 充电模块启动失败
	static String error25 = "Charging overvoltage";  /// 充电过压
	static String error26 = "Insulation fault";  /// 绝缘故障
	static String error27= "Discharge timeout";  ///	放电超时
	static String error29 = "Guide voltage anomaly";  ///	引导电压异常
	static String error33 =  "Electric meter communication anomaly";  /// 电表通信异常
	static String error35 = "Charge gun overtemperature";  ///	充电枪侧过温故障
	static String error36 = "AC input overvoltage";  ///      交流输入过压
	static String error37 = "AC input undervoltage";  ///      交流输入欠压
	static String error38 = "Output overvoltage";  ///           输出过压
	static String error39 = "Output undervoltage";  ///         输出欠压
	static String error40 = "Output overcurrent";  ///             输出过流
	static String error42 = "Fan failure";   ///                  风机故障
	static String error43 = "Water intrusion fault";  ///       进水故障
	static String error44 = "Insulation detection fault";  ///  绝缘检测故障
	static String error45 = "Utility detection meter communication failure";  ///   市电检测表通信故障
	static String error46 = "Utility frequency out of range";  ///  市电频率超范围
	static String error47 = "Utility l0acks phase";  ///  市电缺相
	static String error48 = "Utility phase sequence error";  ///  市电相序错误
	static String error49 = "PE loss";  /// PE断线故障
	static String error51 = "Hardware restart";  ///	硬件重启

	/**
	 * Codes 80 through 96 run without gaps, each with its own case; 97 has no field and falls to
	 * the default.
	 */
	static String error80 = "Vehicle communication off";  /// 车端通信断开
	static String error81 = "Communication board system error";  /// 通信板系统错误
	static String error82 = "Communication handshake failure";  /// 通信握手失败
	static String error83 = "QCA failure";  /// QCA失败
	static String error84 = "Charging pile certificate error";  /// 充电桩证书错误
	static String error85 = "Charging version mismatch";  /// 充电协议版本不匹配
	static String error86 = "Communication failure";  /// 通信故障
	static String error87 = "Charging parameter mismatch";  /// 充电参数不匹配
	static String error88 = "Vehicle certificate error";  /// 车辆证书错
	static String error89 = "Vehicle-pile communication timeout";  /// 车桩通信超时
	static String error90 = "Unsupported protocol";  /// 不支持的协议
	static String error91 = "CP signal anomaly";   /// CP信号异常
	static String error92 = "Pile not charging";  /// 充电桩未充电
 	static String error93 = "Vehicle metering error";  /// 车端计量错误


	/**
	 * Shared fallback for the default branch, so different unknown codes all produce the same text
	 * and the number itself is lost unless the caller keeps it.
	 */
	static String otherError = "Other error";  /// 其它故障


	/************************** 故障信息 *********************************/
	static String error94 = "BMS Stop";  /// BMS Stop
	static String error95 = "BMS Pause";  /// BMS Pause
	static String error96 = "EVSE Stop";  /// EVSE Stop

	static String error98 = "Insulation alarm";  /// 绝缘告警
	static String error99 = "CMS Comm overtime";  /// CMS通信超时

	/**
	 * Several texts repeat across codes: 100 and 36, 101 and 37, 111 and 40, 109 and 42 return
	 * identical strings, so a description cannot be mapped back to a single code.
	 */
	static String error100 = "AC input overvoltage";  /// 交流输入过压
	static String error101 = "AC input undervoltage";  /// 交流输入欠压
	static String error102 = "Software failure";  /// 软件故障
	static String error105 = "Output short circuit";  /// 输出短路
	static String error106 = " Output overvoltage";  /// 输出过压
	static String error107 = " Output Relay error";  /// 输出继电器故障
	static String error108 = " Output undervoltage";  /// 输出欠压
	static String error109 = "Fan failure";  /// 风扇故障
	static String error110 = "LLC hardware protection";  /// LLC硬件保护
	static String error111 = "Output overcurrent";  /// 输出过流
	static String error112 = "Current sampling";  /// 电流采样
	static String error113 = "Temperature sampling";  /// 温度采样
	static String error114 = "PFC environmental overtemperature";  /// PFC环温过温
	static String error115 = "PFC switching tube overtemperature";  /// PFC开关管过温
	static String error116 = "LLC output overtemperature";  /// LLC输出过温
	static String error117 = "LLC tube overtemperature";  /// LLC开关管过温
	static String error118 = "Internal communication failure";  /// 内部通信故障
	static String error119 = "BUS overvoltage";  /// BUS过压
	static String error120 = "PFC failure";  /// PFC故障
	static String error121 = "LLC failure";  /// LLC故障
	static String error122 = "BUS undervoltage";  /// BUS欠压
	static String error123 = "BUS unbalance";  /// BUS不平衡
	static String error124 = "Input current peak protection";  /// 输入电流峰值保护
	static String error126 = "PFC hardware protection";  /// PFC硬件保护
	static String error127 = "Input power anomaly";  /// 输入电源异常
	static String error128 = "PFC operation anomaly";  /// PFC运行异常
	static String error129 = "Input current unbalance";  /// 输入电流不平衡
	static String error130 = "Input relay fault";  /// 输入继电器故障
	static String error131 = "Discharge circuit anomaly";  /// 放电回路异常
	static String error132 = "Gun overtemperature alarm";  /// 枪线温度告警

	/**
	 * Looks up the description by exact match on errorCode. The parameter is a short, so a byte
	 * widens implicitly while an int must be cast, and casting a value outside -32768..32767 wraps
	 * it before the lookup. For example 100 returns the AC input overvoltage text, while 125,
	 * which has no case, returns otherError.
	 */
	public static String getStringError(short errorCode){
		// Prints the raw code on every call, before the lookup, including codes that end up in the
		// default branch.
		System.out.println(errorCode);
		switch (errorCode) {
			// Code 0 breaks out of the switch instead of returning, so execution reaches the final
			// return and the result is an empty string rather than otherError.
			case 0:
				break;
			case 3:
				return error3;
			case 4:
				return error4;
			case 5:
				return error5;
			case 8:
				return error8;
			case 10:
				return error10;
			case 11:
				return error11;
			case 12:
				return error12;
			case 13:
				return error13;
			case 14:
				return error14;
			case 15:
				return error15;
			case 16:
				return error16;
			case 17:
				return error17;
			case 18:
				return error18;
			case 20:
				return error20;
			case 25:
				return error25;
			case 26:
				return error26;
			case 27:
				return error27;
			case 29:
				return error29;
			case 33:
				return error33;
			case 35:
				return error35;
			case 36:
				return error36;
			case 37:
				return error37;
			case 38:
				return error38;
			case 39:
				return error39;
			case 40:
				return error40;
			case 42:
				return error42;
			case 43:
				return error43;
			case 44:
				return error44;
			case 45:
				return error45;
			case 46:
				return error46;
			case 47:
				return error47;
			case 48:
				return error48;
			case 49:
				return error49;
			case 51:
				return error51;
			case 80:
				return error80;
			case 81:
				return error81;
			case 82:
				return error82;
			case 83:
				return error83;
			case 84:
				return error84;
			case 85:
				return error85;
			case 86:
				return error86;
			case 87:
				return error87;
			case 88:
				return error88;
			case 89:
				return error89;
			case 90:
				return error90;
			case 91:
				return error91;
			case 92:
				return error92;
			case 93:
				return error93;
			case 94:
				return error94;
			case 95:
				return error95;
			case 96:
				return error96;
			case 98:
				return error98;
			case 99:
				return error99;
			case 100:
				return error100;
			case 101:
				return error101;
			case 102:
				return error102;
			case 105:
				return error105;
			case 106:
				return error106;
			case 107:
				return error107;
			case 108:
				return error108;
			case 109:
				return error109;
			case 110:
				return error110;
			case 111:
				return error111;
			case 112:
				return error112;
			case 113:
				return error113;
			case 114:
				return error114;
			case 115:
				return error115;
			case 116:
				return error116;
			case 117:
				return error117;
			case 118:
				return error118;
			case 119:
				return error119;
			case 120:
				return error120;
			case 121:
				return error121;
			case 122:
				return error122;
			case 123:
				return error123;
			case 124:
				return error124;
			case 126:
				return error126;
			case 127:
				return error127;
			case 128:
				return error128;

			case 129:
				return error129;
			case 130:
				return error130;

			case 131:
				return error131;
			case 132:
				return error132;
			// Every value without its own case ends here, such as 1, 21, 97, 125, negative codes
			// or anything above 132.
			default:
				return otherError;
		}
		// Reached only through case 0, since every other branch returns directly.
		return "";
	}

	/**
	 * Runs one sample lookup from the command line and prints the result.
	 */
	public static void main(String[] args) {
		// 21 is a byte widened to short; it has no case, so the run prints 21 and then Other
		// error.
		byte code=21;
		String stringError = getStringError(code);
		System.out.println(stringError);
	}
}
