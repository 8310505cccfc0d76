// Stand-in for the JCE (TAF) runtime's JceStruct, which no registry serves: structs extend it and
// tars-core's TarsOutputStream and TarsInputStream do the serialization.
package com.qq.taf.jce;

import com.qq.tars.protocol.tars.TarsStructBase;

public abstract class JceStruct extends TarsStructBase {
}
