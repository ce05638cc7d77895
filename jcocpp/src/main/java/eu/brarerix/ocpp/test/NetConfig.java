/*
 * Mutable holder for a network interface's settings: DHCP and change flags, addresses, DNS, MAC,
 * network type and APN. The address, mask, gateway, DNS and MAC setters turn null or empty input
 * into the placeholder defaults, so their getters never return null. The isInitNet flag is static
 * and shared by every instance.
 */
package eu.brarerix.ocpp.test;

public class NetConfig {
    public static final String DEFAULT_IP = "0.0.0.0";
    public static final String DEFAULT_MAC = "00:00:00:00:00:00";
    private boolean isDHCP = false;
    private boolean isChangeNet = false;
    private String ip = NetConfig.DEFAULT_IP;
    private String submask = NetConfig.DEFAULT_IP;
    private String gateway = NetConfig.DEFAULT_IP;
    private byte netType = 9;
    private String apn = "9999";
    private  String dns = NetConfig.DEFAULT_IP;
    private String mac = NetConfig.DEFAULT_MAC;
    public boolean isDHCP() {
        return isDHCP;
    }
    public boolean isChangeNet() {
        return isChangeNet;
    }
    public String getIp() {
        return ip;
    }

    /**
     * Static, so one setInitNet call is seen through every NetConfig and any thread without
     * further coordination.
     */
    private static boolean isInitNet = false;


    public String getSubmask() {
        return submask;
    }

    public String getGateway() {
        return gateway;
    }
    public String getDns() {
        return dns;
    }

    public String getMac() {
        return mac;
    }

    public void setDHCP(boolean DHCP) {
        isDHCP = DHCP;
    }

    public void setChangeNet(boolean changeNet) {
        isChangeNet = changeNet;
    }

    public byte getNetType() {
        return netType;
    }

    public void setNetType(byte netType) {
        this.netType = netType;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    /**
     * Null or "" becomes DEFAULT_IP; the same rule holds for submask, gateway and DNS, and setMac
     * falls back to DEFAULT_MAC.
     */
    public void setIp(String ip) {
        if (ip==null || ip.isEmpty()){
            this.ip = NetConfig.DEFAULT_IP;
        }else {
            this.ip = ip;
        }
    }

    public void setSubmask(String submask) {
        if (submask==null || submask.isEmpty()){
            this.submask = NetConfig.DEFAULT_IP;
        }else {
            this.submask = submask;
        }
    }

    public void setGateway(String gateway) {
        if (gateway==null || gateway.isEmpty()){
            this.gateway = NetConfig.DEFAULT_IP;
        }else {
            this.gateway = gateway;
        }
    }

    public void setDns(String dns) {
        if (dns==null || dns.isEmpty()){
            this.dns = NetConfig.DEFAULT_IP;
        }else {
            this.dns = dns;
        }
    }

    public void setMac(String mac) {
        if (mac==null || mac.isEmpty()){
            this.mac = NetConfig.DEFAULT_MAC;
        }else {
            this.mac = mac;
        }
    }

    public static boolean isInitNet() {
        return isInitNet;
    }

    public static void setInitNet(boolean initNet) {
        isInitNet = initNet;
    }
}
