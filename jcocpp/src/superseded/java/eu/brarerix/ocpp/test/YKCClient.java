/*
 * Carries a byte-framed protocol between the device on the socket and a JCChargePoint. run reads
 * frames that start with 0x68 and a two-byte length, and parseMessage dispatches them by frame
 * type to the parseMsg handlers. The request methods build outgoing frames with YKCMessage or
 * CustomizeMsg and write them through send. Upload handlers such as 0x11, 0x31, 0x37, 0x39 and
 * 0xB0 turn payloads into OCPP requests on chargePoint, while confirmation handlers store a status
 * in a chargePoint ...Cf object and raise its matching Ok flag. Frames 0x03 and 0x05 also
 * reconfigure the host network through shell commands and chargePoint.net, and 0x09 hands Wi-Fi
 * settings to a WifiConig thread. Every frame that reaches parseMessage refreshes HeartTime, which
 * run watches so it can close the link after five minutes of silence; the heartbeat and firmware
 * paths can end the whole process with System.exit.
 */
package eu.brarerix.ocpp.test;

import Authorize.AuthorizeSerializeUtil;
import Authorize.IdTagInfoObject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.core.AuthorizationStatus;
import eu.brarerix.ocpp.model.core.AvailabilityStatus;
import eu.brarerix.ocpp.model.core.ChangeVendorErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointStatus;
import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.core.ChargingRateUnitType;
import eu.brarerix.ocpp.model.core.ChargingSchedule;
import eu.brarerix.ocpp.model.core.ChargingSchedulePeriod;
import eu.brarerix.ocpp.model.core.ConfigurationStatus;
import eu.brarerix.ocpp.model.core.DataTransferStatus;
import eu.brarerix.ocpp.model.core.KeyValueType;
import eu.brarerix.ocpp.model.core.Location;
import eu.brarerix.ocpp.model.core.MeterValue;
import eu.brarerix.ocpp.model.core.Reason;
import eu.brarerix.ocpp.model.core.RemoteStartStopStatus;
import eu.brarerix.ocpp.model.core.ResetStatus;
import eu.brarerix.ocpp.model.core.SampledValue;
import eu.brarerix.ocpp.model.core.UnlockStatus;
import eu.brarerix.ocpp.model.core.ValueFormat;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.localauthlist.AuthorizationData;
import eu.brarerix.ocpp.model.localauthlist.UpdateStatus;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageStatus;
import eu.brarerix.ocpp.model.reservation.CancelReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReservationStatus;
import eu.brarerix.ocpp.model.smartcharging.ChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleStatus;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Thread, but start() runs it on a separate Thread object t that wraps this instance as
 * its Runnable, so run executes on t and the inherited thread itself is never started.
 */
public class YKCClient extends Thread
{

	private static final Logger logger = LoggerFactory.getLogger(YKCClient.class);
	/**
	 * Offset of the first payload byte in a frame. send reads the frame type one byte earlier, at
	 * offset 6, and every parseMsg handler begins reading at this index.
	 */
	public static final int POS_DATA = 7;
	/**
	 * Shell commands that parseMsg05 runs to stop the DHCP client and the PPP dialer before it
	 * switches the network mode.
	 */
	public static final String CMD_STOP_DHCP = "killall udhcpc";
	public static final String CMD_STOP_4G = "killall pppd";
	public int downHeartbeats = 0;
	Socket socket = null;
	private Thread t;
	private final String threadName;

	/**
	 * Last central-system availability reported by NoticeWhenAcceptByCsStatusChanged. Because it
	 * starts false, the first time the link becomes available a 0x04 frame with status 1 goes out.
	 */
	private boolean preIsCsAvilable = false;
	private final YKCServer ykcServer;

	/**
	 * Name of the temporary account created by sendUpdateFirmware.
	 */
	private String otaUser = null;
	public JCChargePoint chargePoint;
	/**
	 * Set by parseMsgE3. When its WebSocket is present, it receives the JSON messages from
	 * parseMsgC3, parseMsgE1 and parseMsgE5.
	 */
	public OtaClient otaClient = null;
	byte[] chargePointID;
	HashMap<String, ChargePointStatus> connectorStatus = new HashMap<String, ChargePointStatus>();

	/**
	 * Time in milliseconds of the last received frame. run closes the link when this value falls
	 * more than five minutes behind the clock.
	 */
	public long HeartTime;
	/**
	 * Set by parseMsg05 after it moves the system clock. run then restarts the five-minute window
	 * once instead of closing, because a clock jump can make the elapsed time look much larger
	 * than it is.
	 */
	public boolean reHeartTime = false;

	InputStream in;
	OutputStream out;
	/**
	 * Filled by addRecvBytes and RecvBufferProc, and drained one frame at a time by ParseProc.
	 */
	private CircleByteBuffer recvBuffer = new CircleByteBuffer();
	private CircleByteBuffer sendBuffer;

	int ChargePointIDNum = 25;
	int ChargeOrderNoNum = 16;

	/**
	 * Wires the client and the charge point to each other, so chargePoint can reach the outgoing
	 * request methods through its ykcClient field. If the socket streams can't be obtained, the
	 * exception is dropped and in and out stay null; run then stops at its in == null check.
	 */
	public YKCClient( Socket socket,String name,YKCServer server,JCChargePoint jcChargePoint )
	{
		this.socket = socket;
		threadName = name;
		ykcServer = server;
		chargePointID = new byte[ChargePointIDNum];
		chargePoint = jcChargePoint;
		chargePoint.ykcClient = this;

		try
		{
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Starts the reading thread only once: a second call finds t already set and does nothing. The
	 * new Thread runs this object's run method under threadName.
	 */
	public void start()
	{
		if( t == null )
		{
			t = new Thread( this,threadName );
			t.start();
		}
	}


	/**
	 * Stops the charge point first, then closes the socket, the input and the output, each in its
	 * own try so that one failure does not keep the others open, and nulls each of them. A null
	 * socket ends run's loop. send, RecvBufferProc and run's finally block can all call this, and
	 * the null checks skip streams that are already closed.
	 */
	public void close()
	{
		chargePoint.doStop();
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch( Exception e )
			{
			}
		}
		socket = null;
		
		if(in != null)
		{
			try
			{
				in.close();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		in = null;
		
		if(out != null)
		{
			try
			{
				out.close();
			}
			catch( Exception e )
			{
			}
		}
		out = null;
		
	}

	public void send( byte[] cbuf,int length )
	{
		// Writes length bytes of a built frame and flushes them. Byte 6 holds the frame type; type
		// 4, the heartbeat reply, is logged only when GlobalConfig.logHeartBeat is set. A write
		// failure closes the whole connection, so callers never see the exception.
		try
		{
			byte[] flag = new byte[1];
			flag[0] = cbuf[6];
			if( flag[0]!=4 || GlobalConfig.logHeartBeat)
			{
				logger.debug("YKC TX: 0x" + MyUtil.bytesToHexString(flag));
				logger.debug(MyUtil.bytesToHexString(cbuf, length));
			}
			out.write( cbuf,0,length );
			out.flush();
		}
		catch( Exception ex )
		{
			logger.error( "YKC TX Exception..." + ex);
			close();
		}
	}

	String copy2String( byte[] cbuf,int startpos,int strlength )
	{
		// Decodes a zero-terminated field of at most strlength bytes with the platform charset.
		// The first loop counts bytes up to the first zero or the limit, and the second loop
		// copies them. Example: bytes 41 42 00 43 with strlength 4 give "AB", and a field that
		// starts with a zero gives an empty string.
		int strlen;
		for( strlen = 0;strlen < strlength && cbuf[startpos + strlen] != 0;strlen++ );

		if( strlen == 0 )
		{
			return "";
		}
		byte b[] = new byte[strlen];
		int pos = 0;

		for( int i = startpos;i < (startpos + strlength)
		&& cbuf[i] != 0;i++ )
		{
			b[pos] = cbuf[i];
			pos++;
		}
		String str = new String( b );
		return str;
	}
	

    private String ExtraASC(final byte[] message, int pos, int length){
        // Decodes fields the same way as copy2String, but returns an empty string instead of
        // reading past the array when message is null or holds fewer than pos + length bytes.
        // Example: a 30-byte message with pos 20 and length 20 gives "", because 30 < 40.
        if(message == null){
            return "";
        }
        if (message.length < pos +length){
            return "";
        }
        int realLen = 0;
        while (realLen < length && message[pos + realLen] != 0){
            realLen++;
        }
        if (realLen == 0)
        {
        	return "";
        }
        return new String(message,pos,realLen);
    }
    
	void parseMsg01( byte[] cbuf, int length )
	{
		// Reads seven fixed-width, zero-padded text fields in this order: model 20, serial 25,
		// vendor 20, firmware 50, ICCID 25, IMEI 25 and identity 25 bytes. They start at offsets
		// 7, 27, 52, 72, 122, 147 and 172 and end at 197. Model, serial, firmware and identity go
		// into GlobalConfig, vendor and model go to chargePoint, and chargePoint is marked as
		// needing a boot request.
		int pos = POS_DATA;

		byte[] byteBuff = new byte[100];

		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}

		// A frame shorter than 197 bytes makes one of these arraycopy calls throw; the exception
		// propagates to parseMessage's caller and the frame is dropped.
		System.arraycopy( cbuf,pos,byteBuff,0,20 );
		String chargePointModel = copy2String( byteBuff,0,20 );
		GlobalConfig.chargePointModel = chargePointModel;
		pos += 20;

		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}

		System.arraycopy( cbuf,pos,byteBuff,0,25 );
		GlobalConfig.chargeBoxSN = copy2String( byteBuff,0,25 );
		pos += 25;

		logger.debug( "Charger SN: ["+GlobalConfig.chargeBoxSN+"]" );

		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}

		
		System.arraycopy( cbuf,pos,byteBuff,0,20 );
		String chargePointVendor = copy2String( byteBuff,0,20 );
		pos += 20;

		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}

		
		System.arraycopy( cbuf,pos,byteBuff,0,50 );
		String firmwareVersion = copy2String( byteBuff,0,50 );
		pos += 50;
		GlobalConfig.FW_VERSION_ALL = firmwareVersion;

		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}
		
		System.arraycopy( cbuf,pos,byteBuff,0,25 );
		String iccid  = copy2String( byteBuff,0,25 );
		pos += 25;
		
		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}
			
		System.arraycopy( cbuf,pos,byteBuff,0,25 );
		String imei  = copy2String( byteBuff,0,25 );
		pos += 25;
		
		for( int i = 0;i < 100;i++ )
		{
			byteBuff[i] = 0;
		}
			
		System.arraycopy( cbuf,pos,byteBuff,0,25 );
		String ocppId  = copy2String( byteBuff,0,25 );
		pos += 25;
		GlobalConfig.identity = ocppId;
		
		chargePoint.setVendor( chargePointVendor );
		chargePoint.setModel( chargePointModel );
		chargePoint.setIsNeedBootRequest(true);
	
	}

	 
	// heard
	void parseMsg03( byte[] cbuf, int length )
	{
		// Answers a heartbeat with a 0x04 frame that carries 1 when the central system is
		// available and 0 otherwise, and refreshes HeartTime.
		YKCMessage sendmsg = new YKCMessage();
		HeartTime = System.currentTimeMillis();
		byte OcppConnectStatus = 0;
		if( chargePoint.isCsAvilable() )
			OcppConnectStatus = 1;
		sendmsg.build_04_heardConf( OcppConnectStatus );
		send( sendmsg.getMsg(),sendmsg.msglength );

	}
	
	/**
	 * netType is the current network type from parseMessage. Type 0 is handled as 4G, as the
	 * dialing code in parseMsg05 does, and type 1 as wired Ethernet. feeMode 0 asks for the
	 * central-system link: startYW runs only on the change from not needed to needed. Modes 1 and
	 * 2 drop the link.
	 */
	void parseMsg03(byte[] cbuf, int length, byte netType) throws Exception
	{
		// Only the mode byte at offset 7 is read from the payload. Values other than 0, 1 and 2
		// leave needConnect as it is.
		int pos = POS_DATA;
		
		byte feeMode;
		feeMode = cbuf[pos++];
		if(0==feeMode){
			if(!chargePoint.needConnect)
			{
				chargePoint.needConnect = true;
				chargePoint.startYW();
			}        
		}
		else if(1==feeMode){
			chargePoint.needConnect = false;
			chargePoint.disconnect();
		}else if(2==feeMode){
			chargePoint.needConnect = false;
			chargePoint.disconnect();
		}
		YKCMessage sendmsg = new YKCMessage();
		HeartTime = System.currentTimeMillis();
		byte OcppConnectStatus = 0;
		if( chargePoint.isCsAvilable() )
			OcppConnectStatus = 1;
		// Both counters advance once per heartbeat. Once tringCountPlus returns more than 5 while
		// the state is tring, the process exits. Once OpendCountPlus returns more than 5 while the
		// state is Opened, a boot request is flagged again. Any other state resets the matching
		// counter.
		if(chargePoint.getConnectStatus() == WsConnectStatus.tring){
			if(chargePoint.tringCountPlus() > 5){
				logger.info("tringCount > 5 ,restart ocpp");
				System.exit(0);
			}
		}else{
			chargePoint.tringCountZero();
		}
		if(chargePoint.getConnectStatus() == WsConnectStatus.Opened){
			if(chargePoint.OpendCountPlus() > 5){
				logger.info("OpendCount > 5 ,send boot");
				chargePoint.isNeedBootRequest=true;
			}
		}else{
			chargePoint.OpendCountZero();
		}

		// netStatus is sent back as 0 unless the wired branch below finds a carrier (1) or the
		// Invalid argument reply (2).
		byte netStatus = 0;
		// The reachability probe runs only while the central-system connection is neither Opened
		// nor Accepted and the active network type is 0.
		if(chargePoint.getConnectStatus() != WsConnectStatus.Opened 
		   && chargePoint.getConnectStatus() != WsConnectStatus.Accepted){
			if(chargePoint.net.getNetType() == 0){
				// downHeartbeats grows only while the link is down on 4G, and it is not reset when the link
				// comes back. Because of that, the 5 heartbeats before a probe need not be
				// consecutive. After each probe, whatever the result, downHeartbeats goes back to 0.
				int sum =++downHeartbeats;
				logger.info("sum="+sum);
				// On the fifth counted heartbeat the host probes the fixed address with a
				// 30-second timeout. This blocks the reading thread for up to 30 seconds, during
				// which no frames are read. isReachable stays false if the lookup or the probe
				// throws.
				if(sum == 5){
					boolean isReachable = false;
					try{
						InetAddress address = InetAddress.getByName("8.8.4.4");
						try
						{
							isReachable = address.isReachable(30000);
							logger.info("isReachable="+isReachable);
						}
						catch( IOException e )
						{
							e.printStackTrace();
						}
					}
					catch( UnknownHostException e )
					{
						e.printStackTrace();
					}
					// When the probe fails, dialing is restarted. If the module query names N4G,
					// pppd is killed and the module start script runs first. In both cases the 4g
					// script then runs, with its output sent to the log file.
					if(!isReachable){
						String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
						if(null != s && s.contains("N4G")){
							// 启动4G拨号------保活策略
							MyUtil.execLinuxCmd("killall pppd;/usr/local/ccs/start4gModel.sh");
							MyUtil.execLinuxCmd("/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt");
						}else{
							MyUtil.execLinuxCmd("/usr/local/ccs/4g.sh > /media/usr/local/ocpp/db/4gLog.txt");
						}
					}
					downHeartbeats = 0;
				}
			}
		}

        // In wired mode, a 1 at the start of the renet file is a one-shot request to drop the
        // central-system link. The file is reset to 0 so that the next heartbeat does not drop the
        // link again.
        if (netType == 1) {
			String renet =MyUtil.execLinuxCmd("cat /usr/local/ccs/renet");
			if(null != renet && renet.startsWith("1")) {
				MyUtil.execLinuxCmd("echo 0 >/usr/local/ccs/renet");
				chargePoint.disconnect();
			}
			// The carrier file reads 1 when eth0 has a link, and its trailing newline is removed
			// before the comparison, so "1\n" becomes "1". Any other text, or null, leaves
			// netStatus at 0 and drops the link.
			String netStatusStr = MyUtil.execLinuxCmd("cat /sys/class/net/eth0/carrier");
			if(null != netStatusStr)
			{
				netStatusStr = netStatusStr.replace("\n", "");
			}
			if("1".equals(netStatusStr))
			{
				netStatus = 1;
			}
			else if(null != netStatusStr && netStatusStr.contains("Invalid argument"))
			{
				netStatus = 2;
			}
			if(netStatus == 0){
				chargePoint.disconnect();
			}
			}

		// The reply carries availability, network type and netStatus in one 0x04 frame.
		sendmsg.build_04_heardConf(OcppConnectStatus,netType,netStatus);
		send(sendmsg.getMsg(),sendmsg.msglength);

	}

	void parseMsg0E(byte[] cbuf,int lengths)
	{
		// Replies to a 0x0E query with a 0x0F frame that YKCMessage fills with 4G module
		// information; the request payload is not read.
		YKCMessage sendmsg = new YKCMessage();
		sendmsg.build_0F_4gModelInfo();
		send(sendmsg.getMsg(), sendmsg.msglength);
	}

	/**
	 * Wraps a value in single quotes for the shell and turns each embedded quote into '\'' (close,
	 * escaped quote, reopen). For example, it's becomes 'it'\''s', which the shell receives as one
	 * literal word.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * True when the uname -a output contains the text 5.10 anywhere, for example in a kernel
	 * release such as 5.10.x. A null output counts as false.
	 */
	private boolean isLinux5_10() {
		String info = MyUtil.execLinuxCmd("uname -a");
		if (null != info && info.contains("5.10")) {
			return true;
		}
		return false;
	}


	// update configuration
	void parseMsg05( byte[] cbuf, int length,int msgLen )
	{
		// Payload layout from offset 7: URL length byte, 79-byte URL field, DHCP byte, 12 bytes of
		// fixed IP, mask and gateway, 4 bytes DNS, 6 bytes MAC, security profile byte, then
		// password and CPO name, each as a two-byte length plus text. After those come a 20-byte
		// time string, the network type byte, an APN length byte plus the APN, and the needsetNet
		// byte. In this order the DHCP byte sits at offset 87, DNS at 100, MAC at 104 and the
		// profile at 110.
		int pos = POS_DATA;
		int len = cbuf[pos++];// len
		byte[] urlChar = new byte[79];
		System.arraycopy( cbuf,pos,urlChar,0,79 );
		// Only the first len bytes of the 79-byte field are decoded, stopping early at a zero, but
		// pos still skips all 79 bytes.
		String url = copy2String( urlChar,0,len );
		logger.debug( "Central system url:" + url );
		pos += urlChar.length;


		byte dhcp = cbuf[pos++];// 000：DHCP  001：固定IP
		logger.debug( "DHCP status:" + dhcp );

		String ipAddr = "0.0.0.0";
		String submask = "0.0.0.0";
		String gateway =  "0.0.0.0";

		// The fixed addresses are present only when dhcp is 1; otherwise their 12 bytes are
		// skipped and all three stay 0.0.0.0. Each byte is masked with 0xFF so that values above
		// 127 print unsigned, e.g. C0 A8 01 0A gives 192.168.1.10.
		if( dhcp == 1 )
		{
			ipAddr = ( cbuf[pos] & 0xFF )
			+ "." + ( cbuf[pos + 1] & 0xFF ) + "."
			+ ( cbuf[pos + 2] & 0xFF ) + "."
			+ ( cbuf[pos + 3] & 0xFF );
			pos += 4;

			submask = ( cbuf[pos] & 0xFF )
			+ "." + ( cbuf[pos + 1] & 0xFF ) + "."
			+ ( cbuf[pos + 2] & 0xFF ) + "."
			+ ( cbuf[pos + 3] & 0xFF );
			pos += 4;

			gateway = ( cbuf[pos] & 0xFF )
			+ "." + ( cbuf[pos + 1] & 0xFF ) + "."
			+ ( cbuf[pos + 2] & 0xFF ) + "."
			+ ( cbuf[pos + 3] & 0xFF );
			pos += 4;
		}
		else
		{
			pos += 12;
		}

		String dns;
		dns = ( cbuf[pos] & 0xFF )
		+ "." + ( cbuf[pos + 1] & 0xFF ) + "."
		+ ( cbuf[pos + 2] & 0xFF ) + "."
		+ ( cbuf[pos + 3] & 0xFF );
		pos += 4;

		String hexstr;
		String macAddr;

		// The six MAC bytes become a hex string whose space separators are turned into colons. If
		// the conversion fails, the all-zero MAC remains and the interface address is left alone
		// below.
		hexstr = MyUtil.bytesToHexString(cbuf,pos,6);
		macAddr = "00:00:00:00:00:00";
		if(null == hexstr){
			logger.error("bytesToHexString failed trying to convert msg05.  macAddr is invalid.");
		}
		else
		{
			macAddr = hexstr.trim().replace(' ', ':');
		}

		pos += 6;

		// The profile byte is stored as its decimal text, e.g. 2 becomes "2".
		GlobalConfig.secureProfile = "" + cbuf[pos++]; 
		logger.debug("GlobalConfig.secureProfile:" + GlobalConfig.secureProfile);

		// Lengths are read as big-endian signed 16-bit values, the ByteBuffer default, and the
		// text is decoded with the platform charset. Example: 00 08 followed by eight bytes gives
		// an eight-character password.
		len  = ByteBuffer.wrap(cbuf, pos, 2).getShort();
		pos += 2;
		GlobalConfig.basicAuthPW = new String(cbuf, pos, len);
		pos += len;

		len = ByteBuffer.wrap(cbuf, pos, 2).getShort();
		pos += 2;

		GlobalConfig.cpoName = new String(cbuf, pos, len);
		logger.debug("GlobalConfig.cpoName:"+GlobalConfig.cpoName);
		pos += len;

		// The 20-byte time string sets the system clock. A bad value is only logged, and pos still
		// advances by 20.
		try {
			String time_6511 = new String(cbuf, pos, 20);
			MyUtil.setSysTime(time_6511);
		} catch(Exception e) {
			logger.info("Sync 6511 time failed====="+e.getMessage());
			logger.error("Sync 6511 time failed.", e);
		}

		pos += 20;
        byte netType = cbuf[pos++];
        logger.info("netType:{}",netType);

        int apnLen = 0;
        String apn = "";

        // An APN length of 0 gives an empty APN. If the copy throws, apn stays empty and pos still
        // advances by the length already read.
        try {
            apnLen = cbuf[pos++];
            logger.info("apnLen: " + apnLen);
            byte[] apnChar = new byte[apnLen];
            System.arraycopy(cbuf, pos, apnChar, 0, apnLen);
            apn = copy2String(apnChar, 0, apnLen);
            logger.info("Central system apn:" + apn);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(e.getMessage());
			logger.error("apn or apnLen failed.", e);
        }
        pos +=apnLen;

		byte needsetNet = 0 ;
        needsetNet = cbuf[pos++];
		logger.info("lens===={}",cbuf.length);
		logger.info("pos.length===={}",pos);
		logger.info("needsetNet:"+needsetNet);

		// The MAC is changed only when it is non-zero and differs from the one recorded in
		// chargePoint.net. Kernels that report 5.10 take the new address without bringing the
		// interface down; on others the interface is taken down, changed and brought back up.
		if( !macAddr.equals("00:00:00:00:00:00") && !macAddr.equals(chargePoint.net.getMac()))
		{
			if (isLinux5_10()) {
				MyUtil.execLinuxCmd(String.format("ifconfig %s hw ether %s", GlobalConfig.publicEth, macAddr));
			} else {
				MyUtil.execLinuxCmd(String.format("ifconfig %s down; ifconfig %s hw ether %s; ifconfig %s up",
						GlobalConfig.publicEth, GlobalConfig.publicEth, macAddr, GlobalConfig.publicEth));
			}
			chargePoint.net.setMac( macAddr );
		}

        if (netType == 0)
        {
            //已是4G且apn相同时不重新拨号
            if (!(chargePoint.net.getNetType() == netType && chargePoint.net.getApn().equals(apn)))
            {
			// The module is powered on through open4gModel in two cases: the current type is 9 and
			// the module query names N4G, or the current type is not 0 and GlobalConfig.model4g
			// names E4G. The dial commands follow a 5-second pause. An interrupt during this or
			// any later sleep is rethrown as a RuntimeException.
			boolean openIs4g = false;
			if (chargePoint.net.getNetType() == 9){
				String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
				if (null != s && s.contains("N4G")){
					openIs4g = true;
				}
			}else if (chargePoint.net.getNetType() != 0 && GlobalConfig.model4g.contains("E4G")){
				openIs4g = true;
			}
			if (openIs4g){
				MyUtil.execLinuxCmd(String.format(CommandUtil.open4gModel));
				logger.info("4G open-gpio");
				try{
					Thread.sleep(5000);
				}catch(InterruptedException e){
					throw new RuntimeException(e);
				}
			}
			// The central-system link is dropped when the network type changes, except when the
			// current type is 9.
			if (chargePoint.net.getNetType() != 9 && chargePoint.net.getNetType() != netType)
			{
				chargePoint.disconnect();
			}

			// Automatic networking, any running dialer and the DHCP client are stopped, and eth0's
			// address is cleared before dialing. The new type and APN are recorded here, so a
			// repeat frame with the same APN skips this whole block.
			MyUtil.execLinuxCmd(CommandUtil.killNetAuto);

			MyUtil.execLinuxCmd(CMD_STOP_4G);
			MyUtil.execLinuxCmd(CMD_STOP_DHCP);
			chargePoint.net.setDHCP(false);

			chargePoint.net.setNetType(netType);// base on last
			chargePoint.net.setApn(apn);

			MyUtil.execLinuxCmd(CommandUtil.killEth0Ip);
			chargePoint.net.setIp("0.0.0.0");

            //4g拨号配置
			MyUtil.execLinuxCmd(CommandUtil.start4GPath); // 执行拨号
			// The APN passes through shellQuote, so spaces or quotes in it stay inside one
			// argument.
			MyUtil.execLinuxCmd( String.format("%s -s %s", CommandUtil.start4GPath , shellQuote(apn)) ); // 执行拨号
			MyUtil.execLinuxCmd(CommandUtil.start4G); // 执行拨号
			try{
				Thread.sleep(2000);
			}catch(InterruptedException e){
				throw new RuntimeException(e);
			}
			// After a 2-second pause, the two fixed nameserver addresses are each appended to
			// resolv.conf if missing. A null read of the file skips both.
			String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
			if (resolveInfo !=null ){
				if(!resolveInfo.contains("8.8.8.8"))
					MyUtil.execLinuxCmd( String.format("echo nameserver %s >> /etc/resolv.conf;sync", "8.8.8.8") );
				if(!resolveInfo.contains("8.8.4.4"))
					MyUtil.execLinuxCmd( String.format("echo nameserver %s >> /etc/resolv.conf;sync", "8.8.4.4") );
			}
            }

        } else if (netType == 1) {
            // Wired mode uses the same link-drop rule as 4G and the same E4G pin command, then
            // calls switchNet(0). pppd is stopped only if 4G was the active type.
            if (chargePoint.net.getNetType() != 9 && chargePoint.net.getNetType() != netType)
			{
				chargePoint.disconnect();
			}

			logger.info("ooooo===" + GlobalConfig.model4g.contains("E4G"));
			if (GlobalConfig.model4g.contains("E4G")){
				MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio,1,110)); // 弹起4G启动按钮
			}

			switchNet(0);
			if (chargePoint.net.getNetType() == 0){
				MyUtil.execLinuxCmd(CMD_STOP_4G);// 关闭4G拨号
			}
			chargePoint.net.setNetType(netType);

			// dhcp 1 means fixed addresses. With needsetNet 0, they are applied only when they are
			// not all zero and differ from the recorded ones; needsetNet 1 applies them in any
			// case, even all-zero ones. Applying drops the link, kills the DHCP client, waits 2
			// seconds, stops automatic networking, then sets the address, mask and default route
			// in one shell line.
			if( dhcp == 1 ) {// 固定IP

				if (needsetNet == 1 ||
						!( ipAddr.equals("0.0.0.0") && submask.equals("0.0.0.0") && gateway.equals("0.0.0.0") ) )
				{
					if (needsetNet == 1 || !(ipAddr.equals(chargePoint.net.getIp()) && submask.equals(chargePoint.net.getSubmask())
							&& gateway.equals(chargePoint.net.getGateway()))) {
						String netConfig = "ifconfig " + GlobalConfig.publicEth + " " + ipAddr + " netmask " + submask + ";route add default gw " + gateway;

						chargePoint.net.setDHCP(false);
						chargePoint.disconnect();
						MyUtil.execLinuxCmd(CMD_STOP_DHCP);
						try{
							Thread.sleep(2000);
						}catch(InterruptedException e){
							throw new RuntimeException(e);
						}
						MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
						MyUtil.execLinuxCmd(netConfig);

						chargePoint.net.setIp(ipAddr);
						chargePoint.net.setSubmask(submask);
						chargePoint.net.setGateway(gateway);
					}
				}

			}
			else {
				// Automatic networking is restarted, and after any running client is killed,
				// udhcpc starts in the background (-b) on the public interface.
				MyUtil.execLinuxCmd(CommandUtil.netAuto);
				chargePoint.net.setDHCP(true);
				// 主动申请dhcp分配ip
				MyUtil.execLinuxCmd(CMD_STOP_DHCP + ";udhcpc -i " + GlobalConfig.publicEth + " -b");
			}
			if (needsetNet == 1 || !"0.0.0.0".equals(dns)) {
				String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
				if (resolveInfo != null && !resolveInfo.contains(dns) && !"0.0.0.0".equals(dns)) {
					MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf", dns));
				}
				chargePoint.net.setDns(dns);
			}

		}
        else {
            // Every other type takes the DHCP path. Only type 2 calls switchNet(1), and udhcpc is
            // restarted after a 1-second pause.
            if (chargePoint.net.getNetType() != 9 && chargePoint.net.getNetType() != netType)
			{
				chargePoint.disconnect();
			}
			if (GlobalConfig.model4g.contains("E4G")){
				MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio,1,110)); // 弹起4G启动按钮
			}
			if (chargePoint.net.getNetType() == 0){
				MyUtil.execLinuxCmd(CMD_STOP_4G);// 关闭4G拨号
			}
			MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
            if(netType == 2){
				switchNet(1);
            }
            chargePoint.net.setNetType(netType);// base on last
			chargePoint.net.setDHCP(true);
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
				throw new RuntimeException(e);
			}
			// 主动申请dhcp分配ip
			MyUtil.execLinuxCmd(CMD_STOP_DHCP + ";udhcpc -i " + GlobalConfig.publicEth + " -b");
		}

		// sync the linux system time from internet 
		try{
			Thread.sleep(4000);
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}
		// After the 4-second pause, a null network date keeps the current clock and leaves
		// reHeartTime unset. Otherwise the date is shell-quoted, set with date -s and written to
		// the hardware clock.
		String netDate = MyUtil.getNetDate();
		if(null != netDate){
			reHeartTime = true;// sure reset HeartTime after the time changed
			MyUtil.execLinuxCmd(String.format("date -s %s;hwclock -w", shellQuote(netDate) ) );
		}
		
		// A URL that contains neither ws: nor wss: is only logged, and the old URL stays. Both
		// tests are needed because wss: does not contain ws:. A new valid URL replaces
		// chargePoint.ocppUrl and drops the link, while the same URL changes nothing.
		if( !url.contains("ws:") && !url.contains("wss:") )
		{
			logger.error( "OCPP URL error, must ws:// or wss://........" );
		}
		else if( !url.equals( chargePoint.ocppUrl ) )
		{
			chargePoint.ocppUrl = url;  // save this url
			chargePoint.disconnect();
		}
		// Flags the network as changed, so that run's next pass through
		// NoticeWhenNetworkParametersChanged sends the 0x06 frame with the recorded addresses.
		chargePoint.net.setChangeNet(true);
	}
	
	/**
	 * Runs the Wi-Fi module setup once per process, tracked by NetConfig.isInitNet, then runs the
	 * switch command with netType in its format string. If the module check returns null, it
	 * returns true without switching and without marking setup done, so the next call retries.
	 * Otherwise it returns false. Callers here ignore the result.
	 */
	boolean switchNet( int netType ) 
	{

		if( !NetConfig.isInitNet() )
		{
			String s =  MyUtil.execLinuxCmd(CommandUtil.initWifiExist);// 检测有无wifi模块
			if (s == null ){
				logger.info("check wifi error,re null");
				return true;
			}
			s = s.replace("\n", "").replace("\r", "");
			// initWifi runs unless the check prints exactly the gpio98 value path once line breaks
			// are removed.
			if (!s.equals("/sys/class/gpio/gpio98/value" )){
				MyUtil.execLinuxCmd( CommandUtil.initWifi );
			}
			NetConfig.setInitNet(true);
		}
		MyUtil.execLinuxCmd( String.format( CommandUtil.switchWifiAndNet,netType ));
		return false;
	}
	
	// change configuration response
	void parseMsg08( byte[] cbuf,int length )
	{
		// Maps result byte 0 to Rejected, 1 to Accepted, 2 to RebootRequired, 3 to NotSupported
		// and anything else to Rejected; parseMsgF1 uses the same mapping. The status is stored
		// before changeConfigurationConfirmationOk is raised.
		int pos = POS_DATA;
		byte result = cbuf[pos++];
		ConfigurationStatus status  = ConfigurationStatus.Rejected;

		if( result == 0 )
			status = ConfigurationStatus.Rejected;
		else if( result == 1 )
			status = ConfigurationStatus.Accepted;
		else if( result == 2 )
			status = ConfigurationStatus.RebootRequired;
		else if( result == 3 )
			status = ConfigurationStatus.NotSupported;
		else
			status = ConfigurationStatus.Rejected;

		chargePoint.ChangeConfigurationCf.setStatus( status	);
		chargePoint.changeConfigurationConfirmationOk = true;
	}
	
	void parseMsg09( byte[] cbuf,int length )
	{
		// A nonzero byte at offset 7 means an SSID with a length byte, a security type byte and a
		// password with a length byte follow; the link is dropped and a WifiConig thread is
		// started with those values. A zero byte starts a WifiConig thread with only this client.
		int pos = POS_DATA;
		boolean isSet = cbuf[pos++] != 0;

		if(isSet) {
			byte len = cbuf[pos++];
			String ssid = new String(cbuf, pos, len);
			pos += len;
			byte type = cbuf[pos++];
			len = cbuf[pos++];
			String passwd = new String(cbuf, pos, len);
			chargePoint.disconnect();
			new WifiConig(ssid, type, passwd, this).start();
		}else {
			new WifiConig(this).start();
		}
	}

	/**
	 * Maps a status byte to an OCPP status. For 0x02, the result depends on gunIsLink: Preparing
	 * when it is 1, Available otherwise. Unlisted codes give Available.
	 */
	ChargePointStatus getchargeStatus( byte status, byte gunIsLink )
	{
		ChargePointStatus s = ChargePointStatus.Available;
		switch(status )
		{
			case 0x00:
				s = ChargePointStatus.Available;
				break;
			case 0x01:
				s = ChargePointStatus.Faulted;
				break;
			case 0x02:
				if (1 == gunIsLink)
				{
					s = ChargePointStatus.Preparing;
				}else{
					s = ChargePointStatus.Available;
				}
				break;
			case 0x03:
				s = ChargePointStatus.Charging;
				break;
			case 0x04:
				s = ChargePointStatus.Preparing;
				break;
			case 0x05:
				s = ChargePointStatus.Finishing;
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * Maps a context code to its OCPP text. Codes outside 1-8 fall back to Other, the same as
	 * 0x08.
	 */
	String getSampleContext( byte type )
	{
		String value = null;
		switch( type )
		{
			case 0x01:
				value = "Interruption.Begin";
				break;
			case 0x02:
				value = "Interruption.End";
				break;
			case 0x03:
				value = "Sample.Clock";
				break;
			case 0x04:
				value = "Sample.Periodic";
				break;
			case 0x05:
				value = "Transaction.Begin";
				break;
			case 0x06:
				value = "Transaction.End";
				break;
			case 0x07:
				value = "Trigger";
				break;
			case 0x08:
				value = "Other";
				break;
			default:
				value = "Other";
				break;
		}
		return value;
	}

	/**
	 * Maps measurand codes 0x01-0x16 to OCPP names. Other codes give null, which parseMsg11 and
	 * parseMsg37 store on the sample as it is.
	 */
	String getSampleMeasurand( byte type )
	{
		String value = null;
		switch( type )
		{
			case 0x01:
				value = "Energy.Active.Export.Register";
				break;
			case 0x02:
				value = "Energy.Active.Import.Register";
				break;
			case 0x03:
				value = "Energy.Reactive.Export.Register";
				break;
			case 0x04:
				value = "Energy.Reactive.Import.Register";
				break;
			case 0x05:
				value = "Energy.Active.Export.Interval";
				break;
			case 0x06:
				value = "Energy.Active.Import.Interval";
				break;
			case 0x07:
				value = "Energy.Reactive.Export.Interval";
				break;
			case 0x08:
				value = "Energy.Reactive.Import.Interval";
				break;
			case 0x09:
				value = "Power.Active.Export";
				break;
			case 0x0a:
				value = "Power.Active.Import";
				break;
			case 0x0b:
				value = "Power.Offered";
				break;
			case 0x0c:
				value = "Power.Reactive.Export";
				break;
			case 0x0d:
				value = "Power.Reactive.Import";
				break;
			case 0x0e:
				value = "Power.Factor";
				break;
			case 0x0f:
				value = "Current.Import";
				break;
			case 0x10:
				value = "Current.Export";
				break;
			case 0x11:
				value = "Current.Offered";
				break;
			case 0x12:
				value = "Voltage";
				break;
			case 0x13:
				value = "Frequency";
				break;
			case 0x14:
				value = "Temperature";
				break;
			case 0x15:
				value = "SoC";
				break;
			case 0x16:
				value = "RPM";
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * Maps phase codes 0x01-0x0A; other codes give null. Callers skip code 0, so no phase is set
	 * for it.
	 */
	String getSamplePhase( byte type )
	{
		String value = null;
		switch( type )
		{
			case 0x01:
				value = "L1";
				break;
			case 0x02:
				value = "L2";
				break;
			case 0x03:
				value = "L3";
				break;
			case 0x04:
				value = "N";
				break;
			case 0x05:
				value = "L1-N";
				break;
			case 0x06:
				value = "L2-N";
				break;
			case 0x07:
				value = "L3-N";
				break;
			case 0x08:
				value = "L1-L2";
				break;
			case 0x09:
				value = "L2-L3";
				break;
			case 0x0a:
				value = "L3-L1";
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * Maps unit codes 0x01-0x11 to unit text; other codes give null.
	 */
	String getSampleUnit( byte type )
	{
		String value = null;
		switch( type )
		{
			case 0x01:
				value = "Wh";
				break;
			case 0x02:
				value = "kWh";
				break;
			case 0x03:
				value = "varh";
				break;
			case 0x04:
				value = "kvarh";
				break;
			case 0x05:
				value = "W";
				break;
			case 0x06:
				value = "kW";
				break;
			case 0x07:
				value = "VA";
				break;
			case 0x08:
				value = "kVA";
				break;
			case 0x09:
				value = "var";
				break;
			case 0x0a:
				value = "kvar";
				break;
			case 0x0b:
				value = "A";
				break;
			case 0x0c:
				value = "V";
				break;
			case 0x0d:
				value = "K";
				break;
			case 0x0e:
				value = "Celcius";
				break;
			case 0x0f:
				value = "Celsius";
				break;
			case 0x10:
				value = "Fahrenheit";
				break;
			case 0x11:
				value = "Percent";
				break;
			default:
				break;
		}
		return value;
	}

	// update 充电桩上传VIN号
	void parseMsg21(byte[] cbuf,int length){
		// Layout from offset 7: connector byte, then vendor id and message id, each as a length
		// byte plus text, then an EVCC id as a length byte plus raw bytes. The id bytes are
		// rendered as uppercase hex, so 0A FF gives "0AFF", and are sent with the connector id as
		// a DataTransfer body such as {"connectorId":1,"evccId":"0AFF"}. A failed send is only
		// logged.
		int pos = POS_DATA;

		int connectorId = cbuf[pos++];

		int vendorLen = cbuf[pos++];
		byte[] vendorIds = new byte[vendorLen];
		System.arraycopy(cbuf,pos,vendorIds,0,vendorLen);
		String vendorId = copy2String(vendorIds,0,vendorLen);
		pos += vendorLen;

		int messageIdLen = cbuf[pos++];
		byte[] messageIds = new byte[messageIdLen];
		System.arraycopy(cbuf,pos,messageIds,0,messageIdLen);
		String messageId = copy2String(messageIds,0,messageIdLen);
		pos += messageIdLen;

		int evccIdLen = cbuf[pos++];
		byte[] evccIds = new byte[evccIdLen];
		System.arraycopy(cbuf,pos,evccIds,0,evccIdLen);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<evccIds.length; i++){
			String hexString = String.format("%02X", evccIds[i]&0xFF);
			sb.append(hexString);
		}
		pos += evccIdLen;

		String data = String.format("{\"connectorId\":%d,\"evccId\":\"%s\"}",connectorId, sb);
		logger.info("vendorId:{}",vendorId);
		logger.info("messageIds:{}",messageIds);
		logger.info("data:{}",data);
		try {
			chargePoint.sendDataTransferRequest(vendorId,messageId,data);
		}catch (Exception e){
			logger.error(e.toString());
		}
	}
	// update 绝缘阻抗
	void parseMsg22(byte[] cbuf,int length){
		// Uses the same header as parseMsg21. The value is a big-endian signed 16-bit resistance,
		// so 01 F4 gives 500 and the body {"connectorId":1,"insulation_resistance":500}.
		int pos = POS_DATA;

		int connectorId = cbuf[pos++];

		int vendorLen = cbuf[pos++];
		byte[] vendorIds = new byte[vendorLen];
		System.arraycopy(cbuf,pos,vendorIds,0,vendorLen);
		String vendorId = copy2String(vendorIds,0,vendorLen);
		pos += vendorLen;

		int messageIdLen = cbuf[pos++];
		byte[] messageIds = new byte[messageIdLen];
		System.arraycopy(cbuf,pos,messageIds,0,messageIdLen);
		String messageId = copy2String(messageIds,0,messageIdLen);
		pos += messageIdLen;

		int insulationResistance = ByteBuffer.wrap(cbuf,pos,2).getShort();
		pos += 2;

		String data = String.format("{\"connectorId\":%d,\"insulation_resistance\":%d}",connectorId, insulationResistance);
		logger.info("vendorId:{}",vendorId);
		logger.info("messageIds:{}",messageIds);
		logger.info("data:{}",data);
		try {
			chargePoint.sendDataTransferRequest(vendorId,messageId,data);
		}catch (Exception e){
			logger.error(e.toString());
		}
	}


	// update 0x11上传充电桩分时电量
	void parseMsg11(byte[] cbuf,int length){

		// Layout from offset 7: connector byte, 4-byte transaction id, meter value count, a
		// 20-byte timestamp shared by all meter values, and the sample count per meter value. Then
		// come count-times-count records of 11 bytes each. All meter values go out as one
		// MeterValues request, and a failure there is only logged.
		int pos = POS_DATA;

		int connectorId = cbuf[pos++];
		int transactionId = ByteBuffer.wrap(cbuf,pos,4).getInt();

		pos += 4;

		int meterValNum = cbuf[pos++];
		MeterValue[] meterVal = new MeterValue[meterValNum];

		String timestamp = ExtraASC(cbuf, pos, 20);
		Calendar calendar = Calendar.getInstance();
		// If parsing the timestamp throws, the receive time from Calendar.getInstance() is kept.
		try{
			calendar = MyUtil.String2Calendar(timestamp);
		}catch(Exception e){
			logger.debug("parseMsg11 error");
		}

		pos += 20;

		int sampleValNum = cbuf[pos++];

		// Records are read in sequence: with 2 meter values and 3 samples each, six 11-byte
		// records follow, 66 bytes in all.
		for(int i=0; i<meterValNum; i++){
			meterVal[i] = new MeterValue();

			meterVal[i].setTimestamp(calendar);

			SampledValue[] sampledVal = new SampledValue[sampleValNum];

			for(int j=0; j<sampleValNum; j++){
				sampledVal[j] = new SampledValue();

				// Each record holds a 4-byte unsigned value, then a signed exponent and the
				// context, format, measurand, phase, location and unit bytes. The mask makes FF FF
				// FF FF read as 4294967295 rather than -1. The value is scaled by ten to the
				// exponent, so 12345 with exponent -2 gives 123.45, and 5 with exponent 3 gives
				// 5000.0.
				long value = ByteBuffer.wrap(cbuf,pos,4).getInt() & 0xFFFFFFFFL;  //add unsigned
				pos += 4;
				byte exponent = cbuf[pos++];
				BigDecimal rawValue = BigDecimal.valueOf(value);
				BigDecimal factor = BigDecimal.valueOf(Math.pow(10,exponent));
				BigDecimal scaledValue = rawValue.multiply(factor);
				logger.debug("0X11-----value==="+value + "-----INDEX==="+exponent + "----bigDecimal="+factor + "multiply=="+scaledValue);

				String valueStr = String.valueOf(scaledValue);
				sampledVal[j].setValue(valueStr);

				byte context = cbuf[pos++];
				sampledVal[j].setContext(getSampleContext(context));

				// Format codes outside 1-2 and location codes outside 1-5 are stored as null, and
				// a phase of 0 leaves the phase unset.
				byte format = cbuf[pos++];
				if (format == 0x01) {
					sampledVal[j].setFormat(ValueFormat.Raw);
				} else if (format == 0x02) {
					sampledVal[j].setFormat(ValueFormat.SignedData);
				} else {
					sampledVal[j].setFormat(null);
				}

				sampledVal[j].setMeasurand(getSampleMeasurand(cbuf[pos++]));

				byte phase  = cbuf[pos++];
				if( phase != 0x00 ){
				    sampledVal[j].setPhase(getSamplePhase(phase));
				}

				byte location = cbuf[pos++];
				if (location == 1) {
					sampledVal[j].setLocation(Location.Cable);
				} else if (location == 2) {
					sampledVal[j].setLocation(Location.EV);
				} else if (location == 3) {
					sampledVal[j].setLocation(Location.Inlet);
				} else if (location == 4) {
					sampledVal[j].setLocation(Location.Outlet);
				} else if (location == 5) {
					sampledVal[j].setLocation(Location.Body);
				} else {
					sampledVal[j].setLocation(null);
				}

				byte unit = cbuf[pos++];
				String sampleUnit  = getSampleUnit(unit);
				sampledVal[j].setUnit(sampleUnit);
			}
			meterVal[i].setSampledValue(sampledVal);

		}
        try {
            chargePoint.sendSTDMeterValuesRequest(connectorId,transactionId,meterVal);
        }catch (Exception e){
        	logger.error(e.toString());
		}
	}

	// update 充电桩上传开启充电确定
	void parseMsg31(byte[] cbuf,int length)
	{
		// Layout from offset 7: connector byte, 20-byte idTag, 4-byte meter start, 4-byte
		// reservation id and 20-byte time. The integers are assembled big-endian by hand, so 00 00
		// 01 2C gives 300.
		int pos = POS_DATA;

		int connectorId = cbuf[pos++];

		byte[] idTagByte = new byte[20];
		System.arraycopy(cbuf, pos,idTagByte,0,20);
		String idTag = copy2String(idTagByte,0,20);
		pos+=20;

		int meterStart = (cbuf[pos] & 0xFF) << 24 | (cbuf[pos+1] & 0xFF) << 16 | (cbuf[pos+2] & 0xFF) << 8 | (cbuf[pos+3] & 0xFF);
		pos += 4;

		int reservationId = (cbuf[pos] & 0xFF) << 24 | (cbuf[pos+1] & 0xFF) << 16 | (cbuf[pos+2] & 0xFF) << 8 | (cbuf[pos+3] & 0xFF);
		pos += 4;

		byte[] timeByte = new byte[20];
		System.arraycopy(cbuf,pos,timeByte,0,20);
		// If the time doesn't parse, the receive time is kept; pos advances by 20 either way.
		Calendar timestamp = Calendar.getInstance();
		try{
			timestamp = MyUtil.String2Calendar(copy2String(timeByte,0,20));
			pos += 20;
		}catch(ParseException e) {
			logger.error("ParseMsg31 String2Calendar error");
			pos += 20;
		}
		try
		{
			// Connector ids 3 and up are dropped without a request. A pending remote start on the
			// connector is cleared before the start request is sent.
			if (connectorId < 3) {
				chargePoint.Connectors[connectorId].remoteStartTransactionRequest = null;
				chargePoint.sendStartTransactionRequest(connectorId, idTag, meterStart, reservationId, timestamp);
			}

		} catch( Exception ex )
		{
			ex.printStackTrace();
		}

	}

	// update 远程开启充电结果
	void parseMsg33(byte[] cbuf,int length)
	{
		// Result byte 1 means Accepted; any other value, including 0, means Rejected.
		int pos = POS_DATA;
		byte result = cbuf[pos];

		RemoteStartStopStatus status;

		if( result == 1 )
		{
			status = RemoteStartStopStatus.Accepted;
		}
		else
		{
			status = RemoteStartStopStatus.Rejected;
		}
		chargePoint.remoteStartTransactionConfirmationOk = true;
		chargePoint.RemoteStartTransactionCf.setStatus( status );
	}

	// update 远程停止充电结果
	void parseMsg35( byte[] cbuf,int length )
	{
		// Uses the same rule as parseMsg33, but for the remote stop confirmation.
		int pos = POS_DATA;

		byte result = cbuf[pos];
		RemoteStartStopStatus status;

		if( result == 1 )
		{
			status = RemoteStartStopStatus.Accepted;
		}
		else
		{
			status = RemoteStartStopStatus.Rejected;
		}
        chargePoint.remoteStopTransactionConfirmationOk = true;

        chargePoint.RemoteStopTransactionCf.setStatus(status);
	}
	/**
	 * Fills a Calendar from seven bytes at pos. Byte 6 plus 2000 is the year. Bytes 5, 4, 3 and 2,
	 * masked with 0x0F or 0x1F, go to the month, day, hour and minute. Bytes 2 and 1, combined and
	 * divided by 1000, go to the seconds. The milliseconds stay those of the current time.
	 */
	Calendar CP56time2a2Calendar( byte[] cbuf,int pos )
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set( 2000 + cbuf[pos + 6],cbuf[pos + 5] & 0x0F,cbuf[pos + 4] & 0x1F,cbuf[pos + 3] & 0x1F,cbuf[pos + 2] & 0x1F,((cbuf[pos + 2] * 256) + cbuf[pos + 1]) / 1000 );
		return calendar;
	}

	// update 充电桩上传充电结束
	void parseMsg37(byte[] cbuf,int length)
	{
		// Layout from offset 7: 20-byte idTag, 4-byte meter stop, 20-byte stop time, 4-byte
		// transaction id, reason byte and connector byte. Then comes the same meter block as
		// parseMsg11: count, 20-byte timestamp, sample count and 11-byte records. Everything goes
		// out in one StopTransaction request, and a failure is only printed.
		int pos = POS_DATA;
		String idTag = ExtraASC(cbuf,pos,20);
		pos += 20;

		int meterStop = (cbuf[pos] & 0xFF) << 24 | (cbuf[pos+1] & 0xFF) << 16 | (cbuf[pos+2] & 0xFF) << 8 | (cbuf[pos+3] & 0xFF);
		pos += 4;

		String time = ExtraASC(cbuf, pos, 20);
		pos += 20;
		Calendar timestamp = Calendar.getInstance();
		try{
			timestamp = MyUtil.String2Calendar(time);
		}catch(ParseException e){
			logger.error(e.toString());
		}

		int transactionId = (cbuf[pos] & 0xFF) << 24 | (cbuf[pos+1] & 0xFF) << 16 | (cbuf[pos+2] & 0xFF) << 8 | (cbuf[pos+3] & 0xFF);
		pos += 4;

		byte reasonByte = cbuf[pos++];
		Reason reason;
		// Reason codes 0-10 map in the listed order; other codes become Other.
		switch(reasonByte)
		{

			case 0:
				reason = Reason.EmergencyStop;
				break;
			case 1:
				reason = Reason.EVDisconnected;
				break;
			case 2:
				reason = Reason.HardReset;
				break;
			case 3:
				reason = Reason.Local;
				break;
			case 4:
				reason = Reason.Other;
				break;
			case 5:
				reason = Reason.PowerLoss;
				break;
			case 6:
				reason = Reason.Reboot;
				break;
			case 7:
				reason = Reason.Remote;
				break;
			case 8:
				reason = Reason.SoftReset;
				break;
			case 9:
				reason = Reason.UnlockCommand;
				break;
			case 10:
				reason = Reason.DeAuthorized;
				break;
			default:
				reason = Reason.Other;

		}

		int connectorId = cbuf[pos++];

		int meterValNum = cbuf[pos++];
		MeterValue[] meterVal = new MeterValue[meterValNum];

		String timestampMeter = ExtraASC(cbuf, pos, 20);
		Calendar calendar = Calendar.getInstance();
		try{
			calendar = MyUtil.String2Calendar(timestampMeter);
		}catch(Exception e){
			logger.debug("parseMsg11 error");
		}

		pos += 20;

		int sampleValNum = cbuf[pos++];

		for (int i=0; i<meterValNum; i++) {
			meterVal[i] = new MeterValue();

			meterVal[i].setTimestamp(calendar);

			SampledValue[] sampledVal = new SampledValue[sampleValNum];

			for (int j=0; j<sampleValNum; j++) {
				sampledVal[j] = new SampledValue();

				// Unlike parseMsg11, this takes the value as a signed 32-bit integer, so FF FF FF
				// FF gives -1 here but 4294967295 there. Scaling by the exponent works the same
				// way.
				int value = ByteBuffer.wrap(cbuf, pos, 4).getInt();
				pos += 4;
				byte exponent = cbuf[pos++];
				logger.debug("0X37-----valueIndex==="+exponent );
				BigDecimal rawValue = BigDecimal.valueOf(value);
				BigDecimal factor = BigDecimal.valueOf(Math.pow(10,exponent));
				BigDecimal scaledValue = rawValue.multiply(factor);

				String valueStr = String.valueOf(scaledValue);
				sampledVal[j].setValue(valueStr);

				byte context = cbuf[pos++];
				sampledVal[j].setContext(getSampleContext(context));

				byte format = cbuf[pos++];
				if (format == 0x01) {
					sampledVal[j].setFormat(ValueFormat.Raw);
				} else if (format == 0x02) {
					sampledVal[j].setFormat(ValueFormat.SignedData);
				} else {
					sampledVal[j].setFormat(null);
				}

				sampledVal[j].setMeasurand(getSampleMeasurand(cbuf[pos++]));

				byte phase  = cbuf[pos++];
				if( phase != 0x00 ){
                                     sampledVal[j].setPhase(getSamplePhase(phase));
                                }
				byte location = cbuf[pos++];
				if (location == 1) {
					sampledVal[j].setLocation(Location.Cable);
				} else if (location == 2) {
					sampledVal[j].setLocation(Location.EV);
				} else if (location == 3) {
					sampledVal[j].setLocation(Location.Inlet);
				} else if (location == 4) {
					sampledVal[j].setLocation(Location.Outlet);
				} else if (location == 5) {
					sampledVal[j].setLocation(Location.Body);
				} else {
					sampledVal[j].setLocation(null);
				}

				byte unit = cbuf[pos++];

				sampledVal[j].setUnit(getSampleUnit(unit));
			}
			meterVal[i].setSampledValue(sampledVal);
		}

		try {

            chargePoint.sendStopTransactionRequest(idTag,transactionId,meterStop,timestamp,reason,meterVal);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}

	// update 充电桩状态改变
	void parseMsg39( byte[] cbuf,int length )
	{
		// Layout from offset 7: connector byte, error code byte, one skipped byte, status byte,
		// 20-byte time, 30-byte vendor id and a vendor error byte. All of it goes out as one
		// StatusNotification request.
		int pos = POS_DATA;
		int connectorId = cbuf[pos++];

		byte errorCodeByte = cbuf[pos++];
		ChargePointErrorCode errorCode;
		// Codes 0x00-0x0F map to OCPP error codes, with 0x0F giving ConnectorLockFailure like
		// 0x00. Other codes give NoError.
		switch( errorCodeByte )
		{
			case 0x00:
				errorCode = ChargePointErrorCode.ConnectorLockFailure;
				break;
			case 0x01:
				errorCode = ChargePointErrorCode.EVCommunicationError;
				break;
			case 0x02:
				errorCode = ChargePointErrorCode.GroundFailure;
				break;
			case 0x03:
				errorCode = ChargePointErrorCode.HighTemperature;
				break;
			case 0x04:
				errorCode = ChargePointErrorCode.InternalError;
				break;
			case 0x05:
				errorCode = ChargePointErrorCode.LocalListConflict;
				break;
			case 0x06:
				errorCode = ChargePointErrorCode.NoError;
				break;
			case 0x07:
				errorCode = ChargePointErrorCode.OtherError;
				break;
			case 0x08:
				errorCode = ChargePointErrorCode.OverCurrentFailure;
				break;
			case 0x09:
				errorCode = ChargePointErrorCode.PowerMeterFailure;
				break;
			case 0x0A:
				errorCode = ChargePointErrorCode.PowerSwitchFailure;
				break;
			case 0x0B:
				errorCode = ChargePointErrorCode.ReaderFailure;
				break;
			case 0x0C:
				errorCode = ChargePointErrorCode.ResetFailure;
				break;
			case 0x0D:
				errorCode = ChargePointErrorCode.UnderVoltage;
				break;
			case 0x0E:
				errorCode = ChargePointErrorCode.OverVoltage;
				break;
			case 0x0F:
				errorCode  = ChargePointErrorCode.ConnectorLockFailure;
				break;
			default:
				errorCode  = ChargePointErrorCode.NoError;
				break;
		}
		// The byte after the error code is skipped unread.
		pos++;

		byte statusByte = cbuf[pos++];

		ChargePointStatus status;
		// Status codes 0-8 map in order; other codes give Reserved.
		switch(statusByte)
		{
			case 0:
				status = ChargePointStatus.Available;
				break;
			case 1:
				status = ChargePointStatus.Preparing;
				break;
			case 2:
				status = ChargePointStatus.Charging;
				break;
			case 3:
				status = ChargePointStatus.SuspendedEVSE;
				break;
			case 4:
				status = ChargePointStatus.SuspendedEV;
				break;
			case 5:
				status = ChargePointStatus.Finishing;
				break;
			case 6:
				status = ChargePointStatus.Reserved;
				break;
			case 7:
				status = ChargePointStatus.Unavailable;
				break;
			case 8:
				status = ChargePointStatus.Faulted;
				break;
			default:
				status = ChargePointStatus.Reserved;
				break;
		}

		// timestamp stays null if the time text fails to parse; pos advances by 20 either way.
		Calendar timestamp = null;
		try{
			String time = ExtraASC(cbuf,pos,20);
			logger.info("0X39 time = {}",time);
			timestamp = MyUtil.String2Calendar(time);
			logger.info("0X39 timestamp = {}",timestamp);
			pos += 20;
		}catch(ParseException e){
			logger.error( e.toString() );
			pos += 20;
		}

		String vendorId = ExtraASC(cbuf,pos,30);
		pos += 30;

		// The vendor error byte is widened to 0-255, so C8 reads as -56 and becomes 200.
		short vendorErrorCode = (short) cbuf[pos++];
		logger.debug("0X39---- vendorErrorCode ="+vendorErrorCode );
		if( vendorErrorCode < 0)
		{
			vendorErrorCode += 256;
		}
		logger.debug("0X39---- vendorErrorCode ="+vendorErrorCode );

		String stringError = ChangeVendorErrorCode.getStringError(vendorErrorCode);
		// With GlobalConfig.DC_O set and a non-zero code, the info text gets the code as a prefix,
		// e.g. "200-" followed by the text; otherwise the text alone is sent.
		if(GlobalConfig.DC_O && vendorErrorCode != 0)
		{
			chargePoint.sendStatusNotificationRequest( connectorId, errorCode, "" ,status, timestamp,vendorId,vendorErrorCode+"-"+stringError);
		}
		else
		{
			chargePoint.sendStatusNotificationRequest( connectorId, errorCode, "" ,status, timestamp,vendorId, stringError);
		}
	}
	
	// update 充电桩上传刷卡请求
	void parseMsgB0( byte[] cbuf,int length )
	{
		// Layout from offset 7: a 20-byte idTag and four flag bytes: cache enabled, local list
		// enabled, offline local authorize and local pre-authorize. Each flag counts only when it
		// equals 1. When online, a request goes to the central system unless pre-authorize finds a
		// usable local entry. When offline, every path answers locally, from stored data or with a
		// fixed status.
		int pos = POS_DATA;
		String idTag = ExtraASC(cbuf,pos,20);
		pos += 20;
		byte AuthorizationCacheEnabled = cbuf[pos++];
		byte LocalAuthListEnabled = cbuf[pos++];
		byte LocalAuthorizeOffline = cbuf[pos++];
		byte LocalPreAuthorize = cbuf[pos++];

		chargePoint.AuthorizeIdTag = idTag;
		try	{
			String filepath = null;
			if(chargePoint.isCsAvilable()){
				// With pre-authorize on, the cache file is preferred over the local list when both
				// are enabled. With neither enabled, filepath stays null and the request goes
				// online.
				if (LocalPreAuthorize == 1) {
					if(AuthorizationCacheEnabled == 1){
						filepath = chargePoint.authorizeCacheFile;
					}else if(LocalAuthListEnabled == 1){
						filepath = chargePoint.localListFile;
					}
					if(filepath == null){
						chargePoint.sendAuthorizeRequest(idTag);
					}else{
						IdTagInfoObject idTagInfoObject = AuthorizeSerializeUtil.read(idTag,filepath);
						if(idTagInfoObject == null){
							chargePoint.sendAuthorizeRequest(idTag);

						}else{
							// An entry is answered locally only if it has status 0 and either no
							// expiry or an expiry later than now. An expiry at or before now, or
							// any other status, sends the request online. A copy of the entry is
							// passed to handleAuthorizeConfirmation.
							String expiryDate = idTagInfoObject.getExpiryDate();
							if( null != expiryDate && !expiryDate.isEmpty()
									&& MyUtil.String2Calendar(expiryDate).getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() )
							{
								chargePoint.sendAuthorizeRequest(idTag);
							}
							else if(idTagInfoObject.getStatus() != 0)
							{
								chargePoint.sendAuthorizeRequest(idTag);
							}
							else{
								IdTagInfoObject object = new IdTagInfoObject();
								object.setExpiryDate(idTagInfoObject.getExpiryDate());
								object.setParentIdTag(idTagInfoObject.getParentIdTag());
								object.setStatus(idTagInfoObject.getStatus());
								chargePoint.handleAuthorizeConfirmation(object);
							}
						}

					}
				}else{
					chargePoint.sendAuthorizeRequest(idTag);
				}

			}else{
				// Offline with local authorize on: no file or no entry answers status 5, an
				// expired entry answers status 2, and any other entry answers its stored status
				// with empty expiry and parent id. Offline without local authorize, the answer is
				// status 3.
				if(LocalAuthorizeOffline == 1){
					if(AuthorizationCacheEnabled == 1){
						filepath = chargePoint.authorizeCacheFile;
					}else if(LocalAuthListEnabled == 1){
						filepath = chargePoint.localListFile;
					}
					if(filepath == null){
                        IdTagInfoObject object=new IdTagInfoObject();
                        object.setExpiryDate("");
                        object.setParentIdTag("");
                        object.setStatus(5);
                        chargePoint.handleAuthorizeConfirmation(object);
					}else{
						IdTagInfoObject idTagInfoObject = AuthorizeSerializeUtil.read(idTag,filepath);
						if(idTagInfoObject == null){
                            IdTagInfoObject object=new IdTagInfoObject();
                            object.setExpiryDate("");
                            object.setParentIdTag("");
                            object.setStatus(5);
                            chargePoint.handleAuthorizeConfirmation(object);
						}else{
							String expiryDate = idTagInfoObject.getExpiryDate();
							logger.info("expiryDate=={}",expiryDate);
							if( null != expiryDate && !expiryDate.isEmpty()
									&& MyUtil.String2Calendar(expiryDate).getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() )
							{
                                IdTagInfoObject object=new IdTagInfoObject();
                                object.setExpiryDate("");
                                object.setParentIdTag("");
                                object.setStatus(2);
                                chargePoint.handleAuthorizeConfirmation(object);
							}
							else
							{
                                IdTagInfoObject object=new IdTagInfoObject();
                                object.setExpiryDate("");
                                object.setParentIdTag("");
                                object.setStatus(idTagInfoObject.getStatus());
                                logger.debug("auth cache status:"+idTagInfoObject.getStatus());
                                chargePoint.handleAuthorizeConfirmation(object);
							}
						}
					}
				}else{
                    IdTagInfoObject object=new IdTagInfoObject();
                    object.setExpiryDate("");
                    object.setParentIdTag("");
                    object.setStatus(3);
                    chargePoint.handleAuthorizeConfirmation(object);
				}
			}
		}catch( Exception ex){
			// An exception from reading the file, parsing the expiry or sending leaves the swipe
			// unanswered here; it is only logged.
			logger.error("0xB0 sendAuthorizeRequest failed: " + ex.toString());
			ex.printStackTrace();
		}
	}

	// update 设置充电桩状态结果
	void parseMsgB5( byte[] cbuf,int length )
	{
		// Maps 0 to Rejected, 1 to Accepted, 2 to Scheduled and other values to Rejected. The
		// status is stored before the flag is raised.
		int pos = POS_DATA;
		byte result = cbuf[ pos++];
		if( result == 0 )
		{
			chargePoint.ChangeAvailabilityCf.setStatus( AvailabilityStatus.Rejected	);
		}
		else if( result == 1 )
		{
			chargePoint.ChangeAvailabilityCf.setStatus( AvailabilityStatus.Accepted	);
		}
		else if( result == 2 )
		{
			chargePoint.ChangeAvailabilityCf.setStatus( AvailabilityStatus.Scheduled	);
		}
		else
		{
			chargePoint.ChangeAvailabilityCf.setStatus( AvailabilityStatus.Rejected	);
		}
		chargePoint.changeAvailabilityConfirmationOk = true;
	}

	// update 解锁枪响应结果
	void parseMsgB7( byte[] cbuf,int length )
	{
		// Maps 0 to Unlocked and 1 to UnlockFailed; 2 and any other value give NotSupported.
		int pos = POS_DATA;
		byte result = cbuf[pos++];
		if( result == 0 )
		{
			chargePoint.unlockConnectorConfirmationCf.setStatus( UnlockStatus.Unlocked );
		}
		else if( result == 1 )
		{
			chargePoint.unlockConnectorConfirmationCf.setStatus( UnlockStatus.UnlockFailed );
		}
		else if( result == 2 )
		{
			chargePoint.unlockConnectorConfirmationCf.setStatus( UnlockStatus.NotSupported );
		}
		else
		{
			chargePoint.unlockConnectorConfirmationCf.setStatus( UnlockStatus.NotSupported );
		}
		chargePoint.unlockConnectorConfirmationOk = true;
	}

	// update 设置充点参数结果
	void parseMsgB9( byte[] cbuf,int length )
	{
		// Maps 0 to Rejected, 1 to Accepted, 2 to NotSupported and others to Rejected.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if( result == 0 )
			chargePoint.SetChargingProfileCf.setStatus( ChargingProfileStatus.Rejected );
		else if( result == 1 )
			chargePoint.SetChargingProfileCf.setStatus( ChargingProfileStatus.Accepted );
		else if( result == 2 )
			chargePoint.SetChargingProfileCf.setStatus( ChargingProfileStatus.NotSupported );
		else
			chargePoint.SetChargingProfileCf.setStatus( ChargingProfileStatus.Rejected );
		chargePoint.setChargingProfileConfirmationOk = true;
	}

	// update 清除充电桩参数
	void parseMsgBB( byte[] cbuf,int length )
	{
		// Only 1 counts as Accepted; 0 and every other value give Unknown.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if( result == 0 )
			chargePoint.ClearChargingProfileCf.setStatus( ClearChargingProfileStatus.Unknown );
		else if( result == 1 )
			chargePoint.ClearChargingProfileCf.setStatus( ClearChargingProfileStatus.Accepted );
		else
			chargePoint.ClearChargingProfileCf.setStatus( ClearChargingProfileStatus.Unknown );
		chargePoint.clearChargingProfileConfirmationOk = true;
	}

	// update 充电桩重启响应结果
	void parseMsgBD( byte[] cbuf,int length )
	{
		// Only 1 counts as Accepted; every other value gives Rejected.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if( result == 0 )
			chargePoint.ResetCf.setStatus( ResetStatus.Rejected );
		else if( result == 1 )
			chargePoint.ResetCf.setStatus( ResetStatus.Accepted );
		else
			chargePoint.ResetCf.setStatus( ResetStatus.Rejected );
		chargePoint.resetConfirmationOk = true;
	}

	// update 获取充电桩参数
	void parseMsgBF( byte[] cbuf,int length )
	{
		// Layout from offset 7: result byte (1 means Accepted), connector byte, 20-byte schedule
		// start, 4-byte duration, 20-byte schedule start time, unit byte and period count. Then
		// come 9 bytes per period and a 4-byte minimum rate. The absolute get methods leave the
		// ByteBuffer position alone, so pos tracks the offset by hand. Any other result stores
		// Rejected and nothing more.
		int pos =POS_DATA;
		ByteBuffer bf = ByteBuffer.wrap( cbuf );
		if( bf.get( pos++ ) == 1 )
		{
			chargePoint.GetCompositeScheduleCf.setStatus( GetCompositeScheduleStatus.Accepted );
			int connectorId = bf.get(pos++);
			chargePoint.GetCompositeScheduleCf.setConnectorId( connectorId );

			byte[] scheduleStart = new byte[20];
			System.arraycopy( cbuf,pos,scheduleStart,0,20 );
			String dateString  = new String(scheduleStart);
			try
			{
				chargePoint.GetCompositeScheduleCf.setScheduleStart(MyUtil.String2Calendar(dateString));
			}
			catch( ParseException e )
			{
				logger.error("String2Calender error");
			}
			pos+=20;

			int duration = bf.getInt(pos);
			pos+=4;

			byte[] startSchedule = new byte[20];
			System.arraycopy(cbuf,pos,startSchedule,0,20);
			String dateString2 = new String(startSchedule);
			// If this start time doesn't parse, the current time is used. When the earlier
			// schedule start fails to parse, it is simply not set.
			Calendar startScheduleCalendar = Calendar.getInstance();
			try
			{
				startScheduleCalendar = MyUtil.String2Calendar(dateString2);
			}
			catch( ParseException e )
			{
				logger.error("String2Calender error");
			}
			pos+=20;

			int unit = bf.get(pos++);
			// Unit 0 is amps and 1 is watts; other values keep amps.
			ChargingRateUnitType chargingRateUnit = ChargingRateUnitType.A;
			if (unit == 0)
			{
				chargingRateUnit = ChargingRateUnitType.A;
			}
			else if (unit == 1)
			{
				chargingRateUnit = ChargingRateUnitType.W;
			}

			int periodCount = bf.get(pos++);
			ChargingSchedulePeriod[] chargingSchedulePeriods = new ChargingSchedulePeriod[periodCount];
			for (int i=0; i<periodCount; i++)
			{
				ChargingSchedulePeriod chargingSchedulePeriod = new ChargingSchedulePeriod();
				chargingSchedulePeriod.setStartPeriod( bf.getInt(pos));
				pos+=4;

				// Limits and the minimum rate arrive in tenths, so 320 gives 32.0. A phase count
				// of 0 or a minimum rate of 0 is left unset.
				chargingSchedulePeriod.setLimit( bf.getInt(pos)/10.0 );
				pos+=4;
				
				int numberPhases = bf.get(pos++);
				if (numberPhases !=0 )
				{
					chargingSchedulePeriod.setNumberPhases( numberPhases );
				}

				chargingSchedulePeriods[i] = chargingSchedulePeriod;
			}

			double minChargingRate = bf.getInt(pos)/10.0;
			ChargingSchedule chargingSchedule = new ChargingSchedule(duration, startScheduleCalendar, chargingRateUnit, chargingSchedulePeriods);
			if (minChargingRate !=0 )
			{
				chargingSchedule.setMinChargingRate( minChargingRate );
			}
			chargePoint.GetCompositeScheduleCf.setChargingSchedule( chargingSchedule );
			chargePoint.getCompositeScheduleOk = true;
		}
		else
		{
			chargePoint.GetCompositeScheduleCf.setStatus( GetCompositeScheduleStatus.Rejected );
			chargePoint.getCompositeScheduleOk = true;
		}
	}

	// update 固件升级响应
	void parseMsgC3(byte[] cbuf, int length)
	{
		// Maps the firmware status byte: 0 and unknown values give Idle, 1 InstallationFailed, 2
		// Installing and 3 Installed. Status 4 arms a wait and returns without a notification.
		// After the notification, Installed moves jcocpp.jar from the update directory into
		// /usr/local/ocpp and ends the process.
		int pos = POS_DATA;

		int status = cbuf[pos++];
		FirmwareStatus firmwareStatus;
		switch (status)
		{
			case 0:
				firmwareStatus = FirmwareStatus.Idle;
				break;
			case 1:
				// 删除固件升级临时账户
				MyUtil.execLinuxCmd("awk -F: '/^otu/ {print $1}' /etc/passwd | xargs -n1  deluser --remove-home");
				firmwareStatus = FirmwareStatus.InstallationFailed;
				// updateStatus is reset to 0 through the setUpdateChanged command.
				MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged, "updateStatus:", "updateStatus:",0));
				break;
			case 2:
				firmwareStatus = FirmwareStatus.Installing;
				break;
			case 3:
				// 删除固件升级临时账户
				MyUtil.execLinuxCmd("awk -F: '/^otu/ {print $1}' /etc/passwd | xargs -n1  deluser --remove-home");
				firmwareStatus = FirmwareStatus.Installed;
			     // When the OTA WebSocket is open, it receives a type 7 message with the status
			     // text, e.g. {"type":7,"status":"Installed"}.
			     if(null != otaClient && null != otaClient.webSocketClient ){
				//发送ota 的升级进度提示
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("type",7);
				jsonObject.addProperty("status",firmwareStatus.toString());
				otaClient.webSocketClient.send(jsonObject.toString());
			       }
				break;
			case 4:     
				logger.debug( "Wait 6511 to restart,If timeout is reached, force to restart...");
				int startStatus = 2;
				MyUtil.execLinuxCmd(String.format(CommandUtil.setUpdateChanged,"startStatus:", "startStatus:", startStatus)); // 等待6511重启状态

				// Unless a later frame cancels it (any status but Installing) or Installed ends the
				// process, this timer eventually reports InstallationFailed.
				wait6511RestartTimeout();
				return;
			default:
				firmwareStatus = FirmwareStatus.Idle;
		}

		try
		{
			// A failed notification is printed, but it does not stop the timer cancel or the
			// restart below.
			chargePoint.sendFirmwareStatusNotificationRequest(firmwareStatus);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Any outcome but Installing ends the wait that status 4 armed.
		if( firmwareStatus != FirmwareStatus.Installing && wait6511Timer != null )
		{
			wait6511Timer.cancel();
		}
		if(firmwareStatus == FirmwareStatus.Installed) {
			//重启本程序
			MyUtil.execLinuxCmd("mv /usr/local/ocpp/update/jcocpp.jar /usr/local/ocpp/ && sync");
			System.exit(0);
		}
	}

	// The timer of the last status 4; static, as the controller reports back on a new link.
	static Timer wait6511Timer;

	/**
	 * Arms a 300-second timer whose first run reports InstallationFailed and ends the process.
	 * A later C3 status other than Installing cancels it; as the first run ends the process, the
	 * repeat period never comes into play. Each call creates another Timer thread. new Timer() is
	 * not a daemon, so its thread keeps the JVM alive until it fires or is cancelled.
	 */
	public void wait6511RestartTimeout(){
		Timer timer = new Timer();
		wait6511Timer = timer;
		int timeoutS = 300;
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				logger.debug("Wait 6511 restart timeout...");
				try
				{
					chargePoint.sendFirmwareStatusNotificationRequest( FirmwareStatus.InstallationFailed );
				}
				catch( Exception e )
				{
				}
				// The exit runs even when the notification throws, so the process ends once the
				// timer fires.
				System.exit(0);
			}
		};
		timer.schedule(task,timeoutS * 1000L,timeoutS*1000L);
	}


	// update 预约充电响应结果
	void parseMsgC5( byte[] cbuf,int length )
	{
		// Maps 0 to Accepted, 1 to Faulted, 2 to Occupied, 3 to Rejected, 4 to Unavailable and
		// other values to Rejected.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if (result == 0)
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Accepted );
		}
		else if (result == 1)
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Faulted );
		}
		else if (result == 2)
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Occupied );
		}
		else if (result == 3)
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Rejected );
		}
		else if (result == 4)
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Unavailable );
		}
		else
		{
			chargePoint.ReserveNowCf.setStatus( ReservationStatus.Rejected );
		}

		chargePoint.reserveNowConfirmationOk = true;
	}

	// update 取消预约充电
	void parseMsgC7( byte[] cbuf,int length )
	{
		// Only 1 counts as Accepted; other values give Rejected.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if( result == 0 )
			chargePoint.CancelReservationCf.setStatus( CancelReservationStatus.Rejected );
		else if( result == 1 )
			chargePoint.CancelReservationCf.setStatus( CancelReservationStatus.Accepted );
		else
			chargePoint.CancelReservationCf.setStatus( CancelReservationStatus.Rejected );
		chargePoint.cancelReservationConfirmationOk = true;
	}

	// update 获取充电桩缓存
	void parseMsgC9( byte[] cbuf,int length )
	{
		// The list version is the single signed byte at offset 7, passed on as it is.
		int pos =POS_DATA;
		byte version = cbuf[pos++];
		chargePoint.GetLocalListVersionCf.setListVersion(version);
		chargePoint.getLocalListVersionConfirmationOk = true;
	}

	// update 发送开启列表
	void parseMsgCB( byte[] cbuf,int length )
	{
		// Maps 0 to Accepted, 1 to Failed, 2 to NotSupported and 3 to VersionMismatch. Any other
		// value leaves the previously stored status in place, and the flag is still raised.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		if (result == 0)
			chargePoint.SendLocalListCf.setStatus( UpdateStatus.Accepted );
		else if (result == 1)
			chargePoint.SendLocalListCf.setStatus(UpdateStatus.Failed);
		else if (result == 2)
			chargePoint.SendLocalListCf.setStatus(UpdateStatus.NotSupported);
		else if (result == 3)
			chargePoint.SendLocalListCf.setStatus(UpdateStatus.VersionMismatch);
		chargePoint.sendLocalListConfirmationOk = true;
	}

	// 消息触发响应结果
	void parseMsgCD( byte[] cbuf,int length )
	{
		// Maps 0 to Rejected, 1 to Accepted, 2 to NotImplemented and others to Rejected.
		int pos =POS_DATA;
		byte result = cbuf[pos++];

		if( result == 0 )
			chargePoint.TriggerMessageCf.setStatus( TriggerMessageStatus.Rejected	);
		else if( result == 1 )
			chargePoint.TriggerMessageCf.setStatus( TriggerMessageStatus.Accepted	);
		else if( result == 2 )
			chargePoint.TriggerMessageCf.setStatus( TriggerMessageStatus.NotImplemented	);
		else
			chargePoint.TriggerMessageCf.setStatus( TriggerMessageStatus.Rejected	);
		chargePoint.triggerMessageConfirmationOk = true;
	}

	/**
	 * Maps a configuration key code 0x00-0x31 to its key name; unknown codes give an empty string.
	 * parseMsgCF uses it for both known and unknown keys, and getStringByCslValue tests the same
	 * codes, e.g. 0x1C SupportedFeatureProfiles and 0x06 ConnectorPhaseRotation.
	 */
	public String getKeyStringByCode( byte code )
	{
		String key = "";
		switch( code )
		{
			case 0:
				key = "AllowOfflineTxForUnknownId";
				break;
			case 1:
				key = "AuthorizationCacheEnabled";
				break;
			case 2:
				key = "AuthorizeRemoteTxRequests";
				break;
			case 3:
				key = "BlinkRepeat";
				break;
			case 4:
				key = "ClockAlignedDataInterval";
				break;
			case 5:
				key = "ConnectionTimeOut";
				break;
			case 6:
				key = "ConnectorPhaseRotation";
				break;
			case 7:
				key = "ConnectorPhaseRotationMaxLength";
				break;
			case 8:
				key = "GetConfigurationMaxKeys";
				break;
			case 9:
				key = "HeartbeatInterval";
				break;
			case 0x0A:
				key = "LightIntensity";
				break;
			case 0x0B:
				key = "LocalAuthorizeOffline";
				break;
			case 0x0C:
				key = "LocalPreAuthorize";
				break;
			case 0x0D:
				key = "MaxEnergyOnInvalidId";
				break;
			case 0x0E:
				key = "MeterValuesAlignedData";
				break;
			case 0x0F:
				key = "MeterValuesAlignedDataMaxLength";
				break;
			case 0x10:
				key = "MeterValuesSampledData";
				break;
			case 0x11:
				key = "MeterValuesSampledDataMaxLength";
				break;
			case 0x12:
				key = "MeterValueSampleInterval";
				break;
			case 0x13:
				key = "MinimumStatusDuration";
				break;
			case 0x14:
				key = "NumberOfConnectors";
				break;
			case 0x15:
				key = "ResetRetries";
				break;
			case 0x16:
				key = "StopTransactionOnEVSideDisconnect";
				break;
			case 0x17:
				key = "StopTransactionOnInvalidId";
				break;
			case 0x18:
				key = "StopTxnAlignedData";
				break;
			case 0x19:
				key = "StopTxnAlignedDataMaxLength";
				break;
			case 0x1A:
				key = "StopTxnSampledData";
				break;
			case 0x1B:
				key = "StopTxnSampledDataMaxLength";
				break;
			case 0x1C:
				key = "SupportedFeatureProfiles";
				break;
			case 0x1D:
				key = "SupportedFeatureProfilesMaxLength";
				break;
			case 0x1E:
				key = "TransactionMessageAttempts";
				break;
			case 0x1F:
				key = "TransactionMessageRetryInterval";
				break;
			case 0x20:
				key = "UnlockConnectorOnEVSideDisconnect";
				break;
			case 0x21:
				key = "WebSocketPingInterval";
				break;
			case 0x22:
				key = "LocalAuthListEnabled";
				break;
			case 0x23:
				key = "LocalAuthListMaxLength";
				break;
			case 0x24:
				key = "SendLocalListMaxLength";
				break;
			case 0x25:
				key = "ReserveConnectorZeroSupported";
				break;
			case 0x26:
				key = "ChargeProfileMaxStackLevel";
				break;
			case 0x27:
				key = "ChargingScheduleAllowedChargingRateUnit";
				break;
			case 0x28:
				key = "ChargingScheduleMaxPeriods";
				break;
			case 0x29:
				key = "ConnectorSwitch3to1PhaseSupported";
				break;
			case 0x2A:
				key = "MaxChargingProfilesInstalled";
				break;
			case 0x2B:
				key = "SecurityProfile";
				break;
			case 0x2C:
				key = "AuthorizationKey";
				break;
			case 0x2D:
				key = "CpoName";
				break;
			case 0x2E:
				key = "Rssi";
				break;
			case 0x2F:
				key = "OfflineAutoCharging";
				break;
			case 0x30:
				key = "CustomDisplayCostAndPrice";
				break;
			case 0x31:
				key = "OCPPIdentity";
				break;
			default:
				key = "";
				break;
		}
		return key;
	}

	/**
	 * Turns a bit mask into a comma-separated list for list-valued keys. 0x1C gives feature
	 * profiles, 0x06 phase rotations, 39 (0x27) rate units, and 14, 16, 24 and 26 (0x0E, 0x10,
	 * 0x18, 0x1A, the aligned and sampled data keys) give measurands. Other keys give an empty
	 * string. Example: key 0x1C with mask 0x05 gives "Core,LocalAuthListManagement".
	 */
	public String getStringByCslValue( byte keyCode, int cslValue )
	{
		String str = "";
		if (keyCode == 0x1C)
		{
			if ((cslValue & 0x01) != 0)
				str += "Core,";
			if ((cslValue & 0x02) != 0)
				str += "FirmwareManagement,";
			if ((cslValue & 0x04) != 0)
				str += "LocalAuthListManagement,";
			if ((cslValue & 0x08) != 0)
				str += "Reservation,";
			if ((cslValue & 0x10) != 0)
				str += "SmartCharging,";
			if ((cslValue & 0x20) != 0)
				str += "RemoteTrigger,";
		}
		else if (keyCode == 0x06)
		{
			if ((cslValue & 0x01) != 0)
				str += "NotApplicable,";
			if ((cslValue & 0x02) != 0)
				str += "Unknown,";
			if ((cslValue & 0x04) != 0)
				str += "RST,";
			if ((cslValue & 0x08) != 0)
				str += "RTS,";
			if ((cslValue & 0x10) != 0)
				str += "SRT,";
			if ((cslValue & 0x20) != 0)
				str += "STR,";
			if ((cslValue & 0x40) != 0)
				str += "TRS,";
			if ((cslValue & 0x80) != 0)
				str += "TSR,";
		}
        else if (keyCode == 39)
        {
            if ((cslValue & 0x01) != 0)
                str += "Power,";
            if ((cslValue & 0x02) != 0)
                str += "Current,";
        }
		else if( keyCode == 14 || keyCode == 16 || keyCode == 24 || keyCode ==  26 )
		{
			if( (cslValue & 0x01) != 0 )
				str += "Current.Export,";
			if( (cslValue & 0x02) != 0 )
				str += "Current.Import,";
			if( (cslValue & 0x04) != 0 )
				str += "Current.Offered,";
			if( (cslValue & 0x08) != 0 )
				str += "Energy.Active.Export.Register,";
			if( (cslValue & 0x10) != 0 )
				str += "Energy.Active.Import.Register,";
			if( (cslValue & 0x20) != 0 )
				str += "Energy.Reactive.Export.Register,";
			if( (cslValue & 0x40) != 0 )
				str += "Energy.Reactive.Import.Register,";
			if( (cslValue & 0x80) != 0 )
				str += "Energy.Active.Export.Interval,";
			if( (cslValue & 0x100) != 0 )
				str += "Energy.Active.Import.Interval,";
			if( (cslValue & 0x200) != 0 )
				str += "Energy.Reactive.Export.Interval,";
			if( (cslValue & 0x400) != 0 )
				str += "Energy.Reactive.Import.Interval,";
			if( (cslValue & 0x800) != 0 )
				str += "Frequency,";
			if( (cslValue & 0x1000) != 0 )
				str += "Power.Active.Export,";
			if( (cslValue & 0x2000) != 0 )
				str += "Power.Active.Import,";
			if( (cslValue & 0x4000) != 0 )
				str += "Power.Factor,";
			if( (cslValue & 0x8000) != 0 )
				str += "Power.Offered,";
			if( (cslValue & 0x10000) != 0 )
				str += "Power.Reactive.Export,";
			if( (cslValue & 0x20000) != 0 )
				str += "Power.Reactive.Import,";
			if( (cslValue & 0x40000) != 0 )
				str += "RPM,";
			if( (cslValue & 0x80000) != 0 )
				str += "SoC,";
			if( (cslValue & 0x100000) != 0 )
				str += "Temperature,";
			if( (cslValue & 0x200000) != 0 )
				str += "Voltage,";
		}

		// Each name is added with a trailing comma, so any non-empty result drops its last
		// character; e.g. "Power,Current," becomes "Power,Current".
		if( str.contains(",") && str.length()>1 ) {
			//去掉最后面的,
			str = str.substring(0, str.length()-1);
		}

		return str;
	}

	// update 获取充电桩配置
	void parseMsgCF( byte[] cbuf,int length )
	{
		// Layout from offset 7: total key count and known key count, then for each known key a
		// code byte, a read-only byte, a two-byte length and the value, and finally one code byte
		// per unknown key. A read-only byte of 0 marks the key read-only, and any other value
		// marks it writable.
		int pos =POS_DATA;
		ByteBuffer bf = ByteBuffer.wrap( cbuf );
		byte keyNum = bf.get( pos++ );
		byte knowKeyNum = bf.get( pos++ );
		KeyValueType[] values = new KeyValueType[knowKeyNum];
		for( int i = 0;i < knowKeyNum;i++ )
		{
			values[i] = new KeyValueType();
			byte keyCode = bf.get( pos++ );
			String key = getKeyStringByCode( keyCode );
			values[i].setKey( key );

			byte readOnly = bf.get( pos++ );
			if( readOnly == 0 )
			{
				values[i].setReadonly( true );
			}
			else
			{
				values[i].setReadonly( false );
			}

			int len = bf.getShort( pos );
			pos+=2;

			// The value kind comes from CustomizeMsg.getConfigurationValueType. Kind 3 decodes
			// text; otherwise a signed integer is read by length 1, 2 or 4, and any other length
			// logs an error and uses 0. The number then becomes true or false for kind 1 (only 1
			// is true), a list through getStringByCslValue for kind 2, or decimal text.
			byte valueType = CustomizeMsg.getConfigurationValueType( keyCode );

			String valueStr = "";
			if( valueType == 3 )// string
			{
				valueStr = copy2String( cbuf, pos, len );
			}
			else
			{
				int value = 0;
				if( len == 1 )
					value = bf.get( pos );
				else if( len == 2 )
					value = bf.getShort( pos );
				else if( len == 4 )
					value = bf.getInt( pos );
				else
					logger.error( "Wrong value length: " + len );

				// LocalAuthListEnabled also updates chargePoint directly, before the value is
				// turned into text.
				if ("LocalAuthListEnabled".equals(key)){
					logger.info("LocalAuthListEnabled=={}",value);
					if (value == 1){
						chargePoint.LocalAuthListEnabled = true;
					}else{
						chargePoint.LocalAuthListEnabled = false;
					}
				}

				if( valueType == 1 )// on/off
				{
					if (value == 1)
					{
						valueStr = "true";
					}
					else
					{
						valueStr = "false";
					}
				}
				else if( valueType == 2 )// csl
				{
					valueStr =	getStringByCslValue( keyCode,value );
				}
                else if (keyCode == 46)
                {
                    byte byteValue = (byte) value;
                    if (byteValue == 0)
                    {
                        valueStr = "0";
                    }
                    else
                    {
                        valueStr = String.valueOf((0xFFFFFF00|byteValue));
                    }
                }
				else
				{
					valueStr = String.valueOf( value );
				}
			}

			values[i].setValue( valueStr );
			// pos moves past the value by its declared length, whatever kind of value it was.
			pos+=len;
		}
		chargePoint.GetConfigurationCf.setConfigurationKey( values );

		// The number of unknown keys is the difference of the two counts, floored at 0; e.g.
		// counts 5 and 3 give two code bytes to read.
		byte unknowKeyNum = (byte)(keyNum - knowKeyNum);
		if( unknowKeyNum < 0 )
		{
			unknowKeyNum = 0;
		}
		String unknowKey[] = new String[unknowKeyNum];
		for( int i = 0;i < unknowKeyNum;i++ )
		{
			unknowKey[i] = new String();
			unknowKey[i] = getKeyStringByCode( bf.get( pos++ ) );
		}
		chargePoint.GetConfigurationCf.setUnknownKey( unknowKey );
		chargePoint.getConfigurationConfirmationOk = true;
	}


	// update 改变充电桩参数响应
	void parseMsgF1( byte[] cbuf,int length )
	{
		// The 0xF1 reply shares the ChangeConfiguration confirmation with 0x08 and uses the same
		// result mapping.
		int pos = POS_DATA;
		byte result = cbuf[pos++];
		logger.info("result=="+result);

		ConfigurationStatus status  = ConfigurationStatus.Rejected;
		if( result == 0 )
			status = ConfigurationStatus.Rejected;
		else if( result == 1 )
			status = ConfigurationStatus.Accepted;
		else if( result == 2 )
			status = ConfigurationStatus.RebootRequired;
		else if( result == 3 )
			status = ConfigurationStatus.NotSupported;
		else
			status = ConfigurationStatus.Rejected;

		chargePoint.ChangeConfigurationCf.setStatus( status	);
		chargePoint.changeConfigurationConfirmationOk = true;
	}

	// update Data Transfer 响应
	void parseMsgF7(byte[] cbuf,int length)
	{
		// Here 1 means Accepted and 0 or any other value means Rejected, as in parseMsgF5;
		// parseMsg42 gives 0 and 1 the opposite meanings.
		int pos = POS_DATA;
		byte result = cbuf[pos++];

		logger.info("result=="+result);

		DataTransferStatus status  = DataTransferStatus.Rejected;
		if( result == 0 )
			status = DataTransferStatus.Rejected;
		else if( result == 1 )
			status = DataTransferStatus.Accepted;
		else
			status = DataTransferStatus.Rejected;
		chargePoint.dataTransferConfirmationCf.setStatus(status	);
		chargePoint.dataTransferConfirmationOk = true;

	}

	// update Data Transfer 响应
	// vendorId 1: messageId 2 返回订单号、EVCC-ID 及 24 段分时电量; messageId 3 返回订单号、序列号、枪号、开始时间
	void parseMsg42( byte[] cbuf,int length,int msgLen )
	{
		// Maps the result byte: 0 to Accepted, 1 to Rejected, 2 to UnknownMessageId, 3 to
		// UnknownVendorId and others to Rejected. A payload is parsed only for results 0 and 1
		// with lenMsg above 1; otherwise the status alone is confirmed.
		int pos = POS_DATA;
		byte result = cbuf[pos++];
		logger.info("result==="+result);

		DataTransferStatus status  = DataTransferStatus.Rejected;
		if( result == 0 )
			status = DataTransferStatus.Accepted;
		else if( result == 1 )
			status = DataTransferStatus.Rejected;
		else if( result == 2 )
			status = DataTransferStatus.UnknownMessageId;
		else if( result == 3 )
			status = DataTransferStatus.UnknownVendorId;
		else
			status = DataTransferStatus.Rejected;
		chargePoint.dataTransferConfirmationCf.setStatus(status	);

		// When msgLen is exactly 4, nothing after the result is read and the flag is raised right
		// away.
		int lenMsg = msgLen - 4;
		logger.info("lenMsg=={}",lenMsg);
		if (lenMsg == 0){
			chargePoint.dataTransferConfirmationOk = true;
			return;
		}

		JsonObject jsonObject = new JsonObject();

		if ((result == 0 || result == 1) && lenMsg > 1)
		{
			byte vendorId = cbuf[pos++];
			// Vendor 1 is the only one parsed. Any other vendor falls out of the switch, and the
			// status becomes UnknownVendorId.
			switch( vendorId )
			{
				case 1:

					byte messageId = cbuf[pos++];
					if( messageId == 1 )
					{
						chargePoint.dataTransferConfirmationOk = true;
						return;
					}
					else if (messageId == 2)
					{
						if( status == DataTransferStatus.Rejected )
						{
							chargePoint.dataTransferConfirmationOk = true;
							return;
						}

						// Message 2 layout: one skipped byte, a 4-byte unsigned transaction id, a
						// 6-byte EVCC id written as hex without spaces, then 24 periods. Each
						// period is an index byte (ignored), an exponent and a 4-byte unsigned
						// value. Periods are keyed "0" to "23" in the order read and scaled as in
						// parseMsg11, so 250 with exponent -1 gives 25.0.
						byte no = cbuf[pos++];
						JsonObject periodEnergy = new JsonObject();
						long txid = ByteBuffer.wrap(cbuf,pos,4).getInt()&0xffffffffL;

						pos += 4;
						jsonObject.addProperty("txid",txid);

						String hexstr = MyUtil.bytesToHexString(cbuf,pos,6);
						String evccid = "";
						if(null == hexstr){
							logger.error("bytesToHexString failed trying to convert msg42.  evccid is invalid.");
						}
						else
						{
							evccid = hexstr.trim().replace(" ","");
						}
						pos += 6;
						jsonObject.addProperty("evccid",evccid);

						for(int i=0; i<24; i++){
							byte indexItem = cbuf[pos++];
							byte exponent = cbuf[pos++];
							long value = ByteBuffer.wrap(cbuf,pos,4).getInt() & 0xFFFFFFFFL;
							pos += 4;

							BigDecimal rawValue = BigDecimal.valueOf(value);
							BigDecimal factor = BigDecimal.valueOf(Math.pow(10,exponent));

							BigDecimal scaledValue = rawValue.multiply(factor);
							periodEnergy.addProperty(i+"",scaledValue);
						}
						jsonObject.add("periodEnergy",periodEnergy);
						Gson gson = new Gson();
						logger.info("0X42=02={}",gson.toJson(jsonObject));
						chargePoint.dataTransferConfirmationCf.setData(gson.toJson(jsonObject));
						chargePoint.dataTransferConfirmationOk = true;
						return;
					}
					else if (messageId == 3)
					{
						// Message 3 is parsed only when its byte is 1: transaction id, 36-byte
						// serial number, connector byte, 20-byte start time and 64-byte data, each
						// text field taken in full including any padding. Any other byte breaks
						// out of the switch, so the status ends as UnknownVendorId.
						byte no = cbuf[pos++];
						if( no == 1 )
						{
							long txid = ByteBuffer.wrap(cbuf,pos,4).getInt() & 0xffffffffL;
							pos+=4;
							jsonObject.addProperty("txid",txid);
							String serialNo = "";
							try {
								serialNo = new String(cbuf, pos, 36);
							} catch(Exception e) {
								logger.error("Sync serialNo failed.", e);
							}
							pos += 36;
							jsonObject.addProperty("SerialNo",serialNo);
							byte connectorId = cbuf[pos++];
							jsonObject.addProperty("ConnectorId",connectorId);
							String StartTime = "";
							try {
								StartTime = new String(cbuf, pos, 20);
							} catch(Exception e) {
								logger.error("Sync StartTime failed.", e);
							}
							pos += 20;
							jsonObject.addProperty("StartTime",StartTime);

							String VEMData = "";
							try {
								VEMData = new String(cbuf, pos, 64);
							} catch(Exception e) {
								logger.error("Sync VEMData failed.", e);
							}
							pos += 64;
							jsonObject.addProperty("VEMData",VEMData);

							Gson gson = new Gson();
							logger.info("0X42=03={}",gson.toJson(jsonObject));
							chargePoint.dataTransferConfirmationCf.setData(gson.toJson(jsonObject));

							chargePoint.dataTransferConfirmationOk = true;
							return;
						}
						break;
					}
					// Any message id other than 1, 2 or 3 ends as UnknownMessageId.
					chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.UnknownMessageId);
					chargePoint.dataTransferConfirmationOk = true;
					return;
				default:
					break;
			}
			chargePoint.dataTransferConfirmationCf.setStatus(DataTransferStatus.UnknownVendorId);
		}

		chargePoint.dataTransferConfirmationOk = true;
	}

	// update 查询充电桩配置响应
	void parseMsgE1(byte[] cbuf, int length){
		// Layout from offset 7: set-or-read byte, two-byte key, result and failure cause, then,
		// for setOrRead 1, a two-byte length and the value. Nothing is forwarded unless the OTA
		// WebSocket is open. Key 0x35 with setOrRead 1 first sends a type 13 message: the first
		// value byte is the gun count, and the remaining setLen - 1 bytes become status1, status2
		// and so on. A type 11 message with the result follows in every case.
		int pos = POS_DATA;

		byte setOrRead = cbuf[pos++];
		int key = ByteBuffer.wrap(cbuf, pos, 2).getShort();
		pos += 2;
		byte result = cbuf[pos++];
		byte failureCause = cbuf[pos++];

		if(null != otaClient && null != otaClient.webSocketClient ){
			if (setOrRead == 0x01) {
				int setLen = ByteBuffer.wrap(cbuf, pos, 2).getShort();
				pos += 2;
				if (key == 0x35) {
					byte gunCount = cbuf[pos++];
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("type",13);
					jsonObject.addProperty("gunCount",gunCount);
					for (int i=1; i<setLen; i++) {
						jsonObject.addProperty("status"+i,cbuf[pos++]);
					}
					otaClient.webSocketClient.send(jsonObject.toString());
				} else {
					byte[] valueChar = new byte[setLen];
					System.arraycopy(cbuf, pos, valueChar, 0, setLen);
					// Values of other keys are decoded and only logged.
					String value = copy2String(valueChar, 0, setLen);
					logger.debug("value:" + value);
					pos += setLen;
				}
			}

			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("type",11);
			jsonObject.addProperty("setOrRead",setOrRead);
			jsonObject.addProperty("parKey",key);
			jsonObject.addProperty("result",result);
			jsonObject.addProperty("failureCause",failureCause);

			otaClient.webSocketClient.send(jsonObject.toString());
		}
    }


	/**
	 * Without an open OTA WebSocket, the frame is dropped and no 0xE6 reply is sent. Otherwise key
	 * 0x35 forwards a type 13 message as in parseMsgE1, e.g. resultLen 3 gives gunCount, status1
	 * and status2. Every key then gets an 0xE6 reply with result 0.
	 */
	void parseMsgE5(byte[] cbuf, int length){
		int pos = POS_DATA;

		if(null == otaClient || null == otaClient.webSocketClient ){
			return;
		}
		int key = ByteBuffer.wrap(cbuf, pos, 2).getShort();
		pos += 2;
		int resultLen = ByteBuffer.wrap(cbuf, pos, 2).getShort();
		pos += 2;

		if (key == 0x35) {
			byte gunCount = cbuf[pos++];
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("type",13);
			jsonObject.addProperty("gunCount",gunCount);
			for (int i=1; i<resultLen; i++) {
				jsonObject.addProperty("status"+i,cbuf[pos++]);
			}
			otaClient.webSocketClient.send(jsonObject.toString());

		}

		YKCMessage sendmsg = new YKCMessage();
		byte result = 0x00;
		sendmsg.build_E6_READ(result);
		send(sendmsg.getMsg(), sendmsg.msglength);
	}

	// update ota信息
	void parseMsgE3(byte[] cbuf,int length){
		// A 1 at offset 7 stops any OTA client and returns without a reply. Otherwise URL, code,
		// serial number and model follow, each as a length byte plus text. Serial and model are
		// stored in GlobalConfig, any running client is stopped, a new one is created with the
		// code, and an 0xE4 reply with status 0 goes back.
		int pos = POS_DATA;

		int set = cbuf[pos++];

		if (set == 1){
			if(null != otaClient  ){
				otaClient.stop();
			}
			return;
		}

		int len = cbuf[pos++];
		byte[] urlChar = new byte[len];
		System.arraycopy(cbuf,pos,urlChar,0,len);
		String url = copy2String(urlChar,0,len);
		logger.debug("operation platform url:" + url );
		pos += len;

		int codeLen = cbuf[pos++];
		byte[] codeByte = new byte[codeLen];
		System.arraycopy(cbuf,pos,codeByte,0,codeLen);
		String code = copy2String(codeByte,0,codeLen);
		logger.info("operation platform code:" + code );
		pos += codeLen;

		int snLen = cbuf[pos++];
		byte[] snByte = new byte[snLen];
		System.arraycopy(cbuf,pos,snByte,0,snLen);
		String sn = copy2String(snByte,0,snLen);
		logger.info("operation platform sn:" + sn );
		pos += snLen;
		GlobalConfig.chargeBoxSN = sn;

		int modelLen = cbuf[pos++];
		byte[] modelByte = new byte[modelLen];
		System.arraycopy(cbuf,pos,modelByte,0,modelLen);
		String model = copy2String(modelByte,0,modelLen);
		logger.info("operation platform model:" + model );
		pos += modelLen;
		GlobalConfig.chargePointModel = model;

		// 重复消息 如果重复关闭
		if(null != otaClient  ){
			otaClient.stop();
		}

		otaClient = new OtaClient( "wss://ota.charger.example",this,chargePoint , code);

		YKCMessage sendmsg = new YKCMessage();
		byte status = 0;
        sendmsg.build_E4_OTA(status);
        send(sendmsg.getMsg(), sendmsg.msglength);
	}



	// update dataTransfer 响应
	void parseMsgF5( byte[] cbuf,int length )
	{
		// Uses the same mapping as parseMsgF7.
		int pos =POS_DATA;
		byte result = cbuf[pos++];
		logger.info("result=="+result);

		DataTransferStatus status  = DataTransferStatus.Rejected;
		if( result == 0 )
			status = DataTransferStatus.Rejected;
		else if( result == 1 )
			status = DataTransferStatus.Accepted;
		else
			status = DataTransferStatus.Rejected;
		chargePoint.dataTransferConfirmationCf.setStatus(status	);
		chargePoint.dataTransferConfirmationOk = true;
	}

	/**
	 * Wraps the frame in a YKCMessage to read its type, and refreshes HeartTime for every frame.
	 * All frames except heartbeats (type 3) are logged, and heartbeats are logged too when
	 * GlobalConfig.logHeartBeat is set. Frames that YKCMessage does not accept as private return
	 * false. All others return true, including unknown types, which are ignored.
	 */
	public boolean parseMessage( byte[] cbuf,int length ) throws Exception
	{
		HeartTime = System.currentTimeMillis();  
		YKCMessage sendmsg = new YKCMessage();
		YKCMessage recvmsg = new YKCMessage( cbuf,length );
		byte[] flag = new byte[1];
		flag[0] = (byte) recvmsg.getFrameType();

		if( flag[0]!=3 || GlobalConfig.logHeartBeat)
		{
			logger.debug("YKC RX: 0x" + MyUtil.bytesToHexString(flag));
			logger.debug(MyUtil.bytesToHexString(cbuf, length));
		}

		if( !recvmsg.isPrivateMessage() )
		{
			return false;
		}

		switch( recvmsg.getFrameType() )
		{
			case 0x01:
				parseMsg01( cbuf,length );
				break;

			case 0x03:	
				// The heartbeat handler receives the currently active network type, not a value
				// read from the frame.
				parseMsg03( cbuf,length,chargePoint.net.getNetType());
				break;

			case 0x05:
				parseMsg05( cbuf,length,recvmsg.getMsglength());
				break;	

			case 0x08: // Msg_CP_Parm_Conf
				parseMsg08( cbuf,length );
				break;
			case 0x09: // Msg_CP_WifiParam_Conf
				parseMsg09( cbuf,length );
				break;

			case 0x0E: //MSG_CP_4GINFO_Update_READ
				parseMsg0E( cbuf, length );
				break;

			case 0x11: // "MSG_BAC_QUERY"
				parseMsg11( cbuf,length );
				break;

			case 0x21: // "MSG_VIN_Update"
				parseMsg21( cbuf,length );
				break;

			case 0x22: // "MSG_Insulation_Update"
				parseMsg22( cbuf,length );
				break;

			case 0x31: // MSG_CP_Start_Charging_Update
				parseMsg31( cbuf,length );
				break;
			case 0x33: 	//MSG_APP_Start_Charging_Update_Conf
				parseMsg33( cbuf,length );
				break;	
			case 0x35: 
				parseMsg35( cbuf,length );
				break;

			case 0x37: // MSG_CP_Stop_Charging_Update
				parseMsg37( cbuf,length );
				break;			

			case 0x38: // "MSG_CP_Order_Conf"
				// 0x38 is answered directly with a 0x38 confirmation carrying result 0; its
				// payload is not read.
				sendmsg.build_38_transactionConf( chargePointID,(byte)0x00 );
				send( sendmsg.getMsg(),sendmsg.msglength );
				break;				

			case 0x39: // MSG_CP_Gun_Status_Update
				{
					parseMsg39( cbuf,length );
					break;
				}
				
			case 0x42:     //MSG_PM_PERIOD_ENERGY_QUERY
				parseMsg42( cbuf,length,recvmsg.getMsglength());
				break;
			case 0xB0: // MSG_CP_Authorize_Update
				parseMsgB0( cbuf,length );
				break;
			case 0xB5: //MSG_APP_Charging_mode_Conf
				parseMsgB5( cbuf,length );
				break;
			case 0xB7: //MSG_APP_Unlocking_Conf
				parseMsgB7( cbuf,length );
				break;
			case 0xB9: //MSG_APP_Parameter_Set_Conf
				parseMsgB9( cbuf,length );
				break;
			case 0xBB: //MSG_APP_Parameter_Delete_Conf
				parseMsgBB( cbuf,length );
				break;
			case 0xBD: //MSG_APP_Restart_Conf
				parseMsgBD( cbuf,length );
				break;
			case 0xBF: //MSG_APP_Parameter_Read_Conf
				parseMsgBF( cbuf,length );
				break;
			case 0xC3: //MSG_CP_Firmware_Update_CONF
				parseMsgC3( cbuf,length );
				break;
			case 0xC5: //MSG_APP_Booking_Update_Conf
				parseMsgC5( cbuf, length );
				break;
			case 0xC7: //MSG_APP_Cancel_Booking_Conf
				parseMsgC7( cbuf,length );
				break;
			case 0xC9: //MSG_APP_BlackList_Count_Conf
				parseMsgC9( cbuf,length );
				break;
			case 0xCB: //MSG_APP_BlackList_Start_Conf
				parseMsgCB( cbuf,length );
				break;
			case 0xCD: //MSG_APP_Trigger_Conf
				parseMsgCD( cbuf,length );
				break;
			case 0xCF: //MSG_CP_Parm_Read_Update_CONF
				parseMsgCF( cbuf,length );
				break;
			case 0xE1: //MSG_APP_Read_Update_CONF
				parseMsgE1( cbuf,length );
				break;
			case 0xE3: //MSG_CP_OTA_Update_CONF
				parseMsgE3( cbuf,length );
				break;
			case 0xE5: //MSG_APP_Read_Update_OTA_CONF
				parseMsgE5( cbuf,length );
				break;
			case 0xF1: //MSG_CP_Parm_Conf
				parseMsgF1( cbuf,length );
				break;
			case 0xF5: //DataTransferConfirmationQian
				parseMsgF5( cbuf,length );
				break;
			case 0xF7: // Msg_CP_Data_Transfer_Conf
				parseMsgF7( cbuf,length );
				break;	
			default:
				break;
		}

		return true;
	}
	
	//--------------------------------------------
	// following are APIs that use by the apps 
	//--------------------------------------------
	public void Authorize(String ExpiryDate,String parentIdTag,int status)
	{
		// Each request method below builds one frame into a CustomizeMsg or YKCMessage with the
		// given buffer size and writes it with send, which closes the link on failure. This one
		// sends 0xB1 with the expiry date and parent idTag as default-charset bytes; a null string
		// throws before anything is sent.
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
		sendCustomMsg.build_B1_authorize(ExpiryDate.getBytes(),parentIdTag.getBytes(),status);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xB2 with no arguments.
	 */
	public void ClearCache()
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
		sendCustomMsg.build_B2_clearCache();
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xB4; parseMsgB5 fills ChangeAvailabilityCf when the result arrives.
	 */
	public void ChangeAvailability( int connectorId,int availabilityType )
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_B4_changeAvailability(connectorId,availabilityType);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );	
	}

	/**
	 * Sends 0xB6; parseMsgB7 fills unlockConnectorConfirmationCf.
	 */
	public void UnlockConnector( int connectorId )
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_B6_unlockConnector(connectorId);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );	
	}

	/**
	 * Sends 0xB8 built from the whole request; parseMsgB9 fills SetChargingProfileCf.
	 */
	public void SetChargingProfile( SetChargingProfileRequest request )
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_B8_setChargingProfile(request);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xBA; parseMsgBB fills ClearChargingProfileCf.
	 */
	public void ClearChargingProfile( int profileId,int connectorId, int profileType, int stackLevel )
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_BA_clearChargingProfile(profileId, connectorId, profileType, stackLevel);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xBC; parseMsgBD fills ResetCf.
	 */
	public void Reset( int resetType )
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_BC_reset(resetType);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xBE; parseMsgBF fills GetCompositeScheduleCf.
	 */
	public void GetCompositeSchedule(int connectorId, int duration, int unit)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_BE_getCompositeSchedule(connectorId, duration, unit);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * The expiry Calendar is turned into text with MyUtil.Calendar2String before 0xC4 is built;
	 * parseMsgC5 fills ReserveNowCf.
	 */
	public void ReserveNow(int connectorId, Calendar expiryDate, String idTag, String parentIdTag, int reservationId)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_C4_reserveNow(connectorId, MyUtil.Calendar2String(expiryDate), idTag, parentIdTag, reservationId);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xC6; parseMsgC7 fills CancelReservationCf.
	 */
	public void CancelReservation(int reservationId)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_C6_cancelReservation(reservationId);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}
	
	/**
	 * Sends 0xC8; parseMsgC9 fills GetLocalListVersionCf.
	 */
	public void GetLocalListVersion()
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_C8_getLocalListVersion();
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xCA; parseMsgCB fills SendLocalListCf.
	 */
	public void SendLocalList(int version,AuthorizationData[] authorizationData,int updateType)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_CA_sendLocalList(version, authorizationData, updateType);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}
	
	/**
	 * Sends 0xCC; parseMsgCD fills TriggerMessageCf.
	 */
	public void TriggerMessage(int msgType,int connectorId)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_CC_triggerMessage(msgType, connectorId);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends 0xCE; parseMsgCF fills GetConfigurationCf.
	 */
	public void GetConfiguration(String[] key)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_CE_getConfiguration(key);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * 功能描述：用来获取充电桩默认参数，方便修改
	 * send the get configuration sms to 6511 manually, it will not reported to the center server
	 * @param： key ： the key to read,like "ClockAlignedDataInterval" 等
	 * @return: void
	 */
	public void GetConfigurationNoUpCloud(String key)
	{
		// Wraps the single key in a one-element array. The reply still arrives as 0xCF and is
		// handled by parseMsgCF like any other.
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_CE_getConfiguration(new String[] { key });
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * DefaultPrice goes out as 0xF0 and every other key as 0x07. Nothing is sent when the builder
	 * returns null. What is sent is the message's own buffer, not the returned bytes.
	 */
	public void ChangeConfiguration(String key, String value)
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
		byte[] bytes = null;
		if (!"DefaultPrice".equals(key)) {
			bytes = sendCustomMsg.build_07_changeConfiguration(key, value);
		} else {
			bytes = sendCustomMsg.build_F0_DefaultPrice(key, value);
		}
		if (bytes != null) {
			send(sendCustomMsg.getMsg(), sendCustomMsg.msglength);
		}
	}

	public void BootNotification(String currentTime, int interval, int bootResult)
    {		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
    		// Sends 0x02 with the time, the interval and the boot result.
    		sendCustomMsg.build_02_bootNotification(currentTime,interval,bootResult);
    		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
    }
    
    public void StartTransaction(String expiryDate, String parentIdTag, int Status, int transactionId)
    {		
    		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
    		// Sends 0x32 with the authorization answer and the transaction id.
    		sendCustomMsg.build_32_StartTransaction(expiryDate,parentIdTag,Status,transactionId);
    		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
    }
    
    public void StopTransaction(String expiryDate, String parentIdTag, int Status)
    {		
    		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
    		// Uses frame type 0x38, the same type that parseMessage answers with
    		// build_38_transactionConf.
    		sendCustomMsg.build_38_StopTransaction(expiryDate,parentIdTag,Status);
    		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
    }
    
    public void responseReceivedMeterValues()
    {		
    		CustomizeMsg sendCustomMsg = new CustomizeMsg( 128 );
    		// Sends a 0x12 frame built with no arguments in a 128-byte message.
    		sendCustomMsg.build_12_responseReceivedMeterValues();
    		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
    }
    
    public void responseReceivedStatusNotification()
    {		
    		CustomizeMsg sendCustomMsg = new CustomizeMsg( 128 );
    		// Sends a 0x40 frame built with no arguments in a 128-byte message.
    		sendCustomMsg.build_40_responseReceivedStatusNotification();
    		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
    }
	
	public void LocalStartTransaction(JCConnector connector,AuthorizationStatus authStatus)
	{
		YKCMessage sendmsg = new YKCMessage();
		send(sendmsg.getMsg(),sendmsg.msglength);		
	}

	public void LocalStopTransaction(JCConnector connector,AuthorizationStatus authStatus)
	{
		YKCMessage sendmsg = new YKCMessage();
		send(sendmsg.getMsg(),sendmsg.msglength);
	}

	
	public void RemoteStartTransaction(int connectorId,String idTag, ChargingProfile chargrProfile)
	{
		YKCMessage sendmsg = new YKCMessage();
		// Sends 0x34; the result comes back as 0x33, which parseMsg33 stores in
		// RemoteStartTransactionCf.
		sendmsg.build_34_RemoteStartCharge( connectorId,idTag,chargrProfile);
		send(sendmsg.getMsg(),sendmsg.msglength);
	}
	
	public void RemoteStopTransaction(int transactionId)
	{
		YKCMessage sendmsg = new YKCMessage();
		// Sends 0x36; the result comes back as 0x35, which parseMsg35 stores in
		// RemoteStopTransactionCf.
		sendmsg.build_36_RemoteStopCharge( transactionId);
		send(sendmsg.getMsg(),sendmsg.msglength);
	}

	//充电过程中上传当前金额
	public void RunningCost(int transactionId, String time, String state, int meterValue, double cost, JsonObject data, JsonObject nextPeriod, JsonObject triggerMeterValue) {
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
		// 0xF6 carries the transaction, time, state, meter value and cost together with the three
		// JSON objects.
		sendCustomMsg.build_F6_RunPrice(transactionId,time,state,meterValue,cost,data,nextPeriod,triggerMeterValue);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}
	//充电结束，上传最终金额
	public void finalCost(int transactionId, double cost, String priceText) {
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 256 );
		// 0xF4 carries the transaction, the final cost and the price text.
		sendCustomMsg.build_F4_FinalPrice(transactionId,cost,priceText);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * Sends a 0x24 frame with no arguments.
	 */
	public void sendOpenCCSTool()
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_24_OpenCCSTool();
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}
	
	public void sendUpdateFirmware()
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		// 每次固件升级添加一个的临时账户
		long timeInMillis = Calendar.getInstance().getTimeInMillis();
		String s = timeInMillis + "";
		// The account name is "otu" plus the last 4 digits of the current millisecond time. For
		// example, ...123456789 gives "otu6789". The password is "o", 16 random hex digits and
		// "ta", for example "o3f9c0e12ab45d6e7ta". The "otu" prefix must stay in sync with the
		// cleanup in parseMsgC3, which deletes every account whose name starts with otu.
		otaUser = "otu"+ s.substring(s.length() - 4,s.length());
		String passwd = "o"+ String.format("%016x", new SecureRandom().nextLong())+"ta";
		logger.info("start a notdebug=====");
		// Stale /etc/shadow.lock and /etc/passwd.lock files are removed first. Because of &&,
		// chpasswd runs only if useradd succeeds. The command goes through execLinuxCmdNotDebug
		// with a label instead of the usual runner.
		MyUtil.execLinuxCmdNotDebug( String.format("rm /etc/shadow.lock;rm /etc/passwd.lock; useradd  -f 1  %s&&echo %s:%s | chpasswd",
		otaUser,otaUser,passwd),"add ota user ");
		logger.info("start buildC2 =======");
		// add a user for download firmware
	    sendCustomMsg.build_C2_RemoteUpdateFirmware("/usr/local/ocpp/update/", otaUser,passwd);
		logger.info(" buildC2 finish =======");
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
		logger.info("  finish =======");
	}

	/**
	 * Sends 0xC2 with only the update directory, through the other build_C2_RemoteUpdateFirmware
	 * overload.
	 */
	public void sendQrCode()
	{
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_C2_RemoteUpdateFirmware("/usr/local/ocpp/update/");
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	/**
	 * setting and getSetting both send 0xE0 frames: the first with a value, the second as a read
	 * of one key.
	 */
	public void setting(byte setOrRead,int key,Object v,boolean keyType){
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_E0_Setting(setOrRead,key,v,keyType);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}

	public void getSetting(int key){
		CustomizeMsg sendCustomMsg = new CustomizeMsg( 2048 );
		sendCustomMsg.build_E0_getSetting(key);
		send(sendCustomMsg.getMsg(),sendCustomMsg.msglength );
	}
	

	/**
	 * Appends bytes to the circular receive buffer, which ParseProc splits into frames.
	 */
	public void addRecvBytes(byte[] buffer, int length)
	{
		recvBuffer.storeData(buffer,length);
	}
	
	private void addSendBytes( byte[] buffer)
	{
		sendBuffer.storeData(buffer,buffer.length);		
	}
	
	/**
	 * Does one blocking read of up to 1024 bytes into recvBuffer; a read error closes the
	 * connection. A return of 0 or -1 adds nothing.
	 */
	public void RecvBufferProc()
	{
		byte[] recv_buf = new byte[1024];
		try
		{
			int num = in.read( recv_buf,0,1024 ); // reading data
		
			if( num > 0 )
			{
				addRecvBytes(recv_buf, num);
			}
		}
		catch( Exception e )
		{
			 e.printStackTrace();
			 close();
		}
	}
	
	/**
	 * Parses every complete frame in recvBuffer. Each frame's length is its byte 1 read as
	 * unsigned plus 4, so 0x20 gives 36 and 0xFF gives 259. An exception from parseMessage stops
	 * the loop and propagates to the caller.
	 */
	public void ParseProc() throws Exception
	{		
		byte[] frame = recvBuffer.getOneFrame();
		
		while(frame != null)
		{
			parseMessage(frame, Byte.toUnsignedInt(frame[1]) + 4 );
						
			frame = recvBuffer.getOneFrame();
		}		
	}

	/**
	 * Sends a 0x04 frame only when availability has changed since the last call: false to true
	 * sends 1, true to false sends 0, and unchanged calls send nothing.
	 */
	private void NoticeWhenAcceptByCsStatusChanged()
	{
		boolean isCsAvilable = chargePoint.isCsAvilable();
		
		if(preIsCsAvilable != isCsAvilable)
		{
			logger.info("preIsCsAvilable={},isCsAvilable={},",preIsCsAvilable,isCsAvilable);

			preIsCsAvilable = isCsAvilable;
			
			byte ocppConnectStatus = 0;
			if( isCsAvilable )
				ocppConnectStatus = 1;
			
			YKCMessage sendmsg = new YKCMessage();
			sendmsg.build_04_heardConf( ocppConnectStatus );
			send( sendmsg.getMsg(),sendmsg.msglength );
		}
	}
	
	/**
	 * Sends 0x06 with IP, mask, gateway and DNS once per change flag. The flag is cleared before
	 * sending, so a change that parseMsg05 flags during the send is reported on the next pass
	 * rather than lost.
	 */
	private void NoticeWhenNetworkParametersChanged()
	{
		if( chargePoint.net.isChangeNet() )
		{
		    chargePoint.net.setChangeNet(false);
			YKCMessage sendmsg = new YKCMessage();
			sendmsg.build_06_updateNetConfig(chargePoint.net.getIp(),chargePoint.net.getSubmask(),
					chargePoint.net.getGateway(),chargePoint.net.getDns());
			send( sendmsg.getMsg(),sendmsg.msglength );	
		}	
	}
	
	/**
	 * Starts the charge point, then reads frames in a 100 ms loop until the socket is gone, the
	 * input ends or the heartbeat times out. pos drives the state: 0 scans for the 0x68 start
	 * byte, 1 reads the two length bytes, and 3 or more collects the rest before parseMessage.
	 * Each pass also refreshes DHCP information and sends any pending network or availability
	 * notice. However the loop ends, the finally block closes the connection.
	 */
	public void run()
	{
		String readMessage = null;
		int pos = 0; // 字符顺位 
		int NeedLegth = 0;
		byte[] recv_buf = new byte[1024];

		chargePoint.start();		
		
		// In no6511Test mode the thread sleeps forever and the socket is never read; the charge
		// point has already been started above.
		if (GlobalConfig.no6511Test){
			System.out.println("YKC clinet running...");

			while(true){
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		try
		{
			boolean bStop = false;
			HeartTime = System.currentTimeMillis();
			
			while (!bStop && (socket != null))//reading data 
			{
				sleep(100); //100ms
                   			
				// Five minutes without a frame closes the link. The exception is when reHeartTime
				// was set after a clock change: the window then restarts once and the flag is
				// cleared. Example: setting the clock 10 minutes forward makes the difference jump
				// past 300000 ms at once.
				if ( (System.currentTimeMillis() - HeartTime > 5*60*1000)){  // check the heard 5min timeout
					if( reHeartTime )  
					{
						reHeartTime = false;
						HeartTime = System.currentTimeMillis();
						continue;
					}
					else{
						logger.debug( "Heart outTime in.available={}",in.available());
						close();
						break;
					}
				}
				if (in == null)
				{
					break;
				}
				
				chargePoint.getDHCPInfo(30000);
				NoticeWhenNetworkParametersChanged();
				NoticeWhenAcceptByCsStatusChanged();
				try
				{
					if( pos == 0 ) // 扫描开始符
					{
						// While scanning, one byte is read per pass and anything other than 0x68
						// is dropped. A return of 0 just retries on the next pass.
						int num = in.read( recv_buf,pos,1 );
						if( num==1 )
						{
							if (recv_buf[0] != 0x68)
							{
								continue;
							}
							NeedLegth = 0;
							pos = 1;
							continue;
						}
						else
						{
							// End of stream: the controller closed the link.
							bStop = num < 0;
							continue;
						}
					}
					if( pos == 1 )	// 取长度	
					{
						if( in.read(recv_buf, pos, 2) == 2 ){
							// The frame length is the two-byte field plus 5, counted from the
							// start byte, so a field of 16 gives 21 bytes. A length over 1024, the
							// buffer size, restarts the scan, and so does a read that doesn't
							// return both length bytes.
							NeedLegth = MyUtil.twoBytesToInt(recv_buf, pos, false) + 5;

							if (NeedLegth > 1024) {
								pos = 0; // return to 0
								logger.debug("run... NeedLegth="+NeedLegth);
								continue;
							}
							pos = 3;
							continue;
						}
						else{
							pos = 0;
							continue;
						}
					}
					if( pos >= 3)
					{
						if(NeedLegth > 0)
						{
							// Reads only what is still missing, so a frame split across reads is
							// assembled over several passes, each preceded by the 100 ms sleep.
							int readLength = in.read( recv_buf,pos,NeedLegth-pos );
							if(readLength > 0)
                            {
								pos += readLength;
								if(pos >= NeedLegth)
								{
									parseMessage(recv_buf, NeedLegth);
									pos = 0; // return to 0
								}
							}
							else if( readLength < 0 )
							{
								bStop = true;
							}
						}
						else
						{
							pos = 0;
						}
					}
				}
				catch( Exception e )	
				{
					// An exception from parsing or reading drops the partial frame and resumes
					// scanning; it does not end the loop.
					pos=0;
					e.printStackTrace();
				}				
			}
			
		}
		catch( Exception e )
		{
			e.printStackTrace();			
		}
		finally
		{
			close();
		}
	}
	/**
	 * Prints the number after the last comma of the sample string. This sample has no comma, so it
	 * prints 0; a string ending in ",-43" would print -43.
	 */
	public static void main(String[] args) {
		String wifiSignalDbStr = "at+RGetApRssi=-43";
		int i;
		int wifiSignal;
		int lasti = wifiSignalDbStr.lastIndexOf(",");
		i = wifiSignalDbStr.indexOf(",");
		wifiSignal = 0;
		if (i != -1 && lasti != -1)
		{
			wifiSignalDbStr = wifiSignalDbStr.substring(lasti + 1);
			wifiSignal = Integer.parseInt(wifiSignalDbStr);
		}
        System.out.println(wifiSignal);
	}
}
