package eu.brarerix.ocpp.test.msg;

import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.firmware.DiagnosticsStatus;
import eu.brarerix.ocpp.test.CommandUtil;
import eu.brarerix.ocpp.test.GlobalConfig;
import eu.brarerix.ocpp.test.JCChargePoint;
import eu.brarerix.ocpp.test.MyUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadDiagnose extends Thread {
	private JCChargePoint chargePoint;
	private String uploadurl = "";
	/**
	 * Only a prefix built from the charge box serial number; run appends the time range and ".txt"
	 * before the name is used.
	 */
	private String fileName = "Log_" + GlobalConfig.chargeBoxSN + "_";
	private String ocppLogName = "OCPPLOG.txt";
	private String ccslogName = "ccs_evse.log*";
	private String zipFileName;
	/**
	 * "ALL" makes createDiagnoseFile copy the whole main log; the constructor overwrites this
	 * default with the caller's value.
	 */
	private String startTime = "ALL";
	private String stopTime;
	protected WebSocketClient otaClient;

	/**
	 * stopTime may be null; run then replaces it with the current time.
	 */
	public UploadDiagnose(String uploadurl, String startTime,
			String stopTime,WebSocketClient otaClient) {
		this.uploadurl = uploadurl;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.otaClient = otaClient;
		logger.info("YWstartTime====="+startTime);
		logger.info("YWstopTime====="+stopTime);
	}
	/**
	 * Failures to send are logged and swallowed, so the upload sequence carries on regardless.
	 */
	private void sendDiagnosticsUploadStatus(DiagnosticsStatus status) {
		try {
	        JsonObject jsonObject = new JsonObject();
	        jsonObject.addProperty("type", 22);
	        jsonObject.addProperty("status", status.toString());
	        otaClient.send(jsonObject.toString());
		} catch (Exception e) {
			logger.error("Exception in sendDiagnosticsUploadStatus():\n", e);
			for (StackTraceElement ste : Thread.currentThread()
					.getStackTrace()) {
				logger.debug(ste.toString());
			}
		}
	}
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally; for example a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	/** 创建日志目录 */
	protected void createUploadFolder() {
		File uploadBasePath = new File(UPLOAD_LOCAL_BASE_PATH);
		if (!uploadBasePath.exists()) {
			uploadBasePath.mkdirs();
		}
	}
	/** 生成日志文件 */
	private boolean createDiagnoseFile(String startTime,String endTime) {
		// By default the three logs are copied unchanged. The main log is saved under fileName,
		// log.txt under OCPPLOG.txt, and the CCS logs keep their own names through the shell glob.
		String cmd = String.format("cp %s /tmp/upload/%s",LOG_FILE_NAME, shellQuote(fileName));
		String cmd1 = String.format("cp %s /tmp/upload/",CCS_LOG_FILE);
		String cmd2 = String.format("cp %s /tmp/upload/%s",LOG_FILE_NAME1, ocppLogName);
		if(!"ALL".equals(startTime)){
			// With a real start time, awk splits each line on square brackets and compares the
			// bracketed timestamp with start and end as strings. Lines that do not begin with "[2"
			// follow the keep/drop state of the previous stamped line, and the output replaces
			// fileName through a bak_ copy.
			cmd =String.format("awk -F'[][]' -v start=%s -v end=%s '/^\\[2/{t=$2;if(t>=start&&!s){s=1;r=1}if(t<=end&&s){l=NR;r=1}if(t>end)r=0}!/^\\[2/{if(r)print;next}r' %s > /tmp/upload/bak_%s && mv /tmp/upload/bak_%s /tmp/upload/%s ",
					shellQuote(startTime), shellQuote(endTime), LOG_FILE_NAME,shellQuote(fileName),shellQuote(fileName),shellQuote(fileName));
		}
		long time = System.currentTimeMillis();
		MyUtil.execLinuxCmd(cmd);
		MyUtil.execLinuxCmd(cmd1);
		MyUtil.execLinuxCmd(cmd2);
		// Polls every 2 s until ls prints exactly the expected path. After 20 s, about ten checks,
		// it gives up and returns false.
		while (true) {
			if (System.currentTimeMillis() - time >= 20000) { // 超时退出
				return false;
			}
			String lsResult = MyUtil.execLinuxCmd(String.format("ls /tmp/upload/%s", shellQuote(fileName)));
			if (lsResult != null) {
				lsResult = lsResult.replace("\n", "").replace("\r", "");
				if(lsResult.equals(String.format("/tmp/upload/%s", fileName))){
					break;
				}
			}
			try {
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();// 重新设置中断状态
			}
		}
		return true;
	}

	@Override
	public void run() {
		boolean isUploadSuccess = false;
		try {
			// Waits 5 s before any work starts.
			Thread.sleep(5000);
			createUploadFolder();
			String uploadlocation = "location:" + uploadurl;
			if (startTime == null) {
			}
			if (stopTime == null) {
				Calendar instance = Calendar.getInstance();
				instance.setTime(new Date());
				stopTime = MyUtil.TCalendar2YYYYTMMTDDHHMMSS(instance);
			}
			// Hyphens, spaces and colons are stripped. A range "YYYY-MM-DD hh:mm:ss" to the same
			// form gives Log_<SN>_YYYYMMDDhhmmss---YYYYMMDDhhmmss.txt; a start of "ALL" gives
			// Log_<SN>_ALL---<stop>.txt.
			fileName = (fileName + startTime.replace("-", "") + "---"
					+ stopTime.replace("-", "") + ".txt").replace(" ", "")
					.replace(":", "");
			// The archive base name is fileName without its trailing ".txt".
			zipFileName = fileName.replaceAll("\\.txt$", "");
			String startTime1 = "Time:" +startTime ;
			MyUtil.execLinuxCmd(String.format(CommandUtil.setTime, shellQuote(startTime1),shellQuote(stopTime)));
			sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploading);

			fileName=fileName.replace("'", "%27");
			String fileName1 = "fileName:" +fileName.replaceAll("\\s+", "");
			String cmd1 = String.format("cat /media/usr/local/ocpp//db/upload");
			String response1 = MyUtil.execLinuxCmd(cmd1);
			// The location and file name are written only when the state file has no location
			// entry yet, so a record left by an earlier run is kept.
			if (!response1.contains("location")) {
				String combinedCmd1 = String.format("%s;%s;sync",
						String.format(CommandUtil.setUploadUnchanged, shellQuote(uploadlocation)),
						String.format(CommandUtil.setUploadUnchanged, shellQuote(fileName1)));
				MyUtil.execLinuxCmd(combinedCmd1);
				MyUtil.execLinuxCmd("echo uploadStatus:1>>/media/usr/local/ocpp/db/upload;sync");
			}
			if (createDiagnoseFile(startTime,stopTime)) {

				if (uploadurl != null
						&& (uploadurl.startsWith("ftp://") || uploadurl
								.startsWith("ftps://"))) {
					fileName=fileName.replace("'", "%27");
					fileName=fileName.replaceAll("\\s+", "");
					ccslogName=ccslogName.replace("'", "%27");
					ccslogName=ccslogName.replaceAll("\\s+", "");
					ocppLogName=ocppLogName.replace("'", "%27");
					ocppLogName=ocppLogName.replaceAll("\\s+", "");
					// Runs inside /tmp/upload so the archive stores bare names. ocppLogName and
					// ccslogName are left unquoted, so the shell expands the ccs_evse.log* glob.
					String tarCmd = String.format("cd /tmp/upload/ && tar -cjvf %s %s %s %s &&echo UACK", shellQuote("/tmp/upload/" + zipFileName + ".tar.bz2"),ocppLogName,shellQuote(fileName),ccslogName);
					String tarResult = MyUtil.execLinuxCmd(tarCmd);
					logger.info("response111====="+tarResult);
					uploadurl=uploadurl.replace("'", "%27");
					uploadurl=uploadurl.replaceAll("\\s+", "");
					// The chained echo prints UACK only when curl exits with status zero, and that
					// marker is what the check below relies on. The connect timeout is 10 s and
					// the whole transfer is capped at 300 s.
					String cmd = String.format("curl -sS --connect-timeout 10 -m 300 -T %s '%s' &&echo UACK",shellQuote("/tmp/upload/" + zipFileName + ".tar.bz2"),  uploadurl);
					String response = MyUtil.execLinuxCmd(cmd);
					logger.info("response====="+response);
					if (response.contains("UACK")) {
						isUploadSuccess = true;
						sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploaded);
						
						// Passes "uploadStatus:" and 0 to the setUploadChanged template before the
						// state file itself is deleted.
						MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
						MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
						MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");
					}
				} else if (uploadurl != null) {
					uploadurl=uploadurl.replace("'", "%27");
					// The HTTP branch uses gzip and a multipart field named file. It counts as a
					// success only when the trimmed response body is exactly "1".
					MyUtil.execLinuxCmd(String.format("cd /tmp/upload/ && tar -czvf %s %s %s %s", shellQuote("/tmp/upload/" + zipFileName + ".tar.gz"),ocppLogName,shellQuote(fileName),ccslogName));
					String cmd = String
							.format("curl --connect-timeout 10 -m 300 -F %s '%s'",
									shellQuote("file=@/tmp/upload/" + zipFileName + ".tar.gz"), uploadurl);
					String response = MyUtil.execLinuxCmd(cmd);
					if (response.trim().equals("1")) {
						/* 发送日志状态【Uploaded】 */
						isUploadSuccess = true;
						sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploaded);
						// 删除上传文件
						MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
						MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
						MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including an interrupted initial sleep, is logged here and falls
			// through to the failure handling below.
			logger.error("Exception in UploadDiagnose.run()():\n");
			for (StackTraceElement ste : Thread.currentThread()
					.getStackTrace()) {
				logger.debug(ste.toString());
			}
		}
		// Any run that did not reach a confirmed upload reports UploadFailed and clears the same
		// files as the success path. That includes a log file that never appeared, a null URL or a
		// missing success marker.
		if (!isUploadSuccess) {
			/* 发送日志状态【UploadFailed】 */
			sendDiagnosticsUploadStatus(DiagnosticsStatus.UploadFailed);
			MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
			MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
			MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");

		}
	}

	public static final String LOG_FILE_NAME = String.format("%s/%s",
			"/media/usr/local/ocpp/", "db/ocpp.log");
	public static final String LOG_FILE_NAME1 = String.format("%s/%s",
			"/media/usr/local/ocpp/", "db/log.txt");
	public static final String CCS_LOG_FILE = String.format("%s/%s",
			"/usr/local/ccs/", "ccs_evse.log*");
	/** 日志文件上传本地路径 */
	public static final String UPLOAD_LOCAL_BASE_PATH = "/tmp/upload/";
	private static final Logger logger = LoggerFactory
			.getLogger(eu.brarerix.ocpp.test.UploadDiagnose.class);
}
