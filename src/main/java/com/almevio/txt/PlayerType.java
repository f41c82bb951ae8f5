package com.almevio.txt;

/**
 * How AudioService plays; sent as the ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
