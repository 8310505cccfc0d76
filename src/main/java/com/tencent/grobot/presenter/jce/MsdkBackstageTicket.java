/*
 * Holds a login ticket of five strings, an int and a long as a Tars struct under tags 0 to 6 in
 * field order; writeTo and readFrom must agree on every tag.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * MSDK V3 login ticket. Each field has its own tag.
 */
public class MsdkBackstageTicket extends JceStruct {
    public String appid;
    public String openid;
    public String accesstoken;
    public int logintype;
    public String enc;
    public String sig;
    public long timestamp;

    public void writeTo(TarsOutputStream os) {
        if (this.appid != null) {
            os.write(this.appid, 0);
        }
        if (this.openid != null) {
            os.write(this.openid, 1);
        }
        if (this.accesstoken != null) {
            os.write(this.accesstoken, 2);
        }
        // logintype and timestamp are always written, zero included; the strings go out only when
        // non-null.
        os.write(this.logintype, 3);
        if (this.enc != null) {
            os.write(this.enc, 4);
        }
        if (this.sig != null) {
            os.write(this.sig, 5);
        }
        os.write(this.timestamp, 6);
    }

    public void readFrom(TarsInputStream is) {
        this.appid = is.readString(0, false);
        this.openid = is.readString(1, false);
        this.accesstoken = is.readString(2, false);
        // Passing the current value as the default, with the tag not required, means an absent tag
        // keeps logintype unchanged instead of failing.
        this.logintype = is.read(this.logintype, 3, false);
        this.enc = is.readString(4, false);
        this.sig = is.readString(5, false);
        this.timestamp = is.read(this.timestamp, 6, false);
    }
}
