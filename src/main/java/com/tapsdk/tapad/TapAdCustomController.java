package com.tapsdk.tapad;

/**
 * What the app decides about the data that the SDK may use. Apps subclass it to change a choice.
 */
public class TapAdCustomController {

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }

    public CustomUser provideCustomUser() {
        return null;
    }
}
