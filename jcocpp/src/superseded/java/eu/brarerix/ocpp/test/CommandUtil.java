/*
 * Holds shell command strings as mutable public static fields, many of them format templates with
 * %s and %d placeholders to be filled before use. They cover a cellular modem, switching between
 * network and Wi-Fi through a GPIO sysfs value, upload and update bookkeeping files, firmware
 * download and Wi-Fi module firmware queries.
 */
package eu.brarerix.ocpp.test;

public class CommandUtil {
    //命令行相关
    public static String start4GPath = "/usr/local/ccs/4gApn.sh" ;
    public static String find4GModel = "/usr/local/ccs/find4GModel.sh" ;
    public static String get4Gsignal = "killall get4gSignal.sh;/usr/local/ccs/get4gSignal.sh" ;
    public static String get4GIccId = "/usr/local/ccs/get4gICCID.sh" ;
    public static String get4GIMEI = "/usr/local/ccs/get4gIMEI.sh" ;
    public static String killEth0Ip = "ip addr flush dev eth0" ;
    public static String start4G = "/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt" ;
    public static String refreshNetwork = "/usr/local/sbin/refreshNetwork.sh &" ;
    public static String netIsExist = "cat /sys/class/net/eth0/carrier" ;
    public static String initWifiExist = "ls /sys/class/gpio/gpio98/value" ;
    public static String initWifi = "echo 98 > /sys/class/gpio/export && echo out > /sys/class/gpio/gpio98/direction" ;  //初始化wifi开关, 执行一次即可
    /**
     * The %d is the value written to GPIO 98, the same pin that initWifi exports and sets as an
     * output.
     */
    public static String switchWifiAndNet  = "echo %d > /sys/class/gpio/gpio98/value" ;  //切换网络和wifi开关
    public static String REMOVE_FILENAME = "rm -rf /tmp/%s";
    public static String setTime = "echo %s,%s >>/media/usr/local/ocpp/db/upload;sync";
    /**
     * sed replaces each line starting with the first %s by the second %s followed by the %d, while
     * setUploadUnchanged appends a line instead; sync flushes the file to storage.
     */
    public static String setUploadChanged = "sed -i 's/%s.*/%s %d/' /media/usr/local/ocpp/db/upload;sync";
    public static String setUploadUnchanged = "echo %s >>/media/usr/local/ocpp/db/upload;sync";

    public static String setUpdateChanged = "sed -i 's/%s.*/%s %d/' /media/usr/local/ocpp/db/update;sync";
    public static String setUpdateUnchanged = "echo %s >>/media/usr/local/ocpp/db/update;sync";


    public  static  String switchNetGpio = "echo %d > /sys/class/gpio/gpio%d/value" ;
    public  static  String linuxOta = "echo 1 >/media/usr/local/ocpp/db/updateStatus;echo 0 >/usr/local/ccs/renet;swupdate-ipc dwlurl -u '%s'" ;
    /**
     * --fail makes curl exit non-zero on an HTTP error, so the exit code tells whether the URL
     * exists.
     */
    public  static  String ftpFileExist = "curl --head --silent --fail --connect-timeout 1 '%s'" ;

    public  static  String open4gModel = "/usr/local/ccs/start4gModel.sh" ;

    public  static  String netAuto = "/usr/local/ccs/netAutoDhcp.sh &>/dev/null" ;

    public  static  String killNetAuto = "killall netAutoDhcp.sh" ;

    public  static  String otaWifiCmd = "curl --user admin:admin  -X POST \"http://192.168.16.254/do_cmd.htm\"  -H \"Content-Type: multipart/form-data;\" -F \"CMD=SYS_UPG\"  -F \"GO=firmware.htm\"  -F \"files=@%s\"  -m 180 --verbose" ;

    public  static  String getWifiVersionCmd = "curl --user admin:admin -s   http://192.168.16.254/firmware.htm |  grep -o 'FirwareVerion=\"[^\"]*\"' | sed 's/^FirwareVerion=\"//;s/\"$//'" ;


}
