/*
 * Stand-in for the MSA OAID SDK (device identifier SDK, a vendor AAR that can't be had): the ids of
 * one lookup.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
