/*
 * Mutable bean adding a string time to the integer type inherited from OMsgTemp.
 */
package eu.brarerix.ocpp.test.msg;

public class Heartbert extends OMsgTemp {
    String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
