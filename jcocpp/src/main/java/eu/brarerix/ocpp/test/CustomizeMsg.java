package eu.brarerix.ocpp.test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.brarerix.ocpp.model.core.AuthorizationStatus;
import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.core.ChargingProfileKindType;
import eu.brarerix.ocpp.model.core.ChargingProfilePurposeType;
import eu.brarerix.ocpp.model.core.ChargingRateUnitType;
import eu.brarerix.ocpp.model.core.ChargingSchedule;
import eu.brarerix.ocpp.model.core.ChargingSchedulePeriod;
import eu.brarerix.ocpp.model.core.RecurrencyKindType;
import eu.brarerix.ocpp.model.localauthlist.AuthorizationData;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;
import eu.brarerix.ocpp.test.webappSetting.WAGenSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizeMsg extends YKCMessage {
    public static final Logger logger = LoggerFactory.getLogger(CustomizeMsg.class);

    public CustomizeMsg() {
        msg = new byte[256];
        msglength = 256;
    }

    public CustomizeMsg(int length) {
        msglength = length;
        msg = new byte[length];
    }


    //自定义数据
    public byte[] build_23_getEvccId(byte connectorId, byte vendorId, byte messageId) {
        byte msid = 0x23;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = connectorId;
        msg[msglength++] = vendorId;
        msg[msglength++] = messageId;
        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    public byte[] build_41_SentDataTranForDonarEV(byte vendorId, byte messageId, byte da, byte setNum, ArrayList<QrCodeModel> qrCodeModes) {
        byte msid = 0x41;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = vendorId;
        msg[msglength++] = messageId;
        msg[msglength++] = da;
        msg[msglength++] = setNum;
        qrCodeModes.forEach(r -> {
            msg[msglength++] = r.getConnectorId();
            msg[msglength++] = (byte) r.getQrCode().length();
            for (int i = 0; i < r.getQrCode().length(); i++) {
                if (i < r.getQrCode().getBytes().length) {
                    msg[msglength++] = r.getQrCode().getBytes()[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
        });

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    public byte[] build_B1_authorize(byte[] expiryDate, byte[] parentIdTag, int status) {
        byte msid = (byte) 0xB1;
        initmsg(msid);
        msglength = Data;
        for (int i = 0; i < 20; i++) {
            if (i < expiryDate.length) {
                msg[msglength++] = expiryDate[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }
        for (int i = 0; i < 20; i++) {
            if (i < parentIdTag.length) {
                msg[msglength++] = parentIdTag[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        msg[msglength++] = (byte) (status & 0xFF);
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //clear cache
    public byte[] build_B2_clearCache() {
        byte msid = (byte) 0xB2;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //ChangeAvailability
    public byte[] build_B4_changeAvailability(int line, int type) {
        byte msid = (byte) 0xB4;

        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) (line & 0xFF);
        msg[msglength++] = (byte) (type & 0xFF);
        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    //unlock connector
    public byte[] build_B6_unlockConnector(int line) {
        byte msid = (byte) 0xB6;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = (byte) (line & 0xFF);     //连接器号
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //Set ChargingProfile
    public byte[] build_B8_setChargingProfile(SetChargingProfileRequest request) {
        byte chargingProfilePurpose = 0, chargingProfileKind = 0, recurrencyKind = 0, unit = 0;

        ChargingProfile csChargingProfiles = request.getCsChargingProfiles();
        ChargingSchedule chargingSchedule = csChargingProfiles.getChargingSchedule();
        ChargingSchedulePeriod[] chargingSchedulePeriod = chargingSchedule.getChargingSchedulePeriod();

        if (csChargingProfiles.getChargingProfilePurpose().equals(ChargingProfilePurposeType.ChargePointMaxProfile)) {
            chargingProfilePurpose = 0x00;
        } else if (csChargingProfiles.getChargingProfilePurpose().equals(ChargingProfilePurposeType.TxDefaultProfile)) {
            chargingProfilePurpose = 0x01;
        } else if (csChargingProfiles.getChargingProfilePurpose().equals(ChargingProfilePurposeType.TxProfile)) {
            chargingProfilePurpose = 0x02;
        }

        if (csChargingProfiles.getChargingProfileKind().equals(ChargingProfileKindType.Absolute)) {
            chargingProfileKind = 0x00;
        } else if (csChargingProfiles.getChargingProfileKind().equals(ChargingProfileKindType.Recurring)) {
            chargingProfileKind = 0x01;
        } else if (csChargingProfiles.getChargingProfileKind().equals(ChargingProfileKindType.Relative)) {
            chargingProfileKind = 0x02;
        }

        if (csChargingProfiles.getRecurrencyKind() != null) {
            if (csChargingProfiles.getRecurrencyKind().equals(RecurrencyKindType.Daily)) {
                recurrencyKind = 0x00;
            } else if (csChargingProfiles.getRecurrencyKind().equals(RecurrencyKindType.Weekly)) {
                recurrencyKind = 0x01;
            }
        }

        if (chargingSchedule.getChargingRateUnit().equals(ChargingRateUnitType.A)) {
            unit = 0x00;
        } else if (chargingSchedule.getChargingRateUnit().equals(ChargingRateUnitType.W)) {
            unit = 0x01;
        }

        byte msid = (byte) 0xB8;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) (request.getConnectorId() & 0xFF);         // connectorId
        int chargingProfileId = csChargingProfiles.getChargingProfileId();
        msg[msglength++] = (byte) ((chargingProfileId & 0xFF000000) >> 24);    // chargingProfileId
        msg[msglength++] = (byte) ((chargingProfileId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((chargingProfileId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (chargingProfileId & 0xFF);

        int transactionId = 0;
        if (csChargingProfiles.getTransactionId() != null) {
            transactionId = csChargingProfiles.getTransactionId();
        }
        msg[msglength++] = (byte) ((transactionId & 0xFF000000) >> 24);        // transactionId
        msg[msglength++] = (byte) ((transactionId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((transactionId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (transactionId & 0xFF);

        msg[msglength++] = (byte) (csChargingProfiles.getStackLevel().byteValue());        // Stacklevel

        msg[msglength++] = chargingProfilePurpose;
        msg[msglength++] = chargingProfileKind;
        msg[msglength++] = recurrencyKind;


        byte[] validFrom = new byte[0];
        if (csChargingProfiles.getValidFrom() != null) {
            validFrom = MyUtil.Calendar2String(csChargingProfiles.getValidFrom()).getBytes();
        }

        for (int i = 0; i < 20; i++) {
            if (i < validFrom.length) {
                msg[msglength++] = validFrom[i];            // 开始时间
            } else {
                msg[msglength++] = 0x00;
            }
        }

        byte[] validTo = new byte[0];
        if (csChargingProfiles.getValidTo() != null) {
            validTo = MyUtil.Calendar2String(csChargingProfiles.getValidTo()).getBytes();
        }

        for (int i = 0; i < 20; i++) {
            if (i < validTo.length) {
                msg[msglength++] = validTo[i];            // 结束时间
            } else {
                msg[msglength++] = 0x00;
            }
        }


        int duration = 0;
        if (chargingSchedule.getDuration() != null) {
            duration = chargingSchedule.getDuration().intValue();
        }
        msg[msglength++] = (byte) ((duration & 0xFF000000) >> 24);        // Duration
        msg[msglength++] = (byte) ((duration & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((duration & 0xFF00) >> 8);
        msg[msglength++] = (byte) (duration & 0xFF);


        byte[] startSchedule = new byte[0];
        if (chargingSchedule.getStartSchedule() != null) {
            startSchedule = MyUtil.Calendar2String(chargingSchedule.getStartSchedule()).getBytes();
        }
        for (int i = 0; i < 20; i++) {
            if (i < startSchedule.length) {
                msg[msglength++] = startSchedule[i];            // 调度开始时间
            } else {
                msg[msglength++] = 0x00;
            }
        }

        msg[msglength++] = unit;                                // unit
        msg[msglength++] = (byte) chargingSchedulePeriod.length;        // chargingSchedulePeriod.length

        for (int i = 0; i < chargingSchedulePeriod.length; i++) {
            int startPeriod = chargingSchedulePeriod[i].getStartPeriod();

            msg[msglength++] = (byte) ((startPeriod & 0xFF000000) >> 24);        // startPeriod
            msg[msglength++] = (byte) ((startPeriod & 0xFF0000) >> 16);
            msg[msglength++] = (byte) ((startPeriod & 0xFF00) >> 8);
            msg[msglength++] = (byte) (startPeriod & 0xFF);

            int limit = (int) Math.round(chargingSchedulePeriod[i].getLimit().doubleValue() * 10);

            msg[msglength++] = (byte) ((limit & 0xFF000000) >> 24);            // limit
            msg[msglength++] = (byte) ((limit & 0xFF0000) >> 16);
            msg[msglength++] = (byte) ((limit & 0xFF00) >> 8);
            msg[msglength++] = (byte) (limit & 0xFF);

            int numberPhases = 0;
            if (chargingSchedulePeriod[i].getNumberPhases() != null) {
                numberPhases = chargingSchedulePeriod[i].getNumberPhases().intValue();
            }
            msg[msglength++] = (byte) (numberPhases & 0xFF);                    // numberPhases
        }

        int minChargingRate = 0;
        if (chargingSchedule.getMinChargingRate() != null) {
            minChargingRate = (int) (chargingSchedule.getMinChargingRate() * 10.0);
        }

        msg[msglength++] = (byte) ((minChargingRate & 0xFF000000) >> 24);        // minChargingRate
        msg[msglength++] = (byte) ((minChargingRate & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((minChargingRate & 0xFF00) >> 8);
        msg[msglength++] = (byte) (minChargingRate & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //clear ChargingProfile
    public byte[] build_BA_clearChargingProfile(int ChargingProfileId, int connectId, int ChargingProfilePurpose, int ChargingProfileStackLevel) {
        byte msid = (byte) 0xBA;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) connectId;
        msg[msglength++] = (byte) ((ChargingProfileId & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((ChargingProfileId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((ChargingProfileId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (ChargingProfileId & 0xFF);
        msg[msglength++] = (byte) ChargingProfilePurpose;
        msg[msglength++] = (byte) ChargingProfileStackLevel;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //reset
    public byte[] build_BC_reset(int type) {
        byte msid = (byte) 0xBC;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) type;
        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    //getCompositeSchedule
    public byte[] build_BE_getCompositeSchedule(int connectorId, int duration, int chargingRateUnit) {
        byte msid = (byte) 0xBE;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) (connectorId & 0xFF);
        msg[msglength++] = (byte) ((duration & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((duration & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((duration & 0xFF00) >> 8);
        msg[msglength++] = (byte) (duration & 0xFF);
        msg[msglength++] = (byte) (chargingRateUnit & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //reserveNow
    public byte[] build_C4_reserveNow(int connectId, String expiryDate, String tagId, String parentId, int reservationId) {
        byte msid = (byte) 0xC4;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) (connectId & 0xFF);

        byte[] expiryDatetemp = expiryDate.getBytes();
        for (int i = 0; i < 20; i++) {
            if (i < expiryDatetemp.length) {
                msg[msglength++] = expiryDatetemp[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        byte[] tagIdtemp = tagId.getBytes();
        for (int i = 0; i < 20; i++) {
            if (i < tagIdtemp.length) {
                msg[msglength++] = tagIdtemp[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        if (parentId != null) {
            byte[] parentIdtemp = parentId.getBytes();
            for (int i = 0; i < 20; i++) {
                if (i < parentIdtemp.length) {
                    msg[msglength++] = parentIdtemp[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
        } else {
            for (int i = 0; i < 20; i++) {
                msg[msglength++] = 0x00;
            }
        }

        msg[msglength++] = (byte) ((reservationId & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((reservationId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((reservationId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (reservationId & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //cancelReservation
    public byte[] build_C6_cancelReservation(int reservationId) {
        byte msid = (byte) 0xC6;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) ((reservationId & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((reservationId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((reservationId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (reservationId & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //sendLocalList
    public byte[] build_CA_sendLocalList(int listVersion, AuthorizationData[] authDatas, int Differential) {
        byte msid = (byte) 0xCA;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) listVersion;

        for (int i = 0; i < authDatas.length; i++) {
            byte[] idtag = authDatas[i].getIdTag().getBytes(StandardCharsets.UTF_8);
            for (int k = 0; k < idtag.length; k++) {
                msg[msglength++] = idtag[k];
            }

            byte[] expiryDate = MyUtil.Calendar2String(authDatas[i].getIdTagInfo().getExpiryDate()).getBytes(StandardCharsets.UTF_8);
            for (int k = 0; k < expiryDate.length; k++) {
                msg[msglength++] = expiryDate[k];
            }

            byte[] parentIdTag = (authDatas[i].getIdTagInfo().getParentIdTag() == null ? "" : authDatas[i].getIdTagInfo().getParentIdTag()).getBytes(StandardCharsets.UTF_8);
            for (int k = 0; k < parentIdTag.length; k++) {
                msg[msglength++] = parentIdTag[k];
            }

            AuthorizationStatus authorStatus = authDatas[i].getIdTagInfo().getStatus();

            byte status = 0;
            if (authorStatus.equals(AuthorizationStatus.Accepted)) {
                status = 0;
            } else if (authorStatus.equals(AuthorizationStatus.Blocked)) {
                status = 1;
            } else if (authorStatus.equals(AuthorizationStatus.Expired)) {
                status = 2;
            } else if (authorStatus.equals(AuthorizationStatus.Invalid)) {
                status = 3;
            } else if (authorStatus.equals(AuthorizationStatus.ConcurrentTx)) {
                status = 4;
            }
            msg[msglength++] = status;

        }


        msg[msglength++] = (byte) Differential;

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //GetLocalListVersion
    public byte[] build_C8_getLocalListVersion() {
        byte msid = (byte) 0xC8;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = 0x00;

        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    //triggerMessage
    public byte[] build_CC_triggerMessage(int messageType, int connectorId) {
        byte msid = (byte) 0xCC;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = (byte) (messageType & 0xFF);
        msg[msglength++] = (byte) (connectorId & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //GetHelpData
    public byte[] build_13_GetHelpData() {
        byte msid = (byte) 0x13;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //getChargepointStatus
    public byte[] build_15_WebappGetChargepointStatus() {
        byte msid = (byte) 0x15;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //getOFFLINE
    public byte[] build_59_WebappGetOFFLINE() {
        byte msid = (byte) 0x59;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //getSuperVersion
    public byte[] build_5B_WebappGetSuperVersion() {
        byte msid = (byte) 0x5B;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //ResetPassword
    public byte[] build_17_WebappResetPassword(String oldp, String newp) {
        byte msid = (byte) 0x17;
        initmsg(msid);
        msglength = Data;

        byte oldpd_len = (byte) 0;
        byte newpd_len = (byte) 0;
        oldpd_len = (oldp == null || oldp.isEmpty()) ? 0 : (byte) oldp.length();
        newpd_len = (newp == null || newp.isEmpty()) ? 0 : (byte) newp.length();

        msg[msglength++] = oldpd_len;//len
        System.arraycopy(oldpd_len == 0 ? new byte[0] : oldp.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, oldpd_len);
        msglength += oldpd_len;

        msg[msglength++] = newpd_len;//len
        System.arraycopy(newpd_len == 0 ? new byte[0] : newp.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, newpd_len);
        msglength += newpd_len;
        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    //login
    public byte[] build_19_WebappLogin(String p) {
        byte msid = (byte) 0x19;
        initmsg(msid);
        msglength = Data;

        byte pd_len = 0;
        pd_len = (byte) p.length();
        msg[msglength++] = pd_len;//len
        System.arraycopy(p.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, pd_len);
        msglength += pd_len;
        fillLengthAndCrc();
        return msg;
    }


    //自定义数据
    //WebappGetUsualSetting
    public byte[] build_1B_WebappGetUsualSetting() {
        byte msid = (byte) 0x1B;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSetUsualSetting
    public byte[] build_1D_WebappSetUsualSetting(String key, String value) {
        byte msid = (byte) 0x1D;
        initmsg(msid);
        msglength = Data;

        byte keyCode = getSN(key);
        //keyCode
        WAGenSet.chargerNew(keyCode, value);
        msg[msglength++] = keyCode; // key
        byte codetype = SNType(key);

        int valueInt = 0;
        int len = 0;
        if (codetype == 0) {
            if ("1".equals(key) || "3".equals(key)) {
                len = 1;
            } else {
                len = 2;
            }

            msg[msglength++] = (byte) (len & 0xFF);
            valueInt = Integer.valueOf(value);

            if (len >= 2) {
                msg[msglength++] = (byte) ((valueInt & 0xFF00) >> 8);
            }
            msg[msglength++] = (byte) (valueInt & 0xFF);
        } else if (codetype == 1) {
            String vs = value;
            len = vs.length();
            msg[msglength++] = (byte) (len & 0xFF);
            System.arraycopy(vs.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, len);
            msglength += len;
        } else {
            logger.info("Codetype{} param error", codetype);
        }
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSetUsualSetting
    public byte[] build_1D_WebappSetUsualSetting(String key, String time_zone, String date_time, String NumberOfModules, String Maximum_Output_Current_A, String Maximum_Output_Current_B) {
        byte msid = (byte) 0x1D;
        initmsg(msid);
        msglength = Data;

        byte keyCode = (byte) 0;
        msg[msglength++] = keyCode; // key
        WAGenSet.chargerNewAll(time_zone, NumberOfModules, Maximum_Output_Current_A, Maximum_Output_Current_B);

        msg[msglength++] = Byte.parseByte(time_zone);

        byte[] dateTime = date_time.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 20; i++) {
            msg[msglength++] = i < dateTime.length ? dateTime[i] : 0x00;
        }

        msg[msglength++] = Byte.parseByte(NumberOfModules);

        msg[msglength++] = (byte) ((Integer.valueOf(Maximum_Output_Current_A) & 0xFF00) >> 8);
        msg[msglength++] = (byte) (Integer.valueOf(Maximum_Output_Current_A) & 0xFF);

        msg[msglength++] = (byte) ((Integer.valueOf(Maximum_Output_Current_B) & 0xFF00) >> 8);
        msg[msglength++] = (byte) (Integer.valueOf(Maximum_Output_Current_B) & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSearchInformation
    public byte[] build_1F_WebappSearchInformation() {
        byte msid = (byte) 0x1F;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappReset
    public byte[] build_43_WebappReset(String p) {
        byte msid = (byte) 0x43;
        initmsg(msid);
        msglength = Data;

        byte pd_len = (byte) p.length();
        msg[msglength++] = pd_len;//len
        System.arraycopy(p.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, pd_len);
        msglength += pd_len;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappOffline
    public byte[] build_57_WebappSetOffline(String offline) {
        byte msid = (byte) 0x57;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = Byte.parseByte(offline);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //setSuperVerison
    public byte[] build_5D_WebappSetSuperVerison(String SS) {
        byte msid = (byte) 0x5D;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = Byte.parseByte(SS);

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappGetSysInfo
    public byte[] build_51_WebappGetSysInfo() {
        byte msid = (byte) 0x51;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //build_49_WebappGetNet
    public byte[] build_49_WebappGetNet() {
        byte msid = (byte) 0x49;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSetCpo
    public byte[] build_45_WebappSetCpo(String cpoName, String oCPP1_Enable, String securityProfile, String ocpp1_url, String oCPP1_Identity_password) {
        byte msid = (byte) 0x45;
        initmsg(msid);
        msglength = Data;

        byte cponame_len = (byte) cpoName.length();
        msg[msglength++] = cponame_len;//len
        System.arraycopy(cpoName.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, cponame_len);
        msglength += cponame_len;

        msg[msglength++] = Byte.parseByte(oCPP1_Enable);

        msg[msglength++] = Byte.parseByte(securityProfile);

        byte oCPP1_url_len = (byte) ocpp1_url.length();
        msg[msglength++] = oCPP1_url_len;
        System.arraycopy(ocpp1_url.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, oCPP1_url_len);
        msglength += oCPP1_url_len;

        if (!oCPP1_Identity_password.equals("\u0000")) {

            byte oCPP1_Identity_password_len = (byte) oCPP1_Identity_password.length();
            msg[msglength++] = oCPP1_Identity_password_len;//len
            System.arraycopy(oCPP1_Identity_password.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, oCPP1_Identity_password_len);
            msglength += oCPP1_Identity_password_len;
        } else {
            msg[msglength++] = (byte) 0;
            msglength += 0;
        }
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappGetCpo
    public byte[] build_47_WebappGetCpo(String cponame) {
        byte msid = (byte) 0x47;
        initmsg(msid);
        msglength = Data;

        int len = cponame.length();
        msg[msglength++] = (byte) (len & 0xFF);
        byte value[] = cponame.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(value, 0, msg, msglength, len);
        msglength += len;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappGetCpoList
    public byte[] build_55_WebappGetCpoList() {
        byte msid = (byte) 0x55;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappGetWifiAp
    public byte[] build_4F_WebappGetWifiAp() {
        byte msid = (byte) 0x4F;
        initmsg(msid);
        msglength = Data;
        msg[msglength++] = 0x00;
        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSetSysInfo
    public byte[] build_53_WebappSetSysInfo(String model, String SN, String ControlVer, String Hmi, String CCSVer) {
        byte msid = (byte) 0x53;
        initmsg(msid);
        msglength = Data;

        byte Model_len = (byte) model.length();
        msg[msglength++] = Model_len;//len
        System.arraycopy(model.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, Model_len);
        msglength += Model_len;


        byte SN_len = (byte) SN.length();
        msg[msglength++] = SN_len;//len
        System.arraycopy(SN.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, SN_len);
        msglength += SN_len;

        byte ControlVerison_len = (byte) ControlVer.length();
        msg[msglength++] = ControlVerison_len;//len
        System.arraycopy(ControlVer.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, ControlVerison_len);
        msglength += ControlVerison_len;

        byte HMIVersion_len = 0;
        HMIVersion_len = (Hmi == null || Hmi.isEmpty()) ? 0 : (byte) Hmi.length();
        msg[msglength++] = HMIVersion_len;//len
        if (HMIVersion_len > 0)
            System.arraycopy(Hmi.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, HMIVersion_len);
        msglength += HMIVersion_len;

        byte CCSVersion_len = 0;

        CCSVersion_len = (CCSVer == null || CCSVer.isEmpty()) ? 0 : (byte) CCSVer.length();
        msg[msglength++] = CCSVersion_len;//len
        if (CCSVersion_len > 0)
            System.arraycopy(CCSVer.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, CCSVersion_len);
        msglength += CCSVersion_len;

        fillLengthAndCrc();
        return msg;
    }

    //自定义数据
    //WebappSetWifiAp
    public byte[] build_4D_WebappSetWifiAp(String SSID, String WifiPassword) {
        byte msid = (byte) 0x4D;
        initmsg(msid);
        msglength = Data;
        byte ssid_len = (byte) SSID.length();
        msg[msglength++] = ssid_len;//len
        System.arraycopy(SSID.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, ssid_len);
        msglength += ssid_len;

        byte wifipwd_len = (byte) WifiPassword.length();
        msg[msglength++] = wifipwd_len;//len
        System.arraycopy(WifiPassword.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, wifipwd_len);
        msglength += wifipwd_len;
        fillLengthAndCrc();
        return msg;

    }

    //自定义数据
    //WebappSetNet
    public byte[] build_4B_WebappSetNet(String Net_Mode, String apn, String dhcp_Enable, String Net_Address, String Net_IPv4_Subnet_Mask, String Net_IPv4_Default_Gateway,
                                        String Net_IPv4_Preferred_DNS) {
        byte msid = (byte) 0x4B;
        initmsg(msid);
        msglength = Data;

        MyUtil.execLinuxCmd("chmod 755 /usr/local/ccs/acmeO/switchDHCPForAcme.sh");
        MyUtil.execLinuxCmd("chmod 755 /usr/local/ccs/acmeO/switchNetForAcme.sh");

        byte Net_Mode_value = Byte.parseByte(Net_Mode);

        if (Net_Mode.equals("0")) {
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchDHCPForAcme.sh net off");
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchDHCPForAcme.sh 4g on");
        }

        msg[msglength++] = Net_Mode_value;

        logger.info("Apn: " + apn.equals("ff"));
        if (apn.equals("ff")) {
            msg[msglength++] = (byte) 0;
        } else {
            byte apn_len = (byte) apn.getBytes(StandardCharsets.UTF_8).length;
            msg[msglength++] = apn_len;//len
            System.arraycopy(apn.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, apn_len);
            msglength += apn_len;
        }

        msg[msglength++] = Byte.parseByte(dhcp_Enable);

        if (dhcp_Enable.equals("0") && Net_Mode.equals("1")) {
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchDHCPForAcme.sh net on");
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchDHCPForAcme.sh 4g off");
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchNetForAcme.sh dhcp");
        } else if (dhcp_Enable.equals("1") && Net_Mode.equals("1")) {
            MyUtil.execLinuxCmd("/usr/local/ccs/acmeO/switchDHCPForAcme.sh net on");

            String[] Net_Address_value = Net_Address.split("\\.");
            for (int i = 0; i < Net_Address_value.length; i++) {
                int num = Integer.parseInt(Net_Address_value[i]);
                msg[msglength++] = (byte) (num & 0xFF);
            }

            String[] Net_IPv4_Subnet_Mask_value = Net_IPv4_Subnet_Mask.split("\\.");
            for (int i = 0; i < Net_IPv4_Subnet_Mask_value.length; i++) {
                int num = Integer.parseInt(Net_IPv4_Subnet_Mask_value[i]);
                msg[msglength++] = (byte) (num & 0xFF);
            }

            String[] Net_IPv4_Default_Gateway_value = Net_IPv4_Default_Gateway.split("\\.");
            for (int i = 0; i < Net_IPv4_Default_Gateway_value.length; i++) {
                int num = Integer.parseInt(Net_IPv4_Default_Gateway_value[i]);
                msg[msglength++] = (byte) (num & 0xFF);
            }

            String[] Net_IPv4_Preferred_DNS_value = Net_IPv4_Preferred_DNS.split("\\.");
            for (int i = 0; i < Net_IPv4_Preferred_DNS_value.length; i++) {
                int num = Integer.parseInt(Net_IPv4_Preferred_DNS_value[i]);
                msg[msglength++] = (byte) (num & 0xFF);
            }

            MyUtil.execLinuxCmd(String.format(CommandUtil.StaticDhcp, Net_Address, Net_IPv4_Subnet_Mask, Net_IPv4_Default_Gateway, Net_IPv4_Preferred_DNS));
        }
        fillLengthAndCrc();
        return msg;
    }

    public byte getKeyCode(String key) {

        byte keyCode = (byte) 0xFF;

        switch (key) {
            case "AllowOfflineTxForUnknownId":
                keyCode = (byte) 0;
                break;
            case "AuthorizationCacheEnabled":
                keyCode = (byte) 1;
                break;
            case "AuthorizeRemoteTxRequests":
                keyCode = (byte) 2;
                break;
            case "BlinkRepeat":
                keyCode = (byte) 3;
                break;
            case "ClockAlignedDataInterval":
                keyCode = (byte) 4;
                break;
            case "ConnectionTimeOut":
                keyCode = (byte) 5;
                break;
            case "ConnectorPhaseRotation":
                keyCode = (byte) 6;
                break;
            case "ConnectorPhaseRotationMaxLength":
                keyCode = (byte) 7;
                break;
            case "GetConfigurationMaxKeys":
                keyCode = (byte) 8;
                break;
            case "HeartbeatInterval":
                keyCode = (byte) 9;
                break;
            case "LightIntensity":
                keyCode = (byte) 10;
                break;
            case "LocalAuthorizeOffline":
                keyCode = (byte) 11;
                break;
            case "LocalPreAuthorize":
                keyCode = (byte) 12;
                break;
            case "MaxEnergyOnInvalidId":
                keyCode = (byte) 13;
                break;
            case "MeterValuesAlignedData":
                keyCode = (byte) 14;
                break;
            case "MeterValuesAlignedDataMaxLength":
                keyCode = (byte) 15;
                break;
            case "MeterValuesSampledData":
                keyCode = (byte) 16;
                break;
            case "MeterValuesSampledDataMaxLength":
                keyCode = (byte) 17;
                break;
            case "MeterValueSampleInterval":
                keyCode = (byte) 18;
                break;
            case "MinimumStatusDuration":
                keyCode = (byte) 19;
                break;
            case "NumberOfConnectors":
                keyCode = (byte) 20;
                break;
            case "ResetRetries":
                keyCode = (byte) 21;
                break;
            case "StopTransactionOnEVSideDisconnect":
                keyCode = (byte) 22;
                break;
            case "StopTransactionOnInvalidId":
                keyCode = (byte) 23;
                break;
            case "StopTxnAlignedData":
                keyCode = (byte) 24;
                break;
            case "StopTxnAlignedDataMaxLength":
                keyCode = (byte) 25;
                break;
            case "StopTxnSampledData":
                keyCode = (byte) 26;
                break;
            case "StopTxnSampledDataMaxLength":
                keyCode = (byte) 27;
                break;
            case "SupportedFeatureProfiles":
                keyCode = (byte) 28;
                break;
            case "SupportedFeatureProfilesMaxLength":
                keyCode = (byte) 29;
                break;
            case "TransactionMessageAttempts":
                keyCode = (byte) 30;
                break;
            case "TransactionMessageRetryInterval":
                keyCode = (byte) 31;
                break;
            case "UnlockConnectorOnEVSideDisconnect":
                keyCode = (byte) 32;
                break;
            case "WebSocketPingInterval":
                keyCode = (byte) 33;
                break;
            case "LocalAuthListEnabled":
                keyCode = (byte) 34;
                break;
            case "LocalAuthListMaxLength":
                keyCode = (byte) 35;
                break;
            case "SendLocalListMaxLength":
                keyCode = (byte) 36;
                break;
            case "ReserveConnectorZeroSupported":
                keyCode = (byte) 37;
                break;
            case "ChargeProfileMaxStackLevel":
                keyCode = (byte) 38;
                break;
            case "ChargingScheduleAllowedChargingRateUnit":
                keyCode = (byte) 39;
                break;
            case "ChargingScheduleMaxPeriods":
                keyCode = (byte) 40;
                break;
            case "ConnectorSwitch3to1PhaseSupported":
                keyCode = (byte) 41;
                break;
            case "MaxChargingProfilesInstalled":
                keyCode = (byte) 42;
                break;
            case "SecurityProfile":
                keyCode = (byte) 43;
                break;
            case "AuthorizationKey":
                keyCode = (byte) 44;
                break;
            case "CpoName":
                keyCode = (byte) 45;
                break;
            case "Rssi":
                keyCode = (byte) 46;
                break;
            case "OfflineAutoCharging":
                keyCode = (byte) 47;
                break;
            case "CustomDisplayCostAndPrice":
                keyCode = (byte) 48;
                break;
            case "OCPPIdentity":
                keyCode = (byte) 49;
                break;
            case "url_qr_1":
                keyCode = (byte) 50;
                break;
            case "url_qr_2":
                keyCode = (byte) 51;
                break;
            case "management_platform":
                keyCode = (byte) 52;
                break;
            case "CsMode":
                keyCode = (byte) 53;
                break;
            case "AutoChargingEnable":
                keyCode = (byte) 54;
                break;
            case "EVCCIDHeader":
                keyCode = (byte) 55;
                break;
            default:
                keyCode = (byte) 0xFF;
                break;
        }

        return keyCode;
    }

    public byte getSN(String sn) {

        byte keyCode = (byte) 0xFF;

        switch (sn) {
            case "1":
                keyCode = (byte) 1;
                break;
            case "2":
                keyCode = (byte) 2;
                break;

            case "3":
                keyCode = (byte) 3;
                break;

            case "4":
                keyCode = (byte) 4;
                break;

            case "5":
                keyCode = (byte) 5;
                break;

            default:
                keyCode = (byte) 0xFF;
                break;
        }

        return keyCode;
    }

    public byte SNType(String key) {
        byte ivalue = 0;
        byte typecode = (byte) 0xFF;
        ivalue = getSN(key);//key转换ivalue

        switch (ivalue) {
            case 1:
                typecode = (byte) 0; //1个字节
                break;
            case 2:
                typecode = (byte) 1; //字符串
                break;
            case 3:
                typecode = (byte) 0; //1个字节
                break;
            case 4:
                typecode = (byte) 0; //2个字节
                break;
            case 5:
                typecode = (byte) 0; //2个字节
                break;
            default:
                break;
        }
        return typecode;
    }


    public static byte getConfigurationValueType(int code) {
        return getConfigurationValueType((byte) code);
    }

    public static byte getConfigurationValueType(byte key) {
        byte intType = (byte) 0x00;         //0 为int型
        byte boolType = (byte) 0x01;        //1 为bool型
        byte cslType = (byte) 0x02;        //2 为 csl(Comma-Separated List)逗号分割字符串
        byte strType = (byte) 0x03;        //3 为 字符串

        byte type = intType;
        switch (key) {
            case 0:
                type = boolType;
                break;
            case 1:
                type = boolType;
                break;
            case 2:
                type = boolType;
                break;
            case 3:
                type = intType;
                break;
            case 4:
                type = intType;
                break;
            case 5:
                type = intType;
                break;
            case 6:
                type = cslType;
                break;
            case 7:
                type = intType;
                break;
            case 8:
                type = intType;
                break;
            case 9:
                type = intType;
                break;
            case 10:
                type = intType;
                break;
            case 11:
                type = boolType;
                break;
            case 12:
                type = boolType;
                break;
            case 13:
                type = intType;
                break;
            case 14:
                type = cslType;
                break;
            case 15:
                type = intType;
                break;
            case 16:
                type = cslType;
                break;
            case 17:
                type = intType;
                break;
            case 18:
                type = intType;
                break;
            case 19:
                type = intType;
                break;
            case 20:
                type = intType;
                break;
            case 21:
                type = intType;
                break;
            case 22:
                type = boolType;
                break;
            case 23:
                type = boolType;
                break;
            case 24:
                type = cslType;
                break;
            case 25:
                type = intType;
                break;
            case 26:
                type = cslType;
                break;
            case 27:
                type = intType;
                break;
            case 28:
                type = cslType;
                break;
            case 29:
                type = intType;
                break;
            case 30:
                type = intType;
                break;
            case 31:
                type = intType;
                break;
            case 32:
                type = boolType;
                break;
            case 33:
                type = intType;
                break;
            case 34:
                type = boolType;
                break;
            case 35:
                type = intType;
                break;
            case 36:
                type = intType;
                break;
            case 37:
                type = boolType;
                break;
            case 38:
                type = intType;
                break;
            case 39:
                type = cslType;
                break;
            case 40:
                type = intType;
                break;
            case 41:
                type = boolType;
                break;
            case 42:
                type = intType;
                break;
            case 43:
                type = intType;
                break;
            case 44:
                type = strType;
                break;
            case 45:
                type = strType;
                break;
            case 46:
                type = intType;
                break;
            case 47:
                type = boolType;
                break;
            case 48:
                type = boolType;
                break;
            case 49:
                type = strType;
                break;
            case 50:
                type = strType;
                break;
            case 51:
                type = strType;
                break;
            case 52:
                type = strType;
                break;
            case 53:
                type = boolType;
                break;
            case 54:
                type = boolType;
                break;
            case 55:
                type = strType;
                break;

            default:
                type = intType;
                break;
        }
        return type;
    }

    public static byte getCpoValueType(byte key) {
        byte boolType = (byte) 0x01;        //1 为bool型
        byte cslType = (byte) 0x02;        //2 为 csl(Comma-Separated List)逗号分割字符串
        byte strType = (byte) 0x03;        //3 为 字符串

        byte type = strType;
        switch (key) {
            case 0:
                type = strType;
                break;
            case 1:
                type = strType;
                break;
            case 2:
                type = strType;
                break;
            case 3:
                type = strType;
                break;
            case 4:
                type = strType;
                break;
            case 5:
                type = strType;
                break;

            default:
                type = strType;
                break;
        }
        return type;
    }

    public static byte getConfigurationValueTypeYW(int code) {
        byte intType = (byte) 0x00;         //0 为int型
        byte boolType = (byte) 0x01;        //1 为bool型
        byte cslType = (byte) 0x02;        //2 为 csl(Comma-Separated List)逗号分割字符串
        byte strType = (byte) 0x03;        //3 为 字符串

        byte type = intType;
        switch (code) {
            case 0:
                type = boolType;
                break;
            case 1:
                type = boolType;
                break;
            case 2:
                type = boolType;
                break;
            case 6:
                type = cslType;
                break;
            case 11:
                type = boolType;
                break;
            case 12:
                type = boolType;
                break;
            case 14:
                type = cslType;
                break;
            case 16:
                type = cslType;
                break;
            case 22:
                type = boolType;
                break;
            case 23:
                type = boolType;
                break;
            case 24:
                type = cslType;
                break;
            case 26:
                type = cslType;
                break;
            case 28:
                type = cslType;
                break;
            case 32:
                type = boolType;
                break;
            case 34:
                type = boolType;
                break;
            case 37:
                type = boolType;
                break;
            case 39:
                type = cslType;
                break;
            case 41:
                type = boolType;
                break;
            case 44:
                type = strType;
                break;
            case 45:
                type = strType;
                break;
            case 47:
                type = boolType;
                break;
            case 48:
                type = boolType;
                break;
            case 49:
                type = strType;
                break;
            case 50:
                type = strType;
                break;
            case 51:
                type = strType;
                break;
            case 52:
                type = strType;
                break;
            case 54:
                type = strType;
                break;
            case 55:
                type = strType;
                break;
            case 59:
                type = strType;
                break;
            case 60:
                type = strType;
                break;
            case 61:
                type = strType;
                break;
            case 62:
                type = strType;
                break;
            case 69:
                type = strType;
                break;
            case 70:
                type = strType;
                break;
            case 71:
                type = boolType;
                break;
            case 79:
                type = strType;
                break;
            case 81:
                type = boolType;
                break;
            case 82:
                type = strType;
                break;
            default:
                type = intType;
                break;
        }
        return type;
    }


    public static byte getConfigurationValueTypeWebApp(int code) {
        byte intType = (byte) 0x00;         //0 为int型
        byte boolType = (byte) 0x01;        //1 为bool型
        byte cslType = (byte) 0x02;        //2 为 csl(Comma-Separated List)逗号分割字符串
        byte strType = (byte) 0x03;        //3 为 字符串

        byte type = intType;
        switch (code) {
            case 0:
                type = intType;
                break;
            case 1:
                type = intType;
                break;
            case 2:
                type = strType;
                break;
            case 3:
                type = strType;
                break;
            case 4:
                type = intType;
                break;
            case 5:
                type = intType;
                break;
            case 6:
                type = strType;
                break;
            case 7:
                type = strType;
                break;
            default:
                type = intType;
                break;
        }
        return type;
    }


    public static int getConfigurationValueLengthYW(int code) {
        int len = 0;
        switch (code) {
            case 0:
                len = 1;
                break;
            case 1:
                len = 1;
                break;
            case 2:
                len = 1;
                break;
            case 3:
                len = 1;
                break;
            case 4:
                len = 2;
                break;
            case 5:
                len = 2;
                break;
            case 6:
                len = 1;
                break;
            case 7:
                len = 1;
                break;
            case 8:
                len = 1;
                break;
            case 9:
                len = 2;
                break;
            case 10:
                len = 1;
                break;
            case 11:
                len = 1;
                break;
            case 12:
                len = 1;
                break;
            case 13:
                len = 4;
                break;
            case 14:
                len = 4;
                break;
            case 15:
                len = 1;
                break;
            case 16:
                len = 4;
                break;
            case 17:
                len = 1;
                break;
            case 18:
                len = 2;
                break;
            case 19:
                len = 1;
                break;
            case 20:
                len = 1;
                break;
            case 21:
                len = 1;
                break;
            case 22:
                len = 1;
                break;
            case 23:
                len = 1;
                break;
            case 24:
                len = 4;
                break;
            case 25:
                len = 1;
                break;
            case 26:
                len = 4;
                break;
            case 27:
                len = 1;
                break;
            case 28:
                len = 1;
                break;
            case 29:
                len = 1;
                break;
            case 30:
                len = 1;
                break;
            case 31:
                len = 1;
                break;
            case 32:
                len = 1;
                break;
            case 33:
                len = 1;
                break;
            case 34:
                len = 1;
                break;
            case 35:
                len = 2;
                break;
            case 36:
                len = 2;
                break;
            case 37:
                len = 1;
                break;
            case 38:
                len = 1;
                break;

            case 39:
                len = 1;
                break;

            case 40:
                len = 1;
                break;

            case 41:
                len = 1;
                break;

            case 42:
                len = 1;
                break;

            case 43:
                len = 1;
                break;

            case 46:
                len = 1;
                break;

            case 47:
                len = 1;
                break;

            case 48:
                len = 1;
                break;
            case 57:
                len = 1;
                break;
            case 58:
                len = 1;
                break;
            case 64:
                len = 1;
                break;
            case 65:
                len = 1;
                break;
            case 66:
                len = 1;
                break;
            case 67:
                len = 1;
                break;
            case 71:
                len = 1;
                break;
            case 78:
                len = 1;
                break;
            case 68:
                len = 4;
                break;
            case 72:
                len = 6;
                break;
            case 73:
                len = 4;
                break;
            case 74:
                len = 4;
                break;
            case 75:
                len = 4;
                break;
            case 76:
                len = 4;
                break;
            case 77:
                len = 4;
                break;
            case 80:
                len = 4;
                break;
            case 81:
                len = 1;
                break;
            default:
                break;
        }

        return len;
    }

    public static int getConfigurationValueLengthWebapp(int code) {
        int len = 0;
        switch (code) {
            case 0:
                len = 1;
                break;
            case 1:
                len = 1;
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                len = 1;
                break;
            case 5:
                len = 1;
                break;
            case 6:
                break;
            case 7:
                break;
            default:
                break;
        }

        return len;
    }

    public int getConfigurationValueLength(byte code) {
        int len = 0;
        switch (code) {
            case 0:
                len = 1;
                break;

            case 1:
                len = 1;
                break;

            case 2:
                len = 1;
                break;

            case 3:
                len = 1;
                break;

            case 4:
                len = 2;
                break;

            case 5:
                len = 2;
                break;

            case 6:
                len = 1;
                break;

            case 7:
                len = 1;
                break;

            case 8:
                len = 1;
                break;

            case 9:
                len = 2;
                break;

            case 10:
                len = 1;
                break;

            case 11:
                len = 1;
                break;

            case 12:
                len = 1;
                break;

            case 13:
                len = 4;
                break;

            case 14:
                len = 4;
                break;

            case 15:
                len = 1;
                break;

            case 16:
                len = 4;
                break;

            case 17:
                len = 1;
                break;

            case 18:
                len = 2;
                break;

            case 19:
                len = 1;
                break;

            case 20:
                len = 1;
                break;

            case 21:
                len = 1;
                break;

            case 22:
                len = 1;
                break;

            case 23:
                len = 1;
                break;

            case 24:
                len = 4;
                break;

            case 25:
                len = 1;
                break;

            case 26:
                len = 4;
                break;

            case 27:
                len = 1;
                break;

            case 28:
                len = 1;
                break;

            case 29:
                len = 1;
                break;

            case 30:
                len = 1;
                break;

            case 31:
                len = 1;
                break;

            case 32:
                len = 1;
                break;

            case 33:
                len = 1;
                break;

            case 34:
                len = 1;
                break;

            case 35:
                len = 2;
                break;

            case 36:
                len = 2;
                break;

            case 37:
                len = 1;
                break;

            case 38:
                len = 1;
                break;

            case 39:
                len = 1;
                break;

            case 40:
                len = 1;
                break;

            case 41:
                len = 1;
                break;

            case 42:
                len = 1;
                break;

            case 43:
                len = 1;
                break;

            case 46:
                len = 1;
                break;

            case 47:
                len = 1;
                break;

            case 48:
                len = 1;
                break;

            case 53:
                len = 1;
                break;

            case 54:
                len = 1;
                break;


            case (byte) 0xff:
                len = 1;
                break;

            default:
                break;
        }

        return len;
    }

    public int string2enum(byte keyCode, String dataString) {
        int dataInt = 0;
        return dataInt;
    }

    public int strIllegalvalue(String key, String data) {

        int dataInt = 0xFF;
        data.split(",");

        byte keyCode = getKeyCode(key);
        boolean isNumber = data.matches("\\d+");

        switch (keyCode) {
            case 0:
            case 1:
            case 2:
            case 11:
            case 12:
            case 22:
            case 23:
            case 32:
            case 34:
            case 37:
            case 41:
            case 47:
            case 48:
            case 53:
            case 54:
                if (data.equalsIgnoreCase("true")) {
                    dataInt = 1;
                } else if (data.equalsIgnoreCase("false")) {
                    dataInt = 0;
                }
                break;
            case 3:
            case 7:
            case 8:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
            case 25:
            case 27:
            case 30:
            case 31:
            case 33:
            case 38:
            case 40:
            case 42:
            case 43:
                if (isNumber == true) {
                    int data_long = Integer.parseInt(data);
                    if (data_long < 0 || data_long > 250) {
                        dataInt = 0xFF;
                    } //0 - 250
                    else {
                        dataInt = data_long;
                    }
                } else {
                    dataInt = 0xFF;
                }
                break;

            case 4:
            case 5:
            case 9:
            case 10:
            case 18:
            case 35:
            case 36:
                if (isNumber == true) {
                    int data_long = Integer.parseInt(data);
                    if (data_long < 0 || data_long > 65530) {
                        dataInt = 0xffff;
                    } else {
                        dataInt = data_long;
                    }
                } else {
                    dataInt = 0xffff;
                }
                break;

            case 6:
                switch (data) {
                    case "NotApplicable":
                        dataInt = 0;
                        break;
                    case "Unknown":
                        dataInt = 1;
                        break;
                    case "RST": // RST
                        dataInt = 2;
                        break;
                    case "RTS": // RTS
                        dataInt = 3;
                        break;
                    case "SRT": // SRT
                        dataInt = 4;
                        break;
                    case "STR": // STR
                        dataInt = 5;
                        break;
                    case "TRS": // TRS
                        dataInt = 6;
                        break;
                    case "TSR": // TSR
                        dataInt = 7;
                        break;
                    default:
                        dataInt = 0xFF;
                        break;
                }
                break;

            case 13:
                if (isNumber == true) {
                    long data_long = Long.parseLong(data);
                    if (data_long < 0 || data_long > 4294836220L) {
                        dataInt = 0xFFFFFFFF;
                    } else {
                        dataInt = (int) data_long;
                    }
                } else {
                    dataInt = 0xFFFFFFFF;
                }
                break;

            default:
                dataInt = 0xFF;
                break;
        }

        return dataInt;
    }

    public int string2csl(byte keyCode, String dataString) {
        int dataInt = 0;

        String[] datas = dataString.split(",");

        switch (keyCode) {
            case 14:
            case 16:
            case 24:
            case 26:
                for (int i = 0; i < datas.length; i++) {
                    String dataStr = datas[i];
                    if (dataStr.contains("Current.Export")) {
                        dataInt |= 0x01;
                    } else if (dataStr.contains("Current.Import")) {
                        dataInt |= 0x02;
                    } else if (dataStr.contains("Current.Offered")) {
                        dataInt |= 0x04;
                    } else if (dataStr.contains("Energy.Active.Export.Register")) {
                        dataInt |= 0x08;
                    } else if (dataStr.contains("Energy.Active.Import.Register")) {
                        dataInt |= 0x10;
                    } else if (dataStr.contains("Energy.Reactive.Export.Register")) {
                        dataInt |= 0x20;
                    } else if (dataStr.contains("Energy.Reactive.Import.Register")) {
                        dataInt |= 0x40;
                    } else if (dataStr.contains("Energy.Active.Export.Interval")) {
                        dataInt |= 0x80;
                    } else if (dataStr.contains("Energy.Active.Import.Interval")) {
                        dataInt |= 0x100;
                    } else if (dataStr.contains("Energy.Reactive.Export.Interval")) {
                        dataInt |= 0x200;
                    } else if (dataStr.contains("Energy.Reactive.Import.Interval")) {
                        dataInt |= 0x400;
                    } else if (dataStr.contains("Frequency")) {
                        dataInt |= 0x800;
                    } else if (dataStr.contains("Power.Active.Export")) {
                        dataInt |= 0x1000;
                    } else if (dataStr.contains("Power.Active.Import")) {
                        dataInt |= 0x2000;
                    } else if (dataStr.contains("Power.Factor")) {
                        dataInt |= 0x4000;
                    } else if (dataStr.contains("Power.Offered")) {
                        dataInt |= 0x8000;
                    } else if (dataStr.contains("Power.Reactive.Export")) {
                        dataInt |= 0x10000;
                    } else if (dataStr.contains("Power.Reactive.Import")) {
                        dataInt |= 0x20000;
                    } else if (dataStr.contains("RPM")) {
                        dataInt |= 0x40000;
                    } else if (dataStr.contains("SoC")) {
                        dataInt |= 0x80000;
                    } else if (dataStr.contains("Temperature")) {
                        dataInt |= 0x100000;
                    } else if (dataStr.contains("Voltage")) {
                        dataInt |= 0x200000;
                    } else {
                        dataInt = -1;
                    }
                }
                break;
            case 28:
                for (int i = 0; i < datas.length; i++) {
                    String dataStr = datas[i];
                    if (dataStr.contains("Core")) {
                        dataInt |= 0x01;
                    } else if (dataStr.contains("Firmware Management")) {
                        dataInt |= 0x02;
                    } else if (dataStr.contains("Local Auth List Management")) {
                        dataInt |= 0x04;
                    } else if (dataStr.contains("Reservation")) {
                        dataInt |= 0x08;
                    } else if (dataStr.contains("Smart Charging")) {
                        dataInt |= 0x10;
                    } else if (dataStr.contains("Remote Trigger")) {
                        dataInt |= 0x20;
                    } else {
                        dataInt = -2;
                    }
                }
                break;
            case 39:
                for (int i = 0; i < datas.length; i++) {
                    String dataStr = datas[i];
                    if (dataStr.contains("Power")) {
                        dataInt |= 0x01;
                    } else if (dataStr.contains("Current")) {
                        dataInt |= 0x02;
                    } else {
                        dataInt = -2;
                    }
                }
                break;
            case 6:
                for (int i = 0; i < datas.length; i++) {
                    String dataStr = datas[i];
                    if (dataStr.contains("NotApplicable")) {
                        dataInt |= 0x01;
                    } else if (dataStr.contains("Unknown")) {
                        dataInt |= 0x02;
                    } else if (dataStr.contains("RST")) {
                        dataInt |= 0x04;
                    } else if (dataStr.contains("RTS")) {
                        dataInt |= 0x08;
                    } else if (dataStr.contains("SRT")) {
                        dataInt |= 0x10;
                    } else if (dataStr.contains("STR")) {
                        dataInt |= 0x20;
                    } else if (dataStr.contains("TRS")) {
                        dataInt |= 0x40;
                    } else if (dataStr.contains("TSR")) {
                        dataInt |= 0x80;
                    } else {
                        dataInt = -2;
                    }
                }
                break;
        }


        return dataInt;
    }

    public byte[] build_07_changeConfiguration(String key, String value) {
        // define
        byte msid = (byte) 0x07;
        byte keyCode = (byte) 0;
        int len = 0;
        int valueInt = 0;

        initmsg(msid);
        msglength = Data;

        keyCode = getKeyCode(key);
        msg[msglength++] = keyCode; // key

        byte valueType = getConfigurationValueType(keyCode);
        if (valueType == 3) {
            len = value != null ? value.getBytes(StandardCharsets.UTF_8).length : 0;
        } else {
            len = getConfigurationValueLength(keyCode);
        }

        msg[msglength++] = (byte) ((len & 0xFF00) >> 8);
        msg[msglength++] = (byte) (len & 0xFF);

        if (valueType == 3 && value != null) {
            byte values[] = value.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(values, 0, msg, msglength, len);
            msglength += len;
        } else {

            if (keyCode != (byte) 0xFF) {
                logger.info("keyCode_key_value==={},{},{}", keyCode, key, value);
                if (keyCode == 14 || keyCode == 16 || keyCode == 24 || keyCode == 26 || keyCode == 28 || keyCode == 39) {
                    valueInt = string2csl(keyCode, value);
                } else {
                    valueInt = strIllegalvalue(key, value);
                }
                logger.info("valueInt==={}", valueInt);
            } else {
                valueInt = 0x007F;
            }
            if (len == 4) {
                msg[msglength++] = (byte) ((valueInt & 0xFF000000) >> 24);
                msg[msglength++] = (byte) ((valueInt & 0xFF0000) >> 16);
            }
            if (len >= 2) {
                msg[msglength++] = (byte) ((valueInt & 0xFF00) >> 8);
            }
            msg[msglength++] = (byte) (valueInt & 0xFF);
        }

        fillLengthAndCrc();
        return msg;
    }


    /**
     * @param ssid: 所连WIFI的SSID
     * @param encryptionType：加密类型
     * @param bssid：AP的BSSID，MAC值
     * @param signalStrength：信号强度
     * byte [] message
     **/
    public byte[] build_0A_wifiConfiguration(String ssid, int encryptionType, byte[] bssid, int signalStrength) {
        // define
        byte msid = (byte) 0x0A;
        initmsg(msid);
        msglength = Data;

        byte ssid_len = (byte) 0;
        ssid_len = (byte) ssid.length();
        msg[msglength++] = ssid_len;//len
        System.arraycopy(ssid.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, ssid_len);
        msglength += ssid_len;

        msg[msglength++] = (byte) encryptionType;

        System.arraycopy(bssid, 0, msg, msglength, 6);
        msglength += 6;

        msg[msglength++] = (byte) signalStrength;

        String[] wifiParams = new String[]{"hlkATat+WANIp=?", "hlkATat+WANIpMask=?", "hlkATat+SGw=?", "hlkATat+SDnsF=?"};
        String[] wifiInfo;
        try {
            String wifiInfoTmp = WIFIUDP.send(wifiParams, 2);
            if (wifiInfoTmp != null) {
                wifiInfoTmp = wifiInfoTmp.replace("\n", "").replace("at+RWANIp=", "").replace("at+RWANIpMask=", "").replace("at+RSGw=", "").replace("at+RSDnsF=", "");
                wifiInfo = wifiInfoTmp.split("\r");
                logger.info("wifiInfoList.length===" + wifiInfo.length);
                if (wifiInfo.length < 4) {
                    wifiInfo = new String[]{"0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
                }
            } else {
                wifiInfo = new String[]{"0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
            }

        } catch (IOException e) {
            wifiInfo = new String[]{"0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
            logger.error("wifiInfo===" + e);
        }


        String[] Net_Address_value = wifiInfo[0].split("\\.");
        for (int i = 0; i < Net_Address_value.length; i++) {
            int num = Integer.parseInt(Net_Address_value[i]);
            msg[msglength++] = (byte) (num & 0xFF);
        }

        String[] Net_IPv4_Subnet_Mask_value = wifiInfo[1].split("\\.");
        for (int i = 0; i < Net_IPv4_Subnet_Mask_value.length; i++) {
            int num = Integer.parseInt(Net_IPv4_Subnet_Mask_value[i]);
            msg[msglength++] = (byte) (num & 0xFF);
        }

        String[] Net_IPv4_Default_Gateway_value = wifiInfo[2].split("\\.");
        for (int i = 0; i < Net_IPv4_Default_Gateway_value.length; i++) {
            int num = Integer.parseInt(Net_IPv4_Default_Gateway_value[i]);
            msg[msglength++] = (byte) (num & 0xFF);
        }

        String[] Net_IPv4_Preferred_DNS_value = wifiInfo[3].split("\\.");
        for (int i = 0; i < Net_IPv4_Preferred_DNS_value.length; i++) {
            int num = Integer.parseInt(Net_IPv4_Preferred_DNS_value[i]);
            msg[msglength++] = (byte) (num & 0xFF);
        }
        fillLengthAndCrc();

        return msg;
    }

    /**
     * @param key: 所需获取的key字符串列表
     * byte [] message
     **/
    public byte[] build_CE_getConfiguration(String[] key) {
        byte msid = (byte) 0xCE;
        initmsg(msid);
        msglength = Data;

        if (key == null) {
            msg[msglength++] = 0x00;
        } else {
            byte keyCode = (byte) 0;
            msg[msglength++] = (byte) key.length;

            for (int i = 0; i < key.length; i++) {
                keyCode = getKeyCode(key[i]);
                msg[msglength++] = keyCode;
            }
        }

        fillLengthAndCrc();
        return msg;
    }

    /**
     * @param time: 当前BOX时间
     * @param interval ： 间隔
     * @param accept: 是否接受
     * byte [] message
     **/
    public byte[] build_02_bootNotification(String time, int interval, int accept) {
        byte msid = (byte) 0x02;
        initmsg(msid);
        msglength = Data;

        byte[] timetemp = time.getBytes();
        for (int i = 0; i < 20; i++) {
            if (i < timetemp.length) {
                msg[msglength++] = timetemp[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        msg[msglength++] = (byte) (((interval & 0xFFFF)>>8) & 0xFF);

        msg[msglength++] = (byte) (interval & 0xFF);

        msg[msglength++] = (byte) (accept & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    /**
     * @param expiryDate: 到期时间
     * @param parentIdTag: 父卡号
     * @param Status ： 认证状态
     * @param transactionId ： 交易号
     * byte [] message
     **/
    public byte[] build_32_StartTransaction(String expiryDate, String parentIdTag, int Status, int transactionId) {
        byte msid = (byte) 0x32;
        initmsg(msid);
        msglength = Data;

        byte expiryDatetemp[] = expiryDate.getBytes();
        for (int i = 0; i < 20; i++) {
            if (i < expiryDatetemp.length) {
                msg[msglength++] = expiryDatetemp[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        if (parentIdTag == null) {
            for (int i = 0; i < 20; i++) {
                msg[msglength++] = 0x00;
            }
        } else {
            byte parentIdtemp[] = parentIdTag.getBytes();
            for (int i = 0; i < 20; i++) {
                if (i < parentIdtemp.length) {
                    msg[msglength++] = parentIdtemp[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
        }

        msg[msglength++] = (byte) (Status & 0xFF);

        msg[msglength++] = (byte) ((transactionId & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((transactionId & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((transactionId & 0xFF00) >> 8);
        msg[msglength++] = (byte) (transactionId & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    /**
     * @param expiryDate: 到期时间
     * @param parentIdTag: 父卡号
     * @param Status ： 认证状态
     * byte [] message
     **/
    public byte[] build_38_StopTransaction(String expiryDate, String parentIdTag, int Status) {
        byte msid = (byte) 0x38;
        initmsg(msid);
        msglength = Data;

        byte expiryDatetemp[] = expiryDate.getBytes();
        for (int i = 0; i < 20; i++) {
            if (i < expiryDatetemp.length) {
                msg[msglength++] = expiryDatetemp[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        if (parentIdTag == null) {
            for (int i = 0; i < 20; i++) {
                msg[msglength++] = 0x00;
            }
        } else {
            byte parentIdtemp[] = parentIdTag.getBytes();
            for (int i = 0; i < 20; i++) {
                if (i < parentIdtemp.length) {
                    msg[msglength++] = parentIdtemp[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
        }

        msg[msglength++] = (byte) (Status & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_24_OpenCCSTool() {
        byte msid = (byte) 0x24;
        initmsg(msid);
        msglength = Data;

        fillLengthAndCrc();
        return msg;
    }

    /**
     * @param downloadLocation: 升级文件的下载路径
     * @param username: 下载文件的用户名
     * @param pwd: 下载文件的密码
     * byte [] message
     **/

    public byte[] build_C2_RemoteUpdateFirmware(String downloadLocation, String username, String pwd) {
        byte msid = (byte) 0xC2;
        initmsg(msid);
        msglength = Data;

        byte len = (byte) username.length();
        msg[msglength++] = len;//len
        System.arraycopy(username.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, len);
        msglength += len;

        byte pwdLen = (byte) pwd.length();
        msg[msglength++] = pwdLen;//len
        System.arraycopy(pwd.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, pwdLen);
        msglength += pwdLen;

        fillLengthAndCrc();
        return msg;
    }

    /**
     * @param downloadLocation: 升级文件的下载路径
     * byte [] message
     **/

    public byte[] build_C2_RemoteUpdateFirmware(String downloadLocation) {
        byte msid = (byte) 0xC2;
        initmsg(msid);
        msglength = Data;
        byte locationbyte[] = downloadLocation.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 100; i++) {
            if (i < locationbyte.length) {
                msg[msglength++] = locationbyte[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_12_responseReceivedMeterValues() {
        byte msid = (byte) 0x12;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = 0x01;
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_40_responseReceivedStatusNotification() {
        byte msid = (byte) 0x40;
        initmsg(msid);
        msglength = Data;

        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_41_SentDataTran(byte... m) {
        byte msid = (byte) 0x41;
        initmsg(msid);
        msglength = Data;

        System.arraycopy(m, 0, msg, msglength, m.length);
        msglength += m.length;

        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_41_SentDataTran(String qrcode, int time, byte... m) {
        byte msid = (byte) 0x41;
        initmsg(msid);
        msglength = Data;

        System.arraycopy(m, 0, msg, msglength, m.length);
        msglength += m.length;

        for (int i = 0; i < 36; i++) {
            if (i < qrcode.getBytes().length) {
                msg[msglength++] = qrcode.getBytes()[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }
        msg[msglength++] = m[2];
        msg[msglength++] = (byte) ((time & 0xff00) >> 8);
        msg[msglength++] = (byte) (time & 0xff);
        fillLengthAndCrc();
        return msg;
    }

    //getSetting
    public byte[] build_E0_getSetting(int key) {

        byte msid = (byte) 0xE0;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = 0x01;//sr
        msg[msglength++] = (byte) ((key & 0xFF00) >> 8);
        msg[msglength++] = (byte) (key & 0xFF);

        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_E0_Setting(byte sr, int key, Object v, boolean isString) {
        byte msid = (byte) 0xE0;
        int len = 0;
        String vs;
        int vi;
        initmsg(msid);
        msglength = Data;

        msg[msglength++] = sr;

        msg[msglength++] = (byte) ((key & 0xFF00) >> 8);
        msg[msglength++] = (byte) (key & 0xFF);

        if (isString == true) {

            switch (key) {
                // IPv4 地址
                case 0x0049:
                case 0x004A:
                case 0x004B:
                case 0x004C:
                case 0x004D:
                    vs = (String) v;
                    String[] octets = vs.split("[.]");
                    len = octets.length;
                    if (len != 4) {
                        return null;
                    }
                    msg[msglength++] = (byte) ((len & 0xFF00) >> 8);
                    msg[msglength++] = (byte) (len & 0xFF);
                    for (String s : octets) {
                        msg[msglength++] = (byte) Integer.parseInt(s);
                    }
                    break;
                // MAC 地址
                case 0x0048:
                    vs = (String) v;
                    String[] values = vs.split("[:]");
                    len = values.length;
                    if (len != 6) {
                        return null;
                    }
                    msg[msglength++] = (byte) ((len & 0xFF00) >> 8);
                    msg[msglength++] = (byte) (len & 0xFF);
                    for (String s : values) {
                        msg[msglength++] = (byte) Integer.parseInt(s, 16);
                    }
                    break;

                default:
                    vs = (String) v;
                    len = vs.length();
                    msg[msglength++] = (byte) ((len & 0xFF00) >> 8);
                    msg[msglength++] = (byte) (len & 0xFF);
                    System.arraycopy(vs.getBytes(StandardCharsets.UTF_8), 0, msg, msglength, len);
                    msglength += len;
                    break;
            }

        } else {
            len = getConfigurationValueLengthYW(key);

            msg[msglength++] = (byte) ((len & 0xFF00) >> 8);
            msg[msglength++] = (byte) (len & 0xFF);

            vi = (int) v;
            if (len == 4) {
                msg[msglength++] = (byte) ((vi & 0xFF000000) >> 24);
                msg[msglength++] = (byte) ((vi & 0xFF0000) >> 16);
            }
            if (len >= 2) {
                msg[msglength++] = (byte) ((vi & 0xFF00) >> 8);
            }
            msg[msglength++] = (byte) (vi & 0xFF);
        }
        fillLengthAndCrc();
        return msg;
    }


    //F0 DefaultPrice
    public byte[] build_F0_DefaultPrice(String trancationID, String JsonDefault) {
        byte msid = (byte) 0xF0;
        initmsg(msid);
        msglength = Data;
        int kwh = 0;
        double kwh_s = 0.00;
        int hour = 0;
        double hour_s = 0.00;
        int base = 0;
        double base_s = 0.00;
        Gson gson = new Gson();
        JsonObject defaultPrice = gson.fromJson(JsonDefault, JsonObject.class);

        if (defaultPrice.get("chargingPrice") != null) {
            JsonObject ta = defaultPrice.get("chargingPrice").getAsJsonObject();

            if (ta.get("kWhPrice") != null) {
                kwh_s = ta.get("kWhPrice").getAsDouble();
                kwh = (int) Math.round(kwh_s * 100);
                if (kwh > 65535) {
                    kwh = 65535;
                }
            }
            if (ta.get("hourPrice") != null) {
                hour_s = ta.get("hourPrice").getAsDouble();
                hour = (int) Math.round(hour_s * 100);
                if (hour > 65535) {
                    hour = 65535;
                }
            }
            if (ta.get("flatFee") != null) {
                base_s = ta.get("flatFee").getAsDouble();
                base = (int) Math.round(base_s * 100);
                if (base > 65535) {
                    base = 65535;
                }
            }
        }

        msg[msglength++] = (byte) ((kwh & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (kwh & 0xff);
        msg[msglength++] = (byte) ((hour & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (hour & 0xff);
        msg[msglength++] = (byte) ((base & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (base & 0xff);

        msg[msglength++] = 0x00;
        msg[msglength++] = 0x00;

        fillLengthAndCrc();
        return msg;
    }

    //F6 Run Price
    public byte[] build_F6_RunPrice(int transationID, String time, String currentState, int EnergyWh,
                                    double totalCost, JsonObject chargingPrice, JsonObject nextPeriod,
                                    JsonObject triggerMeterValue) {
        byte msid = (byte) 0xF6;
        initmsg(msid);
        msglength = Data;

        //transationID
        msg[msglength++] = (byte) ((transationID & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((transationID & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((transationID & 0xFF00) >> 8);
        msg[msglength++] = (byte) (transationID & 0xFF);

        byte timeBytes[] = new byte[20];
        if (time != null) {
            timeBytes = time.getBytes();
        }
        for (int i = 0; i < 20; i++) {
            if (i < timeBytes.length) {
                msg[msglength++] = timeBytes[i];
            } else {
                msg[msglength++] = 0x00;
            }
        }

        EnergyWh = EnergyWh * 10;

        msg[msglength++] = (byte) ((EnergyWh & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((EnergyWh & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((EnergyWh & 0xFF00) >> 8);
        msg[msglength++] = (byte) (EnergyWh & 0xFF);

        int kwh = 0;
        kwh = (int) Math.round(totalCost * 100);
        msg[msglength++] = (byte) ((kwh & 0xff0000) >> 16);
        msg[msglength++] = (byte) ((kwh & 0xff00) >> 8);
        msg[msglength++] = (byte) (kwh & 0xff);

        if ("CHARGING".equals(currentState)) {
            msg[msglength++] = 0x00;
        } else {
            msg[msglength++] = 0x01;
        }

        kwh = 0;
        int hour = 0;
        int base = 0;
        if (chargingPrice != null) {
            JsonObject ta = chargingPrice.getAsJsonObject();

            if (ta.get("kWhPrice") != null) {
                kwh = (int) Math.round(ta.get("kWhPrice").getAsDouble() * 100);
            }
            if (ta.get("hourPrice") != null) {
                hour = (int) Math.round(ta.get("hourPrice").getAsDouble() * 100);
            }
            if (ta.get("flatFee") != null) {
                base = (int) Math.round(ta.get("flatFee").getAsDouble() * 100);
            }
        }

        msg[msglength++] = (byte) ((kwh & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (kwh & 0xff);
        msg[msglength++] = (byte) ((hour & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (hour & 0xff);
        msg[msglength++] = (byte) ((base & 0xffff) >> 8 & 0xff);
        msg[msglength++] = (byte) (base & 0xff);

        msg[msglength++] = 0x00;
        msg[msglength++] = 0x00;
        msg[msglength++] = 0x00;
        msg[msglength++] = 0x00;

        if (nextPeriod != null) {
            String atTime = nextPeriod.get("atTime").getAsString();

            byte atTimeBytes[] = new byte[20];
            if (time != null) {
                atTimeBytes = atTime.getBytes();
            }
            for (int i = 0; i < 20; i++) {
                if (i < atTimeBytes.length) {
                    msg[msglength++] = atTimeBytes[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
            kwh = 0;
            hour = 0;
            base = 0;
            JsonObject ta = nextPeriod.getAsJsonObject("chargingPrice");
            if (ta != null) {
                if (ta.get("kWhPrice") != null) {
                    kwh = (int) Math.round(ta.get("kWhPrice").getAsDouble() * 100);
                }
                if (ta.get("hourPrice") != null) {
                    hour = (int) Math.round(ta.get("hourPrice").getAsDouble() * 100);
                }
                if (ta.get("flatFee") != null) {
                    base = (int) Math.round(ta.get("flatFee").getAsDouble() * 100);
                }
            }

            msg[msglength++] = (byte) ((kwh & 0xffff) >> 8 & 0xff);
            msg[msglength++] = (byte) (kwh & 0xff);
            msg[msglength++] = (byte) ((hour & 0xffff) >> 8 & 0xff);
            msg[msglength++] = (byte) (hour & 0xff);
            msg[msglength++] = (byte) ((base & 0xffff) >> 8 & 0xff);
            msg[msglength++] = (byte) (base & 0xff);
        }

        if (triggerMeterValue != null) {
            String atTime = triggerMeterValue.get("atTime").getAsString();
            byte atTimeBytes[] = new byte[20];
            if (time != null) {
                atTimeBytes = atTime.getBytes();
            }
            for (int i = 0; i < 20; i++) {
                if (i < atTimeBytes.length) {
                    msg[msglength++] = atTimeBytes[i];
                } else {
                    msg[msglength++] = 0x00;
                }
            }
        }

        fillLengthAndCrc();
        return msg;
    }


    //F4 final Price
    public byte[] build_F4_FinalPrice(int transationID, double money, String timeAndTotal) {
        byte msid = (byte) 0xF4;
        initmsg(msid);
        msglength = Data;

        //transationID
        msg[msglength++] = (byte) ((transationID & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((transationID & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((transationID & 0xFF00) >> 8);
        msg[msglength++] = (byte) (transationID & 0xFF);

        int cost = (int) Math.round(money * 100);
        msg[msglength++] = (byte) ((cost & 0xFF000000) >> 24);
        msg[msglength++] = (byte) ((cost & 0xFF0000) >> 16);
        msg[msglength++] = (byte) ((cost & 0xFF00) >> 8);
        msg[msglength++] = (byte) (cost & 0xFF);

        int second_kwh = 0;
        if (timeAndTotal.contains("Total kWh:")) {
            int totalLabel = timeAndTotal.indexOf("Total kWh:");
            int totalEnd = timeAndTotal.indexOf(",", totalLabel + 10);
            String kwhStr = timeAndTotal.substring(totalLabel + 10, totalEnd).trim();
            double kwh_s = Double.parseDouble(kwhStr);
            kwh_s = (int) Math.round(kwh_s * 10000);
            second_kwh = (int) kwh_s;
            msg[msglength++] = (byte) ((second_kwh & 0xFF000000) >> 24);
            msg[msglength++] = (byte) ((second_kwh & 0xFF0000) >> 16);
            msg[msglength++] = (byte) ((second_kwh & 0xFF00) >> 8);
            msg[msglength++] = (byte) (second_kwh & 0xFF);
            logger.debug("kwhStr = {}", second_kwh);
        }

        int second_time = 0;

        if (timeAndTotal.contains("Time:")) {
            int timeLabel = timeAndTotal.indexOf("Time:");
            int timeEnd = timeAndTotal.indexOf(",", timeLabel + 5);
            String timeStr = timeAndTotal.substring(timeLabel + 5, timeEnd).trim();  // total time like : 00:29:22
            logger.debug("TimeStr = {}", timeStr);
            String[] date = timeStr.split(":");
            if (date.length == 3) {
                int time = Integer.parseInt(date[0]) * 3600 +
                        Integer.parseInt(date[1]) * 60 +
                        Integer.parseInt(date[2]);
                second_time = time;
                msg[msglength++] = (byte) ((second_time & 0xFF000000) >> 24);
                msg[msglength++] = (byte) ((second_time & 0xFF0000) >> 16);
                msg[msglength++] = (byte) ((second_time & 0xFF00) >> 8);
                msg[msglength++] = (byte) (second_time & 0xFF);
            }
        }

        fillLengthAndCrc();
        return msg;
    }

    public static void main(String[] args) {
        System.out.println(true);
    }
}
