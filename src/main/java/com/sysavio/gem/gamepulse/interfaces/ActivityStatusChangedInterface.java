package com.sysavio.gem.gamepulse.interfaces;

/**
 * 前后台切换接口
 */
public interface ActivityStatusChangedInterface {
    /**
     * 切换到前台
     */
    public void onForeground();

    /**
     * 切换到后台
     */
    public void onBackground();
}
