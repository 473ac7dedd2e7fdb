package com.privaro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int ButtonRefresh=0x7f050001;
        public static final int ButtonStart=0x7f050005;
        public static final int ButtonStop=0x7f050006;
        public static final int Status=0x7f050000;
        public static final int editText1=0x7f050004;
        public static final int textView1=0x7f050003;
        public static final int webview=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int one=0x7f030001;
        public static final int three=0x7f030002;
        public static final int two=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int name=0x7f040001;
        public static final int refresh=0x7f040004;
        public static final int start=0x7f040002;
        public static final int stop=0x7f040003;
        public static final int text_activity1=0x7f040005;
        public static final int text_activity2=0x7f040006;
        public static final int text_activity3=0x7f040007;
        public static final int text_activity4=0x7f040008;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
