/*
 * Stand-in for the Google consent SDK's ConsentStatus (a host library this machine lacks).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
