package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * Login ticket: its kind and the serialized MSDK ticket. Each field has its own tag.
 */
public class Ticket extends JceStruct {
    public int loginType;
    public byte[] ticket;

    public void writeTo(TarsOutputStream os) {
        os.write(this.loginType, 0);
        if (this.ticket != null) {
            os.write(this.ticket, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.loginType = is.read(this.loginType, 0, false);
        this.ticket = is.read((byte[]) null, 1, false);
    }
}
