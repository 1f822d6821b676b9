package com.lorroto.suara.knalpot.motor;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
