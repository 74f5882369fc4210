package cn.gallerel.apps.mobilesitewrapper;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int defAddress=0x7f060000;
        public static final int defAddressValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int colors=0x7f090000;
    }
    public static final class dimen {
        public static final int dimen_2dp=0x7f070000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int progress=0x7f0a0000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int blip=0x7f050000;
        public static final int mobile=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int dialog_app_close_button_cancel=0x7f080004;
        public static final int dialog_app_close_button_ok=0x7f080003;
        public static final int dialog_app_close_description=0x7f080002;
        public static final int dialog_app_close_title=0x7f080001;
        public static final int dialog_error_button_ok=0x7f080007;
        public static final int dialog_error_description=0x7f080006;
        public static final int dialog_error_title=0x7f080005;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
