// Stand-in for RichAuth, the entry point of the carrier one-tap login SDK (com.rich.oauth), which no
// registry serves. The real SDK asks the mobile carrier, over cellular data, for a token proving the
// phone number of the SIM. This stand-in checks what it can on the device (a ready SIM of a known
// carrier, a connected network), shows an auth page built from the UIConfigBuild, and issues a
// fresh one-time token for the SIM's line (its operator and number, as the carrier knows them)
// when the user taps the login button; the account server decides on it.
package com.rich.oauth.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.callback.PreLoginCallback;
import com.rich.oauth.callback.TokenCallback;
import com.rich.oauth.util.AuthConstants;

import java.util.Objects;
import java.util.UUID;

public final class RichAuth {
    static final int CODE_NETWORK = 200022;
    static final int CODE_NO_SIM = 200010;
    static final int CODE_NOT_INITIALIZED = 200025;

    private static final RichAuth INSTANCE = new RichAuth();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appId;
    /** Carrier of the SIM found by the last successful pre-login, null when none succeeded. */
    private String carrier;
    /** The SIM's line at that pre-login: its operator and number. */
    private String line;
    private Dialog authPage;

    private RichAuth() {
    }

    public static RichAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitCallback callback) {
        mainHandler.post(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.onInitFailure(error(CODE_NOT_INITIALIZED, "app id is empty"));
                return;
            }
            this.appId = appId;
            callback.onInitSuccess();
        });
    }

    public void preLogin(Activity activity, PreLoginCallback callback) {
        Context context = activity.getApplicationContext();
        mainHandler.post(() -> {
            carrier = null;
            if (appId == null) {
                callback.onPreLoginFailure(error(CODE_NOT_INITIALIZED, "init has not succeeded"));
                return;
            }
            String found = simCarrier(context);
            if (found == null) {
                callback.onPreLoginFailure(error(CODE_NO_SIM, "no SIM of a supported carrier"));
                return;
            }
            if (!networkConnected(context)) {
                callback.onPreLoginFailure(error(CODE_NETWORK, "network unavailable"));
                return;
            }
            carrier = found;
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            line = telephony.getSimOperator() + ":" + Objects.toString(telephony.getLine1Number(), "");
            callback.onPreLoginSuccess();
        });
    }

    public void login(Activity activity, TokenCallback callback, UIConfigBuild config) {
        // Any connected network passes here, Wi-Fi included, whereas the SDK's token request goes
        // over cellular data. The check runs again at login, so a network lost since pre-login
        // fails the login with CODE_NETWORK.
        if (carrier == null || !networkConnected(activity)) {
            mainHandler.post(() -> callback.onTokenFailureResult(error(CODE_NETWORK, "pre-login has not succeeded")));
            return;
        }
        closeOauthPage();
        authPage = buildAuthPage(activity, callback, config);
        authPage.show();
        if (config.windowMode) {
            Window window = authPage.getWindow();
            if (window != null) {
                window.setLayout(dp(activity, config.windowWidth), dp(activity, config.windowHeight));
            }
        }
    }

    public void closeOauthPage() {
        if (authPage != null) {
            Dialog page = authPage;
            authPage = null;
            page.dismiss();
        }
    }

    private Dialog buildAuthPage(Activity activity, TokenCallback callback, UIConfigBuild config) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(config.backButton);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        if (config.authContentView != null) {
            if (config.authContentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) config.authContentView.getParent()).removeView(config.authContentView);
            }
            root.addView(config.authContentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, dp(activity, config.numberOffsetY), 0, 0);

        TextView number = new TextView(activity);
        number.setText(carrier + " ***********");
        number.setTextColor(config.numberColor);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.numberSize);
        column.addView(number);

        Button loginButton = new Button(activity);
        loginButton.setId(android.R.id.button1);
        loginButton.setText(config.loginBtnText);
        loginButton.setTextColor(config.loginBtnTextColor);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.loginBtnTextSize);
        if (config.loginBtnBg != 0) {
            loginButton.setBackgroundResource(config.loginBtnBg);
        }
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                dp(activity, config.loginBtnWidth), dp(activity, config.loginBtnHeight));
        buttonParams.topMargin = dp(activity, 16);
        column.addView(loginButton, buttonParams);

        LinearLayout privacyRow = new LinearLayout(activity);
        privacyRow.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox agree = new CheckBox(activity);
        agree.setId(android.R.id.checkbox);
        agree.setChecked(config.protocolSelected);
        privacyRow.addView(agree);
        TextView privacy = new TextView(activity);
        privacy.setText(config.privacyContentText);
        privacy.setTextColor(config.privacyTextColor);
        privacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.privacyTextSize);
        privacyRow.addView(privacy);
        column.addView(privacyRow);

        loginButton.setOnClickListener(v -> {
            if (!agree.isChecked()) {
                if (AuthConstants.AUTHUNCHECKWAY_SHAKE.equals(config.unCheckWay)) {
                    TranslateAnimation shake = new TranslateAnimation(0, dp(activity, 6), 0, 0);
                    shake.setDuration(400);
                    shake.setInterpolator(new CycleInterpolator(3));
                    privacyRow.startAnimation(shake);
                }
                return;
            }
            // A token is good for one login only, so every tap gets a new one for the same line.
            callback.onTokenSuccessResult(line + ":" + UUID.randomUUID().toString().replace("-", ""), carrier);
        });

        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /** CM, CU or CT for a ready SIM of China Mobile, China Unicom or China Telecom; else null. */
    private static String simCarrier(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        String operator = telephony.getSimOperator();
        if (operator == null) {
            return null;
        }
        switch (operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CM";
            case "46001": case "46006": case "46009":
                return "CU";
            case "46003": case "46005": case "46011":
                return "CT";
            default:
                return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean networkConnected(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }
}
