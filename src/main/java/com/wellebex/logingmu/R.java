package com.wellebex.logingmu;

public final class R {
    private R() {
    }
}
