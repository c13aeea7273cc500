package com.tencent.game.event;

public final class R {
    public static final class attr {
    }
    public static final class color {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class id {
        public static final int dialog_exit_no_ask=0x7f070009;
        public static final int Layout=0x7f070026;
        public static final int GameView=0x7f070027;
    }
    public static final class raw {
        public static final int loop=0x7f040000;
    }
    public static final class layout {
        public static final int dialog_exit=0x7f030001;
        public static final int main=0x7f030009;
    }
    public static final class string {
        public static final int dialog_exit_game_positive=0x7f050027;
        public static final int dialog_exit_game_negative=0x7f050028;
        public static final int dialog_exit_game_title=0x7f050029;
    }
    public static final class style {
    }
}
