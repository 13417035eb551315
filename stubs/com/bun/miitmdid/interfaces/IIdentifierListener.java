/*
 * Stand-in for the MSA OAID SDK (device identifier SDK, a vendor AAR that can't be had): the result
 * listener of both API versions. Each caller overrides its own version's method: onSupport (1.1+)
 * or OnSupport (1.0.25).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    default void onSupport(IdSupplier supplier) {
    }

    default void OnSupport(boolean isSupport, IdSupplier supplier) {
    }
}
