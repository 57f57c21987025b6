package com.pelrotor.ctprinter.protocol;

import java.util.HashMap;

/**
 * Answers from {@link CTPL}. Calls may arrive on any thread.
 */
public interface RespCallback {
    /**
     * @param connectionType the port of the link, {@link CTPL.Port#ordinal()}
     * @param reason one of the reason codes listed at the top of {@link CTPL}
     */
    void onConnectRespsonse(int connectionType, int reason);

    /**
     * A printer reply, keyed by the field names of PrinterProtocol's maps (Model, Battery, ...).
     */
    void onDataResponse(HashMap<String, String> result);

    /**
     * Asked before a classic (SPP) connection: true lets CTPL start bonding an unbonded printer.
     */
    boolean autoSPPBond();
}
