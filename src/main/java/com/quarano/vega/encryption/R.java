package com.quarano.vega.encryption;

public final class R {
    private R() { }
}
