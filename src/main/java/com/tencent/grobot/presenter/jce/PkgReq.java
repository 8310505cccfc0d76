package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * The request package on the wire: head and gzipped PkgReqBody. Each field has its own tag.
 */
public class PkgReq extends JceStruct {
    public PkgReqHead pkgReqHead;
    public byte[] reqEncData;

    public void writeTo(TarsOutputStream os) {
        if (this.pkgReqHead != null) {
            os.write(this.pkgReqHead, 0);
        }
        if (this.reqEncData != null) {
            os.write(this.reqEncData, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.pkgReqHead = (PkgReqHead) is.read(new PkgReqHead(), 0, false);
        this.reqEncData = is.read((byte[]) null, 1, false);
    }
}
