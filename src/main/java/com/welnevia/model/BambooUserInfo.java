package com.welnevia.model;

/**
 * 账号服务器登录结果
 */
public class BambooUserInfo {
    private final int userId;
    private final boolean isNew;
    private final boolean isGuest;
    private final String token;
    private final String extra;
    private final String openId;
    private final String channelUserId;
    private final boolean isWhiteList;

    public BambooUserInfo(int userId, boolean isNew, boolean isGuest, String token, String extra,
                          String openId, String channelUserId, boolean isWhiteList) {
        this.userId = userId;
        this.isNew = isNew;
        this.isGuest = isGuest;
        this.token = token;
        this.extra = extra;
        this.openId = openId;
        this.channelUserId = channelUserId;
        this.isWhiteList = isWhiteList;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getOpenId() {
        return openId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }
}
