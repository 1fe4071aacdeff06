package com.mivorio.dev468896.app507958.ads;

/** Where on a screen an ad goes. */
public enum AdPlacement {
    CONTENT
}
