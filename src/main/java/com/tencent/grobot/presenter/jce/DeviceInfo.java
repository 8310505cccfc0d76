/*
 * Carries three optional device strings as a Tars struct: writeTo puts brand, model and osVersion
 * under tags 0, 1 and 2, and readFrom takes them back from the same tags, so both methods must
 * keep the same tag numbers.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * The device's brand, model and Android version. Each field has its own tag.
 */
public class DeviceInfo extends JceStruct {
    public String brand;
    public String model;
    public String osVersion;

    /**
     * A null field writes nothing, so a reader finds that tag absent.
     */
    public void writeTo(TarsOutputStream os) {
        if (this.brand != null) {
            os.write(this.brand, 0);
        }
        if (this.model != null) {
            os.write(this.model, 1);
        }
        if (this.osVersion != null) {
            os.write(this.osVersion, 2);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.brand = is.readString(0, false);
        this.model = is.readString(1, false);
        this.osVersion = is.readString(2, false);
    }
}
