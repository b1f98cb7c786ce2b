// Stand-in for the auth page settings of the RichAuth carrier one-tap login SDK (com.rich.oauth),
// which no registry serves. The stand-in's auth page (RichAuth.login) reads them.
package com.rich.oauth.core;

public final class UIConfigBuild {
    android.view.View authContentView;
    int numberColor = 0xFF333333;
    int numberOffsetX;
    int numberOffsetY;
    int loginBtnBg;
    String loginBtnText = "One-tap login";
    int loginBtnOffsetY;
    int loginBtnTextSize = 14;
    boolean loginBtnTextBold;
    int loginBtnWidth = 280;
    int loginBtnHeight = 44;
    int loginBtnTextColor = 0xFFFFFFFF;
    boolean protocolSelected;
    String unCheckWay = "shake";
    String privacyContentText;
    boolean privacyBookSymbol;
    int privacyOffsetYBottom;
    int privacyTextSize = 10;
    boolean gravityCenter;
    int checkBoxLocation;
    int checkBoxImageWidth;
    int checkBoxImageHeight;
    int privacyNavBgColor;
    int privacyNavTextColor;
    int privacyNavTextSize;
    int privacyNavTitleLayout;
    int privacyTheme;
    boolean windowMode;
    int windowWidth = 340;
    int windowHeight = 250;
    int windowBottom;
    boolean backButton;
    int numberSize = 19;
    boolean numberBold;
    String protocolName;
    String protocolUrl;
    String secondProtocolName;
    String secondProtocolUrl;
    int privacyColor = 0xFF3370FF;
    int privacyTextColor = 0xFF666666;
    String authPageActIn;
    String authPageActInOut;
    String authPageActOut;
    String authPageActOutIn;

    private UIConfigBuild() {
    }

    public static final class Builder {
        private final UIConfigBuild config = new UIConfigBuild();

        public Builder setAuthContentView(android.view.View value) {
            config.authContentView = value;
            return this;
        }

        public Builder setNumberColor(int value) {
            config.numberColor = value;
            return this;
        }

        public Builder setNumberOffsetX(int value) {
            config.numberOffsetX = value;
            return this;
        }

        public Builder setNumberOffsetY(int value) {
            config.numberOffsetY = value;
            return this;
        }

        public Builder setLoginBtnBg(int value) {
            config.loginBtnBg = value;
            return this;
        }

        public Builder setLoginBtnText(String value) {
            config.loginBtnText = value;
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            config.loginBtnOffsetY = value;
            return this;
        }

        public Builder setLoginBtnTextSize(int value) {
            config.loginBtnTextSize = value;
            return this;
        }

        public Builder setLoginBtnTextBold(boolean value) {
            config.loginBtnTextBold = value;
            return this;
        }

        public Builder setLoginBtnWidth(int value) {
            config.loginBtnWidth = value;
            return this;
        }

        public Builder setLoginBtnHight(int value) {
            config.loginBtnHeight = value;
            return this;
        }

        public Builder setLoginBtnTextColor(int value) {
            config.loginBtnTextColor = value;
            return this;
        }

        public Builder setProtocolSelected(boolean value) {
            config.protocolSelected = value;
            return this;
        }

        public Builder setUnCheckWay(String value) {
            config.unCheckWay = value;
            return this;
        }

        public Builder setPrivacyContentText(String value) {
            config.privacyContentText = value;
            return this;
        }

        public Builder setPrivacyBookSymbol(boolean value) {
            config.privacyBookSymbol = value;
            return this;
        }

        public Builder setPrivacyOffsetY_B(int value) {
            config.privacyOffsetYBottom = value;
            return this;
        }

        public Builder setPrivacyTextSize(int value) {
            config.privacyTextSize = value;
            return this;
        }

        public Builder setIsGravityCenter(boolean value) {
            config.gravityCenter = value;
            return this;
        }

        public Builder setCheckBoxLocation(int value) {
            config.checkBoxLocation = value;
            return this;
        }

        public Builder setCheckBoxImageWidth(int value) {
            config.checkBoxImageWidth = value;
            return this;
        }

        public Builder setCheckBoxImageheight(int value) {
            config.checkBoxImageHeight = value;
            return this;
        }

        public Builder setPrivacyNavBgColor(int value) {
            config.privacyNavBgColor = value;
            return this;
        }

        public Builder setPrivacyNavTextColor(int value) {
            config.privacyNavTextColor = value;
            return this;
        }

        public Builder setPrivacyNavTextSize(int value) {
            config.privacyNavTextSize = value;
            return this;
        }

        public Builder setPrivacyNavReturnBackClauseLayoutResID(int value) {
            config.privacyNavTitleLayout = value;
            return this;
        }

        public Builder setPrivacyTheme(int value) {
            config.privacyTheme = value;
            return this;
        }

        public Builder setAuthPageWindowMode(boolean value) {
            config.windowMode = value;
            return this;
        }

        public Builder setAuthPageWindowWith(int value) {
            config.windowWidth = value;
            return this;
        }

        public Builder setAuthPageWindowHight(int value) {
            config.windowHeight = value;
            return this;
        }

        public Builder setAuthPageWindowBottom(int value) {
            config.windowBottom = value;
            return this;
        }

        public Builder setBackButton(boolean value) {
            config.backButton = value;
            return this;
        }

        public Builder setNumberSize(int size, boolean bold) {
            config.numberSize = size;
            config.numberBold = bold;
            return this;
        }

        public Builder setProtocol(String name, String url) {
            config.protocolName = name;
            config.protocolUrl = url;
            return this;
        }

        public Builder setSecondProtocol(String name, String url) {
            config.secondProtocolName = name;
            config.secondProtocolUrl = url;
            return this;
        }

        public Builder setPrivacyColor(int linkColor, int textColor) {
            config.privacyColor = linkColor;
            config.privacyTextColor = textColor;
            return this;
        }

        /** Anim resources, by name, of the auth page's entry. */
        public Builder setAuthPageActIn(String enter, String exit) {
            config.authPageActIn = enter;
            config.authPageActInOut = exit;
            return this;
        }

        /** Anim resources, by name, of the auth page's exit. */
        public Builder setAuthPageActOut(String enter, String exit) {
            config.authPageActOut = enter;
            config.authPageActOutIn = exit;
            return this;
        }

        public UIConfigBuild build() {
            return config;
        }
    }
}
