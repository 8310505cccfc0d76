package com.tencent.grobot;

/**
 * The game's login parameters. msdkVer 3 takes the MSDK V3 fields (appid to timestamp); any other
 * takes the V5 ones (appid, openid and the msdk fields).
 */
public class GameParameters {
    public int msdkVer;
    public String appid;
    public String openid;
    public String accessToken;
    public int loginType;
    public String enc;
    public String sig;
    public long timestamp;
    public int msdkGameId;
    public int msdkChannelId;
    public String msdkToken;
    public String msdkSigKey;
}
