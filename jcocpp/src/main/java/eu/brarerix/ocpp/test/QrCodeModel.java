/*
 * Holds a connector id paired with a QR code string as a mutable value, set together by the
 * constructor and changed separately through setters.
 */
package eu.brarerix.ocpp.test;

public class QrCodeModel {
    /**
     * A Java byte holds only -128 to 127.
     */
    byte connectorId;
    String qrCode;

    public QrCodeModel(byte connectorId, String qrCode) {
        this.connectorId = connectorId;
        this.qrCode = qrCode;
    }

    public byte getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(byte connectorId) {
        this.connectorId = connectorId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
