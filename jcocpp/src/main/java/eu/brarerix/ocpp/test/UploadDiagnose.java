/*
 * Collects charger logs into a local upload folder, packs them into one archive and uploads it
 * with curl, reporting Uploading, Uploaded or UploadFailed through the charge point. run() waits 5
 * s, creates the folder, records the upload settings in a state file, then retries creating the
 * log copies and uploading. The remaining retry count is written back after each failed attempt.
 * FTP and FTPS locations get a bzip2 archive sent with -T; other locations get a gzip archive
 * posted as a form file. On success or failure, the upload folder and the state file are both
 * removed.
 */
package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.model.firmware.DiagnosticsStatus;
import eu.brarerix.ocpp.model.firmware.GetDiagnosticsRequest;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// use the GetDiagnosticsRequest thread to upload the Diagnostic file to specify location
public class UploadDiagnose extends Thread {
    public static final String LOG_FILE_NAME = String.format("%s/%s", "/media/usr/local/ocpp/", "db/ocpp.log");
    public static final String LOG_FILE_NAME1 = String.format("%s/%s", "/media/usr/local/ocpp/", "db/log.txt");
    /**
     * Unquoted in the cp command, so the shell expands the trailing glob to every matching log.
     */
    public static final String CCS_LOG_FILE = String.format("%s/%s", "/usr/local/ccs/", "ccs_evse.log*");
    /**
     * Base folder made by createUploadFolder; the shell commands hard-code the same path.
     */
    public static final String UPLOAD_LOCAL_BASE_PATH = "/tmp/upload/";
    private static final Logger logger = LoggerFactory.getLogger(UploadDiagnose.class);

    private GetDiagnosticsRequest request;
    private JCChargePoint chargePoint;
    private String fileName;
    private String ocppLogName="OCPPLOG.txt";
    /**
     * Passed unquoted to tar, so the shell expands it to the copied log files inside the upload
     * folder.
     */
    private String ccslogName="ccs_evse.log*";
    private String zipFileName;
    private String startTime;
    private String stopTime;

    /**
     * zipFileName drops only a trailing .txt: "diag.txt" gives "diag", and other names stay as
     * given.
     */
    public UploadDiagnose(GetDiagnosticsRequest request, JCChargePoint chargePoint, String fileName, String startTime, String stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.request = request;
        this.chargePoint = chargePoint;
        this.fileName = fileName;//tar file name
        // get zip file name
        this.zipFileName =fileName.replaceAll("\\.txt$","");
    }

    /**
     * A send failure is only logged, so a status error never stops the upload thread.
     */
    private void sendDiagnosticsUploadStatus(DiagnosticsStatus status) {
        try {
            chargePoint.sendDiagnosticsStatusNotificationRequest(status);
        } catch (Exception e) {
            logger.error("Exception in sendDiagnosticsUploadStatus():\n", e);
            for (StackTraceElement ste : Thread.currentThread().getStackTrace())
                logger.debug(ste.toString());
        }
    }

    /**
     * Each ' becomes '\'' inside single quotes, so a'b gives 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs three copies in order but checks only the first target. It polls ls every 2 s for up to
     * 20 s and returns true once the printed path matches exactly.
     */
    private boolean createDiagnoseFile(String startTime,String endTime) {
        //copy the log files into the upload folder
        String cmd = String.format("cp %s /tmp/upload/%s", LOG_FILE_NAME, shellQuote(fileName));

        String cmd1 = String.format("cp %s /tmp/upload/",  CCS_LOG_FILE);

        String cmd2 = String.format("cp %s /tmp/upload/%s", LOG_FILE_NAME1,ocppLogName);

        //filter the OCPP log from startTime to endTime unless startTime is ALL
        if(!"ALL".equals(startTime))
        {
            // awk splits on square brackets, so for lines starting "[2" field 2 is the timestamp,
            // compared with start and end as strings. Printing starts at the first timestamp at or
            // after start and stops after end. Lines without that prefix follow the last header's
            // state. Output goes to a bak_ file and is moved over the target only if awk succeeds.
            cmd = String.format("awk -F'[][]' -v start=%s -v end=%s '/^\\[2/{t=$2;if(t>=start&&!s){s=1;r=1}if(t<=end&&s){l=NR;r=1}if(t>end)r=0}!/^\\[2/{if(r)print;next}r' %s > /tmp/upload/bak_%s && mv /tmp/upload/bak_%s /tmp/upload/%s ", shellQuote(startTime), shellQuote(endTime), LOG_FILE_NAME, shellQuote(fileName), shellQuote(fileName), shellQuote(fileName));
        }

        long time = System.currentTimeMillis();
        MyUtil.execLinuxCmd(cmd);
        MyUtil.execLinuxCmd(cmd1);
        MyUtil.execLinuxCmd(cmd2);
        while (System.currentTimeMillis() - time < 20000) {
            String lsResult = MyUtil.execLinuxCmd(String.format("ls /tmp/upload/%s", shellQuote(fileName)));
            if (lsResult != null) {
                // ls ends its output with a newline, which must be removed before the exact
                // comparison.
                lsResult = lsResult.replace("\n", "").replace("\r", "");
                if (lsResult.equals(String.format("/tmp/upload/%s", fileName))) return true;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of ending the wait early.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    protected void createUploadFolder() {
        File uploadBasePath = new File(UPLOAD_LOCAL_BASE_PATH);
        if(!uploadBasePath.exists())
            uploadBasePath.mkdirs();
    }

    @Override
    public void run() {
        // Stays false unless an upload is confirmed, which selects the failure path at the end.
        boolean isUploadSuccess = false;
        try {
            // wait 5s before reporting status=Uploading
            Thread.sleep(5000);
            createUploadFolder();
            String location = request.getLocation();
            String uploadlocation="location:"+request.getLocation();
            // A request value of 0 selects the defaults: 3 attempts, 30 s apart.
            int retries = request.getRetries() == 0 ? 3 : request.getRetries();
            String uploadretries="uploadretries:"+retries;

            int retryInterval = request.getRetryInterval() == 0 ? 30 : request.getRetryInterval();//sec
            String uploadretryInterval="retryInterval:"+retryInterval;
            sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploading);


            fileName=fileName.replace("'", "%27");
            String fileName1="fileName:"+fileName.replaceAll("\\s+","");

            String cmd1 = String.format("cat /media/usr/local/ocpp//db/upload");
            String response1 = MyUtil.execLinuxCmd(cmd1);
            // Settings are appended only when the state file has no location entry yet, followed
            // by uploadStatus:1.
            if(!response1.contains("location")) {
                String cmd = String.format(CommandUtil.setUploadUnchanged, uploadlocation);
                String cmd2 = String.format(CommandUtil.setUploadUnchanged, uploadretries);
                String cmd3 = String.format(CommandUtil.setUploadUnchanged, uploadretryInterval);
                String cmd4 = String.format(CommandUtil.setUploadUnchanged, fileName1);
                String combinedCmd = String.format("%s;%s;%s;%s;sync", cmd, cmd2, cmd3, cmd4);
                MyUtil.execLinuxCmd(combinedCmd);

                MyUtil.execLinuxCmd("echo uploadStatus:1>>/media/usr/local/ocpp/db/upload;sync");
            }

            // Post-decrement: with 3 retries the body runs three times. A failed log copy moves
            // straight to the next attempt without the retry sleep.
            while(retries-- != 0) {
                if(createDiagnoseFile(startTime,stopTime)) {

                    if(location!=null&&(location.startsWith("ftp://")||location.startsWith("ftps://")))
                    {
                        fileName=fileName.replace("'", "%27");
                        fileName=fileName.replaceAll("\\s+","");

                        ccslogName=ccslogName.replace("'", "%27");
                        ccslogName=ccslogName.replaceAll("\\s+","");

                        ocppLogName=ocppLogName.replace("'", "%27");
                        ocppLogName=ocppLogName.replaceAll("\\s+","");

                        // Running tar from inside the folder keeps bare file names in the archive.
                        // The trailing echo marks a zero exit.
                        String tarCmd = String.format("cd /tmp/upload/ && tar -cjvf %s %s %s %s &&echo UACK",shellQuote("/tmp/upload/" + zipFileName + ".tar.bz2"),shellQuote(ocppLogName),shellQuote(fileName),ccslogName);
                        String tarResult = MyUtil.execLinuxCmd(tarCmd);
                        logger.info("response111=====" + tarResult);

                        location = location.replace("'", "%27");
                        location = location.replaceAll("\\s+","");

                        // -sS hides progress but keeps errors. It allows 10 s to connect and 300 s
                        // overall. UACK appears only when curl exits 0.
                        String cmd = String.format("curl -sS --connect-timeout 10 -m 300 -T %s '%s' &&echo UACK",shellQuote("/tmp/upload/" + zipFileName + ".tar.bz2"),location);
                        String response = MyUtil.execLinuxCmd(cmd);
                        logger.info("response=====" + response);
                        if (response.contains("UACK")) {
                            isUploadSuccess = true;
                            sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploaded);
                            MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
                            //clean temple files
                            MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
                            MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");
                            break;
                        }

                    }else if(location!=null) {
                        location = location.replace("'", "%27");
                        MyUtil.execLinuxCmd(String.format("cd /tmp/upload/ && tar -czvf %s %s %s %s",shellQuote("/tmp/upload/" + zipFileName + ".tar.gz"),shellQuote(ocppLogName),shellQuote(fileName),ccslogName));
                        // Posts the archive as multipart field "file". Success is judged only by a
                        // trimmed response body of "1".
                        String cmd = String.format("curl --connect-timeout 10 -m 300 -F %s '%s'", shellQuote("file=@/tmp/upload/" + zipFileName + ".tar.gz"), location);
                        String response = MyUtil.execLinuxCmd(cmd);
                        //TODO response is result code received from the server

                        if (response.trim().equals("1")) {
                            isUploadSuccess = true;
                            sendDiagnosticsUploadStatus(DiagnosticsStatus.Uploaded);
                            MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
                            //clean temple files
                            MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
                            MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");
                            break;
                        }
                    }
                    // Reached after a failed upload. It persists the remaining count, then waits
                    // retryInterval seconds, so 30 gives 30000 ms.
                    MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadretries:", "uploadretries:", retries));
                    try {
                        sleep(retryInterval * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the retries and falls through to the failure handling below.
            logger.error("Exception in UploadDiagnose.run()():\n");
            for (StackTraceElement ste : Thread.currentThread().getStackTrace())
                logger.debug(ste.toString());
        }
        // Reports UploadFailed, resets uploadStatus to 0 and deletes the same folder and state
        // file as the success path.
        if(!isUploadSuccess) {
            sendDiagnosticsUploadStatus(DiagnosticsStatus.UploadFailed);
            //clear conf
            MyUtil.execLinuxCmd(String.format(CommandUtil.setUploadChanged, "uploadStatus:", "uploadStatus:", 0));
            //clean temple files
            MyUtil.execLinuxCmd("rm -rf /tmp/upload/");
            MyUtil.execLinuxCmd("rm -rf /media/usr/local/ocpp/db/upload");
        }
    }
}
