package cn.welbevo.apkupdate;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int apk_update_later = 0x7f0c0001;
        public static int apk_update_message = 0x7f0c0002;
        public static int apk_update_open = 0x7f0c0003;
        public static int apk_update_title = 0x7f0c0004;
    }
}
