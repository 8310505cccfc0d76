/*
 * Request head as a Tars struct under tags 0 to 5 in field order; seq and encodingType are always
 * written, while the ticket, device info, GUID and version go out only when non-null.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * Request head: sequence, login ticket, GUID and version; the device info goes with InitReq only.
 * Each field has its own tag.
 */
public class ReqHead extends JceStruct {
    public int seq;
    public Ticket ticket;
    public byte encodingType;
    public DeviceInfo deviceInfo;
    public String guid;
    public String version;

    public void writeTo(TarsOutputStream os) {
        os.write(this.seq, 0);
        if (this.ticket != null) {
            os.write(this.ticket, 1);
        }
        // encodingType is written even when zero, so tag 2 is always present.
        os.write(this.encodingType, 2);
        if (this.deviceInfo != null) {
            os.write(this.deviceInfo, 3);
        }
        if (this.guid != null) {
            os.write(this.guid, 4);
        }
        if (this.version != null) {
            os.write(this.version, 5);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.seq = is.read(this.seq, 0, false);
        // A fresh Ticket instance is handed to each read, so decoded tickets are never shared
        // between heads.
        this.ticket = (Ticket) is.read(new Ticket(), 1, false);
        this.encodingType = is.read(this.encodingType, 2, false);
        // DeviceInfo is decoded the same way, into its own new instance.
        this.deviceInfo = (DeviceInfo) is.read(new DeviceInfo(), 3, false);
        this.guid = is.readString(4, false);
        this.version = is.readString(5, false);
    }
}
