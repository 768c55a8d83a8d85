package cn.welbevo.game2048;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_result_grid = 2131165215;
        public static int ic_result_trophy = 2131165216;
        public static int ic_statistics = 2131165217;
        public static int icon = 2131165218;

        private drawable() {}
    }
}
