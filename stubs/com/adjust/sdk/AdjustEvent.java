/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): an event with its
 * token and optional revenue.
 */
package com.adjust.sdk;

public class AdjustEvent {
    public final String eventToken;
    public double revenue;
    public String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
