/*
 * Holds a login ticket of string, int and long fields as a Tars struct, written under tags 0 to 8
 * in field order and read back from the same tags. The string fields go out only when non-null,
 * while the numeric ones are always written.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * MSDK V5 (iTOP) login ticket, signed with the game's sig key. Each field has its own tag.
 */
public class ITopTicket extends JceStruct {
    public String appId;
    public String itopGamId;
    public int channelId;
    public long timestamp;
    public String sig;
    public String openId;
    public String token;
    public int source;
    public int os;

    public void writeTo(TarsOutputStream os) {
        if (this.appId != null) {
            os.write(this.appId, 0);
        }
        if (this.itopGamId != null) {
            os.write(this.itopGamId, 1);
        }
        // Numeric fields are written even when zero, so tags 2, 3, 7 and 8 are always in the
        // output.
        os.write(this.channelId, 2);
        os.write(this.timestamp, 3);
        if (this.sig != null) {
            os.write(this.sig, 4);
        }
        if (this.openId != null) {
            os.write(this.openId, 5);
        }
        if (this.token != null) {
            os.write(this.token, 6);
        }
        os.write(this.source, 7);
        os.write(this.os, 8);
    }

    public void readFrom(TarsInputStream is) {
        this.appId = is.readString(0, false);
        this.itopGamId = is.readString(1, false);
        // The current field value is passed as the default and the false flag marks the tag as not
        // required, so an absent tag leaves the field as it was instead of failing the read.
        this.channelId = is.read(this.channelId, 2, false);
        this.timestamp = is.read(this.timestamp, 3, false);
        this.sig = is.readString(4, false);
        this.openId = is.readString(5, false);
        this.token = is.readString(6, false);
        this.source = is.read(this.source, 7, false);
        this.os = is.read(this.os, 8, false);
    }
}
