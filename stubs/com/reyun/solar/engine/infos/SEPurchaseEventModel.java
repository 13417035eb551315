/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): a purchase event.
 */
package com.reyun.solar.engine.infos;

public class SEPurchaseEventModel {
    public String orderId;
    public double payAmount;
    public String currencyType;
    public String productId;
    public int payStatus;

    @Override
    public String toString() {
        return "purchase " + orderId + " " + payAmount + " " + currencyType + " " + productId + " " + payStatus;
    }
}
