package com.honeywell.aidc;

import java.util.EventObject;

/** Stand-in for the Honeywell AIDC SDK's BarcodeReadEvent (see AidcManager): one barcode read. */
public class BarcodeReadEvent extends EventObject {
    private final String barcodeData, codeId, aimId;

    public BarcodeReadEvent(Object source, String barcodeData, String codeId, String aimId) {
        super(source);
        this.barcodeData = barcodeData;
        this.codeId = codeId;
        this.aimId = aimId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getAimId() {
        return aimId;
    }
}
