/*
 * Stand-in for the Adjust attribution SDK's event (com.adjust.sdk), which can't be had here. It
 * holds the event token and an optional revenue with its currency.
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    /**
     * Null until setRevenue is called.
     */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }
}
