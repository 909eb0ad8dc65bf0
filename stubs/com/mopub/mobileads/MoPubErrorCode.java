/*
 * Stand-in for the MoPub ad service's error codes (an ad service is not rebuilt here).
 * The stand-in fails only without a network, so it names that code alone.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_CONNECTION
}
