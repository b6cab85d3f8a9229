package com.wellebex.appsecuritygmu;

public final class R {

    private R() {
        // required empty private constructor
    }
}
