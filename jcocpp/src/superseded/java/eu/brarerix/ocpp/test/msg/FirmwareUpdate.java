/*
 * Runs one firmware update for a charge point on its own thread. run saves the request's location,
 * retry count, interval and retrieve date to a state file, then schedules a single task for the
 * retrieve date. That task reports each stage through sendFirmwareDownloadStatus and calls
 * downloadFirmware until it succeeds or the retries run out. After a download it either hands a
 * Linux image to an FTP-based OTA command, or goes through rsaSignVerify and then localInstall.
 * downloadFirmware fills the name and flag fields from the ocpp-update.ini meta file, and the
 * later two methods read those fields, so they must run after it. Most steps run shell commands
 * through MyUtil, and the static base path is shared by every instance.
 */
package eu.brarerix.ocpp.test.msg;

import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.firmware.UpdateFirmwareRequest;
import eu.brarerix.ocpp.test.CommandUtil;
import eu.brarerix.ocpp.test.ConfUtil;
import eu.brarerix.ocpp.test.GlobalConfig;
import eu.brarerix.ocpp.test.MyUtil;
import eu.brarerix.ocpp.test.YKCClient;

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

import org.java_websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdate extends Thread {
    /**
     * Working folder for downloads and installs. It is not final because rsaSignVerify points it
     * at the unpacked zip folder, and since it is static that value stays for every later
     * instance, for createUpdateFolder, for localInstall and for the plain download path.
     */
    public static String UPDATE_LOCAL_BASE_PATH = "/tmp/update/";
    /**
     * Meta file that names the binary, signature, key and update kind; downloadFirmware reads it
     * from the unpack folder or fetches it next to the firmware URL.
     */
    public static final String UPDATE_META_FILE = "ocpp-update.ini";

    protected String url;
    /**
     * Built in the constructor with only the location set; run falls back to 3 retries, a 30 s
     * interval and the current time while the other fields are still null.
     */
    protected Request request;
    protected YKCClient ykcClient;
    protected WebSocketClient otaClient;

    /**
     * File names and options read from the meta file by downloadFirmware; rsaSignVerify and
     * localInstall treat them as names relative to the base path.
     */
    protected String binName;
    protected String sigName;
    protected String zipName;
    protected String ccs2;
    protected String pubName;
    protected String pub8Name;
    protected String caName;
    protected String modelType;
    /**
     * Set from sigType and otaType by both branches of downloadFirmware, so they always reflect
     * the meta file parsed last.
     */
    protected boolean isEaSig = false;
    protected boolean isOtaLinux = false;
    protected boolean isOtaWiFi = false;
    protected boolean isOta4G = false;
    protected String newWifiVersion;
    protected String linuxSwuName;
    protected String ota4gFWName;
    protected String otaWifiFWName;


    private static final Logger logger = LoggerFactory.getLogger(FirmwareUpdate.class);


    public FirmwareUpdate(String url, YKCClient ykcClient, WebSocketClient otaClient) {
        this.url = url;
        this.request = new UpdateFirmwareRequest();
        ((UpdateFirmwareRequest) request).setLocation(url);
        this.ykcClient = ykcClient;
        this.otaClient = otaClient;
    }


    /**
     * Exceptions from the notification are logged and dropped, so a failed report never stops the
     * update flow.
     */
    protected void sendFirmwareDownloadStatus(FirmwareStatus firmwareStatus) {
        try {
            ykcClient.chargePoint.sendFirmwareStatusNotificationRequest(firmwareStatus);
        } catch (Exception e) {
            logger.error("sendFirmwareDownloadStatus", e);
        }
    }


    /**
     * Fetches url into saveName with curl and judges success only by whether the file exists
     * afterwards; --fail keeps an HTTP error page from being saved, and -m 300 caps a transfer at
     * five minutes.
     */
    protected boolean download(String url, String saveName) {
        try {
            File file = new File(saveName);
            // A path that normalization changes, such as /tmp/update/../x or one with a . segment,
            // is refused before any command runs.
            if (!file.toPath().normalize().equals(file.toPath())) {
                return false;
            }
            // An old copy is removed first, so the existence check below passes only if this
            // transfer wrote the file.
            if (file.exists()) {
                file.delete();
            }
            // Single quotes become %27 so neither value can close the quotes around it in the
            // command; the existence check still uses the File built from the name as given.
            saveName = saveName.replace("'", "%27");
            url = url.replace("'", "%27");
            String cmd = String.format("curl --fail --connect-timeout 10 -m 300 -o '%s' '%s'", saveName, url);
            MyUtil.execLinuxCmd(cmd);

            if (!file.exists()) {

                return false;
            }

        } catch (Exception e) {

            logger.error("download", e);
            return false;
        }
        return true;
    }

    /**
     * Wraps a value in single quotes for the shell, turning each embedded quote into '\'' (close,
     * escaped quote, reopen); for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Converts the PKCS#1 RSA key pubName into a SubjectPublicKeyInfo key pub8Name inside the base
     * path, the form that openssl dgst -verify reads in rsaSignVerify.
     */
    private void pub1ToPub8() {
        String createPub8Cmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s", shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(pubName), shellQuote(pub8Name));
        MyUtil.execLinuxCmd(createPub8Cmd);
    }




    //RSA验签
    protected boolean rsaSignVerify() {
        // For a zip update the base path becomes the unpack folder, e.g. zipName fw1.zip gives
        // /tmp/update/fw1/, so every relative name below resolves there.
        if (zipName != null) {
            UPDATE_LOCAL_BASE_PATH = "/tmp/update/" + zipName.replace(".zip", "") + "/";
        }

        // EaSig packages need a modelType equal to GlobalConfig.modelType, then a certificate
        // chain check, then a detached signature check over the binary.
        if (isEaSig) {
            if (!GlobalConfig.modelType.equals(modelType)) {
                logger.debug("The charging pile model does not match the FW");
                return false;
            }

            String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
            // sigName must contain a dot. The part before the last dot names the work files, e.g.
            // fw.bin.sig gives fw.bin.pkcs7, public_key_fw.bin.cer and public_key_fw.bin.pem.
            String binFileName=sigName.substring(0,sigName.lastIndexOf("."));
            String createPkcs7=String.format("openssl pkcs7 -inform der -in %s -out %s",shellQuote(sigName),shellQuote(binFileName + ".pkcs7"));//解析签名文件1
            String createPubKeyCer=String.format("openssl pkcs7 -print_certs -in %s -out %s",shellQuote(binFileName + ".pkcs7"),shellQuote("public_key_" + binFileName + ".cer"));//解析签名文件2
            String createPubKeyPem = String.format("openssl x509 -in %s -out %s",shellQuote("public_key_" + binFileName + ".cer"),shellQuote("public_key_" + binFileName + ".pem"));//解析签名文件3
            // Checks the signer certificate against pubName as the CA file, with caName as an
            // untrusted intermediate; because the steps are joined with &&, any failing step ends
            // the chain before verify prints.
            String verify = String.format("openssl verify -verbose -CAfile %s -untrusted  %s %s",shellQuote(pubName),shellQuote(caName),shellQuote("public_key_" + binFileName + ".pem"));
            String cmd=String.join(" && ",cdCmd, createPkcs7,createPubKeyCer,createPubKeyPem,verify);
            logger.info("cmdV :{}",cmd);
            String result=MyUtil.execLinuxCmd(cmd);
            logger.info("cmdR :{}",result);
            // On success openssl verify prints the file name followed by OK, which is what the
            // pem: OK match detects.
            if (result!=null && result.contains("pem: OK")) {
                // The chain is already checked, so -noverify limits this step to the signature
                // over binName, using the extracted certificate as the signer.
                String verifyCmd=String.format("%s && openssl smime -verify -binary -inform PEM -in %s -out /dev/null -content %s -certfile %s -nointern -noverify",cdCmd,shellQuote(binFileName + ".pkcs7"),shellQuote(binName),shellQuote("public_key_" + binFileName + ".cer") );
                logger.info("verCmd:{}",verifyCmd);
                String verResult=MyUtil.execLinuxVerCmd(verifyCmd);
                logger.info("verCmdR:{}",verResult);
                 if (verResult.contains("Verification successful") ){
                     return true;
                 }
            }
            return false;
        } else {
            // OtaLinux images are not verified here; run handles them before this method is
            // reached.
            if (isOtaLinux) {
                return false;
            }

            //去掉sig字符串里的base64解码
            String binSigFile = sigName + ".bin";

            // The signature file holds base64 text. It is decoded into sigName.bin and checked as
            // a SHA-256 RSA signature of binName with the converted key pub8Name.
            String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
            String createBinSigCmd = String.format("cat %s | base64 -d > %s", shellQuote(sigName), shellQuote(binSigFile));
            String verifyCmd = String.format("openssl dgst -sha256 -verify %s -signature %s %s", shellQuote(pub8Name), shellQuote(binSigFile), shellQuote(binName));

            String cmd = String.join(" && ", cdCmd, createBinSigCmd, verifyCmd);

            String result = MyUtil.execLinuxCmd(cmd);
            logger.info("result========"+result);
            // A failed check runs once more after 2 s before giving up, so at most two attempts
            // are made.
            if(result.contains("Verified OK")){
                return true;
            }else{
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                result = MyUtil.execLinuxCmd(cmd);
                if(result.contains("Verified OK")){
                    return true;
                }else{
                    return false;
                }
            }
        }
    }

    /**
     * Creates the current base path and any missing parents; an existing folder is left as is.
     */
    protected void createUpdateFolder() {
        File updateBasePath = new File(UPDATE_LOCAL_BASE_PATH);
        if (!updateBasePath.exists()) {
            updateBasePath.mkdirs();
        }
    }

    //下载固件
    protected boolean downloadFirmware() {
        // Handles two layouts: a location ending in zip is one archive holding the meta file and
        // its parts, and any other location is a folder URL whose files are fetched one by one.
        String location = ((UpdateFirmwareRequest) request).getLocation();
        if (location.endsWith("zip")) {
            String fileName = location.substring(location.lastIndexOf('/') + 1).replace(".zip", "");
            String unzipDir = "/tmp/update/" + fileName + "/";
            File updateZipPath = new File(unzipDir);
            if (!updateZipPath.exists()) {
                updateZipPath.mkdirs();
                logger.info("create zip file=====");
            }
            zipName = location.substring(location.lastIndexOf('/') + 1);
            if (!download(location, "/tmp/update/" + zipName)) {
                logger.info("download zip failed ======");
                return false;
            }
            // The archive is unpacked in /tmp/update but the meta file is read from unzipDir, so
            // the archive must hold a top folder named like the zip; the unzip output is only
            // logged.
            String cmd = String.format("cd %s && unzip %s && echo ACK", "/tmp/update/", shellQuote(zipName));
            String resp = MyUtil.execLinuxCmd(cmd);
            logger.info("resp===" + resp);
            String saveName = unzipDir + UPDATE_META_FILE;
            logger.info("savename======="+saveName);
            ConfUtil confUtil = new ConfUtil();
            confUtil.load(saveName);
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

            // 4G and Linux updates return here, without the checks on bin, sig and pub below.
            if (isOta4G) {
                ota4gFWName = confUtil.getValue("ota4gFWName");
                return true;
            } else if (isOtaLinux) {
                linuxSwuName = confUtil.getValue("linuxSwuName");
                return true;
            }else {

                if (isEaSig) {
                    caName = confUtil.getValue("ca");
                    modelType = confUtil.getValue("modelType");
                    // An EaSig package also needs a ca entry whose file exists in the unpack
                    // folder.
                    if (caName.isEmpty()) {
                        return false;
                    }
                    saveName = unzipDir + caName;
                    if (!new File(saveName).exists()) {
                        return false;
                    }
                }
                // pub8Name is the pub name with 8 appended, e.g. key.pem becomes key.pem8, which
                // is the output of the key conversion.
                pub8Name = pubName + "8";
                if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty()) {
                    return false;
                }

                //直接在解压目录下生成转后的公钥
                String createPub8Cmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s", shellQuote(unzipDir), shellQuote(pubName), shellQuote(pub8Name));
                // The conversion runs in unzipDir, which matches the base path that rsaSignVerify
                // later derives from zipName.
                MyUtil.execLinuxCmd(createPub8Cmd);
                if (isOta4G) {
                    ota4gFWName = confUtil.getValue("ota4gFWName");
                    return true;
                } else if (isOtaWiFi) {
                    otaWifiFWName = confUtil.getValue("otaWifiFWName");
                    newWifiVersion = confUtil.getValue("newWifiVersion");
                    return true;
                }
            }
        }else{
            // Folder mode fetches the meta file from the url given to the constructor and saves it
            // into the base path.
            String saveName = UPDATE_LOCAL_BASE_PATH + UPDATE_META_FILE;
            if (!download(url + "/" + UPDATE_META_FILE, saveName)) {
                return false;
            }

            ConfUtil confUtil = new ConfUtil();
            confUtil.load(saveName);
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
            if (isOta4G) {
                ota4gFWName = confUtil.getValue("ota4gFWName");
                return true;
            } else if (isOtaLinux) {
                linuxSwuName = confUtil.getValue("linuxSwuName");
                return true;
            }else{

                if (isEaSig) {
                    caName = confUtil.getValue("ca");
                    modelType = confUtil.getValue("modelType");
                    if (caName.isEmpty()) {
                        return false;
                    }
                    saveName = UPDATE_LOCAL_BASE_PATH + caName;
                    // Parts are fetched as ca (EaSig only), bin, sig, pub, and the first failed
                    // download ends this attempt.
                    if (!download(url + "/" + caName, saveName)) {
                        return false;
                    }
                }
                pub8Name = pubName + "8";
                if (binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty()) {
                    return false;
                }

                saveName = UPDATE_LOCAL_BASE_PATH + binName;
                if (!download(url + "/" + binName, saveName)) {
                    return false;
                }

                saveName = UPDATE_LOCAL_BASE_PATH + sigName;
                if (!download(url + "/" + sigName, saveName)) {
                    return false;
                }

                saveName = UPDATE_LOCAL_BASE_PATH + pubName;
                if (!download(url + "/" + pubName, saveName)) {
                    return false;
                }
                pub1ToPub8();

                if (isOta4G) {
                    ota4gFWName = confUtil.getValue("ota4gFWName");
                } else if (isOtaWiFi) {
                    otaWifiFWName = confUtil.getValue("otaWifiFWName");
                    newWifiVersion = confUtil.getValue("newWifiVersion");
                }
            }
        }

        return true;
    }


    //安装固件
    protected boolean localInstall() {
        boolean result = false;
        // baseName is binName up to its first dot, e.g. pkg.v2.zip gives pkg; the archive must
        // unpack to that folder, with install.sh inside.
        String baseName = binName.substring(0, binName.indexOf('.'));
        // ACK is echoed only if every step joined by && succeeded, so its presence marks a
        // completed install.
        String cmd = String.format("cd %s && unzip %s && cd %s && chmod a+x install.sh && ./install.sh && echo ACK", shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(binName), shellQuote(baseName));
        String resp = MyUtil.execLinuxCmd(cmd);
        logger.info("resp===" + resp);
        if (resp.contains("ACK")) {
            result = true;
        }
        logger.info("ota   css ???==="+(ccs2.equals("re")));
        logger.info("ota   css2 ???==="+ccs2);

        //ccs2地址固定写死
        if (ccs2.equals("re")) {    // set net states
            // HeartTime is stamped with the current time before and after the long pauses below.
            ykcClient.HeartTime=System.currentTimeMillis();
            ykcClient.sendOpenCCSTool();
            String switchNet=String.format(CommandUtil.switchNetGpio,1,100);
            MyUtil.execLinuxCmd(switchNet);

            try {
                Thread.sleep(8000);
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
            boolean isReachable=false;
            try {
                InetAddress address = InetAddress.getByName("203.0.113.10");
                try {
                    isReachable = address.isReachable(30000);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            // An unreachable peer switches the GPIO back, removes the base path and fails the
            // install whatever the local result was.
            if(isReachable==false){ // 连接失败
                logger.info("CCS2 net error");
                String switchNet0=String.format(CommandUtil.switchNetGpio,0,100);
                MyUtil.execLinuxCmd(switchNet0);
                MyUtil.execLinuxCmd("rm -rf "+ shellQuote(UPDATE_LOCAL_BASE_PATH));
                return false;
            }
            // upload bin FW
            String uploadCCSZip=String.format("curl --interface eth1 -X POST -F  %s -m 240  http://203.0.113.10:28977/upload",shellQuote("uploadfile=@" + UPDATE_LOCAL_BASE_PATH + binName));
            String uploadResult=MyUtil.execLinuxCmd(uploadCCSZip);
            logger.info("uploadResult count 1 = {}",uploadResult);
            if(uploadResult==null || uploadResult.isEmpty()){
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                uploadResult=MyUtil.execLinuxCmd(uploadCCSZip);
                logger.info("uploadResult count 2 = {}",uploadResult);
            }
            // The upload outcome replaces the local install result: only a reply containing 200-OK
            // counts as success.
            if((uploadResult != null) && uploadResult.contains("200-OK")){
                result = true;
            } else {
                result = false;
            }

            // The GPIO goes back to 0 and eth1 is restarted whether the upload passed or not.
            String switchNet0=String.format(CommandUtil.switchNetGpio,0,100);
            MyUtil.execLinuxCmd(switchNet0);
            MyUtil.execLinuxCmd("ifconfig eth1 down;ifconfig eth1 up");
            ykcClient.HeartTime=System.currentTimeMillis();  //  update  HeartTime
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ykcClient.HeartTime=System.currentTimeMillis();  //  update  HeartTime
        }

        // The base path is removed on every path that reaches this point, so a later attempt must
        // download again.
        String rmCmd = "rm -rf " + shellQuote(UPDATE_LOCAL_BASE_PATH);
        MyUtil.execLinuxCmd(rmCmd);
        return result;
    }

    @Override
    public void run() {
        // A one-thread scheduler runs the update task once at the retrieve date; this thread
        // returns as soon as the task is scheduled.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        if(((UpdateFirmwareRequest) request).getRetrieveDate() ==null){

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            ((UpdateFirmwareRequest) request).setRetrieveDate(calendar);
        }
        // The helper's text is parsed as yyyy-MM-dd HH:mm:ss in the system zone. A date in the
        // past gives a negative delay, which the scheduler treats as run now.
        String RetrieveDate=MyUtil.TCalendar2YYYYTMMTDDHHMMSS(((UpdateFirmwareRequest) request).getRetrieveDate());
        String retrieveDate="retrieveDate:"+RetrieveDate;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime TargetDateTime = LocalDateTime.parse(RetrieveDate, formatter);
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        long delay = ChronoUnit.MILLIS.between(now, TargetDateTime);
        createUpdateFolder();
        // The defaults of 3 retries and 30 s feed the saved record; the task reads the retry count
        // again itself.
        int updateRetries=((UpdateFirmwareRequest) request).getRetries()==null?3:((UpdateFirmwareRequest) request).getRetries().intValue();
        String updatereties="updateRetries:"+updateRetries;
        int retryInterval=((UpdateFirmwareRequest) request).getRetryInterval()==null?30:((UpdateFirmwareRequest) request).getRetryInterval().intValue();
        String  updateIntervel="updateIntervel:"+retryInterval;
        String  location1=((UpdateFirmwareRequest) request).getLocation();
        String  updatelocation="updateLocation:"+location1;
        String cmd = String.format("cat /media/usr/local/ocpp//db/update");
        String resp = MyUtil.execLinuxCmd(cmd);
        // The record in /media/usr/local/ocpp/db/update is written only when it has no
        // updateLocation yet, so a record from an earlier run is kept unchanged.
        if(!resp.contains("updateLocation")){
            String combinedCmd= String.format("%s;%s;%s;%s",
                    String.format(CommandUtil.setUpdateUnchanged,shellQuote(updatelocation)),
                    String.format(CommandUtil.setUpdateUnchanged,updatereties),
                    String.format(CommandUtil.setUpdateUnchanged,updateIntervel),
                    String.format(CommandUtil.setUpdateUnchanged,retrieveDate));
            MyUtil.execLinuxCmd(combinedCmd);
            MyUtil.execLinuxCmd("echo startStatus:1 >>/media/usr/local/ocpp/db/update;sync");
        }


        // start the update at the retrieve date
        scheduler.schedule(() -> {
            try {
                // sleep is the static Thread.sleep, so it pauses the scheduler thread for 5 s
                // before Downloading is reported.
                sleep(5000);
                int retries = ((UpdateFirmwareRequest) request).getRetries() == null ? 3 : ((UpdateFirmwareRequest) request).getRetries().intValue();
                sendFirmwareDownloadStatus(FirmwareStatus.Downloading);
                String cmd2 = String.format("cat /media/usr/local/ocpp//db/update");
                String resp2 = MyUtil.execLinuxCmd(cmd2);
                // updateStatus:2 is appended only when the record does not yet contain it.
                if(!resp2.contains("updateStatus")){
                    MyUtil.execLinuxCmd("echo updateStatus:2 >>/media/usr/local/ocpp/db/update;sync");
                }

                // The test runs before the decrement, so retries 3 gives four attempts: 3, 2, 1
                // and 0 pass, leaving retries at -1 after the fourth.
                while (retries-- >= 0) {
                    if (downloadFirmware()) {
                        sendFirmwareDownloadStatus(FirmwareStatus.Downloaded);
                          logger.info("is = {}",isOtaLinux);
                        // Linux images are not fetched or verified here. For an ftp or ftps
                        // location the swu name is appended, and the OTA command runs only if the
                        // existence probe answers with a Last-Modified: line. Every branch
                        // returns, which skips the test notifications at the end.
                        if (isOtaLinux) {
                            String location = ((UpdateFirmwareRequest) request).getLocation();
                            if (location.startsWith("ftp://") || location.startsWith("ftps://")) {
                                if (!location.endsWith("/")) {
                                    location += "/";
                                }
                                location += linuxSwuName;
                                String ftpCmd = String.format(CommandUtil.ftpFileExist, location);
                                String exist = MyUtil.execLinuxCmd(ftpCmd);
                                if (exist != null && exist.startsWith("Last-Modified:")) {
                                    String otaCmd = String.format(CommandUtil.linuxOta, location);
                                    sendFirmwareDownloadStatus(FirmwareStatus.Installing);
                                    MyUtil.execLinuxCmd(otaCmd);
                                    return;
                                }
                                logger.info("file does not exist");
                                sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                                return;
                            }
                            sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
                            return;
                        }
                        // Once a download succeeds the loop ends after this block, so a failed
                        // check or install is reported as InstallationFailed without a new
                        // attempt.
                        if (rsaSignVerify()) {
                            if (localInstall()) {
                                Thread.sleep(5000);

                                // With no6511Test set, the status sequence is sent here directly;
                                // otherwise ykcClient.sendUpdateFirmware takes over.
                                if(GlobalConfig.no6511Test){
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
                        break;
                    }else{
                        // DownloadFailed goes out only after the last attempt, when retries has
                        // dropped below zero; the remaining count is still written to the record
                        // and the interval is still waited.
                        if (retries < 0) {
                            sendFirmwareDownloadStatus(FirmwareStatus.DownloadFailed);
                        }

                        MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged,"updateRetries:","updateRetries:",retries));
                        try {
                            sleep(retryInterval * 1000);
                        } catch (InterruptedException e) {
                            // interrupted wait: go on with the next attempt
                        }
                    }
                }
                if(GlobalConfig.no6511Test){
                    ykcClient.chargePoint.sendBootNotificationForTest();
                    ykcClient.chargePoint.sendStatusNotificationRequestAvilableForTest();
                }

            } catch (Exception e) {
                // Any exception in the task, including an interrupted sleep outside the retry
                // wait, is logged and reported as InstallationFailed.
                logger.error("", e);
                sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
            }
        }, delay, TimeUnit.MILLISECONDS);
        // shutdown does not cancel the pending task: by default a ScheduledThreadPoolExecutor
        // still runs delayed tasks submitted before shutdown, and its thread ends after that.
        scheduler.shutdown();
    }

    /**
     * Standalone probe that prints whether the fixed host used by localInstall answers within 50
     * s.
     */
    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName("203.0.113.10");
        System.out.println(address.isReachable(50000));
    }
}
