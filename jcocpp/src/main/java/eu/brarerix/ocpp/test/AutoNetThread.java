/*
 * Background thread that probes a configured host and, when the host stays unreachable, moves the
 * charge point to another uplink by running shell commands. run checks every ten seconds while
 * GlobalConfig.autoNetThread is true, and skips the check while GlobalConfig.autoNet is false.
 * After repeated failures it calls switchNetworkMode. That method picks the next uplink from the
 * current net type, and moves on to a third uplink if one follow-up probe still fails. Each switch
 * disconnects the charge point, restarts network helpers, records the new net type (0, 1 or 2) and
 * edits /etc/resolv.conf.
 */
package eu.brarerix.ocpp.test;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoNetThread extends Thread {
    private static final Logger logger  = LoggerFactory.getLogger(AutoNetThread.class);
    private JCChargePoint chargePoint;
    /**
     * Counts consecutive failed probes. It is reset on any success and after each switch.
     */
    int count = 0;

    public void setChargePoint(JCChargePoint chargePoint) {
        this.chargePoint = chargePoint;
    }

    public AutoNetThread(JCChargePoint jcChargePoint) {
        super();
        this.chargePoint = jcChargePoint;
        logger.info("AutoNetThread gouzao");
    }

    @Override
    public void run() {
        logger.info("AutoNetThread run");
        while (GlobalConfig.autoNetThread) {
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e) {
                // An interrupt leaves run as an unchecked exception and ends the thread.
                throw new RuntimeException(e);
            }
            if (GlobalConfig.autoNet == false) {
                continue;
            }
            if (!isNetworkReachable()) {
                // Because of the post-increment, the values compared are 0, 1, 2 and then 3. Only
                // 3 passes, so the switch runs on the fourth failure in a row.
                if (count++ >= 3) {
                    logger.info("Network is unreachable, attempting to switch network mode...");
                    switchNetworkMode();
                    count = 0;
                }
            } else {
                count = 0;
            }
        }
    }

    /**
     * Resolves GlobalConfig.netProbeIp and waits up to 15 seconds for a reply. An unknown host or
     * any other IOException counts as unreachable.
     */
    private boolean isNetworkReachable() {
        try {
            InetAddress address = InetAddress.getByName(GlobalConfig.netProbeIp);
            return address.isReachable(1000 * 15);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps a value in single quotes for the shell and turns each embedded quote into '\'' (close,
     * escaped quote, reopen). For example, ab'c becomes 'ab'\''c', and null becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Re-reads the module type into GlobalConfig.model4g first. When the net type is already 0,
     * nothing else happens except the final log line.
     */
    public void SwitchTo4G() {
        GlobalConfig.model4g = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
        logger.info("GlobalConfig.model4g=====" + GlobalConfig.model4g);
        if (chargePoint.net.getNetType() != 0) {
            // The module is powered on only in two cases: net type 9 with a fresh detection
            // reporting N4G, or another non-zero type whose model string contains E4G. The
            // five-second sleep gives the module time to come up before the connection is torn
            // down.
            boolean openIs4g = false;
            if (chargePoint.net.getNetType() == 9) {
                String s = MyUtil.execLinuxCmd(CommandUtil.find4GModel);
                if (s != null && s.contains("N4G")) {
                    openIs4g = true;
                }
            } else {
                if (chargePoint.net.getNetType() != (0) && GlobalConfig.model4g.contains("E4G")) {
                    openIs4g = true;
                }
            }
            if (openIs4g) {
                MyUtil.execLinuxCmd(String.format(CommandUtil.open4gModel));
                logger.info("4G open-gpio");
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            logger.info("AutoNetThread disconnect");
            // The charge point is disconnected, and the DHCP helper, pppd and udhcpc are stopped,
            // before eth0's addresses are flushed and the 4G scripts start.
            chargePoint.disconnect();
            MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
            MyUtil.execLinuxCmd("killall pppd");
            MyUtil.execLinuxCmd("killall udhcpc");

            chargePoint.net.setNetType((byte)0);
            MyUtil.execLinuxCmd(CommandUtil.killEth0Ip);
            MyUtil.execLinuxCmd(CommandUtil.start4GPath);
            // The APN script runs once with no arguments and once with -s and the quoted APN. The
            // start script is skipped when the model string contains N4G.
            MyUtil.execLinuxCmd(String.format("%s -s %s", CommandUtil.start4GPath, shellQuote(chargePoint.net.getApn())));
            if (!GlobalConfig.model4g.contains("N4G")) {
                MyUtil.execLinuxCmd(CommandUtil.start4G);
            }
            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // Each of the two public nameservers is appended only if resolv.conf does not already
            // mention it. Nothing is appended when the file cannot be read.
            String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
            if (resolveInfo != null) {
                if (!resolveInfo.contains("8.8.8.8")) {
                    MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync", "8.8.8.8"));
                }

                if(!resolveInfo.contains("8.8.4.4")){
                    MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf;sync","8.8.4.4"));
                }
            }
        }
        logger.info("Switched to 4G mode finished");
    }

    /**
     * Moves to the wired interface. pppd is stopped only when leaving net type 0, and for E4G
     * modules switchNetGpio sets GPIO 110 to 1.
     */
    public void SwitchToInternet() {
        chargePoint.disconnect();
        if (chargePoint.net.getNetType() == 0) {
            MyUtil.execLinuxCmd("killall pppd");
        }
        if (GlobalConfig.model4g.contains("E4G")) {
            MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio, 1, 110));
        }
        chargePoint.net.setNetType((byte)1);
        chargePoint.ykcClient.switchNet(0);
        // With a static address, udhcpc is stopped and given two seconds to exit. After that the
        // auto-DHCP helper is killed, and the quoted ip, netmask and gateway are applied in one
        // command line.
        if (chargePoint.net.isDHCP() == false) {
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
            // DHCP mode restarts the auto-DHCP helper and launches udhcpc in the background on
            // GlobalConfig.publicEth.
            MyUtil.execLinuxCmd(CommandUtil.netAuto);
            MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i " + GlobalConfig.publicEth + " -b");
        }

        String resolveInfo = MyUtil.execLinuxCmd("cat /etc/resolv.conf");
        if (resolveInfo != null && !resolveInfo.contains(chargePoint.net.getDns()) && !"0.0.0.0".equals(chargePoint.net.getDns())) {
            MyUtil.execLinuxCmd(String.format("echo nameserver %s >> /etc/resolv.conf", shellQuote(chargePoint.net.getDns())));
        }
        logger.info("Switched from 4G to Internet mode finished");
    }

    /**
     * Uses the same GPIO step as SwitchToInternet, then sets net type 2 and calls
     * ykcClient.switchNet(1). A one-second pause comes before udhcpc is restarted in the
     * background on publicEth.
     */
    public void InternetSwitchToWifi() {//Internet switch to Wifi

        chargePoint.disconnect();
        if (GlobalConfig.model4g.contains("E4G")) {
            MyUtil.execLinuxCmd(String.format(CommandUtil.switchNetGpio, 1, 110));
        }
        chargePoint.net.setNetType((byte)2);
        MyUtil.execLinuxCmd(CommandUtil.killNetAuto);
        chargePoint.ykcClient.switchNet(1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MyUtil.execLinuxCmd("killall udhcpc;udhcpc -i " + GlobalConfig.publicEth + " -b");
        logger.info("Internet  Switch  To  Wifi  finished");

    }


    /**
     * Order of attempts by current type: 0 tries Internet and then Wifi, 1 tries Wifi and then 4G,
     * and any other type tries Internet and then 4G. Each fallback depends on one immediate probe.
     */
    private void switchNetworkMode() {
        logger.info("start switch network mode");
        logger.info("chargePoint.net.getNetType {}", chargePoint.net.getNetType());
        if (chargePoint.net.getNetType() == 0) {
            logger.info("Network not reachable;now 4G switching to Internet");
            SwitchToInternet();
            if (!isNetworkReachable()) {
                logger.info("Network not reachable;now Internet switching to WIFI");
                InternetSwitchToWifi();
            }
        } else if (chargePoint.net.getNetType() == 1) {
            logger.info("now internet switching to wifi");
            InternetSwitchToWifi();
            if (!isNetworkReachable()) {
                logger.info("now wifi switching to 4g");
                SwitchTo4G();
            }
        } else {
            logger.info("now wifi switching to internet");
            SwitchToInternet();
            if (!isNetworkReachable()) {
                logger.info("now internet switching to 4g");
                SwitchTo4G();
            }
        }

    }
}
