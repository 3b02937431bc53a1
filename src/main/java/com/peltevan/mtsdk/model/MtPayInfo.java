/*
 * Describes one order the game wants paid. The static Builder returns an empty instance, and each
 * chained setter fills one field and returns the same object. There is no separate build step.
 * Being Serializable, the finished object can be put into an Intent or Bundle as an extra.
 */
package com.peltevan.mtsdk.model;

import java.io.Serializable;

/**
 * One order the game asks MTSDK to pay; price is in the platform's unit.
 */
public class MtPayInfo implements Serializable {
    /**
     * Fields not set stay null, and price stays 0.
     */
    private String serverName;
    private String productId;
    private String productName;
    private String extra;
    private String notifyUrl;
    private String tradeNo;
    /**
     * An int, so a fractional price cannot be represented.
     */
    private int price;

    /**
     * For example, MtPayInfo.Builder().setProductName("Gems").setPrice(60) leaves the other
     * strings null.
     */
    public static MtPayInfo Builder() {
        return new MtPayInfo();
    }

    public MtPayInfo setServerName(String serverName) { this.serverName = serverName; return this; }
    public MtPayInfo setProductId(String productId) { this.productId = productId; return this; }
    public MtPayInfo setProductName(String productName) { this.productName = productName; return this; }
    public MtPayInfo setExtra(String extra) { this.extra = extra; return this; }
    public MtPayInfo setNotifyUrl(String notifyUrl) { this.notifyUrl = notifyUrl; return this; }
    public MtPayInfo setTradeNo(String tradeNo) { this.tradeNo = tradeNo; return this; }
    public MtPayInfo setPrice(int price) { this.price = price; return this; }
    public String getServerName() { return serverName; }
    public String getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getExtra() { return extra; }
    public String getNotifyUrl() { return notifyUrl; }
    public String getTradeNo() { return tradeNo; }
    public int getPrice() { return price; }

    @Override
    public String toString() {
        // Prints every field, including extra and notifyUrl, so a logged order shows its whole
        // content.
        return "MtPayInfo{serverName=" + serverName + ", productId=" + productId + ", productName=" + productName
                + ", price=" + price + ", tradeNo=" + tradeNo + ", notifyUrl=" + notifyUrl + ", extra=" + extra + "}";
    }
}
