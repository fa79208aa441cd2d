/*
 * One-constant enum; a switch over it has only STREAM to handle.
 */
package com.mivorio.dev710560.app760568;

/**
 * The kind of player a screen drives.
 */
public enum PlayerType {
    STREAM
}
