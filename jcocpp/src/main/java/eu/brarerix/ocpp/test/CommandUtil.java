/*
 * Shell command strings run through MyUtil.execLinuxCmd. Templates that contain %s or %d are
 * filled in with String.format first. The fields are public, static and not final, so any caller
 * can reassign them and every later user sees the new value. They cover 4G module scripts, DHCP
 * helpers, GPIO writes, entries in the upload and update status files, over-the-air updates, and
 * requests to the Wi-Fi module through curl.
 */
package eu.brarerix.ocpp.test;

public class CommandUtil {
    public static String start4GPath = "/usr/local/ccs/4gApn.sh";
    public static String find4GModel="/usr/local/ccs/find4GModel.sh";
    public static String get4Gsignal="killall get4gSignal.sh;/usr/local/ccs/get4gSignal.sh";
    public static String get4GIccId="/usr/local/ccs/get4gICCID.sh";
    public static String get4GIMEI="/usr/local/ccs/get4gIMEI.sh";
    public static String killEth0Ip="ip addr flush dev eth0";
    /**
     * The 4G start script's output is redirected into a log file, and each run replaces that file.
     */
    public static String start4G="/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt";
    public static String refreshNetwork="/usr/local/sbin/refreshNetwork.sh &";
    public static String netIsExist="cat /sys/class/net/eth0/carrier";
    public static String initWifiExist="ls /sys/class/gpio/gpio98/value";
    public static String initWifi="echo 98 > /sys/class/gpio/export && echo out > /sys/class/gpio/gpio98/direction";
    public static String switchWifiAndNet="echo %d > /sys/class/gpio/gpio98/value";
    public static String REMOVE_FILENAME = "rm -rf /tmp/%s";
    public static String setTime = "echo %s,%s >>/media/usr/local/ocpp/db/upload;sync";
    /**
     * The sed templates replace the text from the first occurrence of the key to the end of its
     * line with the key, a space and the number. For example, key k with 3 turns the line k 1 into
     * k 3.
     */
    public static String setUploadChanged = "sed -i 's/%s.*/%s %d/' /media/usr/local/ocpp/db/upload;sync";
    public static String switchSim = "/usr/local/ccs/switchSim.sh %d";
    public static String setUploadUnchanged = "echo %s >>/media/usr/local/ocpp/db/upload;sync";
    public static String setUpdateChanged = "sed -i 's/%s.*/%s %d/' /media/usr/local/ocpp/db/update;sync";
    public static String setUpdateUnchanged = "echo %s >>/media/usr/local/ocpp/db/update;sync";
    /**
     * Takes the value first and the pin number second. For example, format(switchNetGpio, 1, 110)
     * gives echo 1 > /sys/class/gpio/gpio110/value.
     */
    public static String switchNetGpio="echo %d > /sys/class/gpio/gpio%d/value";
    public static String StaticDhcp = "/usr/local/ccs/eatonO/switchNetForEaton.sh static %s %s %s";
    public static String linuxOta  = "echo 1 >/media/usr/local/ocpp/db/updateStatus;echo 0 >/usr/local/ccs/renet;swupdate-ipc dwlurl -u '%s'";
    /**
     * Requests only the headers, fails on HTTP errors and stops trying to connect after one
     * second. The exit status therefore tells whether the file exists.
     */
    public static String ftpFileExist="curl --head --silent --fail --connect-timeout 1 '%s'";
    public static String open4gModel="/usr/local/ccs/start4gModel.sh";
    public static String netAuto="/usr/local/ccs/netAutoDhcp.sh &>/dev/null";
    public static String killNetAuto="killall netAutoDhcp.sh";
    /**
     * Uploads the file named by %s as multipart form data with a 180-second limit and verbose
     * output.
     */
    public static String otaWifiCmd="curl --user USERNAME:PASSWORD  -X POST \"http://192.168.16.254/do_cmd.htm\"  -H \"Content-Type: multipart/form-data;\" -F \"CMD=SYS_UPG\"  -F \"GO=firmware.htm\"  -F \"files=@%s\"  -m 180 --verbose";
    public static String getWifiVersionCmd="curl --user USERNAME:PASSWORD -s   http://192.168.16.254/firmware.htm |  grep -o 'FirwareVerion=\"[^\"]*\"' | sed 's/^FirwareVerion=\"//;s/\"$//'";

}
