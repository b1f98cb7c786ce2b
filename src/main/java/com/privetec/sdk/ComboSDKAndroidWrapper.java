/*
 * Bridges a Unity game to the ComboSDK singleton. Unity calls these static methods with JSON
 * strings or integer codes. Each call decodes its input with Gson into an options object or enum
 * and runs the SDK call against UnityPlayer.currentActivity. Asynchronous results come back
 * through a callback that serializes the value or the error and posts it through SendJson, under a
 * reply name ending in Succeed or Failed; synchronous getters return their text directly. Setup
 * must finish before a login runs, so Login defers itself through two static flags that the setup
 * callback checks, and calls that open SDK screens first push the keep-rendering flag onto the
 * activity.
 */
package com.privetec.sdk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.privetec.sdk.api.ComboSDK;
import com.privetec.sdk.api.model.ComboSDKLoginInfo;
import com.privetec.sdk.api.model.options.AdsOptions;
import com.privetec.sdk.api.model.options.CheckAnnouncementsOptions;
import com.privetec.sdk.api.model.options.ComboSDKFeature;
import com.privetec.sdk.api.model.options.ComboSDKImageShareOptions;
import com.privetec.sdk.api.model.options.ComboSDKLinkShareOptions;
import com.privetec.sdk.api.model.options.ComboSDKPurchaseOptions;
import com.privetec.sdk.api.model.options.ComboSDKRoleInfo;
import com.privetec.sdk.api.model.options.ComboSDKSetupOptions;
import com.privetec.sdk.api.model.options.ComboSDKShareOptions;
import com.privetec.sdk.api.model.options.ComboSDKShareScene;
import com.privetec.sdk.api.model.options.ComboSDKShareTarget;
import com.privetec.sdk.api.model.options.ComboSDKUpdateGameOptions;
import com.privetec.sdk.api.model.options.ComboSDKVideoShareOptions;
import com.privetec.sdk.api.model.options.ComplainOptions;
import com.privetec.sdk.api.model.options.LanguagePreference;
import com.privetec.sdk.api.model.options.OpenAnnouncementsOptions;
import com.privetec.sdk.api.model.options.PromoPseudoPurchaseOptions;
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions;
import com.privetec.sdk.combo.model.GameUrl;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.Map;

/*** 为了兼容Unity游戏开发，SDK接口类会提供几个接口，以供游戏根据不同语言来调用适当的接口。
 * 以Unity为例，ComboSDKAndroidBridge会作为联通安卓侧的桥梁，处理来自Unity的相关函数请求：
 * 具体来说，Unity中会对传入参数进行一次序列化，编码成JSON字符串。
 * 之后，JSON字符串会被传递至此接口类中，并通过ComboSDK接口函数来处理相关逻辑。
 * 接着，结果会被编码为JSON文本，并通过回调的方式重新传回Unity做反序列化处理。*/

public class ComboSDKAndroidWrapper {
    /**
     * Log tag shared by every message this bridge writes, so filtering on it shows each request
     * from Unity and each reply sent back.
     */
    public static final String TAG = "ComboSDKAndroidWrapper";

    /**
     * Becomes true once the setup callback has run, whether setup succeeded or failed. Login reads
     * it to choose between running now and deferring. Nothing in this class sets it back to false.
     */
    private static Boolean setupFinished = false;

    /**
     * Records that Login arrived before setup finished. Any number of early Login calls collapse
     * into this single flag, so only one deferred login runs.
     */
    private static Boolean loginPended = false;

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Only KeepRenderingOnPause sets this field, and SetKeepRenderingOnPause copies it to the
     * activity. Nothing here resets it to false.
     */
    private static boolean isKeepRenderingOnPause = false;


    /**
     * Unity must call this first. Keys in jsonStr are used as sent, so they must match the field
     * names of ComboSDKSetupOptions exactly.
     */
    public static void Setup(String jsonStr) {
        Log.d(TAG, "<Setup> Received unity message: " + jsonStr);
        ComboSDKSetupOptions options = gson.fromJson(jsonStr, ComboSDKSetupOptions.class);
        ComboSDK.getInstance().setup(UnityPlayer.currentActivity, options, result -> {
            // @note: Setup完成后（无论成功与否），Login操作才会真正开始
            setupFinished = true;
            String jsonResponse;
            // On success the kick-out listener is registered before the result is posted, so
            // kick-outs can be reported from then on. A failed setup registers no listener.
            if (result.isSuccess()) {
                RegisterKickOut();

                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Setup> Send message to unity: " + jsonResponse);
                SendJson("_SetupSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Setup> Send message to unity: " + jsonResponse);
                SendJson("_SetupFailed", jsonResponse);
            }

            // @note: Setup完成前收到的登录请求会被挂起，此时再补发。
            if (loginPended) {
                // The flag is cleared before the replay, so a later Login finds setupFinished true
                // and runs directly. The deferred login starts only after the setup reply has been
                // sent, so Unity sees _SetupSucceed or _SetupFailed first.
                loginPended = false;
                Log.d(TAG, "<Setup> Trigger pended login event");
                _Login();
            }
        });
    }

    /**
     * Before setup completes, this only raises loginPended and returns, and the real login starts
     * from the setup callback. Unity therefore gets no login reply until setup has ended.
     */
    public static void Login() {
        Log.d(TAG, "<Login> Received unity message: null");
        if (!setupFinished) {
            Log.d(TAG, "<Login> Pended, ComboSDK.Setup not finished");
            loginPended = true;
            return;
        }
        _Login();
    }

    /**
     * Direct and deferred logins both go through here. The keep-rendering flag is pushed to the
     * activity before the SDK login flow starts.
     */
    private static void _Login() {
        SetKeepRenderingOnPause();

        // Exactly one of _LoginSucceed or _LoginFailed is posted per callback invocation. The
        // payload is either the result value or the error, serialized with the shared Gson.
        ComboSDK.getInstance().login(UnityPlayer.currentActivity, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Login> Send message to unity: " + jsonResponse);
                SendJson("_LoginSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Login> Send message to unity: " + jsonResponse);
                SendJson("_LoginFailed", jsonResponse);
            }
        });
    }

    /**
     * Synchronous: the current login info goes straight back to the caller as JSON. If the SDK
     * returns null, Gson produces the text "null".
     */
    public static String GetLoginInfo() {
        Log.d(TAG, "<GetLoginInfo> Received unity message: null");
        ComboSDKLoginInfo loginInfo = ComboSDK.getInstance().getLoginInfo();
        String jsonResponse = gson.toJson(loginInfo);
        Log.d(TAG, "<GetLoginInfo> Send message to unity: " + jsonResponse);
        return jsonResponse;
    }

    /**
     * Logout uses the same decode-free pattern as Login, replying through _LogoutSucceed or
     * _LogoutFailed.
     */
    public static void Logout() {
        Log.d(TAG, "<Logout> Received unity message: null");
        ComboSDK.getInstance().logout(UnityPlayer.currentActivity, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Logout> Send message to unity: " + jsonResponse);
                SendJson("_LogoutSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Logout> Send message to unity: " + jsonResponse);
                SendJson("_LogoutFailed", jsonResponse);
            }
        });
    }

    /**
     * Keys are not lower-cased here, unlike the announcement, complaint and gift-code calls, so
     * the JSON must already use the field names of ComboSDKPurchaseOptions.
     */
    public static void Purchase(String jsonStr) {
        Log.d(TAG, "<Purchase> Received unity message: " + jsonStr);
        ComboSDKPurchaseOptions options = gson.fromJson(jsonStr, ComboSDKPurchaseOptions.class);
        ComboSDK.getInstance().purchase(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Purchase> Send message to unity: " + jsonResponse);
                SendJson("_PurchaseSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Purchase> Send message to unity: " + jsonResponse);
                SendJson("_PurchaseFailed", jsonResponse);
            }
        });
    }

    /**
     * PreloadAd and ShowAd decode the same AdsOptions type. They differ only in the SDK method
     * they call and in their reply names.
     */
    public static void PreloadAd(String jsonStr) {
        Log.d(TAG, "<PreloadAd> Received unity message: " + jsonStr);
        AdsOptions options = gson.fromJson(jsonStr, AdsOptions.class);
        ComboSDK.getInstance().preloadAd(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<PreloadAd> Send message to unity: " + jsonResponse);
                SendJson("_PreloadAdSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<PreloadAd> Send message to unity: " + jsonResponse);
                SendJson("_PreloadAdFailed", jsonResponse);
            }
        });
    }

    public static void ShowAd(String jsonStr) {
        Log.d(TAG, "<ShowAd> Received unity message: " + jsonStr);
        AdsOptions options = gson.fromJson(jsonStr, AdsOptions.class);
        ComboSDK.getInstance().showAd(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<ShowAd> Send message to unity: " + jsonResponse);
                SendJson("_ShowAdSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<ShowAd> Send message to unity: " + jsonResponse);
                SendJson("_ShowAdFailed", jsonResponse);
            }
        });
    }

    /**
     * The type argument picks the options subclass. jsonStr is first adapted for the legacy key,
     * then key-lower-cased, then decoded with a Gson that turns integer codes into the share
     * enums.
     */
    public static void Share(String type, String jsonStr) {
        Log.d(TAG, "<Share> Received unity message: " + jsonStr);

        // @note: 这里做兼容，将旧字段Contents改为新字段Text。
        jsonStr = getAdaptedJsonStr(jsonStr, "Text", new String[]{"Contents"});
        // Adapting must come before convertFirstCharToLowerCase because getAdaptedJsonStr matches
        // "Contents" case-sensitively. Lower-casing first would turn it into "contents", which
        // would no longer match.
        Log.d(TAG, "<Share> Share adapted json message: " + jsonStr);

        // A fresh Gson is built on each call to carry the two enum adapters. It is created without
        // disableHtmlEscaping, so its replies use Gson's default escaping rather than the shared
        // instance's.
        Gson shareGson = new GsonBuilder()
                .registerTypeAdapter(ComboSDKShareScene.class, new ComboSDKShareSceneDeserializer())
                .registerTypeAdapter(ComboSDKShareTarget.class, new ComboSDKShareTargetDeserializer())
                .create();

        // @note: 未知的分享类型按ImageShareOptions解析
        ComboSDKShareOptions options;
        // For example, type "VideoShareOptions" decodes a ComboSDKVideoShareOptions. An
        // unrecognised name such as "Foo" decodes a ComboSDKImageShareOptions and logs an error,
        // so the share still goes ahead as an image share.
        switch (type) {
            case "ImageShareOptions":
                options = shareGson.fromJson(convertFirstCharToLowerCase(jsonStr), ComboSDKImageShareOptions.class);
                break;
            case "VideoShareOptions":
                options = shareGson.fromJson(convertFirstCharToLowerCase(jsonStr), ComboSDKVideoShareOptions.class);
                break;

            case "LinkShareOptions":
                options = shareGson.fromJson(convertFirstCharToLowerCase(jsonStr), ComboSDKLinkShareOptions.class);
                break;
            default:
                options = shareGson.fromJson(convertFirstCharToLowerCase(jsonStr), ComboSDKImageShareOptions.class);
                Log.e(TAG, "<Share> Unknown share type: " + type + ", fallback to ComboSDKImageShareOptions");
                break;
        }

        // The reply is serialized with shareGson, not the shared gson, and goes out as
        // _ShareSucceed or _ShareFailed.
        ComboSDK.getInstance().share(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = shareGson.toJson(result.get());
                Log.d(TAG, "<Share> Send message to unity: " + jsonResponse);
                SendJson("_ShareSucceed", jsonResponse);
            } else {
                jsonResponse = shareGson.toJson(result.error());
                Log.d(TAG, "<Share> Send message to unity: " + jsonResponse);
                SendJson("_ShareFailed", jsonResponse);
            }
        });
    }

    /**
     * Decodes an integer share target: codes 1 to 6 map to named targets, so 3 yields WEIXIN. Any
     * other number, such as 0 or 9, yields SYSTEM.
     */
    static class ComboSDKShareTargetDeserializer implements JsonDeserializer<ComboSDKShareTarget> {
        @Override
        public ComboSDKShareTarget deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            switch (json.getAsInt()) {
                case 1:
                    return ComboSDKShareTarget.TAPTAP;
                case 2:
                    return ComboSDKShareTarget.AGORA;
                case 3:
                    return ComboSDKShareTarget.WEIXIN;
                case 4:
                    return ComboSDKShareTarget.WEIBO;
                case 5:
                    return ComboSDKShareTarget.DOUYIN;
                case 6:
                    return ComboSDKShareTarget.QQ;
                default:
                    return ComboSDKShareTarget.SYSTEM;
            }
        }
    }

    /**
     * Decodes an integer share scene: codes 1 to 7 map to named scenes, so 4 yields
     * DOUYIN_PUBLISH. Every other number, 0 included, falls back to WEIXIN_SESSION.
     */
    static class ComboSDKShareSceneDeserializer implements JsonDeserializer<ComboSDKShareScene> {
        @Override
        public ComboSDKShareScene deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            switch (json.getAsInt()) {
                case 1:
                    return ComboSDKShareScene.WEIXIN_TIMELINE;
                case 2:
                    return ComboSDKShareScene.WEIXIN_FAVORITE;
                case 3:
                    return ComboSDKShareScene.DOUYIN_EDIT;
                case 4:
                    return ComboSDKShareScene.DOUYIN_PUBLISH;
                case 5:
                    return ComboSDKShareScene.DOUYIN_CONTACTS;
                case 6:
                    return ComboSDKShareScene.QQ;
                case 7:
                    return ComboSDKShareScene.QQ_QZONE;
                default:
                    return ComboSDKShareScene.WEIXIN_SESSION;
            }
        }
    }

    /**
     * Synchronous. The SDK's target collection is encoded with the shared Gson, so enum values
     * appear under Gson's default enum naming, not as the integer codes the share deserializer
     * reads.
     */
    public static String GetAvailableShareTargets() {
        Log.d(TAG, "<GetAvailableShareTargets> Received unity message: null");
        return gson.toJson(ComboSDK.getInstance().getAvailableShareTargets());
    }

    /**
     * Integer codes 0 to 4 select a ComboSDKFeature. Any other code returns false without
     * consulting the SDK, so an unknown feature reads as unavailable.
     */
    public static boolean IsFeatureAvailable(int feature) {
        Log.d(TAG, "<IsFeatureAvailable> Received unity message: " + feature);
        ComboSDKFeature comboSDKFeature;
        switch (feature) {
            case 0:
                comboSDKFeature = ComboSDKFeature.UPDATE_GAME;
                break;
            case 1:
                comboSDKFeature = ComboSDKFeature.QUIT;
                break;
            case 2:
                comboSDKFeature = ComboSDKFeature.PRODUCT_QUANTITY;
                break;
            case 3:
                comboSDKFeature = ComboSDKFeature.PRIVETEC_ACCOUNT;
                break;
            case 4:
                comboSDKFeature = ComboSDKFeature.CONTACT_SUPPORT;
                break;
            default:
                return false;
        }
        return ComboSDK.getInstance().isFeatureAvailable(comboSDKFeature);
    }

    /**
     * Follows the same decode, call and reply pattern as Purchase, with keys used as sent and
     * replies named _UpdateGameSucceed and _UpdateGameFailed.
     */
    public static void UpdateGame(String jsonStr) {
        Log.d(TAG, "<UpdateGame> Received unity message: " + jsonStr);
        ComboSDKUpdateGameOptions options = gson.fromJson(jsonStr, ComboSDKUpdateGameOptions.class);
        ComboSDK.getInstance().updateGame(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<UpdateGame> Send message to unity: " + jsonResponse);
                SendJson("_UpdateGameSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<UpdateGame> Send message to unity: " + jsonResponse);
                SendJson("_UpdateGameFailed", jsonResponse);
            }
        });
    }

    /**
     * Takes no input and passes no activity to the SDK. The URL or the error comes back through
     * the _GetDownloadUrl replies.
     */
    public static void GetDownloadUrl() {
        Log.d(TAG, "<GetDownloadUrl> Received unity message: null");
        ComboSDK.getInstance().getDownloadUrl(result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<GetDownloadUrl> Send message to unity: " + jsonResponse);
                SendJson("_GetDownloadUrlSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<GetDownloadUrl> Send message to unity: " + jsonResponse);
                SendJson("_GetDownloadUrlFailed", jsonResponse);
            }
        });
    }

    /**
     * The quit outcome is reported asynchronously as _QuitSucceed or _QuitFailed.
     */
    public static void Quit() {
        Log.d(TAG, "<Quit> Received unity message: null");
        ComboSDK.getInstance().quit(UnityPlayer.currentActivity, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Quit> Send message to unity: " + jsonResponse);
                SendJson("_QuitSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Quit> Send message to unity: " + jsonResponse);
                SendJson("_QuitFailed", jsonResponse);
            }
        });
    }

    /**
     * Fire-and-forget: the role info goes to the SDK and Unity receives no reply either way.
     * ReportEnterGame below follows the same pattern.
     */
    public static void ReportCreateRole(String jsonStr) {
        Log.d(TAG, "<ReportCreateRole> Received unity message: " + jsonStr);
        ComboSDKRoleInfo roleInfo = gson.fromJson(jsonStr, ComboSDKRoleInfo.class);
        ComboSDK.getInstance().reportCreateRole(roleInfo);
    }

    public static void ReportEnterGame(String jsonStr) {
        Log.d(TAG, "<ReportEnterGame> Received unity message: " + jsonStr);
        ComboSDKRoleInfo roleInfo = gson.fromJson(jsonStr, ComboSDKRoleInfo.class);
        ComboSDK.getInstance().reportEnterGame(roleInfo);
    }

    /**
     * This getter and the string getters after it return SDK text directly without JSON encoding,
     * so Unity receives plain text rather than a quoted JSON string.
     */
    public static String GetVersion() {
        Log.d(TAG, "<GetVersion> Received unity message: null");
        return ComboSDK.getInstance().getVersion();
    }

    public static String GetDistro() {
        Log.d(TAG, "<GetDistro> Received unity message: null");
        return ComboSDK.getInstance().getDistro();
    }

    public static String GetDeviceId() {
        Log.d(TAG, "<GetDeviceId> Received unity message: null");
        return ComboSDK.getInstance().getDeviceId();
    }

    public static String GetVariant() {
        Log.d(TAG, "<GetVariant> Received unity message: null");
        return ComboSDK.getInstance().getVariant();
    }

    public static String GetSubvariant() {
        Log.d(TAG, "<GetSubvariant> Received unity message: null");
        return ComboSDK.getInstance().getSubvariant();
    }

    /**
     * Unlike the plain string getters above, the parameters are JSON-encoded before they are
     * returned.
     */
    public static String GetParameters() {
        Log.d(TAG, "<GetParameters> Received unity message: null");
        return gson.toJson(ComboSDK.getInstance().getParameters());
    }

    public static void OpenAppSettings() {
        Log.d(TAG, "<OpenAppSettings> Received unity message: null");
        ComboSDK.getInstance().openAppSettings(UnityPlayer.currentActivity);
    }

    /**
     * Account calls go through the static PrivetecAccount member rather than the singleton. The
     * three methods after this one send no reply to Unity.
     */
    public static String GetUserId() {
        Log.d(TAG, "<GetUserId> Received unity message: null");
        return ComboSDK.PrivetecAccount.getUserId();
    }

    public static void ManageAccount() {
        Log.d(TAG, "<ManageAccount> Received unity message: null");
        ComboSDK.PrivetecAccount.manageAccount(UnityPlayer.currentActivity);
    }

    public static void ChangePassword() {
        Log.d(TAG, "<ChangePassword> Received unity message: null");
        ComboSDK.PrivetecAccount.changePassword(UnityPlayer.currentActivity);
    }

    public static void DeleteAccount() {
        Log.d(TAG, "<DeleteAccount> Received unity message: null");
        ComboSDK.PrivetecAccount.deleteAccount(UnityPlayer.currentActivity);
    }

    /**
     * The keep-rendering flag is applied before the support screen opens. No result is sent back.
     */
    public static void ContactSupport() {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<ContactSupport> Received unity message: null");
        ComboSDK.getInstance().contactSupport(UnityPlayer.currentActivity);
    }

    /**
     * Codes 0 to 4 pick a GameUrl. Other codes return silently, after the keep-rendering flag has
     * already been applied.
     */
    public static void OpenGameUrl(int url) {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<OpenGameUrl> Received unity message: " + url);
        GameUrl gameUrl;
        switch (url) {
            case 0:
                gameUrl = GameUrl.USER_AGREEMENT;
                break;
            case 1:
                gameUrl = GameUrl.PRIVACY_POLICY;
                break;
            case 2:
                gameUrl = GameUrl.PRIVACY_CHILDREN;
                break;
            case 3:
                gameUrl = GameUrl.THIRD_PARTY;
                break;
            case 4:
                gameUrl = GameUrl.FANGCHENMI;
                break;
            default:
                return;
        }
        ComboSDK.getInstance().openGameUrl(UnityPlayer.currentActivity, gameUrl);
    }

    /**
     * attachedInfoJson must be a flat object of string values, such as {"a":"1"}. A null or empty
     * string gives a null map. The local Gson shadows the shared one and also serializes the
     * reply, so the reply keeps Gson's default HTML escaping.
     */
    public static void OpenShortLink(String inputUrl, String attachedInfoJson) {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<OpenShortLink> Received unity message: null");
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> gameData = gson.fromJson(attachedInfoJson, type);
        // Replies go out as _OpenShortLinkSucceed or _OpenShortLinkFailed, encoded with the local
        // Gson.
        ComboSDK.getInstance().openShortLink(UnityPlayer.currentActivity, inputUrl, gameData, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<OpenShortLink> Send message to unity: " + jsonResponse);
                SendJson("_OpenShortLinkSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<OpenShortLink> Send message to unity: " + jsonResponse);
                SendJson("_OpenShortLinkFailed", jsonResponse);
            }
        });
    }

    /**
     * From here on, option JSON passes through convertFirstCharToLowerCase, so a key such as "Foo"
     * fills a camelCase field named "foo".
     */
    public static void CheckAnnouncements(String jsonStr) {
        Log.d(TAG, "<CheckAnnouncements> Received unity message: " + jsonStr);
        CheckAnnouncementsOptions options = gson.fromJson(convertFirstCharToLowerCase(jsonStr), CheckAnnouncementsOptions.class);

        ComboSDK.getInstance().checkAnnouncements(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<CheckAnnouncements> Send message to unity: " + jsonResponse);
                SendJson("_CheckAnnouncementsSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<CheckAnnouncements> Send message to unity: " + jsonResponse);
                SendJson("_CheckAnnouncementsFailed", jsonResponse);
            }
        });
    }

    /**
     * Uses the same key lower-casing as CheckAnnouncements, and also pushes the keep-rendering
     * flag before the announcements screen opens.
     */
    public static void OpenAnnouncements(String jsonStr) {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<OpenAnnouncements> Received unity message: " + jsonStr);
        OpenAnnouncementsOptions options = gson.fromJson(convertFirstCharToLowerCase(jsonStr), OpenAnnouncementsOptions.class);
        ComboSDK.getInstance().openAnnouncements(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<OpenAnnouncements> Send message to unity: " + jsonResponse);
                SendJson("_OpenAnnouncementsSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<OpenAnnouncements> Send message to unity: " + jsonResponse);
                SendJson("_OpenAnnouncementsFailed", jsonResponse);
            }
        });
    }

    /**
     * Pushes the keep-rendering flag, lower-cases the keys, then replies through _ComplainSucceed
     * or _ComplainFailed.
     */
    public static void Complain(String jsonStr) {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<Complain> Received unity message: " + jsonStr);
        ComplainOptions options = gson.fromJson(convertFirstCharToLowerCase(jsonStr), ComplainOptions.class);
        ComboSDK.getInstance().complain(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<Complain> Send message to unity: " + jsonResponse);
                SendJson("_ComplainSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<Complain> Send message to unity: " + jsonResponse);
                SendJson("_ComplainFailed", jsonResponse);
            }
        });
    }

    /**
     * No callback is passed, so the outcome of the pseudo purchase is never reported to Unity.
     */
    public static void PromoPseudoPurchase(String jsonStr) {
        Log.d(TAG, "<PromoPseudoPurchase> Received unity message: null");
        PromoPseudoPurchaseOptions options = gson.fromJson(convertFirstCharToLowerCase(jsonStr), PromoPseudoPurchaseOptions.class);
        ComboSDK.getInstance().promoPseudoPurchase(UnityPlayer.currentActivity, options);
    }

    /**
     * The SDK's boolean goes straight back to the caller.
     */
    public static boolean ResetGuest() {
        Log.d(TAG, "<ResetGuest> Received unity message: null");
        return ComboSDK.getInstance().resetGuest(UnityPlayer.currentActivity);
    }

    /**
     * The preference is returned JSON-encoded. SetLanguagePreference takes an integer code
     * instead.
     */
    public static String GetLanguagePreference() {
        Log.d(TAG, "<GetLanguagePreference> Received unity message: null");
        return gson.toJson(ComboSDK.getInstance().getLanguagePreference(UnityPlayer.currentActivity));
    }

    /**
     * Codes map as follows: 0 is FollowSystem, 1 is ChineseSimplified and 2 is English. Any other
     * code returns without changing the preference.
     */
    public static void SetLanguagePreference(int code) {
        Log.d(TAG, "<SetLanguagePreference> Received unity message: " + code);
        LanguagePreference languagePreference;
        switch (code) {
            case 0:
                languagePreference = LanguagePreference.FollowSystem;
                break;
            case 1:
                languagePreference = LanguagePreference.ChineseSimplified;
                break;
            case 2:
                languagePreference = LanguagePreference.English;
                break;
            default:
                return;
        }
        ComboSDK.getInstance().setLanguagePreference(UnityPlayer.currentActivity, languagePreference);
    }

    public static String GetLanguageCode() {
        Log.d(TAG, "<GetLanguageCode> Received unity message: null");
        return gson.toJson(ComboSDK.getInstance().getLanguageCode(UnityPlayer.currentActivity));
    }

    /**
     * Pushes the keep-rendering flag, lower-cases the keys, then replies through
     * _RedeemGiftCodeSucceed or _RedeemGiftCodeFailed.
     */
    public static void RedeemGiftCode(String jsonStr) {
        SetKeepRenderingOnPause();
        Log.d(TAG, "<RedeemGiftCode> Received unity message: " + jsonStr);
        RedeemGiftCodeOptions options = gson.fromJson(convertFirstCharToLowerCase(jsonStr), RedeemGiftCodeOptions.class);
        ComboSDK.getInstance().redeemGiftCode(UnityPlayer.currentActivity, options, result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.d(TAG, "<RedeemGiftCode> Send message to unity: " + jsonResponse);
                SendJson("_RedeemGiftCodeSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.d(TAG, "<RedeemGiftCode> Send message to unity: " + jsonResponse);
                SendJson("_RedeemGiftCodeFailed", jsonResponse);
            }
        });
    }

    /**
     * Called from each successful setup. The callback stays with the SDK and can fire at any later
     * time, posting _KickOutSucceed or _KickOutFailed without any request from Unity.
     */
    private static void RegisterKickOut() {
        ComboSDK.getInstance().registerKickOut(result -> {
            String jsonResponse;
            if (result.isSuccess()) {
                jsonResponse = gson.toJson(result.get());
                Log.i(TAG, "<OnKickOut> Send message to unity: " + jsonResponse);
                SendJson("_KickOutSucceed", jsonResponse);
            } else {
                jsonResponse = gson.toJson(result.error());
                Log.i(TAG, "<OnKickOut> Send message to unity: " + jsonResponse);
                SendJson("_KickOutFailed", jsonResponse);
            }
        });
    }

    /**
     * Every reply goes to the Unity GameObject named ComboSDKAndroidBridge, and method names the
     * receiving function. Renaming a reply string here requires the same rename on the Unity side.
     */
    private static void SendJson(String method, String jsonStr) {
        UnityPlayer.UnitySendMessage("ComboSDKAndroidBridge", method, jsonStr);
    }

    // {"ParamA":"ValueA"} -> {"paramA":"ValueA"}
    // 将紧跟在双引号之后的大写字母转为小写。
    // Only in keys, whose closing quote a colon follows; values keep their case.
    public static String convertFirstCharToLowerCase(String jsonString) {
        // Output has the same length as the input because each character is copied or replaced one
        // for one.
        StringBuilder result = new StringBuilder(jsonString.length());
        boolean nextIsFirstChar = false;

        for (int i = 0; i < jsonString.length(); i++) {
            char ch = jsonString.charAt(i);
            // Trace for {"ParamA":"ValueA"}: at 'P' the flag is set by the preceding quote,
            // indexOf finds the quote closing ParamA, and the rest, :"ValueA"}, starts with a
            // colon, so 'p' is written. At 'V' the text after its closing quote is }, so 'V'
            // stays.
            if (nextIsFirstChar && Character.isUpperCase(ch)
                    && jsonString.substring(jsonString.indexOf('"', i) + 1).trim().startsWith(":")) {
                result.append(Character.toLowerCase(ch));
            } else {
                result.append(ch);
                // Only a quote re-arms the flag, so just the first letter after it can change:
                // the key "ABc" becomes "aBc".
                nextIsFirstChar = ch == '"';
                continue;
            }
            // Reached only after a letter has been lowered. Clearing the flag here leaves the
            // following characters unchanged.
            nextIsFirstChar = false;
        }
        return result.toString();
    }

    /**
     * 将JSON字符串中第一个值非空的旧字段移到新字段名下。
     *
     * @param jsonStr           JSON字符串。
     * @param newKey            新字段名。
     * @param legacyKeys        旧字段名数组。按优先级顺序给定多个。
     * @return 处理后的新JSON字符串。若出错则返回原字符串。
     */
    public static String getAdaptedJsonStr(String jsonStr, String newKey, String[] legacyKeys) {
        try {
            Gson gson = new Gson();
            // Input that is not a JSON object makes getAsJsonObject throw IllegalStateException.
            // For example, "" parses to JsonNull, so the catch returns the input unchanged.
            JsonObject jsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();

            // Legacy keys are tried in array order, and the loop stops at the first one with a
            // non-null, non-empty value. A legacy key holding "" is skipped and left in place. add
            // replaces any value already under newKey.
            for (String legacyKey : legacyKeys) {
                if (jsonObject.has(legacyKey) && !jsonObject.get(legacyKey).isJsonNull() && !jsonObject.get(legacyKey).getAsString().isEmpty()) {
                    jsonObject.add(newKey, jsonObject.get(legacyKey)); // 将旧字段的值赋给新字段
                    jsonObject.remove(legacyKey); // 删除旧字段
                    break;
                }
            }
            // The object is re-serialized even when no key moved, so whitespace can differ from
            // the input. A moved key goes to the end: {"Contents":"hi","A":1} becomes
            // {"A":1,"Text":"hi"}.
            return gson.toJson(jsonObject);
        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e(TAG, "Failed to adapt JSON string: " + e.getMessage());
            return jsonStr; // 返回原始JSON以防解析失败
        }
    }


    /**
     * Unity calls this to opt in. The flag reaches the activity only on the next
     * SetKeepRenderingOnPause call, which happens before login, support, URL, short-link,
     * announcement, complaint and gift-code screens.
     */
    public static void KeepRenderingOnPause() {
        Log.i(TAG, "KeepRenderingOnPause");
        isKeepRenderingOnPause = true;
    }

    /**
     * Copies the flag onto the current activity. If the activity is null or is not a
     * ComboSDKMainActivity, the exception is logged and the activity is left unchanged.
     */
    private static void SetKeepRenderingOnPause() {
        try {
            Log.i(TAG, "SetKeepRenderingOnPause: " + isKeepRenderingOnPause);
            ((ComboSDKMainActivity) UnityPlayer.currentActivity).isKeepRenderingOnPause = isKeepRenderingOnPause;
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, "SetKeepRenderingOnPause: " + e);
        }
    }
}
