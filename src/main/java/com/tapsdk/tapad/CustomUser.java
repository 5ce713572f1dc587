package com.tapsdk.tapad;

/**
 * What the app tells of its user. -1 means unset.
 */
public class CustomUser {

    public int realAge = -1;
    public int realSex = -1;
    public int avatarSex = -1;
    public int avatarLevel = -1;
    public int newUserStatus = -1;
    public int payedUserStatus = -1;
    public int beginMissionFinished = -1;
    public int avatarPayedToolCnt = -1;
}
