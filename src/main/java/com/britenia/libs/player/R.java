package com.britenia.libs.player;

public final class R {
    private R() {
    }
}
