/*
 * Plain mutable holder for one purchase request from the game, with a getter and setter for each
 * field. Every value, amounts included, is kept as a string and is neither parsed nor checked
 * here. Fields that are never set stay null.
 */
package com.selteto.common.model;

/**
 * A purchase that the game asks for.
 */
public class OrderInfo {
    /**
     * The game's own order id; WelneVia's payCancel and payFail report a cpOrderId back to Unity.
     */
    private String cpOrderId;
    private String itemId;
    private String itemName;
    private String itemDesc;
    /**
     * Price as text as given; this class fixes no unit or decimal format for it.
     */
    private String money;
    private String coin;
    private String currency;
    /**
     * Count as text, like the other numeric fields.
     */
    private String num;
    private String extra;
    /**
     * Stored as supplied; nothing here computes or verifies it.
     */
    private String sign;
    private String ts;
    /**
     * Kept as a plain string; no URL check happens here.
     */
    private String callBackUrl;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }
}
