/*
 * Stand-in for the MSA OAID SDK (device identifier SDK, a vendor AAR that can't be had): the empty
 * supplier of a failed lookup.
 */
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getOAID() {
        return "";
    }
}
