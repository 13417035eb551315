/*
 * Immutable holder for the account server's login result, keeping only the user id, token, open id
 * and channel user id.
 */
package com.welnevia.model;

/**
 * 账号服务器登录结果
 */
public class BambooUserInfo {
    private final int userId;
    private final String token;
    private final String openId;
    private final String channelUserId;

    /**
     * isNew, isGuest, extra and isWhiteList are accepted but not stored, so no getter exposes
     * them.
     */
    public BambooUserInfo(int userId, boolean isNew, boolean isGuest, String token, String extra,
                          String openId, String channelUserId, boolean isWhiteList) {
        this.userId = userId;
        this.token = token;
        this.openId = openId;
        this.channelUserId = channelUserId;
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
