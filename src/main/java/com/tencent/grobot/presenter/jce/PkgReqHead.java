/*
 * Request package head as a Tars struct under tags 0 to 3 in field order; seq and compressType are
 * always written, the dictionary version and checksum only when non-null.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * Head of the request package: sequence, dictionary version, checksum and compression type. Each
 * field has its own tag.
 */
public class PkgReqHead extends JceStruct {
    public int seq;
    public String dictVersion;
    public byte[] checkSum;
    public byte compressType;

    public void writeTo(TarsOutputStream os) {
        os.write(this.seq, 0);
        if (this.dictVersion != null) {
            os.write(this.dictVersion, 1);
        }
        if (this.checkSum != null) {
            os.write(this.checkSum, 2);
        }
        // compressType is a byte and goes out even when zero.
        os.write(this.compressType, 3);
    }

    public void readFrom(TarsInputStream is) {
        this.seq = is.read(this.seq, 0, false);
        this.dictVersion = is.readString(1, false);
        // The byte-array read gets null as its default, so an absent checksum stays null.
        this.checkSum = is.read((byte[]) null, 2, false);
        this.compressType = is.read(this.compressType, 3, false);
    }
}
