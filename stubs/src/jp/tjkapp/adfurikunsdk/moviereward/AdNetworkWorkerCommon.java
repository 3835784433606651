// Stand-in for what the Adfurikun ad SDK's worker base classes share, which no registry serves.
// It is Java because the bundled workers override isCheckParams with a non-null Bundle in one
// file and a nullable one in others, and read getAdNetworkKey() as the property adNetworkKey,
// which only a Java declaration allows.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

public abstract class AdNetworkWorkerCommon {
    public String mAppId;
    public Bundle mOptions;
    public GetInfo mGetInfo;
    public boolean mIsInterstitial;
    public boolean mIsTestMode;
    public boolean mIsLoading;
    public boolean mIsPlaying;
    public String mSdkVersion = "";

    /** What the SDK's mediator does for each ad network that its settings name. */
    public void init(String appId, Bundle options, boolean interstitial) {
        mAppId = appId;
        mOptions = options;
        mIsInterstitial = interstitial;
        initWorker();
    }

    public abstract String getAdNetworkKey();

    public abstract String getAdNetworkName();

    public abstract void initWorker();

    public abstract boolean isCheckParams(Bundle params);

    public abstract boolean isPrepared();

    public abstract boolean isProvideTestMode();

    public boolean isInterstitial() {
        return mIsInterstitial;
    }

    public String getAdNetworkVersion() {
        return mSdkVersion;
    }

    public String logPrefix() {
        return getAdNetworkName() + "(" + getAdNetworkKey() + ")";
    }

    protected void note(String event) {
        LogUtil.INSTANCE.debug("adfurikun", logPrefix() + ": " + event);
    }

    public void preload() {
        mIsLoading = true;
        note("preload");
    }

    public void play() {
        note("play");
    }

    public void destroy() {
        mIsLoading = false;
        mIsPlaying = false;
        note("destroy");
    }
}
