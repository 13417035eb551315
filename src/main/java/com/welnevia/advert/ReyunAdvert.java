/*
 * Forwards SDK lifecycle and analytics events to the SolarEngine SDK. applicationCreate stores the
 * application context and pre-initialises SolarEngine with the configured app id. acceptAgreement
 * completes initialisation and tags events with the ThinkingData distinct id before calling
 * initialize. taLogin and taEvent then attach the account id and turn login, register and payment
 * events into SolarEngine models. applicationCreate must run before taLogin, which uses the stored
 * context.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;

import cn.thinkingdata.analytics.TDAnalytics;

import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.reyun.solar.engine.OnAttributionListener;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;
import com.selteto.common.AppConfig;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;

import org.json.JSONObject;

public class ReyunAdvert extends DefaultAdvertInterface {
    private static final String TAG = "ReyunAdvert";

    /**
     * Set only in applicationCreate and null until then.
     */
    private Context appContext;

    @Override
    public void applicationCreate(Context applicationContext, AdvertListener listener) {
        this.appContext = applicationContext;
        SolarEngineManager.getInstance().preInit(applicationContext, AppConfig.getInstance().getSeAppId());
    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {
        super.acceptAgreement(activity, listener);
        // Full initialisation happens only when the activity belongs to this app's own package;
        // otherwise only the superclass handling runs.
        if (activity.getPackageName().equals(PackageHelper.getPackageName())) {
            SolarEngineConfig.Builder builder = new SolarEngineConfig.Builder();
            if (AppConfig.getInstance().isLogDebug()) {
                builder.logEnabled();
            }
            SolarEngineConfig config = builder.build();
            // The attribution listener only logs the result or the error code.
            config.setOnAttributionListener(new OnAttributionListener() {
                @Override
                public void onAttributionSuccess(JSONObject attributionResult) {
                    SDKLog.e(TAG, "热云归因成功 " + attributionResult);
                }

                @Override
                public void onAttributionFail(int errorCode) {
                    SDKLog.e(TAG, "热云归因失败 " + errorCode);
                }
            });
            // The ThinkingData distinct id is set as a super property before initialize is called.
            String distinctId = TDAnalytics.getDistinctId();
            SolarEngineManager.getInstance().setSuperProperties(activity.getApplicationContext(), "te_distinct_id", distinctId);
            // A non-zero result code is logged as a failure; nothing else reacts to it.
            SolarEngineManager.getInstance().initialize(activity.getApplicationContext(), AppConfig.getInstance().getSeAppId(), config, code -> {
                if (code != 0) {
                    // 初始化失败
                    SDKLog.e(TAG, "热云初始化失败 " + code);
                }
            });
        }
    }

    @Override
    public void taLogin(String accountId) {
        // Uses the context stored by applicationCreate.
        SolarEngineManager.getInstance().setSuperProperties(appContext, "te_account_id", accountId);
    }

    @Override
    public void taEvent(String eventName, JSONObject property) {
        // The superclass sees every event first; only the three names below are also reported to
        // SolarEngine, and all other names stop there.
        super.taEvent(eventName, property);
        switch (eventName) {
            case "bamboo_account_login": {
                JSONHelper props = new JSONHelper();
                // optString returns an empty string when channel_open_id is absent, so the
                // property is still sent.
                String channelOpenId = property.optString("channel_open_id");
                props.put("channel_open_id", channelOpenId);
                SELoginEventModel model = new SELoginEventModel();
                // The login type is sent as the fixed value 'def'.
                model.loginType = "def";
                model.customProperties = props.jsonObject();
                SolarEngineManager.getInstance().trackAppLogin(model);
                break;
            }
            case "bamboo_account_register": {
                JSONHelper props = new JSONHelper();
                String channelOpenId = property.optString("channel_open_id");
                props.put("channel_open_id", channelOpenId);
                SERegisterEventModel model = new SERegisterEventModel();
                // The register type is sent as the fixed value 'def'.
                model.regType = "def";
                model.customProperties = props.jsonObject();
                SolarEngineManager.getInstance().trackAppRegister(model);
                break;
            }
            case "bamboo_pay_success": {
                JSONHelper props = new JSONHelper(property);
                String orderId = props.getString("order_id");
                String currency = props.getString("currency");
                // money defaults to 0 when absent. For example, money 648 gives payAmount 6.48;
                // dividing by 100.0 keeps the fraction that integer division would drop.
                int money = props.getInt("money", 0);
                String itemId = props.getString("item_id");
                // 上传付费事件，金额由分换算为元
                SEPurchaseEventModel model = new SEPurchaseEventModel();
                model.orderId = orderId;
                model.payAmount = money / 100.0;
                model.currencyType = currency;
                model.productId = itemId;
                // payStatus is always 1 for this event.
                model.payStatus = 1;
                SolarEngineManager.getInstance().trackPurchase(model);
                break;
            }
            default:
                break;
        }
    }

}
