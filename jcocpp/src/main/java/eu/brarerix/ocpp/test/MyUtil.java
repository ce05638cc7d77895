/*
 * Static helpers for an OCPP test client. They convert and format dates between Calendar, Date and
 * ZonedDateTime, always with a fresh formatter, in UTC, the calendar's own fields or the JVM zone.
 * They also run shell commands through /bin/sh and read their output, query an NTP server for the
 * time and set the system clock through the shell. The rest handles files, hex strings, message
 * digests, byte packing and CRC-16. Nothing is cached between calls except the static logger and
 * the uploadDiagnose reference.
 */
package eu.brarerix.ocpp.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyUtil {
    /**
     * Keeps the calendar's own time zone rather than converting, so the same instant and zone come
     * back; null maps to null.
     */
    public static ZonedDateTime toZdt(Calendar c) {
        return c == null ? null : ZonedDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId());
    }

    /**
     * Moves the instant to UTC first, so the Calendar overload's field-by-field formatting yields
     * UTC digits with the trailing Z; null gives "".
     */
    public static String Calendar2String(ZonedDateTime t) {
        return t == null ? "" : Calendar2String(GregorianCalendar.from(t.withZoneSameInstant(ZoneOffset.UTC)));
    }

    /**
     * Converts to the JVM default zone before formatting, so the text shows local wall-clock time
     * without a zone marker; null gives "".
     */
    public static String TCalendar2YYYYTMMTDDHHMMSS(ZonedDateTime t) {
        return t == null ? "" : TCalendar2YYYYTMMTDDHHMMSS(GregorianCalendar.from(t.withZoneSameInstant(ZoneId.systemDefault())));
    }

    public static final byte byteZero = 0;

    protected static UploadDiagnose uploadDiagnose;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * A new SimpleDateFormat is built on each call, so concurrent callers never share one
     * formatter; null returns null rather than throwing.
     */
    public static String formatDate(Date date){
        if (date==null)
            return null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Packs big-endian, most significant byte first: 0x01020304 becomes {01, 02, 03, 04}.
     */
    public static byte[] intToBytes2(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Little-endian counterpart of intToBytes2: 0x01020304 becomes {04, 03, 02, 01}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Null or empty input returns null, while any other text that does not match the UTC pattern
     * throws ParseException.
     */
    public static Date parseDate(String dateString) throws ParseException {
        if (dateString==null || dateString.isEmpty())
            return null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.parse(dateString);
    }

    /**
     * Any NumberFormatException, including for null or text such as "12a", leaves defaultVal as
     * the result.
     */
    public static int StringToInt(String str, int defaultVal) {
        int result = defaultVal;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return result;
    }



    private final static Logger logger = LoggerFactory.getLogger(MyUtil.class);
    /**
     * Same as execLinuxCmd, except the debug log shows remark instead of the command text.
     */
    public static String execLinuxCmdNotDebug(String cmd,String remark){
        logger.debug("Cmd: This instruction is invisible.remark: "+remark);
        try {
            String[] cmdA = { "/bin/sh", "-c", cmd };
            Process process = Runtime.getRuntime().exec(cmdA);
            LineNumberReader br = new LineNumberReader(new InputStreamReader(
                    process.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            int count = 0;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads only the process's standard output, line by line, with a newline after each line;
     * returns null if starting or reading fails.
     */
    public static String execLinuxCmd(String cmd){
        logger.debug("Cmd: "+cmd);
        try {
            String[] cmdA = { "/bin/sh", "-c", cmd };
            Process process = Runtime.getRuntime().exec(cmdA);
            LineNumberReader br = new LineNumberReader(new InputStreamReader(
                    process.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            int count = 0;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs cmd like execLinuxCmd, up to attempts times, until the output contains ack. Returns the
     * last output, "" when there is none.
     */
    public static String execLinuxCmdA(String cmd, int attempts, String ack) {
        String resp = "";
        for (int i = 0; i < attempts; i++) {
            resp = execLinuxCmd(cmd);
            // Null (a failed run) is treated as empty output so contains() can be called, and the
            // loop tries again.
            if (resp == null) {
                resp = "";
            }
            if (resp.contains(ack)) {
                break;
            }
        }
        return resp;
    }

    /**
     * Like execLinuxCmd, but falls back to standard error when standard output is empty.
     */
    public static String execLinuxVerCmd(String cmd){
        logger.debug("Cmd: "+cmd);
        try {
            String[] cmdA = { "/bin/sh", "-c", cmd };
            Process process = Runtime.getRuntime().exec(cmdA);
            LineNumberReader br = new LineNumberReader(new InputStreamReader(
                    process.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            int count = 0;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

            // Standard error lines are joined with no newlines and replace the result only if they
            // contain "Verification successful"; otherwise the empty output is returned.
            if (sb.toString().isEmpty()){
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                StringBuffer errorSb = new StringBuffer();
                String errorLine;
                while ((errorLine = errorReader.readLine()) != null) {
                    errorSb.append(errorLine);
                }
                if (errorSb.toString().contains("Verification successful")){
                    sb = errorSb;
                }
                errorReader.close();
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The array is sized by the pattern's capturing groups and filled from the first match only.
     * "v1.2" with "(\\d+)\\.(\\d+)" gives {"1", "2"}, and with no match every slot stays null.
     */
    public static String[] regexString(String srcStr, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(srcStr);
        int count = matcher.groupCount();
        String[] list = new String[count];
        if (matcher.find()) {
            for(int i = 0; i < count; i++)
            {
                list[i] = matcher.group(i + 1);
            }
        }
        return list;
    }

    /**
     * Parses the UTC "…T…Z" form and returns a Calendar set to the UTC zone, so its fields read as
     * UTC.
     */
    public static Calendar String2Calendar(String dateString) throws ParseException {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(utcTimeZone);
        Calendar datetime = Calendar.getInstance(utcTimeZone);
        datetime.setTime(format.parse(dateString));
        return datetime;
    }

    /**
     * Sends one 48-byte NTP request over UDP to port 123 with a 5-second receive timeout. The
     * reply overwrites the same buffer, and the socket is closed in the finally block. Returns
     * null on any error or when the host cannot be resolved.
     */
    public static String getNetDate() {
            String ntpServer = "time.windows.com"; // NTP服务器地址
            try {
                DatagramSocket socket = new DatagramSocket();
                try {
                    InetAddress address = InetAddress.getByName(ntpServer);
                    byte[] data = new byte[48];
                    data[0] = 0x1B; // NTP请求包的标志
                    socket.setSoTimeout(5000); // 设置超时时间
                    DatagramPacket request = new DatagramPacket(data, data.length, address, 123);
                    socket.send(request);
                    DatagramPacket response = new DatagramPacket(data, data.length);
                    socket.receive(response);
                    long secondsSince1900 = parseNtpResponse(data); // 从NTP响应中解析出从1900年1月1日开始的秒数
                    long epochSeconds = secondsSince1900 - 2208988800L; // 将时间戳转换为从1970年1月1日开始的秒数
                    long netTime = (epochSeconds * 1000L);
                    long sub = netTime - System.currentTimeMillis();
                    // 1000*60*60*24 is 86,400,000 ms, one day. A string is returned only when the
                    // network time is at least a day ahead of the local clock; otherwise the
                    // result is null.
                    if (sub<1000*60*60*24){
                        return null;
                    }
                    Date date = new Date(netTime);
                    // Formatted in the JVM default zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return dateFormat.format(date);
                } finally {
                    socket.close();
                }
            }catch (UnknownHostException unknownHostException){
                logger.info("get Time error,no net");
                return null;
            }
            catch (Exception e) {
                logger.info("get Time error,other error");
                e.printStackTrace();
                return null;
            }
    }

    /**
     * Reads bytes 16 to 19 as an unsigned big-endian 32-bit count. Masking with 0xFF keeps
     * negative bytes from sign-extending, so the result stays within 0 to 2^32-1 in a long.
     */
    private static long parseNtpResponse(byte[] data) {
        long seconds = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (data[16 + i] & 0xFF);
        }
        return seconds;
    }

    /**
     * Formats from the calendar's own fields and zone, padding each part to two digits.
     * Calendar.MONTH is zero-based, so MONTH 0 becomes "01" and hour 9 becomes "09". The Z is
     * appended whatever the zone, so callers must pass a UTC calendar for the text to be accurate.
     */
    public static String Calendar2String(Calendar datetime) {
        if (datetime == null)
            return "";

        String year = datetime.get(Calendar.YEAR) + "";
        String month = (datetime.get(Calendar.MONTH) + 1) + "";
        month = month.length() == 1 ? "0" + month : month;
        String day = datetime.get(Calendar.DAY_OF_MONTH) + "";
        day = day.length() == 1 ? "0" + day : day;

        String hour = datetime.get(Calendar.HOUR_OF_DAY) + "";
        hour = hour.length() == 1 ? "0" + hour : hour;
        String min = datetime.get(Calendar.MINUTE) + "";
        min = min.length() == 1 ? "0" + min : min;
        String sec = datetime.get(Calendar.SECOND) + "";
        sec = sec.length() == 1 ? "0" + sec : sec;
        return year + "-" + month + "-" + day + "T" + hour + ":" + min + ":"
                + sec + "Z";
    }

    /**
     * Same field-by-field formatting as Calendar2String, but with a space between date and time
     * and no Z.
     */
    public static String Calendar2StringNoZone(Calendar datetime) {
        if (datetime == null)
            return "";

        String year = datetime.get(Calendar.YEAR) + "";
        String month = (datetime.get(Calendar.MONTH) + 1) + "";
        month = month.length() == 1 ? "0" + month : month;
        String day = datetime.get(Calendar.DAY_OF_MONTH) + "";
        day = day.length() == 1 ? "0" + day : day;

        String hour = datetime.get(Calendar.HOUR_OF_DAY) + "";
        hour = hour.length() == 1 ? "0" + hour : hour;
        String min = datetime.get(Calendar.MINUTE) + "";
        min = min.length() == 1 ? "0" + min : min;
        String sec = datetime.get(Calendar.SECOND) + "";
        sec = sec.length() == 1 ? "0" + sec : sec;
        return year + "-" + month + "-" + day + " " + hour + ":" + min + ":"
                + sec;
    }


    /**
     * SimpleDateFormat uses the JVM default zone, not the calendar's zone, and a null calendar
     * throws NullPointerException.
     */
    public static String Calendar2YYYYMMDDHHMMSS(Calendar datetime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(datetime.getTime());
    }

    /**
     * Produces output identical to Calendar2StringNoZone: "yyyy-MM-dd HH:mm:ss" from the
     * calendar's fields.
     */
    public static String TCalendar2YYYYTMMTDDHHMMSS(Calendar datetime) {
        if (datetime == null){
            return "";
        }

        String year = datetime.get(Calendar.YEAR) + "";
        String month = (datetime.get(Calendar.MONTH) + 1) + "";
        month = month.length() == 1 ? "0" + month : month;
        String day = datetime.get(Calendar.DAY_OF_MONTH) + "";
        day = day.length() == 1 ? "0" + day : day;

        String hour = datetime.get(Calendar.HOUR_OF_DAY) + "";
        hour = hour.length() == 1 ? "0" + hour : hour;
        String min = datetime.get(Calendar.MINUTE) + "";
        min = min.length() == 1 ? "0" + min : min;
        String sec = datetime.get(Calendar.SECOND) + "";
        sec = sec.length() == 1 ? "0" + sec : sec;
        return year + "-" + month + "-" + day + " " + hour + ":" + min + ":"
                + sec;
    }

    /**
     * The literal '000' pads milliseconds to six fractional digits, so 123 ms prints as ".123000".
     * The JVM default zone is used.
     */
    public static String TCalendar2YYYYMMDDHHMMSS(Calendar datetime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");
        return format.format(datetime.getTime());
    }

    /**
     * XXX accepts either "Z" or an offset such as "+01:00". The returned Calendar is in the JVM
     * default zone.
     */
    public static Calendar TTCalendar2YYYYMMDDHHMMSS(String dateString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        Calendar datetime = Calendar.getInstance();
        datetime.setTime(format.parse(dateString));
        return datetime;
    }

    public static void writeFile(String file,String value) throws IOException {
        writeFile(file,value,false);
    }
     /**
      * Creates the file if it is missing, then overwrites it or appends to it depending on append.
      * The text is encoded with the platform default charset, and the stream is closed even if the
      * write fails.
      */
     public static  void writeFile(String file,String value,boolean append) throws IOException {
         File f = new File(file);
         if(!f.exists()){
             f.createNewFile();
         }
         FileOutputStream fileOutputStream = new FileOutputStream(f,append);
         try {
             fileOutputStream.write(value.getBytes());
         } finally {
             fileOutputStream.close();
         }
    }

    /**
     * Line terminators are dropped while concatenating, so a file holding "a\nb" reads back as
     * "ab".
     */
    public static String readAllFile(String file) throws IOException {
        String content = "";
        String tmpStr = null;
        File f = new File(file);
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        while((tmpStr = br.readLine()) != null){
            content += tmpStr;
        }
        br.close();
        return content;
    }

    /**
     * Returns null for a null array.
     */
    public static String bytesToHexString(byte[] src) {
        if (src != null) {
            return bytesToHexString(src, src.length);
        }
        return null;
    }
    public static String bytesToHexString(byte[] src, int length) {
        return bytesToHexString(src, 0, length);
    }
    /**
     * Each byte becomes two lower-case hex digits followed by a space: {0x0A, 0xFF} gives "0a ff
     * ". Returns null for an empty array or a length of zero or less. Offset plus length beyond
     * the array throws.
     */
    public static String bytesToHexString(byte[] src, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0 && length > 0) {
            for (int i = 0; i < length; i++) {
                int v = src[offset + i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
                stringBuilder.append(" ");
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Returns the digest as hex with the spaces removed. An unknown algorithm name or any other
     * failure yields "" instead of an exception.
     */
    public static String getDigest(String hashAlgorithm,byte[] input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm);
            messageDigest.update(input);
            byte[] md = messageDigest.digest();
            if (md == null) {
                throw new Exception("messageDigest is null.");
            }
            String HexString = bytesToHexString(md);
            if (HexString == null) {
                throw new Exception("bytesToHexString() returned null.");
            }
            return HexString.replace(" ", "");
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Lists only regular entries, not subdirectories, non-recursively. listFiles() returns null
     * for a missing path or a non-directory, which gives an empty list.
     */
    public static List<String> getFileNameList(String path){
        File folder = new File(path);
        File[] files = folder.listFiles();
        List<String> nameList = new ArrayList<>();
        if (files != null) {
            for (File file:files
            ) {
                if (!file.isDirectory()){
                    nameList.add(file.getName());
                }
            }
        }
        return nameList;
    }


    /**
     * With reverse false, the bytes {0x12, 0x34} give 0x1234; with reverse true they give 0x3412.
     * The result always lies in 0 to 65535.
     */
    public static int twoBytesToInt(byte[] in, int offset, boolean reverse) {
        if (reverse) {
            return (in[offset + 1] & 0xFF) << 8 | (in[offset] & 0xFF);
        } else {
            return (in[offset] & 0xFF) << 8 | (in[offset + 1 ] & 0xFF);
        }
    }

    /**
     * CRC-16 over buf[0..len-1]: polynomial 0x8005 reflected (0xA001), initial value 0xFFFF, no
     * final XOR.
     */
    public static int ansi_crc16(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // The byte is masked to 0 to 255 before mixing in, then shifted out bit by bit. The
            // unsigned shift keeps crc within 16 bits, so the result is 0 to 0xFFFF.
            crc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Turns "…T12:00:00Z" into "… 12:00:00" for date -s, then writes the new time to the hardware
     * clock with hwclock -w.
     */
    public static void setSysTime(String time) {
        long sysTimeMs = System.currentTimeMillis();
        // single quotes are stripped so the value cannot leave the quoted shell argument
        execLinuxCmd(String.format("date -s '%s';hwclock -w", time.replace('T', ' ').replace("Z", "").replace("'", "")));

        // If the clock read before the change is more than 60 s later than the clock afterwards,
        // the time has moved back over a minute, and the whole process exits with status -1.
        if (sysTimeMs > (System.currentTimeMillis() + 60 * 1000)) {
            logger.debug("Time is rolled back,exit...");
            System.exit(-1);
        }
    }

/**
 * Two hex characters make one byte: "0aff" becomes {0x0A, (byte)0xFF}. Null input or an odd length
 * throws inside the try block and returns null.
 */
public static byte[] hexStrToBytes(String s) {
    try{
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)
                    ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }catch (Exception e){
        return null;
    }
}

    /**
     * Prints the result of one NTP query, or "null".
     */
    public static void main(String[] args) throws ParseException {
        String netDate = MyUtil.getNetDate();
        System.out.println(netDate);
    }


}
