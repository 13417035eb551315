package com.sysavio.restartlib;

public final class R {
    private R() {}
}
