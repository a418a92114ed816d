package com.norrizo.console.library;

public final class R {
    private R() {
    }
}
