/*
 * Plain mutable holder for the player's role and the server it is on, with a getter and setter for
 * each field. All values are strings, including numeric ones such as level, power and balance.
 * This class neither parses nor checks them, and fields that are never set stay null.
 */
package com.selteto.common.model;

/**
 * The game role that the player uses.
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    /**
     * Level as text; callers that need a number must parse it themselves.
     */
    private String roleLevel;
    private String rolePower;
    private String vipLevel;
    /**
     * Balance as text, with no currency or unit fixed here.
     */
    private String roleBalance;
    private String roleGender;
    /**
     * Creation time as text in whatever form the game supplies; no date format is enforced.
     */
    private String roleCreateTime;
    /**
     * The server fields are each set by the game; none of them is derived from another.
     */
    private String serverId;
    private String serverName;
    private String serverGroup;
    private String serverArea;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRolePower() {
        return rolePower;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    public void setRoleBalance(String roleBalance) {
        this.roleBalance = roleBalance;
    }

    public String getRoleGender() {
        return roleGender;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerGroup() {
        return serverGroup;
    }

    public void setServerGroup(String serverGroup) {
        this.serverGroup = serverGroup;
    }

    public String getServerArea() {
        return serverArea;
    }

    public void setServerArea(String serverArea) {
        this.serverArea = serverArea;
    }
}
