/*
 * Background thread that probes a configured host every ten seconds while
 * GlobalConfig.autoNetThread is true. After the fourth failure in a row, it switches the charge
 * point's uplink through shell commands. Probing is skipped while GlobalConfig.autoNet is false.
 * switchNetworkMode maps net type 0 to SwitchToInternet and net type 1 to SwitchTo4G, with no
 * follow-up probe, and any other type leaves the network as it is. The switch methods record the
 * new net type on chargePoint.net, and use MyUtil and CommandUtil for scripts, GPIO writes and
 * resolv.conf edits.
 */
package eu.brarerix.ocpp.test;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoNetThread1 extends Thread{
    private static final Logger logger  = LoggerFactory.getLogger(AutoNetThread1.class);
    private JCChargePoint chargePoint ;
    /**
     * Counts consecutive failed probes. The post-increment compares 0, 1, 2 and then 3, so the
     * switch fires on the fourth failure in a row, after which the count resets to 0.
     */
    int count=0;
    public void setChargePoint(JCChargePoint chargePoint){
        this.chargePoint=chargePoint;
    }

    public AutoNetThread1(JCChargePoint jcChargePoint) {
        super();
        this.chargePoint =jcChargePoint;
        logger.info("AutoNetThread1 gouzao");
    }

    @Override
    public void run() {
       logger.info("AutoNetThread run");
        while (GlobalConfig.autoNetThread) {
            try {
                Thread.sleep(1000*10);
            } catch (InterruptedException e) {
                // An interrupt leaves run as an unchecked exception and ends the thread.
                throw new RuntimeException(e);
            }
            if(GlobalConfig.autoNet==false)
            {
                continue;
            }
            if(!isNetworkReachable())
            {
                if(  count++  >=3){
                    logger.info("Network is unreachable, attempting to switch network mode...");
                    switchNetworkMode();
                    count=0;
                }
            }
            else {
                count=0;
            }
        }
    }
    /**
     * Checks whether GlobalConfig.netProbeIp replies within 15 seconds. Any IOException, including
     * a name that cannot be resolved, counts as unreachable.
     */
    private boolean isNetworkReachable() {
        try {
            InetAddress address = InetAddress.getByName(GlobalConfig.netProbeIp);
            return address.isReachable(1000*15);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Single-quotes a value for the shell, replacing each ' with '\''. For example, it's becomes
     * 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    /**
     * Refreshes GlobalConfig.model4g from the detection script, then does the rest only when the
     * net type is not already 0.
     */
    public void SwitchTo4G(){
        GlobalConfig.model4g=MyUtil.execLinuxCmd(CommandUtil.find4GModel);
        logger.info("GlobalConfig.model4g====="+GlobalConfig.model4g);
        if (chargePoint.net.getNetType() != (0)) {
            // Power-on runs in two cases: net type 9 when a fresh detection reports N4G, or other
            // types when the stored model string contains E4G. A null model string leaves the
            // module off.
            boolean openIs4g=false;
            if(chargePoint.net.getNetType() == 9 ){
                String s=MyUtil.execLinuxCmd(CommandUtil.find4GModel);
                if(s!=null&&s.contains("N4G"))
                {
                    openIs4g=true;
                }
            }
            else
            {
                if(chargePoint.net.getNetType() != (0)&&GlobalConfig.model4g!=null&&GlobalConfig.model4g.contains("E4G") ){
                    openIs4g=true;
                }
            }
            if(openIs4g){
                MyUtil.execLinuxCmd(String.format(CommandUtil.open4gModel));//开启4G模块电源
                logger.info("4G open-gpio");
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            logger.info("AutoNetThread disconnect");
            // Disconnects, then stops the DHCP helper, pppd and udhcpc before flushing eth0 and
            // starting the 4G scripts with the quoted APN.
            chargePoint.disconnect();
            MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
            MyUtil.execLinuxCmd("killall pppd");
            MyUtil.execLinuxCmd("killall udhcpc");

            chargePoint.net.setNetType((byte)0);
            MyUtil.execLinuxCmd(CommandUtil.killEth0Ip);
            MyUtil.execLinuxCmd(CommandUtil.start4GPath);
            MyUtil.execLinuxCmd(String.format("%s -s %s",CommandUtil.start4GPath,shellQuote(chargePoint.net.getApn())));
            // The start script runs unless the model is known to be N4G. This includes the case
            // where detection returned null.
            if (GlobalConfig.model4g == null || !GlobalConfig.model4g.contains("N4G")) {
                MyUtil.execLinuxCmd(CommandUtil.start4G);
            }
            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // The two public nameservers are added only when missing. An unreadable resolv.conf
            // leaves DNS as it is.
            String resolveInfo=MyUtil.execLinuxCmd("cat /etc/resolv.conf");
            if(resolveInfo != null)
            {
                if(!resolveInfo.contains("8.8.8.8")){
                    MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync","8.8.8.8"));
                }

                if(!resolveInfo.contains("8.8.4.4")){
                    MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync","8.8.4.4"));
                }
            }
        }
        logger.info("Switched to 4G mode finished");
    }
    /**
     * pppd is stopped only when leaving net type 0. For E4G modules, GPIO 110 is set to 1 before
     * the type becomes 1 and ykcClient.switchNet(0) is called.
     */
    public void SwitchToInternet(){
        chargePoint.disconnect();
        if (chargePoint.net.getNetType() == (0)) {
            MyUtil.execLinuxCmd("killall pppd");
        }
        if(GlobalConfig.model4g!=null&&GlobalConfig.model4g.contains("E4G")){
            MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio,1,110));
        }
        chargePoint.net.setNetType((byte) 1);
        chargePoint.ykcClient.switchNet(0);
        // With a static address, udhcpc gets two seconds to exit before the auto-DHCP helper is
        // killed and the quoted ip, netmask and gateway are applied. Otherwise DHCP is restarted
        // in the background on publicEth.
        if (chargePoint.net.isDHCP()==false) {
            String netConfig = "ifconfig " + GlobalConfig.publicEth + " " + shellQuote(chargePoint.net.getIp()) + " netmask " + shellQuote(chargePoint.net.getSubmask()) + ";" + "route add default gw " + shellQuote(chargePoint.net.getGateway());
            MyUtil.execLinuxCmd("killall udhcpc");
            try {
                Thread.sleep(1000 * 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
            MyUtil.execLinuxCmd(netConfig);

        } else {
            MyUtil.execLinuxCmd(CommandUtil.netAuto);
            MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i " + GlobalConfig.publicEth + " -b");
        }

        String resolveInfo=MyUtil.execLinuxCmd("cat /etc/resolv.conf");
        if(resolveInfo != null&& !resolveInfo.contains(chargePoint.net.getDns())&&!"0.0.0.0".equals(chargePoint.net.getDns())){
            MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf",shellQuote(chargePoint.net.getDns())));
        }
        logger.info("Switched from 4G to Internet mode finished");
    }

    public void WifiSwitchToInternet(){

    }
    /**
     * Sets net type 2 and switches the client before restarting udhcpc, then waits five seconds.
     * This method neither disconnects the charge point nor writes a GPIO.
     */
    public void InternetSwitchToWifi(){//Internet switch to Wifi
        chargePoint.net.setNetType((byte) 2);
        MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
        chargePoint.ykcClient.switchNet(1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i "+GlobalConfig.publicEth+" -b");
        try {
            Thread.sleep(1000*5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("Internet  Switch  To  Wifi  finished");

    }


    private void switchNetworkMode()
    {
        logger.info("start switch network mode");
        logger.info("chargePoint.net.getNetType {}", chargePoint.net.getNetType());
        if(chargePoint.net.getNetType() == 0)
        {
            logger.info("Network not reachable;now 4G switching to Internet");
            SwitchToInternet();
        }
        else if(chargePoint.net.getNetType() == 1){
            logger.info("now internet switching to 4g");
            SwitchTo4G();

        }
    }
}
