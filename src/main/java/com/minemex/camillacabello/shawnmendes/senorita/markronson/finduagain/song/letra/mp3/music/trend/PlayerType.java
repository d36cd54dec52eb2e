package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/** How the player gets its audio. The PLAYER_TYPE extras carry its ordinal. */
public enum PlayerType {
    STREAM
}
