/*
 * Plain stand-in for the legacy AdMob SDK, which no registry serves (README).
 */
package com.google.ads;

public enum AdSize {
    BANNER
}
