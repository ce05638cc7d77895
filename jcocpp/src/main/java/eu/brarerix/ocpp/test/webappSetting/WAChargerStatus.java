package eu.brarerix.ocpp.test.webappSetting;

public class WAChargerStatus {
    /*
     * 0、准备充电
     *
     * 1、充电中
     *
     * 2、充电结束
     *
     * 3、充电器 故障
     *
     * 4、故障退出
     *
     * 5、预约模式
     *
     * 6、卡免费模式
     *
     * */
    public static byte chargerStatus;
    /*
     * 0、密码正常
     *
     * 1、密码被锁
     * */
    public static byte passwordStatus;
    /*
     *
     * 0、无模块
     *
     * 1、模块正常
     *
     * 2、模块失联
     *
     * 3、模块降功率
     *
     * 4、模块过压
     *
     */
    public static byte ocppStatus;

    // 正常（Normal）、并机状态（Parallel Connection Status）、缺相（Missing phase）、过欠压（Over/under voltage）、
    public static byte ywStatus;

    /*
     *
     * 0 - NB物联网卡
     *
     * 1 - WiFi
     *
     * */
    public static byte netType;
    // 0-4 信号强度
    public static byte signal;

    public static void wAChargerStatus(byte chargerStatus,
            byte passwordStatus, byte ocppStatus, byte ywStatus,
            byte netType, byte signal){
        // 充电器状态
        WAChargerStatus.chargerStatus = chargerStatus;
        // 密码状态
        WAChargerStatus.passwordStatus = passwordStatus;
        // ocpp状态
        WAChargerStatus.ocppStatus = ocppStatus;
        WAChargerStatus.ywStatus = ywStatus;
        // 网络类型
        WAChargerStatus.netType = netType;
        // 信号
        WAChargerStatus.signal = signal;
    }
}
