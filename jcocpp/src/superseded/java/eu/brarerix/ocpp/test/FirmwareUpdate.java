/*
 * Downloads, verifies and installs firmware on a background thread, reporting each FirmwareStatus
 * through the client's charge point. run records the retry settings in a state file under
 * /media/usr/local/ocpp/db, then schedules a task for the request's retrieve date. The task
 * retries downloadFirmware, which reads ocpp-update.ini and fills the shared name and flag fields
 * that rsaSignVerify and localInstall need, so those two must follow a successful download. The
 * ini comes either from a zip at the location or from a file fetched next to the others. Linux OTA
 * packages skip verification and are handed to a shell command built from a CommandUtil template.
 * rsaSignVerify repoints the static UPDATE_LOCAL_BASE_PATH at the unpacked zip folder, which
 * localInstall then uses and deletes.
 */
package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.firmware.UpdateFirmwareRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdate extends Thread {

    /**
     * Static and mutable: rsaSignVerify rewrites it for each zip package. The new value is shared
     * by every instance in the process and stays in place after the update finishes.
     */
    public static String UPDATE_LOCAL_BASE_PATH = "/tmp/update/";

    public static final String UPDATE_META_FILE = "ocpp-update.ini";
    // 信令
    protected Request request;
    // 客户端
    protected YKCClient ykcClient;

    /**
     * Filled by downloadFirmware: binName and sigName from the ini keys bin and sig, zipName from
     * the last path segment of a zip location. They are null until then.
     */
    protected String binName;
    protected String sigName;
    protected String zipName;
    // css2
    protected String ccs2;

    /**
     * Taken from the ini key pub. pub8Name is pubName plus "8" and names the converted key file
     * that dgst verification reads.
     */
    protected String pubName;
    protected String pub8Name;
    /**
     * Read only for EA signatures and used as the untrusted intermediate in the certificate check.
     */
    protected String caName;

    //是否适用于特定型号的海外中心FW
    protected String modelType;

    protected int retries;

    protected int retryInterval;
    //    true 表示是ea的签名，false 不是
    protected boolean isEaSig = false;
    /**
     * Set when otaType is OtaLinux. The download then stops after reading linuxSwuName, and the
     * install runs through a shell command without a signature check.
     */
    protected boolean isOtaLinux = false;


    /**
     * Set from otaType; it only decides which extra ini names downloadFirmware reads.
     */
    protected boolean isOta4G = false;

    protected boolean isOtaWiFi = false;

    //    OtaWiFi 更新的wifi版本信息
    protected String newWifiVersion;

    /**
     * File name appended to the FTP location for the Linux OTA install.
     */
    protected String linuxSwuName;

    protected String ota4gFWName;

    protected String otaWifiFWName;
    // 日志
    private static final Logger logger = LoggerFactory.getLogger(FirmwareUpdate.class);

    /**
     * 构造函数
     *
     * @param request   信令
     * @param ykcClient 客户端
     */
    public FirmwareUpdate(Request request, YKCClient ykcClient) {

        // request is later cast to UpdateFirmwareRequest, so any other Request type makes run
        // throw ClassCastException.
        this.request = request;
        this.ykcClient = ykcClient;
    }

    /**
     * 发送固件下载状态
     *
     * @param firmwareStatus 固件状态
     */
    protected void sendFirmwareDownloadStatus(FirmwareStatus firmwareStatus) {

        try {

            // Exceptions are logged and swallowed, so a failed notification never stops the update
            // flow.
            ykcClient.chargePoint.sendFirmwareStatusNotificationRequest(firmwareStatus);

        } catch (Exception e) {
            logger.error("sendFirmwareDownloadStatus", e);
        }
    }

    /**
     * 下载文件
     *
     * @param url       下载的路径
     * @param saveName  保存的名称
     * @return 是否成功
     */
    protected boolean download(String url, String saveName) {

        try {

            File file = new File(saveName);
            // Rejects names that change under normalization, such as /tmp/update/../x or ./x,
            // before anything is deleted.
            if (!file.toPath().normalize().equals(file.toPath())) {
                return false;
            }
            // Removes any old copy so that the existence check below reflects this download only.
            if (file.exists()) {
                file.delete();
            }

            // The command wraps both values in plain single quotes, so embedded quotes are
            // replaced by %27 first.
            saveName = saveName.replace("'", "%27");
            url = url.replace("'", "%27");
            try {
                // With --fail, an HTTP error status does not write the error body to the output
                // file. The existence check below then reports the failure.
                String cmd = String.format("curl --fail --connect-timeout 10 -m 300 -o '%s' '%s'&& echo ACK", saveName, url);
                String rsps = MyUtil.execLinuxCmd(cmd);
                logger.info("resp===" + rsps);
            } catch (Exception e) {
                logger.info("dowload erro =====" + e.getMessage());

            }

            // Success is judged only by whether the file exists; curl's output is just logged.
            if (!file.exists()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("download", e);
        }

        return false;
    }

    /**
     * pub1 公钥转换为pub8公钥
     */
    private void pub1ToPub8() {
        // Converts a PKCS#1 RSA public key (-RSAPublicKey_in) into the PEM public-key form
        // (-pubout) that openssl dgst -verify reads. It works inside UPDATE_LOCAL_BASE_PATH.
        String format = "cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s";
        String cmd = String.format(format, shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(pubName), shellQuote(pub8Name));
        MyUtil.execLinuxCmd(cmd);

    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 签名校验
     *
     * @return 是否校验成功
     */
    protected boolean rsaSignVerify() {

        // Points the base path at /tmp/update/<zip name without ".zip">/, the folder
        // downloadFirmware read the ini from; for example fw.zip gives /tmp/update/fw/.
        if (zipName != null)
            UPDATE_LOCAL_BASE_PATH = "/tmp/update/" + zipName.replace(".zip", "") + "/";
        //   EA 签名校验
        if (isEaSig) {
            //  判断是否是本充电桩
            if (!GlobalConfig.modelType.equals(modelType)) {
                // The ini's modelType must equal GlobalConfig.modelType, so a missing key also
                // fails this check.
                logger.debug("The charging pile model does not match the FW");
                return false;
            }
            String cdCmdfmt = "cd %s";
            String cdCmd = String.format(cdCmdfmt, shellQuote(UPDATE_LOCAL_BASE_PATH));

            // Drops the last extension of the signature name, for example fw.bin.p7s becomes
            // fw.bin. A name with no dot makes substring throw, which ends as InstallationFailed
            // in run's task.
            String binFileName = sigName.substring(0, sigName.lastIndexOf("."));
            String pkcs7Fmt = "openssl pkcs7 -inform der -in %s -out %s";
            String createPkcs7 = String.format(pkcs7Fmt, shellQuote(sigName), shellQuote(binFileName + ".pkcs7"));

            String pubKeyCerFmt = "openssl pkcs7 -print_certs -in %s -out %s";
            String createPubKeyCer = String.format(pubKeyCerFmt, shellQuote(binFileName + ".pkcs7"), shellQuote("public_key_" + binFileName + ".cer"));

            String pemFmt = "openssl x509 -in %s -out %s";
            String pem = String.format(pemFmt, shellQuote("public_key_" + binFileName + ".cer"), shellQuote("public_key_" + binFileName + ".pem"));

            String verifyFmt = "openssl verify -verbose -CAfile %s -untrusted  %s %s";
            String verify = String.format(verifyFmt, shellQuote(pubName), shellQuote(caName), shellQuote("public_key_" + binFileName + ".pem"));

            // Converts the DER PKCS#7 signature to PEM, extracts its certificates, rewrites them
            // as a PEM certificate and verifies it with pubName as CA file and caName as
            // intermediate. The steps are chained with &&, so a failure at any step means "pem:
            // OK" never appears.
            String cmd = String.join(" && ", cdCmd, createPkcs7, createPubKeyCer, pem, verify);
            logger.info("cmdV :{}", cmd);

            String result = MyUtil.execLinuxCmd(cmd);
            logger.info("cmdR :{}", result);
            if (result != null && result.contains("pem: OK")) {
                // EA 签名校验
                String verPfmt = "%s && openssl smime -verify -binary -inform PEM -in %s -out /dev/null -content %s -certfile %s -nointern -noverify";
                // Second stage: checks the binary against the detached signature using the
                // extracted certificate. -noverify skips the chain check that the first stage
                // already did.
                String verCmd = String.format(verPfmt, cdCmd, shellQuote(binFileName + ".pkcs7"), shellQuote(binName), shellQuote("public_key_" + binFileName + ".cer"));
                logger.info("verCmd:{}", verCmd);

                String verResult = MyUtil.execLinuxVerCmd(verCmd);
                logger.info("verCmdR:{}", verResult);

                if (verResult.contains("Verification successful")) {
                    // 签名校验通过
                    return true;
                }
            }
        } else {
            // Linux OTA packages are rejected when they reach the non-EA check.
            if (isOtaLinux) {
                return false;
            }
            String binSigFile = sigName + ".bin";
            String cdCmdfmt = "cd %s";
            String cdCmd = String.format(cdCmdfmt, shellQuote(UPDATE_LOCAL_BASE_PATH));

            String sigNameFmt = "cat %s | base64 -d > %s";
            // The signature file is base64 text. It is decoded into sigName + ".bin" for dgst
            // -sha256 -verify against the converted pub8 key.
            String createBinSigCmd = String.format(sigNameFmt, shellQuote(sigName), shellQuote(binSigFile));

            String vfmt = "openssl dgst -sha256 -verify %s -signature %s %s";
            String verifyCmd = String.format(vfmt, shellQuote(pub8Name), shellQuote(binSigFile), shellQuote(binName));

            String cmd = String.join(" && ", cdCmd, createBinSigCmd, verifyCmd);
            //  使用公钥验证固件
            String result = MyUtil.execLinuxCmd(cmd);
            logger.info("result========" + result);
            if (result.contains("Verified OK")) {
                return true;
            } else {
//                如果第一次失败 等待2秒重新验证 一次
                try {
                    // One retry after 2 s. An interrupt here becomes a RuntimeException, which
                    // run's task turns into InstallationFailed.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                result = MyUtil.execLinuxCmd(cmd);
                if (result.contains("Verified OK")) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * 创建 / tmp / update
     */
    protected void createUpdateFolder() {
        // Creates whatever the static base path currently holds, which may be a zip folder left by
        // an earlier verification.
        File file = new File(UPDATE_LOCAL_BASE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 下载固件
     *
     * @return 是否下载成功
     */
    protected boolean downloadFirmware() {

        String location = ((UpdateFirmwareRequest) request).getLocation();
        //  判断是不是zip包
        if (location.endsWith("zip")) {
            //  zip 文件名称
            String zipfn = location.substring(location.lastIndexOf('/') + 1).replace(".zip", "");
            // For a location ending in .../fw.zip, zipfn is fw and the ini is expected in
            // /tmp/update/fw/.
            String updatezipPath = "/tmp/update/" + zipfn + "/";
            //  /tmp/update/文件夹
            File updateZipPath = new File(updatezipPath);
//            判断文件夹是否存在
            if (!updateZipPath.exists()) {
                // 创建文件夹
                updateZipPath.mkdirs();
                logger.info("create zip file=====");
            }

            zipName = location.substring(location.lastIndexOf('/') + 1);

            if (!download(location, "/tmp/update/" + zipName)) {
                logger.info("download zip failed ======");
                return false;
            }
            // The unzip result is only logged. A failed unzip shows up later as missing ini
            // values.
            String format = "cd %s && unzip %s && echo ACK";
            String cmd = String.format(format, shellQuote("/tmp/update/"), shellQuote(zipName));
            String rsps = MyUtil.execLinuxCmd(cmd);
            logger.info("resp===" + rsps);

            String savepname = updatezipPath + FirmwareUpdate.UPDATE_META_FILE;
            logger.info("savename=======" + savepname);

            ConfUtil conf = new ConfUtil();
            conf.load(savepname);

            binName = conf.getValue("bin");
            sigName = conf.getValue("sig");
            String sigType = conf.getValue("sigType");
            String otaType = conf.getValue("otaType");
            ccs2 = conf.getValue("ccs2");
            pubName = conf.getValue("pub");
            isEaSig = "EaSig".equals(sigType);
            logger.info("EaSig=======" + isEaSig);
//            otalinux
            isOtaLinux = "OtaLinux".equals(otaType);
//            4g
            isOta4G = "Ota4G".equals(otaType);
//            WiFi
            isOtaWiFi = "OtaWIFI".equals(otaType);

            // Linux OTA returns before the bin, sig and pub names are required.
            if (isOtaLinux) {
                linuxSwuName = conf.getValue("linuxSwuName");
                return true;
            } else if (isEaSig) {
                caName = conf.getValue("ca");
                modelType = conf.getValue("modelType");
                if (caName.isEmpty()) {
                    return false;
                }
            }
            pub8Name = pubName + "8";

            if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty()) {
                return false;
            }

//            创建 pub8 文件
            String format1 = "cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s";
            String certpub8 = String.format(format1, shellQuote(updatezipPath), shellQuote(pubName), shellQuote(pub8Name));
            MyUtil.execLinuxCmd(certpub8);


//            ota4gFWName
            if (isOta4G) {
                ota4gFWName = conf.getValue("ota4gFWName");
                return true;
            } else if (isOtaWiFi) {
                otaWifiFWName = conf.getValue("otaWifiFWName");
                newWifiVersion = conf.getValue("newWifiVersion");
                return true;
            }
        } else {
            // Without a zip, the location is treated as a directory URL. The ini and each named
            // file are fetched as location + "/" + name into the base path.
            String savepname = UPDATE_LOCAL_BASE_PATH + FirmwareUpdate.UPDATE_META_FILE;
            if (!download(location + "/" + FirmwareUpdate.UPDATE_META_FILE, savepname)) {
                return false;
            }

            ConfUtil conf = new ConfUtil();
            conf.load(savepname);

            binName = conf.getValue("bin");
            sigName = conf.getValue("sig");
            String sigType = conf.getValue("sigType");
            String otaType = conf.getValue("otaType");
            ccs2 = conf.getValue("ccs2");
            pubName = conf.getValue("pub");
            isEaSig = "EaSig".equals(sigType);
            isOtaLinux = "OtaLinux".equals(otaType);
            isOta4G = "Ota4G".equals(otaType);
            isOtaWiFi = "OtaWIFI".equals(otaType);
            if (isOtaLinux) {
                linuxSwuName = conf.getValue("linuxSwuName");
                return true;
            } else if (isEaSig) {
                caName = conf.getValue("ca");
                modelType = conf.getValue("modelType");
                if (caName.isEmpty()) {
                    return false;
                }
                // The CA file is downloaded only for EA signatures.
                savepname = UPDATE_LOCAL_BASE_PATH + caName;
                if (!download(location + "/" + caName, savepname)) {
                    return false;
                }
            }
            pub8Name = pubName + "8";

            if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty()) {
                return false;
            }

            savepname = UPDATE_LOCAL_BASE_PATH + binName;
            if (!download(location + "/" + binName, savepname)) {
                return false;
            }

            savepname = UPDATE_LOCAL_BASE_PATH + sigName;
            if (!download(location + "/" + sigName, savepname)) {
                return false;
            }

            savepname = UPDATE_LOCAL_BASE_PATH + pubName;
            if (!download(location + "/" + pubName, savepname)) {
                return false;
            }

            // Converts the public key just saved in the base path into its pub8 form.
            pub1ToPub8();
//            ota4gFWName
            if (isOta4G) {
                ota4gFWName = conf.getValue("ota4gFWName");
                return true;
            } else if (isOtaWiFi) {
                otaWifiFWName = conf.getValue("otaWifiFWName");
                newWifiVersion = conf.getValue("newWifiVersion");
                return true;
            }
        }

        return true;
    }

    /**
     * 本地安装
     *
     * @return 是否安装成功
     */
    protected boolean localInstall() {
        boolean result = false;
        // The part of binName before its first dot is taken as the folder the archive unpacks to,
        // where install.sh must exist. For example fw.zip gives fw.
        int index = binName.indexOf('.');
        String dir = binName.substring(0, index);
        // The chained echo prints ACK only if unzip, chmod and install.sh all succeed.
        String format = "cd %s && unzip %s && cd %s && chmod a+x install.sh && ./install.sh && echo ACK";
        String cmd = String.format(format, shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(binName), shellQuote(dir));
        String rsps = MyUtil.execLinuxCmd(cmd);
        logger.info("resp===" + rsps);
        if (rsps.contains("ACK")) {
            result = true;
        }
        logger.info("ota   css ???===" + ccs2.equals("re"));
        logger.info("ota   css2 ???===" + ccs2);

//        需要上传css2模块文件
        if (ccs2.equals("re")) {
            // HeartTime is refreshed around the long blocking steps of this branch.
            ykcClient.HeartTime = System.currentTimeMillis();
            ykcClient.sendOpenCCSTool();
            //打开设备控制元电源  CCS2 1，0
            String cmd1 = String.format(CommandUtil.switchNetGpio, 1, 100);
            MyUtil.execLinuxCmd(cmd1);
            //  等待一段时间
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            MyUtil.execLinuxCmd("ifconfig eth1 down;ifconfig eth1 up");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            MyUtil.execLinuxCmd("ip route flush cache");
            boolean isReachable = false ;

            try {
                InetAddress address = InetAddress.getByName("203.0.113.10");
                try {
                    // Waits up to 30 s for the module to answer before uploading.
                    isReachable = address.isReachable(30000);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }

            // If the module never answers, its power is switched back and the update folder is
            // deleted before returning false.
            if (!isReachable) {
                logger.info("CCS2 net error");
                cmd1 = String.format(CommandUtil.switchNetGpio, 0, 100);
                MyUtil.execLinuxCmd(cmd1);
                // 删除目录
                MyUtil.execLinuxCmd("rm -rf " + shellQuote(UPDATE_LOCAL_BASE_PATH));
                return false;
            }


            // curl's stderr goes to error.log, so rsps holds only the response body. An empty body
            // gets one retry after 5 s.
            format = "curl --interface eth1 -X POST -F  %s -m 240  http://203.0.113.10:28977/upload 2> /usr/local/ocpp/error.log";
            cmd = String.format(format,
                    shellQuote("uploadfile=@" + UPDATE_LOCAL_BASE_PATH + binName));
            rsps = MyUtil.execLinuxCmd(cmd);
            logger.info("uploadResult count 1 = {}",rsps);

            //  上传操作
            if (rsps == null || rsps.isEmpty()){
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                rsps = MyUtil.execLinuxCmd(cmd);
                logger.info("uploadResult count 2 = {}",rsps);
            }

//            判断上传结果
            if (rsps != null && rsps.contains("200-OK")) {
                //  成功
                result = true;
            } else {
                result = false;
            }
            //关闭设备控制元电源 CCS2 0，0
            cmd1 = String.format(CommandUtil.switchNetGpio, 0, 100);
            MyUtil.execLinuxCmd(cmd1);
            MyUtil.execLinuxCmd("ifconfig eth1 down;ifconfig eth1 up");
            ykcClient.HeartTime = System.currentTimeMillis();
//  等待一下
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ykcClient.HeartTime = System.currentTimeMillis();
        }
//        删除目录
        MyUtil.execLinuxCmd("rm -rf " + shellQuote(UPDATE_LOCAL_BASE_PATH));

        return result;
    }

    @Override
    public void run() {

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // A missing retrieve date becomes now. The computed delay is then zero or slightly
        // negative, and the scheduler runs a negative delay at once.
        if (((UpdateFirmwareRequest) request).getRetrieveDate() == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            ((UpdateFirmwareRequest) request).setRetrieveDate(calendar);
        }
        String RetrieveDate = MyUtil.TCalendar2YYYYTMMTDDHHMMSS(((UpdateFirmwareRequest) request).getRetrieveDate());
        String retrieveDate = "retrieveDate:" + RetrieveDate;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Requires TCalendar2YYYYTMMTDDHHMMSS to return the "yyyy-MM-dd HH:mm:ss" form; otherwise
        // parse throws out of run.
        LocalDateTime TargetDateTime = LocalDateTime.parse(RetrieveDate, formatter);
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        long delay = ChronoUnit.MILLIS.between(now, TargetDateTime);

        this.createUpdateFolder();

        // Defaults are 3 retries and a 30 s interval when the request omits them.
        int updateRetries = ((UpdateFirmwareRequest) request).getRetries() == null
                ? 3
                : ((UpdateFirmwareRequest) request).getRetries().intValue();
        String updatereties = "updateRetries:" + updateRetries;
        int updateInterval = ((UpdateFirmwareRequest) request).getRetryInterval() == null
                ? 30
                : ((UpdateFirmwareRequest) request).getRetryInterval().intValue();
        String updateIntervel = "updateIntervel:" + updateInterval;
        String updatreLocation = ((UpdateFirmwareRequest) request).getLocation();
        String updatelocation = "updateLocation:" + updatreLocation;

//        通过本地文件是否有值判断是否开启重新升级
        String cmd1 = String.format("cat /media/usr/local/ocpp//db/update");
        String rsps1 = MyUtil.execLinuxCmd(cmd1);
        // The settings are recorded only when the state file has no updateLocation entry, so an
        // existing record is kept.
        if (!rsps1.contains("updateLocation")) {
            cmd1 = String.format(CommandUtil.setUpdateUnchanged, shellQuote(updatelocation)) + ";" +
                    String.format(CommandUtil.setUpdateUnchanged, updatereties) + ";" +
                    String.format(CommandUtil.setUpdateUnchanged, updateIntervel) + ";" +
                    String.format(CommandUtil.setUpdateUnchanged, retrieveDate);
            MyUtil.execLinuxCmd(cmd1);
            MyUtil.execLinuxCmd("echo startStatus:1 >>/media/usr/local/ocpp/db/update;sync");
        }

        Runnable task = () -> {
            try {

                Thread.sleep(5000);

                int retry = ((UpdateFirmwareRequest) request).getRetries() == null
                        ? 3
                        : ((UpdateFirmwareRequest) request).getRetries().intValue();
                sendFirmwareDownloadStatus(FirmwareStatus.Downloading);

                String cmd = String.format("cat /media/usr/local/ocpp//db/update");
                String rsps = MyUtil.execLinuxCmd(cmd);
                if (!rsps.contains("updateStatus")) {
                    MyUtil.execLinuxCmd("echo updateStatus:2 >>/media/usr/local/ocpp/db/update;sync");
                }

                // The loop runs retries + 1 times; with 3 it tests 3, 2, 1 and 0, giving four
                // attempts. On the last failure retry is -1, so DownloadFailed is sent, and
                // setUpdateChanged always receives the remaining count.
                while (retry-- >= 0) {
                    if (!this.downloadFirmware()) {
                        if (retry < 0) {
                            sendFirmwareDownloadStatus(FirmwareStatus.DownloadFailed);
                        }
                        //        进行配置更改
                        String changeCmd = String.format(CommandUtil.setUpdateChanged,
                                "updateRetries:", "updateRetries:", retry);
                        MyUtil.execLinuxCmd(changeCmd);
                        try {
                            // The product is an int. An interval above 2147483 s overflows to a
                            // negative value, which sleep rejects, ending the task through the
                            // catch below. An interrupt is ignored.
                            sleep(updateInterval * 1000);
                        } catch (InterruptedException e) {
                        }

                        continue;
                    }

                    sendFirmwareDownloadStatus(FirmwareStatus.Downloaded);

                    if (this.isOtaLinux) {
                        String location = ((UpdateFirmwareRequest) request).getLocation();
                        if (!(location.startsWith("ftp://") || location.startsWith("ftps://"))) {
                            // 停止
                            sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                            return;
                        }
                        if (!location.endsWith("/"))
                            location += "/";
                        location += this.linuxSwuName;
                        String format = CommandUtil.ftpFileExist;
                        String cmd2 = String.format(format, location);
                        String exist = MyUtil.execLinuxCmd(cmd2);
                        if (exist == null || !exist.startsWith("Last-Modified:")) {
                            // 停止
                            sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                            return;
                        }

                        format = CommandUtil.linuxOta;
                        String cmd3 = String.format(format, location);
                        sendFirmwareDownloadStatus(FirmwareStatus.Installing);
                        MyUtil.execLinuxCmd(cmd3);
                        return;
                    } else if (this.rsaSignVerify()) {

                        // In no6511Test mode an unavailable status is sent and then Installing and
                        // Installed 5 s apart; otherwise the result is handed to
                        // ykcClient.sendUpdateFirmware.
                        if (this.localInstall()) {
                            Thread.sleep(5000);

                            if (GlobalConfig.no6511Test){
                                ykcClient.chargePoint.sendStatusNotificationRequestUnavailableForTest();
                                sendFirmwareDownloadStatus(FirmwareStatus.Installing);
                                Thread.sleep(5000);
                                sendFirmwareDownloadStatus(FirmwareStatus.Installed);
                            }else {
                                ykcClient.sendUpdateFirmware();
                            }



                        } else {
                            logger.info("Insatll error");
                            sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                        }
                    } else {

                        logger.info("Verified error");
                        sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                    }
                    // Every path after a successful download leaves the loop here, so a failed
                    // verification or install is never retried.
                    break;
                }

                //   没有 6511 的 测试

                if (GlobalConfig.no6511Test){

                    //                            启动云信令
                    ykcClient.chargePoint.sendBootNotificationForTest();
                    //                        发送测试信令
                    ykcClient.chargePoint.sendStatusNotificationRequestAvilableForTest();

                }

            } catch (Exception e) {
                // Any exception, even during the download stage, is reported as
                // InstallationFailed.
                logger.error("", e);
                sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
            }
        };

        // 任务延迟到 retrieveDate 后开始执行
        scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
        // shutdown does not cancel the scheduled task, because delayed tasks still run after
        // shutdown by default. This thread's run returns right away.
        scheduler.shutdown();
    }

    /**
     * A standalone reachability probe with a 50 s timeout that prints true or false.
     */
    public static void main(String[] args) throws IOException {

        InetAddress address = InetAddress.getByName("203.0.113.10");

        System.out.println(address.isReachable(50000));
    }

}
