/*
 * Thread that, when started with a non-null charge point, asks it to send a sign-QR-code request
 * with an empty argument; exceptions are only printed.
 */
package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.model.Request;

public class QrCodeManagement extends Thread{


    private JCChargePoint point;
    private Request request;
    public QrCodeManagement(JCChargePoint point) {
        this.point = point;
    }


    @Override
    public void run() {
        try {
            if (point!=null) {
                genQrCode();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    private void genQrCode() {
        try {
            point.sendSignQrcodeRequest("");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
