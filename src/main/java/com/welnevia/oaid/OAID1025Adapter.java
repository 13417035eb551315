/*
 * Gets the device's OAID through the identifier SDK's InitSdk callback and reports it to a
 * Listener. The listener's onError is called for an unusable id or for an exception from the setup
 * call.
 */
package com.welnevia.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OAID1025Adapter {
    private static final String TAG="OAID1025Adapter";

    public interface Listener{
        void onSuccess(String oaid);
        void onError();
    }




    public static void getOAID(Context context, final Listener listener) {
        try {

            MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                    String OAID = idSupplier.getOAID();
                    // An empty id, the "unsupport" marker or a zero-filled id goes to onError;
                    // only any other value reaches onSuccess.
                    if (!TextUtils.isEmpty(OAID) && !TextUtils.equals(OAID,"unsupport") && !"00000000-0000-0000-0000-000000000000".equals(OAID)){
                        listener.onSuccess(OAID);
                    }else {
                        listener.onError();
                    }
                }
            });

        }catch (Exception e){
            // An exception thrown by InitSdk itself is printed and reported as onError.
            e.printStackTrace();
            listener.onError();
        }
    }

}
