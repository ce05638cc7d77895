/*
 * Holds the state of one connector: its id, transaction id, status, availability and error code,
 * plus a table of 22 sampled meter values looked up by measurand name. The constructor fills that
 * table with one SampledValue per measurand, each starting at "0". It also prepares a
 * StopTransactionRequest whose transaction data holds two zero-valued readings. The get and set
 * helpers find an entry by measurand string, either in this table or in an array the caller passes
 * in, and getCurrentMeterDD parses the energy interval entry as an integer.
 */
package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.model.core.AvailabilityType;
import eu.brarerix.ocpp.model.core.ChargePointErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointStatus;
import eu.brarerix.ocpp.model.core.Location;
import eu.brarerix.ocpp.model.core.MeterValue;
import eu.brarerix.ocpp.model.core.RemoteStartTransactionRequest;
import eu.brarerix.ocpp.model.core.SampledValue;
import eu.brarerix.ocpp.model.core.StopTransactionRequest;
import eu.brarerix.ocpp.model.core.ValueFormat;

import java.time.ZonedDateTime;

public class JCConnector {
    int connectorId;
    Integer TransactionId;
    RemoteStartTransactionRequest remoteStartTransactionRequest;
    String idTag;
    public String QRCode;
    ChargePointStatus status;
    AvailabilityType availabilityType;
    ChargePointErrorCode errorCode = ChargePointErrorCode.NoError;
    StopTransactionRequest stopTransactionRequest;

    int outU;
    int outI;
    int gunLineTemp;
    int soc;
    int batHighTemp;
    int totalChargeTimeMin;
    int remainChargeTimeMin;
    int chargeDD;
    int addDD;
    int chargeMoney;

    int failBits;

    int meterDD;

    boolean needSendRealData;
    boolean needSendStopTransactionRequest;
    MeterValue[] transactionData;

    public String[] readingContext = {"Interruption.Begin", "Interruption.End", "Other", "Sample.Clock", "Sample.Periodic", "Transaction.Begin", "Transaction.End", "Trigger"};
    public String[] measurandValues = {"Current.Export", "Current.Import", "Current.Offered", "Energy.Active.Export.Register",
            "Energy.Active.Import.Register", "Energy.Reactive.Export.Register", "Energy.Reactive.Import.Register",
            "Energy.Active.Export.Interval", "Energy.Active.Import.Interval", "Energy.Reactive.Export.Interval", "Energy.Reactive.Import.Interval",
            "Frequency", "Power.Active.Export", "Power.Active.Import", "Power.Factor", "Power.Offered",
            "Power.Reactive.Export", "Power.Reactive.Import", "RPM", "SoC", "Temperature", "Voltage"};
    /**
     * Read by index alongside measurandValues. Frequency, Power.Factor and RPM have no OCPP 1.6
     * unit, so theirs is null.
     */
    public String[] unitOfMeasure = {"A", "A", "A", "Wh", "Wh", "varh", "varh",
            "Wh", "Wh", "varh", "varh",
            null, "W", "W", null, "W",
            "var", "var", null, "Percent", "Celsius", "V"};
    /**
     * Sized from measurandValues, which is initialised above it, so slot i is meant for measurand
     * i; the slots stay null until the constructor runs initSampledValue.
     */
    SampledValue[] sampledValues = new SampledValue[measurandValues.length];

    JCConnector(int ConnectorId) {
        this.needSendRealData = false;
        this.connectorId = ConnectorId;
        this.TransactionId = 0;
        this.status = ChargePointStatus.Available;
        this.availabilityType = AvailabilityType.Operative;
        // Field initialisers have already run when a constructor body starts, so measurandValues
        // and unitOfMeasure are ready to be read by index here.
        initSampledValue(this.sampledValues);
        this.stopTransactionRequest = new StopTransactionRequest();
        this.meterDD = 0;

        // Default transaction data is built only when the request has none, so data the
        // StopTransactionRequest already carries is kept. Each of the two MeterValue entries gets
        // the current time and a single sample of "0", with no measurand or unit set.
        MeterValue[] transactionData = this.stopTransactionRequest.getTransactionData();
        if (transactionData == null) {
            this.stopTransactionRequest.setTransactionData(new MeterValue[2]);
            transactionData = this.stopTransactionRequest.getTransactionData();
            for (int i = 0; i < transactionData.length; i++) {
                transactionData[i] = new MeterValue();
                transactionData[i].setTimestamp(ZonedDateTime.now());
                SampledValue[] sampledValue = new SampledValue[1];
                sampledValue[0] = new SampledValue();
                sampledValue[0].setValue("0");
                transactionData[i].setSampledValue(sampledValue);
            }
        }
    }

    /**
     * Parses the Energy.Active.Import.Interval sample, which is "0" right after construction and
     * gives 0. If no entry matches, the empty string from getSampledValue makes Integer.valueOf
     * throw NumberFormatException. The Integer is unboxed to int on return.
     */
    int getCurrentMeterDD() {
        String meterValue = getSampledValue("Energy.Active.Import.Interval");
        return Integer.valueOf(meterValue);
    }

    /**
     * Returns the value of the first entry whose measurand matches, or "" when none does. The
     * match uses ==, so it compares String references, not contents.
     */
    String getSampledValue(String Measurand) {
        for (int i = 0; i < this.sampledValues.length; i++) {
            if (this.sampledValues[i].getMeasurand() == Measurand)
                return this.sampledValues[i].getValue();
        }
        return "";
    }

    /**
     * Same lookup over a caller-supplied array; a null array or a null element throws
     * NullPointerException.
     */
    String getSampledValue(SampledValue[] sv, String Measurand) {
        for (int i = 0; i < sv.length; i++) {
            if (sv[i].getMeasurand() == Measurand)
                return sv[i].getValue();
        }
        return "";
    }

    /**
     * Writes the value into every entry with that measurand, so duplicates all change, and a name
     * with no match leaves the table as it was. It matches with the same == comparison as
     * getSampledValue.
     */
    void setSampledValues(String Measurand, String value) {
        if (this.sampledValues == null)
            return;
        for (SampledValue sampledValue : this.sampledValues) {
            if (sampledValue.getMeasurand() == Measurand) {
                sampledValue.setValue(value);
            }
        }
    }

    /**
     * Variant of the setter above for a caller-supplied array; unlike it, there is no null check
     * on sv.
     */
    void setSampledValues(SampledValue[] sv, String Measurand, String value) {
        for (int i = 0; i < sv.length; i++) {
            SampledValue sampledValue = sv[i];
            if (sampledValue.getMeasurand() == Measurand) {
                sampledValue.setValue(value);
            }
        }
    }

    /**
     * Null slots get a new sample whose measurand and unit come from the same index in
     * measurandValues and unitOfMeasure, so the array must not be longer than those 22-entry
     * tables or indexing throws. Slots already filled keep their metadata. Every slot, new or old,
     * has its value reset to "0", so calling this again zeroes all readings.
     */
    void initSampledValue(SampledValue[] sampledValues) {
        if (sampledValues == null)
            return;

        if(sampledValues.length==0)
            return;

        int i = 0;
        for (i = 0; i < sampledValues.length; i++) {
            if (sampledValues[i] == null) {
                sampledValues[i] = new SampledValue();
                sampledValues[i].setContext("Sample.Periodic");
                sampledValues[i].setFormat(ValueFormat.Raw);
                sampledValues[i].setMeasurand(this.measurandValues[i]);
                sampledValues[i].setLocation(Location.Outlet);
                sampledValues[i].setUnit(unitOfMeasure[i]);
            }
            sampledValues[i].setValue("0");
        }
    }

}
