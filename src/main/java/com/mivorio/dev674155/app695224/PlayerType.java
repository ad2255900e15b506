/*
 * There is only one value, so the extra's ordinal is always 0.
 */
package com.mivorio.dev674155.app695224;

/**
 * The preferred kind of player. Its ordinal is what the PLAYER_TYPE extra carries.
 */
public enum PlayerType {
    STREAM
}
