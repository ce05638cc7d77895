/*
 * Holds the service phone, service email, OCPP ID and SN as static strings, and wAHelp sets them.
 */
package eu.brarerix.ocpp.test.webappSetting;

public class WAHelp {
    // 服务电话
    public static String tel;
    // 服务邮箱
    public static String email;
    // OCPPID
    public static String ocppId;
    // SN
    public static String sn;

    /**
     * Each call overwrites all four fields, even with null.
     */
    public static void wAHelp(String tel, String email, String ocppId,
            String sn){
        // 服务电话
        WAHelp.tel = tel;
        // 服务邮箱
        WAHelp.email = email;
        // OCPPID
        WAHelp.ocppId = ocppId;
        // sn
        WAHelp.sn = sn;
    }
}
