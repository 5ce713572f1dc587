package com.tapsdk.tapad;

public class TapAdConfig {

    public long mMediaId;
    // Cached material is encrypted with the part from index 32 onward.
    public String mMediaKey = "";
    public String mMediaVersion = "";
    public String mTapClientId = "";
    public String gameChannel = "";
    public String aggregationChannel = "";
    public TapAdCustomController mCustomController = new TapAdCustomController();
}
