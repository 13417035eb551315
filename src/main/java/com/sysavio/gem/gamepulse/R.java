package com.sysavio.gem.gamepulse;

public final class R {

    private R() {
    }
}
