// Stand-in for the callback of the RichAuth carrier one-tap login SDK (com.rich.oauth), which no
// registry serves.
package com.rich.oauth.callback;

public interface InitCallback {
    void onInitSuccess();
    void onInitFailure(String errorMsg);
}
