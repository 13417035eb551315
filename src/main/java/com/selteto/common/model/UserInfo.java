/*
 * Plain mutable holder for the signed-in account, filled field by field through setters.
 * WelneVia.loginComplete reads most of it to build the login result it sends to Unity, including
 * the token, the ids, the boolean flags and the age.
 */
package com.selteto.common.model;

/**
 * The channel account that signed in.
 */
public class UserInfo {
    /**
     * Sent to Unity under the key "userId".
     */
    private String userID;
    private String openId;
    private String token;
    private String userName;
    private String accountType;
    private String channelUserId;
    private String mobile;
    private String mobileAccount;
    private String deviceId;
    private String extra;
    /**
     * The booleans start false and age starts at 0; if a login never sets them, loginComplete
     * passes these defaults on unchanged.
     */
    private boolean isGuest;
    private boolean realAuth;
    private boolean isNew;
    private int age;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Copied unchanged into the loginComplete JSON sent to Unity.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobileAccount(String mobileAccount) {
        this.mobileAccount = mobileAccount;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Sent to Unity as "isGuest", next to "realAuth".
     */
    public boolean getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }

    public boolean getRealAuth() {
        return realAuth;
    }

    public void setRealAuth(boolean realAuth) {
        this.realAuth = realAuth;
    }

    /**
     * Read through isNew() rather than a get-prefixed name; loginComplete sends it as "isNew".
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
