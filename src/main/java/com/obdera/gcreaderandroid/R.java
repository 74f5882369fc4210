package com.obdera.gcreaderandroid;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class raw {
        public static final int blip=0x7f050000;
        public static final int mobile=0x7f050001;
    }
}
