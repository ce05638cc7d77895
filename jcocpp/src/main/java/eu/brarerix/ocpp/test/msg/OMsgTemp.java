/*
 * Base bean holding one integer type, with a public getter and setter.
 */
package eu.brarerix.ocpp.test.msg;

public class OMsgTemp {
    int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
