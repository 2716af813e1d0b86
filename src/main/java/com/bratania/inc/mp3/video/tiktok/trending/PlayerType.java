package com.bratania.inc.mp3.video.tiktok.trending;

/** How audio is played; STREAM (ordinal 0, the PLAYER_TYPE extra the screens send) is the only one. */
public enum PlayerType {
    STREAM
}
