package com.renromex.buyuangstudio;

/**
 * How the app plays audio: STREAM plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
