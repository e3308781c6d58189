package com.velvalix.androidhotupdate;

public final class R {
    private R(){}
}
