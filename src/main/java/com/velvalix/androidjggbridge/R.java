package com.velvalix.androidjggbridge;

public final class R {
    private R() {}
}
