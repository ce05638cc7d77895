/*
 * Static holder for the selected CPO's number and name, with no methods.
 */
package eu.brarerix.ocpp.test.webappSetting;

public class WAcoiList {
    // 选中的CPO的序号
    public static int selectCpoNo;
    // 选中的CPO的名字
    public static String selectCpoName;
}
