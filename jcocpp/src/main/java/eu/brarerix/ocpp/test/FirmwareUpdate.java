/*
 * Carries out one firmware update request: run() records the request in an update file under
 * /media/usr/local/ocpp/db, then schedules a task for the retrieve date that downloads the
 * package, checks its signature with openssl and installs it, reporting each stage as a firmware
 * status notification. Downloading either unpacks an archive (zipMethod) or fetches loose files
 * listed in ocpp-update.ini (downloadFirmware). Both paths fill the name and flag fields that
 * rsaSignVerify and localInstall then read, so the three must run in that order. The static
 * UPDATE_LOCAL_BASE_PATH is shared by all instances, and rsaSignVerify may redirect it.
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
     * Mutable and static: rsaSignVerify points it at /tmp/update/<fileName>/ after an archive
     * download, and every later use in this process, including other instances, sees that folder.
     */
    public static String UPDATE_LOCAL_BASE_PATH = "/tmp/update/";
    public final static String UPDATE_META_FILE = "ocpp-update.ini";
    /**
     * Expected to be an UpdateFirmwareRequest; every read of it in this class casts to that type.
     */
    protected Request request;

    protected YKCClient ykcClient;

    protected String binName;//软件名


    protected String sigName;//签名

    protected String zipName;//zip名

    protected String ccs2;//ccs2


    protected String pubName;//公钥名字

    protected String pub8Name;//由pub1格式公钥转换生成的pub8公钥文件名

    /**
     * Read from the meta file only for EaSig packages; a blank value fails the download, and
     * rsaSignVerify passes the file to openssl verify as -untrusted.
     */
    protected String caName;

    /**
     * Archive name without its extension, e.g. "fw_1" for ".../fw_1.zip"; the archive is expected
     * to unpack into /tmp/update/fw_1/.
     */
    protected String fileName;

    /**
     * Meta-file model of an EaSig package; verification fails unless it equals
     * GlobalConfig.modelType.
     */
    protected String modelType;

    //升级重试次数和间隔
    protected int retries;

    protected int retryInterval;

    /**
     * Set from the meta file: sigType "EaSig", or otaType "OtaLinux", "Ota4G" or "OtaWIFI". The
     * comparisons are case-sensitive and each flag is false when its key is missing.
     */
    protected boolean isEaSig = false;

    protected boolean isOtaLinux = false;

    protected boolean isOta4G = false;

    protected boolean isOtaWiFi = false;

    protected String newWifiVersion;


    protected String linuxSwuName;

    protected String ota4gFWName;

    protected String otaWifiFWName;

    private static final Logger logger = LoggerFactory.getLogger(FirmwareUpdate.class);

    /**
     * Does no work; run() starts the update when the thread is started.
     */
    public FirmwareUpdate(Request request, YKCClient ykcClient) {
        this.request = request;
        this.ykcClient = ykcClient;
    }


    /**
     * Wraps a value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen), so the shell takes the value literally: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Failures are logged and swallowed, so a notification that cannot be sent never stops the
     * update flow.
     */
    protected void sendFirmwareDownloadStatus(FirmwareStatus status) {
        try {
            ykcClient.chargePoint.sendFirmwareStatusNotificationRequest(status);
        } catch (Exception e) {
            logger.error("sendFirmwareDownloadStatus", e);
        }
    }





    /**
     * Returns true only when curl reported success (the trailing ACK) and the target file exists
     * afterwards. Any exception yields false, and callers give up on the current attempt.
     */
    protected boolean download(String url, String saveName) {
        try {
            File file = new File(saveName);
            // A file left by an earlier attempt is removed first, so an existing file afterwards
            // comes from this transfer.
            if (file.exists()) {
                file.delete();
            }

            // Both strings end up inside single quotes in the command, so a quote in them becomes
            // %27.
            saveName = saveName.replace("'", "%27");

            url = url.replace("'", "%27");

            String resp = "";
            try {
                // --fail makes curl exit non-zero on an HTTP error status, so "&& echo ACK" prints
                // ACK only after a successful transfer. The connect step is capped at 10 s and the
                // whole transfer at 300 s.
                String cmd = String.format("curl --fail --connect-timeout 10 -m 300 --disable-epsv -C - -o '%s' '%s'&& echo ACK", saveName, url);
                resp = MyUtil.execLinuxCmdA(cmd, 20, "ACK");
                logger.info("resp===" + resp);
            } catch (Exception e) {
                logger.info("dowload erro =====" + e.getMessage());
            }
            if (file.exists() && resp.contains("ACK")) {
                return true;
            } else {
                return false;
            }
        }catch (Exception e){
            logger.error("download", e);
            return false;
        }
    }

    /**
     * Rewrites the PKCS#1 RSA public key (-RSAPublicKey_in) as a SubjectPublicKeyInfo PEM
     * (-pubout), the form openssl dgst -verify reads. It runs in the base folder and is used by
     * the loose-file download; zipMethod does the same conversion in the unpack folder.
     */
    private void pub1ToPub8() {
        String createPub8Cmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s", shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(pubName), shellQuote(pub8Name));
        MyUtil.execLinuxCmd(createPub8Cmd);
    }


    /**
     * Three cases. EaSig checks the model, the certificate chain and a detached PKCS#7 signature.
     * OtaLinux always fails here, but run() handles that type before calling this. Any other type
     * checks a base64 SHA-256 signature with the pub8 key.
     */
    protected boolean rsaSignVerify() {
        //签名验证 成功返回ture,失败返回false;
        if (zipName!=null){
            // Unpacked files live in /tmp/update/<fileName>/, so after an archive download the
            // shared base path is moved there. localInstall then unzips and deletes in that
            // folder.
            UPDATE_LOCAL_BASE_PATH = "/tmp/update/"+fileName+"/";
        }
        if(isEaSig){
            //充电桩型号与固件型号不匹配则不升级
            if(!GlobalConfig.modelType.equals(modelType)){
                logger.debug("The charging pile model does not match the FW");
                return false;
            }
            //验证.
            String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
            // Strips the last extension of the signature name, e.g. "fw.p7s" gives "fw", and the
            // steps below create fw.pkcs7, public_key_fw.cer and public_key_fw.pem. A name with no
            // dot makes substring throw, which run() reports as InstallationFailed.
            String binFileName=sigName.substring(0,sigName.lastIndexOf("."));
            String createPkcs7 = String.format("openssl pkcs7 -inform der -in %s -out %s",shellQuote(sigName),shellQuote(binFileName + ".pkcs7"));

            String  createPubKeyCer= String.format("openssl pkcs7 -print_certs -in %s -out %s",shellQuote(binFileName + ".pkcs7"),shellQuote("public_key_" + binFileName + ".cer"));

            String createPubKeyPem = String.format("openssl x509 -in %s -out %s",shellQuote("public_key_" + binFileName + ".cer"),shellQuote("public_key_" + binFileName + ".pem"));

            String verify = String.format("openssl verify -verbose -CAfile %s -untrusted  %s %s",shellQuote(pubName),shellQuote(caName),shellQuote("public_key_" + binFileName + ".pem"));

            String cmd = String.join(" && ", cdCmd,createPkcs7,createPubKeyCer,createPubKeyPem,verify);
            logger.info("cmdV :{}",cmd);
            String result = MyUtil.execLinuxCmd(cmd);
            logger.info("cmdR :{}",result);
            if (result != null && result.contains("pem: OK")) {
                //验证升级包与签名文件是否匹配
                String verifyCmd = String.format("%s && openssl smime -verify -binary -inform PEM -in %s -out /dev/null -content %s -certfile %s -nointern -noverify",cdCmd,shellQuote(binFileName + ".pkcs7"),shellQuote(binName),shellQuote("public_key_" + binFileName + ".cer"));
                logger.info("verCmd:{}",verifyCmd);
                String verResult = MyUtil.execLinuxVerCmd(verifyCmd);
                logger.info("verCmdR:{}",verResult);
                if(verResult.contains("Verification successful")){
                    return true;
                }


            }
            return false;


        }else if (isOtaLinux) {
            //linux ota 不在此处验证签名，直接返回失败。
            return false;
        } else {
            //base64签名解码后用pub8公钥做sha256验签
            String binSigFile = sigName + ".bin";
            String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
            // The signature file holds base64 text; it is decoded to raw bytes because openssl
            // dgst -signature expects binary.
            String createBinSigCmd = String.format("cat %s | base64 -d > %s", shellQuote(sigName), shellQuote(binSigFile));
            String verifyCmd = String.format("openssl dgst -sha256 -verify %s -signature %s %s", shellQuote(pub8Name), shellQuote(binSigFile), shellQuote(binName));
            String cmd = String.join(" && ", cdCmd, createBinSigCmd, verifyCmd);
            String result = MyUtil.execLinuxCmd(cmd);
            logger.info("result========" + result);
            if (result.contains("Verified OK")) {
                return true;
            }
            // The same command is run once more after 2 s; only "Verified OK" in the output counts
            // as success.
            try {//失败后再试1次
                sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            result = MyUtil.execLinuxCmd(cmd);

            if (result.contains("Verified OK")) {
                return true;
            } else {
                return false;
            }
        }
    }


    //创建存储目录
    protected void createUpdateFolder() {
        // Uses the base path as it is now, which is /tmp/update/ unless rsaSignVerify has already
        // redirected it.
        File updateBasePath = new File(UPDATE_LOCAL_BASE_PATH);
        if (!updateBasePath.exists()) {
            updateBasePath.mkdirs();
        }
    }


    //解压缩文件夹
    protected boolean zipMethod(String fileName,String location){
        // The archive is saved in /tmp/update/ and expected to unpack into this folder, which must
        // contain ocpp-update.ini.
        String unzipDir = "/tmp/update/"+fileName+"/";
        File updateZipPath = new File(unzipDir);
        if (!updateZipPath.exists()){
            updateZipPath.mkdirs();
            logger.info("create zip file=====");
        }
        // The last URL path segment names the saved archive, e.g. ".../fw_1.tar.gz" gives
        // "fw_1.tar.gz".
        zipName = location.substring(location.lastIndexOf('/')+1);
        String saveName = "/tmp/update/"+zipName;
        if (!download(location, saveName)) {
            logger.info("download zip failed ======");
            return false;
        }
        // Names ending in tar.gz go through tar; every other name, ".bin" included, goes through
        // unzip -o, which overwrites without asking. The output is only logged; success is not
        // checked.
        String cmd = String.format("cd %s && %s %s && echo ACK","/tmp/update/",zipName.endsWith("tar.gz") ? "tar -xzf" : "unzip -o",shellQuote(zipName));
        String resp = MyUtil.execLinuxCmd(cmd);
        logger.info("resp==="+resp);
        saveName = unzipDir+ UPDATE_META_FILE;
        logger.info("savename======="+saveName);
        ConfUtil confUtil = new ConfUtil();
        confUtil.load(saveName);
        //此处对线上的各信息做判定，找到就完事。
        binName = confUtil.getValue("bin");
        sigName = confUtil.getValue("sig");
        String sigType = confUtil.getValue("sigType");
        String otaType = confUtil.getValue("otaType");
        ccs2 = confUtil.getValue("ccs2");
        pubName = confUtil.getValue("pub");
        isEaSig = "EaSig".equals(sigType);
        logger.info("EaSig======="+isEaSig);
        isOtaLinux = "OtaLinux".equals(otaType);
        isOta4G = "Ota4G".equals(otaType);
        isOtaWiFi = "OtaWIFI".equals(otaType);

        // OtaLinux needs only the swu file name; the key and signature checks below are skipped.
        if (isOtaLinux){
            //usr ota
            linuxSwuName = confUtil.getValue("linuxSwuName");
            return true;
        }
        if (isEaSig){
            //ea ota
            caName = confUtil.getValue("ca");
            modelType = confUtil.getValue("modelType");
            if (caName.isEmpty()){
                return false;
            }

        }
        // The converted key name is the key name plus "8", e.g. "key.pub" gives "key.pub8".
        pub8Name = pubName + "8";
        if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty() ) {
            return false;
        }
        //在解压目录中生成pub8公钥
        String createPub8Cmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s", shellQuote(unzipDir), shellQuote(pubName), shellQuote(pub8Name));
        MyUtil.execLinuxCmd(createPub8Cmd);

        // The 4G and WiFi types store their extra names; every type that gets this far returns
        // true.
        if (isOta4G){
            ota4gFWName = confUtil.getValue("ota4gFWName");
            return true;
        }
        if (isOtaWiFi){
            otaWifiFWName = confUtil.getValue("otaWifiFWName");
            newWifiVersion = confUtil.getValue("newWifiVersion");
            return true;
        }
        return true;
    }


    //下载当前固件过程
    protected boolean downloadFirmware() {
        //先下载描述文件
        String saveName = null;
        String location = ((UpdateFirmwareRequest) request).getLocation();
        if (location.endsWith("zip")) {
            //上来先解压zip.
            fileName = location.substring(location.lastIndexOf('/')+1).replace(".zip","");
            if (!zipMethod(fileName,location)) {
                return false;
            }
        }else if (location.endsWith("tar.gz")){
            //上来先解压tar.gz
            fileName = location.substring(location.lastIndexOf('/')+1).replace(".tar.gz","");
            if (!zipMethod(fileName,location)){
                return false;
            }
        }else if(location.endsWith("bin")){
            fileName = location.substring(location.lastIndexOf('/')+1).replace(".bin","");
            if (!zipMethod(fileName,location)){
                return false;
            }
        }
            else{
            // Folder mode: the meta file, the CA file (EaSig only), the binary, the signature and
            // the key are each downloaded into the base path, and the first failure returns false
            // so run() can retry the whole download.
            saveName = UPDATE_LOCAL_BASE_PATH + UPDATE_META_FILE;
            if (!download(location + "/" + UPDATE_META_FILE, saveName)) {
                return false;
            }
            ConfUtil confUtil = new ConfUtil();
            confUtil.load(saveName);
            //此处对线上的各信息做判定，找到就完事。
            binName = confUtil.getValue("bin");
            sigName = confUtil.getValue("sig");
            String sigType = confUtil.getValue("sigType");
            String otaType = confUtil.getValue("otaType");
            ccs2 = confUtil.getValue("ccs2");
            pubName = confUtil.getValue("pub");
            isEaSig = "EaSig".equals(sigType);
            isOtaLinux = "OtaLinux".equals(otaType);
            isOta4G = "Ota4G".equals(otaType);
            isOtaWiFi = "OtaWIFI".equals(otaType);

            if (isOtaLinux) {
                //usr ota
                linuxSwuName = confUtil.getValue("linuxSwuName");
                return true;
            }
            //判定siginType...
            if (isEaSig) {
                //ea ota
                caName = confUtil.getValue("ca");
                modelType = confUtil.getValue("modelType");
                if (caName.isEmpty()) {
                    return false;
                }

                saveName = UPDATE_LOCAL_BASE_PATH + caName;
                if (!download(location + "/" + caName, saveName)) {
                    return false;
                }

            }
            pub8Name = pubName + "8";


            if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty()) {
                return false;
            }
            saveName = UPDATE_LOCAL_BASE_PATH + binName;
            if (!download(location + "/" + binName, saveName)) {
                return false;
            }

            saveName = UPDATE_LOCAL_BASE_PATH + sigName;
            if (!download(location + "/" + sigName, saveName)) {
                return false;
            }

            saveName = UPDATE_LOCAL_BASE_PATH + pubName;
            if (!download(location + "/" + pubName, saveName)) {
                return false;
            }

            // Only runs once all three files are present, because the conversion reads pubName
            // from the base path.
            pub1ToPub8();

            if (isOta4G){
                ota4gFWName = confUtil.getValue("ota4gFWName");
                return true;
            }
            if (isOtaWiFi){
                otaWifiFWName = confUtil.getValue("otaWifiFWName");
                newWifiVersion = confUtil.getValue("newWifiVersion");
                return true;
            }


        }

        return true;
    }

    /**
     * Unzips binName in the base path and runs install.sh from the unpacked folder; ACK marks
     * success. When ccs2 is "re", the package is also posted to the CCS2 module, and the upload
     * result replaces the install result. The base path is deleted on every path that returns
     * normally.
     */
    protected boolean localInstall() {
        boolean result = false;

        // Folder name is binName up to its first dot, e.g. "pkg_v2.zip" gives "pkg_v2"; a name
        // with no dot makes substring throw.
        String binDir = binName.substring(0, binName.indexOf('.'));

        String cmd = String.format("cd %s && unzip -o %s && cd %s && chmod a+x install.sh && ./install.sh && echo ACK", shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(binName), shellQuote(binDir));
        String resp = MyUtil.execLinuxCmd(cmd);
        logger.info("resp===" + resp);
        if (resp.contains("ACK"))
            result = true;
        logger.info("ota   css ???===" + ccs2.equals("re"));

        logger.info("ota   css2 ???===" + ccs2 );
        if (ccs2.equals("re")) {
            ykcClient.HeartTime = System.currentTimeMillis();
            ykcClient.sendOpenCCSTool();

            // When CrvCode is not 1, the switchNetGpio command is run with 1 before the upload and
            // with 0 afterwards. Between them come a 10 s wait, an eth1 restart and a route-cache
            // flush before the reachability test.
            if (GlobalConfig.CrvCode != 1) {
                String switchCmd1 = String.format(CommandUtil.switchNetGpio, 1, 100);
                MyUtil.execLinuxCmd( switchCmd1);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                MyUtil.execLinuxCmd( "ifconfig eth1 down;ifconfig eth1 up");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                MyUtil.execLinuxCmd( "ip route flush cache");

            }

            boolean isReachable = false;
            try {
                InetAddress byName = InetAddress.getByName(GlobalConfig.ccs2Ip);
                try {
                    // Waits up to 30 s. Lookup and I/O errors are rethrown unchecked and end in
                    // run()'s catch as InstallationFailed.
                    isReachable = byName.isReachable(30000);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            // An unreachable module ends the install as failed, after the GPIO is switched back
            // and the files are deleted.
            if (!isReachable) {
                logger.info("CCS2 net error");
                if (GlobalConfig.CrvCode != 1) {
                    String switchCmd1 = String.format(CommandUtil.switchNetGpio, 0, 100);
                    MyUtil.execLinuxCmd( switchCmd1);
                }
                MyUtil.execLinuxCmd( "rm -rf " + shellQuote(UPDATE_LOCAL_BASE_PATH));
                return false;
            }

            //通过eth1把升级包上传到ccs
            String uploadCmd = String.format("curl --interface eth1 -X POST -F  %s -m 240  http://%s:28977/upload 2> /usr/local/ocpp/error.log", shellQuote("uploadfile=@" + UPDATE_LOCAL_BASE_PATH + binName), GlobalConfig.ccs2Ip);

            String uploadResult = MyUtil.execLinuxCmd(uploadCmd);
            logger.info("uploadResult count 1 = {}", uploadResult);
            // An empty reply gets one more try after 5 s; only a reply containing "200-OK" counts
            // as success.
            if (uploadResult == null || uploadResult.isEmpty()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                uploadResult = MyUtil.execLinuxCmd(uploadCmd);
                logger.info("uploadResult count 2 = {}", uploadResult);
            }
            if (uploadResult != null && uploadResult.contains("200-OK")) {
                result = true;
            } else {
                result = false;
            }
            if (GlobalConfig.CrvCode != 1) {
                String switchCmd = String.format(CommandUtil.switchNetGpio, 0, 100);
                MyUtil.execLinuxCmd( switchCmd);
                MyUtil.execLinuxCmd("ifconfig eth1 down;ifconfig eth1 up");
            }
            ykcClient.HeartTime = System.currentTimeMillis();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ykcClient.HeartTime = System.currentTimeMillis();

        }

        //上传后删除文件

        String rmCmd = "rm -rf " + shellQuote(UPDATE_LOCAL_BASE_PATH);
        MyUtil.execLinuxCmd(rmCmd);

        return result;
    }



    public static String filterLocation(String location) {
        if (location == null || location.isEmpty()) {
            return "";  // Return an empty string if the input is null or empty
        }

        // List of allowed protocols
        String[] allowedProtocols = {"ftp", "ftps", "http", "https"};

        // Check if the location starts with any of the allowed protocols
        for (String protocol : allowedProtocols) {
            if (location.startsWith(protocol + "://")) {
                return location;  // Return the location if it matches any allowed protocol
            }
        }

        // If no match, return an empty string
        return "";
    }


    @Override
    public void run() {

        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        // With no retrieve date in the request, now is used and stored back into the request.
        if (((UpdateFirmwareRequest) request).getRetrieveDate() == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            ((UpdateFirmwareRequest) request).setRetrieveDate(MyUtil.toZdt(calendar));
        }

        // The text is parsed with the pattern below, so the helper's output must match "yyyy-MM-dd
        // HH:mm:ss", or parse throws before anything is scheduled.
        String RetrieveDate = MyUtil.TCalendar2YYYYTMMTDDHHMMSS(((UpdateFirmwareRequest) request).getRetrieveDate());
        String retrieveDate = "retrieveDate:" + RetrieveDate;

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime TargetDateTime = LocalDateTime.parse(RetrieveDate, formatter);
        // A retrieve time of 10:05:00 seen at 10:00:00 gives 300000 ms. A past time gives a
        // negative delay, which ScheduledExecutorService runs right away.
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());

        // 计算当前时间和目标时间之间的毫秒差
        long delay = ChronoUnit.MILLIS.between(now, TargetDateTime);

        //创建存储目录
        createUpdateFolder();


        // Missing values default to 3 retries and 30 s.
        int updateRetries =((UpdateFirmwareRequest) request).getRetries()==null?3:((UpdateFirmwareRequest) request).getRetries();
        String updatereties = "updateRetries:" +updateRetries;


        int retryInterval =((UpdateFirmwareRequest) request).getRetryInterval()==null?30:((UpdateFirmwareRequest) request).getRetryInterval();
        String updateIntervel = "updateIntervel:" +retryInterval;

        String location = ((UpdateFirmwareRequest) request).getLocation();
        location = filterLocation(location);


        String updatelocation = "updateLocation:" + location;

        //如果链接不是空，就是使用有效的下载链接。
        if (!location.isEmpty()) {
            //检查本地文件有没有
            String checkCmd = String.format("cat /media/usr/local/ocpp//db/update");
            String resp1 = MyUtil.execLinuxCmd(checkCmd);
            if (!resp1.contains("updateLocation")) {
                //把下载地址和ota相关信息记录下来
                String setCmd = String.format("%s;%s;%s;%s", String.format(CommandUtil.setUpdateUnchanged, shellQuote(updatelocation)), String.format(CommandUtil.setUpdateUnchanged, updatereties), String.format(CommandUtil.setUpdateUnchanged, updateIntervel), String.format(CommandUtil.setUpdateUnchanged, retrieveDate));
                MyUtil.execLinuxCmd(setCmd);
                //记录ota下载进行中。
                String statusCmd = "echo startStatus:1 >>/media/usr/local/ocpp/db/update;sync";
                MyUtil.execLinuxCmd(statusCmd);
            }
        }else{
            //报文不对 直接返回 下载失败。
            logger.info("location is wrong");
            sendFirmwareDownloadStatus(FirmwareStatus.DownloadFailed);
            return ;
        }

        //到retrieveDate后开始下载和安装
        executor.schedule(()-> {
             try {
                    sleep(5000);
                    int retries = ((UpdateFirmwareRequest) request).getRetries()==null?3:((UpdateFirmwareRequest) request).getRetries();
                    sendFirmwareDownloadStatus(FirmwareStatus.Downloading);

                    String checkCmd = String.format("cat /media/usr/local/ocpp//db/update");
                    String resp1 = MyUtil.execLinuxCmd(checkCmd);
                    if(!resp1.contains("updateStatus")){
                        String statusCmd = "echo updateStatus:1 >>/media/usr/local/ocpp/db/update;sync";
                        MyUtil.execLinuxCmd(statusCmd);
                    }
                    // Post-decrement runs the body retries + 1 times: with 3, attempts see 2, 1, 0
                    // and -1 after the decrement. Only the last failure, at -1, reports
                    // DownloadFailed. A sleep still follows it before the loop ends.
                    while (retries-- >= 0){
                        if (!downloadFirmware()) {
                            //判定下载失败以及完了。
                            if (retries < 0) {
                                sendFirmwareDownloadStatus(FirmwareStatus.DownloadFailed);
                            }
                            //记录一下重试次数。
                            String setCmd1 = String.format(CommandUtil.setUpdateChanged, "updateRetries:", "updateRetries:",retries);

                            MyUtil.execLinuxCmd(setCmd1);
                            try {
                                // Seconds to milliseconds: 30 gives 30000. An interrupt skips the
                                // rest of the wait and goes straight to the next attempt.
                                sleep(retryInterval*1000);
                            }catch(InterruptedException e){
                                continue;
                            }


                        } else {
                            // After a successful download the loop always ends: a failed verify or
                            // install is reported and not retried.
                            sendFirmwareDownloadStatus(FirmwareStatus.Downloaded);
                            //linux ota安装包来源为url
                            if (isOtaLinux){
                                //因为从下载转到安装了。这里改个记录。
                                String startStatusCmd = "echo startStatus:2 >>/media/usr/local/ocpp/db/update;sync";
                                MyUtil.execLinuxCmd(startStatusCmd);
                                String fileLocation = ((UpdateFirmwareRequest) request).getLocation();
                                if  (!fileLocation.startsWith("ftp://")&&!fileLocation.startsWith("ftps://")){
                                    logger.info("LinuxOTA need ftp or ftps");
                                    sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                                    return ;
                                }
                                if (!fileLocation.endsWith("/")){
                                    fileLocation+="/";
                                }
                                fileLocation+=linuxSwuName;
                                //检查ftp文件是否存在
                                String ftpCmd = String.format(CommandUtil.ftpFileExist,fileLocation);

                                String msg = MyUtil.execLinuxCmd(ftpCmd);

                                // The file counts as present only if the check output starts with
                                // "Last-Modified:". Either way this branch returns, so the
                                // test-mode notifications below are skipped.
                                if(msg!=null&&msg.startsWith("Last-Modified:")){//文件存在，执行本机ota升级
                                    String otaCmd = String.format(CommandUtil.linuxOta,fileLocation);
                                    //执行安装
                                    sendFirmwareDownloadStatus(FirmwareStatus.Installing);
                                    MyUtil.execLinuxCmd(otaCmd);

                                }else{
                                    logger.info("file does not exist");
                                    sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                                }
                                return ;
                            }



                            // Verification must pass before anything is installed. With no6511Test
                            // set, the install is followed by a test sequence that reports
                            // Installing and then Installed 5 s later, in place of
                            // sendUpdateFirmware.
                            if (rsaSignVerify()) {
                                if (localInstall()) {
                                    Thread.sleep(5000);
                                    if(!GlobalConfig.no6511Test){
                                        ykcClient.sendUpdateFirmware();
                                    }else{
                                        ykcClient.chargePoint.sendStatusNotificationRequestUnavailableForTest();
                                        sendFirmwareDownloadStatus(FirmwareStatus.Installing);

                                        Thread.sleep(5000);
                                        sendFirmwareDownloadStatus(FirmwareStatus.Installed);
                                    }


                                } else {
                                   logger.info("Insatll error");
                                   sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                                }
                            } else {
                                logger.info("Verified error");
                                sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                            }



                           break;
                        }
                    }


                    // Test mode sends these after every finished loop, whether the update worked
                    // or not.
                    if (GlobalConfig.no6511Test) {
                        this.ykcClient.chargePoint.sendBootNotificationForTest();
                        this.ykcClient.chargePoint.sendStatusNotificationRequestAvilableForTest();
                    }

                    return;
                }catch (Exception e){
                    logger.error("",e);
                    sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                }
            }, delay, TimeUnit.MILLISECONDS);
        // By default already scheduled delayed tasks still run after shutdown, so the update task
        // fires at its time while the executor takes no new work and its thread ends afterwards.
        executor.shutdown();





    }

    /**
     * Prints whether ccs2Ip answers within 50 s. Loading GlobalConfig for the address runs its
     * static setup first.
     */
    public static void main(String[] args) throws IOException {
        InetAddress byName = InetAddress.getByName(GlobalConfig.ccs2Ip);
        System.out.println(byName.isReachable(50000));
    }
}
