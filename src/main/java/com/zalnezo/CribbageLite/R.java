package com.zalnezo.CribbageLite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_dialog_alert=0x7f020000;
        public static final int ic_dialog_info=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class id {
        public static final int buttonBack=0x7f050001;
        public static final int buttonClose=0x7f050002;
        public static final int myWebViewLayout=0x7f050003;
        public static final int navBar=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int webview=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
