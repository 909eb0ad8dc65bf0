/*
 * Stand-in for the MoPub ad service's error codes (an ad service is not rebuilt here).
 * The stand-in never fails, so it names no code.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
