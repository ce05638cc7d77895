/*
 * Connection quality levels a link can report, from Disconnect through ConnectPoor.
 */
package eu.brarerix.ocpp.test;

public enum NetQuality 
{
        Disconnect,             // 掉线
        ConnectExcellent,       // 优秀,有WIFI
        ConnectMedium,          // 中，4G，Good
        ConnectPoor             // 差,有WIFI
};
