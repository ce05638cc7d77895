/*
 * Downloads a firmware package, checks its signature with openssl and installs it, reporting each
 * stage over otaClient as JSON with type 7. run waits 5 s, creates the update folder and calls
 * downloadFirmware. That method takes either an archive (a zip, tar.gz or bin URL, unpacked by
 * zipMethod) or a folder URL holding ocpp-update.ini and the files it names, and fills the
 * file-name and mode fields from that ini. Those fields drive rsaSignVerify and localInstall, so
 * the download must come first; a Linux OTA instead hands an ftp URL to a system command. Only
 * download failures are retried.
 */
package eu.brarerix.ocpp.test.msg;

import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.test.CommandUtil;
import eu.brarerix.ocpp.test.ConfUtil;
import eu.brarerix.ocpp.test.GlobalConfig;
import eu.brarerix.ocpp.test.MyUtil;
import eu.brarerix.ocpp.test.YKCClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.java_websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdate extends Thread{
	
	/**
	 * Static and reassigned by rsaSignVerify for archives, so later instances in the same process
	 * see the last value set.
	 */
	public static  String UPDATE_LOCAL_BASE_PATH="/tmp/update/";
	public static final String UPDATE_META_FILE="ocpp-update.ini";
	protected String url;
	protected Request request;
	protected YKCClient ykcClient;
	
	protected WebSocketClient otaClient;
	
	/**
	 * run's loop test is retries-- >= 0, so 3 gives four download attempts.
	 */
	protected  int retries = 3;
	/**
	 * Seconds between failed download attempts.
	 */
	protected  int retryInterval = 30;
	protected String binName;
    protected String  sigName;
    protected String zipName;
    protected String  ccs2;
    protected String pubName;
    protected String pub8Name;
    protected String caName;
    protected String fileName;
    protected String modelType;
    protected boolean isEaSig = false;
    protected boolean isOtaLinux = false;
    protected boolean isOtaWiFi = false;
    protected boolean isOta4G = false;
    protected String newWifiVersion;
    protected String  linuxSwuName;
    protected String ota4gFWName;
    protected String otaWifiFWName;


	
	private static final Logger logger = LoggerFactory.getLogger(FirmwareUpdate.class);
	
	public FirmwareUpdate(String url, YKCClient ykcClient, WebSocketClient otaClient) {
		this.url = url;
		this.ykcClient = ykcClient;
		this.otaClient = otaClient;
	}

	/**
	 * A failure to send is only logged, so status reporting never stops the update.
	 */
	protected void sendFirmwareDownloadStatus(FirmwareStatus firmwareStatus) {
		try {
			JsonObject js =new JsonObject();
			js.addProperty("type", 7);
			js.addProperty("status", firmwareStatus.toString());

			otaClient.send(js.toString());
		} catch (Exception e) {
			logger.error("sendFirmwareDownloadStatus", e);
		}
	}


	protected boolean download(String url, String saveName){
		try {
			// Deleting first makes the exists check below reflect only this download, and leaves
			// nothing for curl's -C - resume to continue from.
			File file = new File(saveName);
			if(file.exists()) {
				file.delete();
			}

			// A single quote would end the quoted argument in the shell command, so it is replaced
			// by its URL encoding.
			saveName = saveName.replace("'", "%27");
			url = url.replace("'", "%27");
			String resp="";
			try {
				//echo ACK

				String COMMON_PART = "--fail --connect-timeout 10 -m 300 --disable-epsv -C - -o '%s' '%s'";
				String REAL_CMD = String.format(COMMON_PART,  saveName, url);
				String DOWN_HTTP_COMMON_CMD = "curl "+REAL_CMD+"&& echo ACK";

				resp = MyUtil.execLinuxCmdA(DOWN_HTTP_COMMON_CMD, 20, "ACK");
				logger.info("resp==="+resp);

			}catch(Exception e) {
				logger.info("dowload erro ====="+e.getMessage());
			}



			// Success needs both the file on disk and ACK in the command output.
			return file.exists() ? (resp.contains("ACK") ? true : false) : false;
		} catch(Exception e) {
			logger.error("download", e);
			return false;
		}
	}

	private static String shellQuote(String value) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b is passed as
		// 'a'\''b' and reaches the command as one word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private void pub1ToPub8() {
		// Converts the PKCS#1 RSA key named pubName into a standard public-key PEM named pub8Name,
		// which the openssl dgst check reads.
		String pub8Cmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s",
				shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(pubName), shellQuote(pub8Name));
		MyUtil.execLinuxCmd(pub8Cmd);
	}

	protected boolean rsaSignVerify() {

		String resp;
		// Archives are unpacked into /tmp/update/<fileName>/, so the later commands and
		// localInstall must run there.
		if (zipName !=null){
			UPDATE_LOCAL_BASE_PATH= "/tmp/update/"+fileName+"/";

		}
	    if  (isEaSig) {
			// Firmware signed this way carries a modelType that must equal the configured one
			// before any check runs.
			if (!GlobalConfig.modelType.equals(modelType)) {
				logger.debug("The charging pile model does not match the FW");
				return false;
			}

			String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
			// The signature name without its last extension is the base for the files made below,
			// so "fw.p7s" gives "fw.pkcs7" and "public_key_fw.cer".
			String binFileName = sigName.substring(0, sigName.lastIndexOf("."));
			// 解析签名文件
			String sigCmd = String.format("openssl pkcs7 -inform der -in %s -out %s", shellQuote(sigName), shellQuote(binFileName + ".pkcs7"));

			//解析公钥cer
			String cerPubCmd = String.format("openssl pkcs7 -print_certs -in %s -out %s", shellQuote(binFileName + ".pkcs7"), shellQuote("public_key_" + binFileName + ".cer"));

			//公钥转pem
			String cerPemCmd = String.format("openssl x509 -in %s -out %s", shellQuote("public_key_" + binFileName + ".cer"), shellQuote("public_key_" + binFileName + ".pem"));

			//CA校验cer
			String cmdVerCa = String.format("openssl verify -verbose -CAfile %s -untrusted  %s %s", shellQuote(pubName), shellQuote(caName), shellQuote("public_key_" + binFileName + ".pem"));

			resp = String.join(" && ", cdCmd, sigCmd, cerPubCmd, cerPemCmd, cmdVerCa);
			logger.info("cmdV :{}", resp);
			resp = MyUtil.execLinuxCmd(resp);
			logger.info("cmdR :{}", resp);

			if (null != resp && resp.contains("pem: OK")) {
				// The chain was checked above, so -noverify skips repeating it; the detached
				// signature is checked over binName using the extracted certificate.
				String verCmd = String.format("%s && openssl smime -verify -binary -inform PEM -in %s -out /dev/null -content %s -certfile %s -nointern -noverify", cdCmd, shellQuote(binFileName + ".pkcs7"), shellQuote(binName), shellQuote("public_key_" + binFileName + ".cer"));
				logger.info("verCmd:{}", verCmd);
				resp = MyUtil.execLinuxVerCmd(verCmd);
				logger.info("verCmdR:{}", resp);

				return resp.contains("Verification successful");
			}
			return false;
		} else if (isOtaLinux){
			return false;

		}
		else {
			// Default mode: sigName holds a base64 signature, which is decoded into sigName +
			// ".bin" and checked as SHA-256 over binName with the converted key pub8Name.
			String binSigFile = sigName + ".bin";
			String cdCmd = "cd " + shellQuote(UPDATE_LOCAL_BASE_PATH);
			// 签名
			String sigCmd = String.format("cat %s | base64 -d > %s", shellQuote(sigName), shellQuote(binSigFile));

			// 验签
			String verifyCmd = String.format("openssl dgst -sha256 -verify %s -signature %s %s", shellQuote(pub8Name), shellQuote(binSigFile), shellQuote(binName));

			resp = String.join(" && ", cdCmd, sigCmd, verifyCmd);
			resp = MyUtil.execLinuxCmd(resp);
			logger.info("result========" + resp);
			if (resp.contains("Verified OK")) {
				return true;
			}else{

				// One more attempt after 2 s before reporting failure.
				try {
					Thread.sleep(2000);

				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}

				resp = String.join(" && ", cdCmd, sigCmd, verifyCmd);

				resp =   MyUtil.execLinuxCmd(resp);
				if(resp.contains("Verified OK")){
					return true;
				}


			}
			return false;
		}
	}

	protected void createUpdateFolder() {
		File path = new File( UPDATE_LOCAL_BASE_PATH);
		if(!path.exists()) {
			path.mkdirs();
		}

	}

/**
 * fileName must be the archive name without its extension. Unpacking happens in /tmp/update/, so
 * the archive has to contain a folder of that name holding ocpp-update.ini.
 */
protected boolean zipMethod(String fileName, String location) {

		String unzipDir = "/tmp/update/"+fileName+"/";

		File path = new File( unzipDir);
		if(!path.exists()) {
			path.mkdirs();
			logger.info("create zip file=====");
		}
	     // The URL text after the last '/', such as "pkg.zip"; the archive is saved under
	     // /tmp/update/ with that name.
	     zipName = location.substring(location.lastIndexOf('/')+1);
	    if (!download(location,"/tmp/update/"+zipName)) {
			logger.info("download zip failed ======");
			return false;
		}
			// tar is used only for names ending in tar.gz; everything else, including .bin, is
			// passed to unzip -o, which overwrites without asking.
			String cd_unzipCmd =   String.format("cd %s && %s %s && echo ACK", shellQuote("/tmp/update/"),zipName.endsWith("tar.gz") ? "tar -xzf" : "unzip -o",shellQuote(zipName));

			String resp = MyUtil.execLinuxCmd(cd_unzipCmd);
			logger.info("resp==="+resp);

			String savename = unzipDir+ UPDATE_META_FILE;
			logger.info("savename======="+savename);
			ConfUtil conf = new ConfUtil();
			conf.load(savename);
			binName = conf.getValue("bin");
			sigName = conf.getValue("sig");
		    String sigType = conf.getValue("sigType");
		    String otaType = conf.getValue("otaType");
			ccs2 =conf.getValue("ccs2");
			pubName = conf.getValue("pub");
		    // The ini selects the mode: sigType EaSig chooses certificate-based checking, and
		    // otaType picks Linux, 4G or WiFi handling.
		    isEaSig = "EaSig".equals(sigType);
		        
		    logger.info("EaSig======="+isEaSig);
		    isOtaLinux = "OtaLinux".equals(otaType);
			isOta4G = "Ota4G".equals(otaType);
			isOtaWiFi = "OtaWIFI".equals(otaType);
		    
		    //linuxOta ====
		    if (isOtaLinux) {
				// A Linux OTA needs only the image name; the remaining keys are not read.
				linuxSwuName = conf.getValue("linuxSwuName");
				return true;
			}
		    
			if  (isEaSig) {
				caName = conf.getValue("ca");

				modelType = conf.getValue("modelType");
				if (caName.isEmpty()) {
					return false;
				}
			}

			// Name of the converted key that the default check in rsaSignVerify reads.
			pub8Name = pubName + "8";
			if ( binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty() ) {
				return false;
			}



			// The same conversion as pub1ToPub8, but run directly in unzipDir, where the archive's
			// pub file lies.
			String shellCmd = String.format("cd %s && openssl rsa -RSAPublicKey_in -in %s -pubout > %s",
					shellQuote(unzipDir),shellQuote(pubName), shellQuote(pub8Name));
			MyUtil.execLinuxCmd(shellCmd);
	   if (isOta4G) {
			ota4gFWName = conf.getValue("ota4gFWName");
 }else if(isOtaWiFi){
		    //wifi
		    otaWifiFWName =conf.getValue("otaWifiFWName");
		    newWifiVersion = conf.getValue("newWifiVersion");
	   }


	return true;
	}

	protected boolean downloadFirmware() {
		

		// The URL's suffix picks the source: a URL ending in /fw-1.2.zip gives fileName "fw-1.2"
		// and is handled as an archive, while a URL with none of these suffixes is treated as a
		// folder.
		if (url.endsWith("zip")) {
			String httpName = url.substring(url.lastIndexOf('/')+1);
	   fileName = httpName.replace(".zip", "");
			
	   if (!zipMethod(fileName,url)) {
		return false; 
	  }
		} else if (url.endsWith("tar.gz")){

			String httpName = url.substring(url.lastIndexOf('/')+1);
			fileName = httpName.replace(".tar.gz","");

			if(!zipMethod(fileName,url)) {
				return false;
			}
		} else if (url.endsWith("bin")) {

			String httpName = url.substring(url.lastIndexOf('/')+1);
			fileName = httpName.replace(".bin","");

			if(!zipMethod(fileName,url)) {
				return false;
			}

		}else {

		// Folder mode fetches the ini from url/ocpp-update.ini, then each file it names from
		// url/<name> into the base path; isOta4G and isOtaWiFi are not set on this path.
		String fmName = UPDATE_META_FILE;

		String savename = UPDATE_LOCAL_BASE_PATH+fmName;
           
	 boolean ret = download(url+"/"+fmName, savename);
	 if( !ret ) {
		 return false;
	 }

	 ConfUtil conf = new ConfUtil();
	 conf.load(savename);

	 binName = conf.getValue("bin");
     sigName = conf.getValue("sig");
     String sigType = conf.getValue("sigType");
     String otaType = conf.getValue("otaType");
	 ccs2 =conf.getValue("ccs2");
	 pubName = conf.getValue("pub");

     isEaSig = "EaSig".equals(sigType);
     isOtaLinux = "OtaLinux".equals(otaType);
     //linuxOta ====
     if (isOtaLinux) {
		linuxSwuName = conf.getValue("linuxSwuName");
		return true;
	}
     
	 if  (isEaSig) {
		 caName = conf.getValue("ca");

		 modelType = conf.getValue("modelType");
		 if (caName.isEmpty()) {
			 return false;
		 }
		 // In EaSig mode the CA file is also fetched; every download must succeed or the attempt
		 // fails.
		 savename = UPDATE_LOCAL_BASE_PATH+caName;
		 ret = download(url+"/"+caName, savename);
		 if( !ret ) {
			 return false;
		 }
	 }


	 pub8Name = pubName + "8";
	 if ( binName.isEmpty() || sigName.isEmpty() || pubName.isEmpty() ) {
		 return false;
	 }

	  savename = UPDATE_LOCAL_BASE_PATH+binName;

		ret = download(url+"/"+binName, savename);
		if( !ret ) {
			return false;
		}

		savename = UPDATE_LOCAL_BASE_PATH+sigName;
		ret = download(url+"/"+sigName, savename);
		if( !ret ) {
			return false;
		}

		savename = UPDATE_LOCAL_BASE_PATH+pubName;
		ret = download(url+"/"+pubName, savename);
		if( !ret ) {
			return false;
		}

		// Converts the key once the pub file is present.
		pub1ToPub8();
	  
}
		return true;
	}


   protected boolean localInstall(){
	String resp;
	boolean isSuccess = false;

	    // install.sh is expected in a folder named by binName up to its first '.', so "pkg.v1.zip"
	    // is unpacked and run from "pkg".
	    String FOLDER =binName.substring(0,binName.indexOf('.'));
		String cd_unzipCmd =  String.format("cd %s && unzip -o %s && cd %s && chmod a+x install.sh && ./install.sh && echo ACK",
				shellQuote(UPDATE_LOCAL_BASE_PATH), shellQuote(binName),shellQuote(FOLDER));
		resp =MyUtil.execLinuxCmd(cd_unzipCmd);
		logger.info("resp==="+resp);

		// ACK is echoed only if every && step, including install.sh, succeeded.
		if (resp.contains("ACK")) {
			isSuccess = true;
		}
		logger.info("ota   css ???==="+ccs2.equals("re"));
		logger.info("ota   css2 ???==="+ccs2);
		// When ccs2 is "re" the package is also pushed over eth1 to a second unit at
		// GlobalConfig.ccs2Ip, and the outcome of that upload replaces the install result.
		if (ccs2.equals("re")) {

			// Refreshing HeartTime keeps removeNotUseClient, which drops clients after five silent
			// minutes, from closing this client during the long steps below.
			ykcClient.HeartTime =  System.currentTimeMillis();
			ykcClient.sendOpenCCSTool();

			// Turns the network switch on, then waits, restarts eth1 and flushes the route cache
			// so that traffic to the second unit goes out on the new link.
			String swichCCS2Str =  String.format(CommandUtil.switchNetGpio, 1, 100);
			MyUtil.execLinuxCmd(swichCCS2Str);
			try {
				Thread.sleep(8000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			String FLUSH_NET_CACHED = "ifconfig eth1 down;ifconfig eth1 up";
			MyUtil.execLinuxCmd(FLUSH_NET_CACHED);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			String DEST_ROUTE_FLUSH = "ip route flush cache";
			MyUtil.execLinuxCmd(DEST_ROUTE_FLUSH);
			String IP = GlobalConfig.ccs2Ip;
			InetAddress addr= null;
			boolean isCCSReachable =false;
			try {
				addr = InetAddress.getByName(IP);
				try {
					isCCSReachable = addr.isReachable(30*1000);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} catch (UnknownHostException e) {
				throw new RuntimeException(e);
			}

// The body returns on its first pass: an unreachable unit switches the link off, deletes the
// update folder and fails the install.
while(!isCCSReachable){
	logger.info("CCS2 net error");
	String swichCCSOFFStr =  String.format(CommandUtil.switchNetGpio, 0, 100);
	MyUtil.execLinuxCmd(swichCCSOFFStr);

	MyUtil.execLinuxCmd("rm -rf "+ shellQuote(UPDATE_LOCAL_BASE_PATH));
	return false;
}

			// Multipart POST of the package with a 240 s limit. Empty output is retried once after
			// 8 s, and only a reply containing "200-OK" counts as success.
			String uploadCmd =  String.format("curl --interface eth1 -X POST -F  %s -m 240  http://%s:28977/upload",
					shellQuote("uploadfile=@" + UPDATE_LOCAL_BASE_PATH + binName), IP);
				String uploadResult = MyUtil.execLinuxCmd(uploadCmd);

			logger.info("uploadResult count 1 = {}", uploadResult);
			if(uploadResult == null || uploadResult.isEmpty()) {
				try {
					Thread.sleep(8000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				uploadResult = MyUtil.execLinuxCmd(uploadCmd);
				logger.info("uploadResult count 2 = {}", uploadResult);
			}

			if(uploadResult != null && uploadResult.contains("200-OK")) {
				isSuccess = true;
			}else{
				isSuccess = false;
			}

				// The link is switched off and eth1 restarted whether or not the upload worked.
				String swichOff =  String.format(CommandUtil.switchNetGpio, 0, 100);
				MyUtil.execLinuxCmd(swichOff);
			String FLUSH_NET="ifconfig eth1 down;ifconfig eth1 up";
				MyUtil.execLinuxCmd(FLUSH_NET);
				ykcClient.HeartTime =  System.currentTimeMillis();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ykcClient.HeartTime =  System.currentTimeMillis();
		}


		// The update folder is removed on every path that reaches here.
		String rmCmd = "rm -rf "+ shellQuote(UPDATE_LOCAL_BASE_PATH);
		MyUtil.execLinuxCmd(rmCmd);
		return isSuccess;
	}

	@Override
	public void run() {
		try {
			// sleep is Thread.sleep, delaying the start by 5 s.
			sleep(5*1000);
			
			createUpdateFolder();

			sendFirmwareDownloadStatus(FirmwareStatus.Downloading);
			// Each pass attempts one full download. A pass that downloads successfully ends the
			// loop whatever happens next, so verification and install failures are not retried.
			while(retries-- >= 0) {


				if(downloadFirmware()) {
					sendFirmwareDownloadStatus(FirmwareStatus.Downloaded);
					logger.info("is = {}",isOtaLinux);
					if(isOtaLinux){
						// Linux OTA accepts only ftp or ftps URLs; the image path is the URL plus
						// linuxSwuName, with a '/' added when missing.
						if (url.startsWith("ftp://") || url.startsWith("ftps://")) {
							if (!url.endsWith("/")) {
								url=url+"/";
							}
							url = url+linuxSwuName;
							String checkCmd = String.format(CommandUtil.ftpFileExist,url);
							// The image counts as present only when this command's output starts
							// with "Last-Modified:".
							String resp = MyUtil.execLinuxCmd(checkCmd);
                            //check url
							if (resp !=null && resp.startsWith("Last-Modified:")) {

								String otaCmd = String.format(CommandUtil.linuxOta, url);
								sendFirmwareDownloadStatus(FirmwareStatus.Installing);

								// After the install command runs, run returns without sending
								// another status.
								MyUtil.execLinuxCmd(otaCmd);

								return;
							}else {
								logger.info("file does not exist");
								sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
								return;
							}


						}
						logger.info("LinuxOTA need ftp or ftps");
						sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
						return;
					}
				    if (rsaSignVerify()) {

				    	if (localInstall()) {
				    		// After a successful install, waits 3 s and then notifies the
				    		// controller through ykcClient.
				    		sleep(3000);
							ykcClient.sendUpdateFirmware();
							break;
						}
						logger.info("Insatll error");
						sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
						break;
				    	
				    }else {
				    	logger.info("Verified error");
				    	sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
				    	break;
				    }
					
				} else {
					// Only the last failed attempt reports DownloadFailed; the 30 s pause still
					// follows it.
					if (retries < 0) {
						sendFirmwareDownloadStatus(FirmwareStatus.DownloadFailed);
					}
					try {
						sleep(retryInterval * 1000);
					} catch (InterruptedException e) {

					}
				}
			}
		} catch (Exception e) {
			// Any exception thrown in the steps above ends the update with InstallationFailed.
			logger.error("", e);
			sendFirmwareDownloadStatus(FirmwareStatus.InstallationFailed);
		}
	}

	/**
	 * Prints whether GlobalConfig.ccs2Ip answers within 50 s.
	 */
	public static void main(String[] args) throws IOException {

		String IP = GlobalConfig.ccs2Ip;
		InetAddress addr= null;
		addr = InetAddress.getByName(IP);
		System.out.println(addr.isReachable(50*1000));

	  }
}
