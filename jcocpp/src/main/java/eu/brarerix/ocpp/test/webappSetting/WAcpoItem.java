/*
 * Holds one CPO entry's enable status, priority, URL and password as static current values plus
 * pending copies. wACpoItem sets the current values, wACpoItemNew stages pending ones, and
 * newToOld promotes the staged values.
 */
package eu.brarerix.ocpp.test.webappSetting;

import java.util.HashMap;

public class WAcpoItem {
    /**
     * This is an instance field, unlike the static settings, so each WAcpoItem object has its own
     * map.
     */
    HashMap<String, WAcpoItem> wAcpoItemHashMap = new HashMap<>();
    // 0、cpo使能状态(全部使能，全部不使能，使能一个)
    public static Byte cpoStatus;
    // 0、cpo的优先级（1-3）
    public static Byte cpoProfile;
    // 这个cpo的url地址
    public static String cpoUrl;
    // 这个cpo的password
    public static String password;

    // 0、cpo使能状态(全部使能，全部不使能，使能一个)
    public static Byte cpoStatusNew;
    // 0、cpo的优先级（1-3）
    public static Byte cpoProfileNew;
    // 这个cpo的url地址
    public static String cpoUrlNew;
    // 这个cpo的password
    public static String passwordNew;

    public static void wACpoItem(Byte cpoStatus, Byte cpoProfile,
            String cpoUrl, String password){
        // 0、cpo使能状态(全部使能，全部不使能，使能一个)
        WAcpoItem.cpoStatus = cpoStatus;
        // 0、cpo的优先级（1-3）
        WAcpoItem.cpoProfile = cpoProfile;
        // 这个cpo的url地址
        WAcpoItem.cpoUrl = cpoUrl;
        // 这个cpo的password
        WAcpoItem.password = password;
    }

    /**
     * A null here means newToOld leaves that field unchanged.
     */
    public static void wACpoItemNew(Byte cpoStatus, Byte cpoProfile,
            String cpoUrl, String password) {
        // 0、cpo使能状态(全部使能，全部不使能，使能一个)
        WAcpoItem.cpoStatusNew = cpoStatus;
        // 0、cpo的优先级（1-3）
        WAcpoItem.cpoProfileNew = cpoProfile;
        // 这个cpo的url地址
        WAcpoItem.cpoUrlNew = cpoUrl;
        // 这个cpo的password
        WAcpoItem.passwordNew = password;
    }

    /**
     * Only non-null pending values replace current ones, so staging (null, 3, null, null) changes
     * just the priority.
     */
    public static void newToOld() {
        if (WAcpoItem.cpoStatusNew != null) WAcpoItem.cpoStatus = WAcpoItem.cpoStatusNew;
        if (WAcpoItem.cpoProfileNew != null) WAcpoItem.cpoProfile = WAcpoItem.cpoProfileNew;
        if (WAcpoItem.cpoUrlNew != null) WAcpoItem.cpoUrl = WAcpoItem.cpoUrlNew;
        if (WAcpoItem.passwordNew != null) WAcpoItem.password = WAcpoItem.passwordNew;
        // Clearing all pending values means a repeat call changes nothing until new values are
        // staged.
        wACpoItemNew(null,null,null,null);
    }


}
