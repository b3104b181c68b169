package com.galsaren.popupdialog;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorBlack = 0x7f060042;
        public static int colorBlue = 0x7f060043;
        public static int colorDarkGrey = 0x7f060044;
        public static int colorGreen = 0x7f060045;
        public static int colorGrey = 0x7f060046;
        public static int colorLightGrey = 0x7f060047;
        public static int colorOrange = 0x7f060049;
        public static int colorRed = 0x7f06004c;
        public static int colorTransparentGreen = 0x7f060052;
        public static int colorWhite = 0x7f060053;
        public static int colorYellow = 0x7f060055;
        public static int static_black = 0x7f060290;
        public static int static_grey = 0x7f060291;
        public static int static_main = 0x7f060292;
        public static int static_transparent = 0x7f060293;
        public static int static_white = 0x7f060294;

        private color() {
        }
    }

    public static final class dimen {
        public static int dp_5 = 0x7f0700a2;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_blue_10 = 0x7f080080;
        public static int bg_dark_grey_10 = 0x7f080082;
        public static int bg_light_grey_10 = 0x7f080083;
        public static int bg_red_10 = 0x7f080084;
        public static int bg_white_10 = 0x7f080086;
        public static int bg_yellow_10 = 0x7f080087;
        public static int ripple_bg_blue_10 = 0x7f0801c6;
        public static int ripple_bg_dark_grey_10 = 0x7f0801c7;
        public static int ripple_bg_light_grey_10 = 0x7f0801c8;
        public static int ripple_bg_red_10 = 0x7f0801c9;
        public static int ripple_bg_white_10 = 0x7f0801ca;
        public static int ripple_bg_yellow_10 = 0x7f0801cb;

        private drawable() {
        }
    }

    public static final class font {
        public static int bold = 0x7f090000;
        public static int medium = 0x7f090001;
        public static int regular = 0x7f090003;

        private font() {
        }
    }

    public static final class id {
        public static int btn_dismiss = 0x7f0a00c0;
        public static int btn_negative = 0x7f0a00c1;
        public static int btn_positive = 0x7f0a00c2;
        public static int iv_icon = 0x7f0a01a0;
        public static int layout_root = 0x7f0a01a6;
        public static int lottie_animation_view = 0x7f0a01c2;
        public static int lottie_icon = 0x7f0a01c3;
        public static int mask = 0x7f0a01ee;
        public static int progress_bar = 0x7f0a0283;
        public static int root_layout = 0x7f0a02a6;
        public static int tv_description = 0x7f0a0363;
        public static int tv_heading = 0x7f0a0364;
        public static int v_divider = 0x7f0a036b;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_alert = 0x7f0d004e;
        public static int dialog_ios = 0x7f0d0052;
        public static int dialog_lottie = 0x7f0d0053;
        public static int dialog_progress = 0x7f0d0054;
        public static int dialog_standard = 0x7f0d0055;
        public static int dialog_status = 0x7f0d0056;

        private layout() {
        }
    }

    public static final class raw {
        public static int failed = 0x7f120000;
        public static int success = 0x7f120005;
        public static int warning = 0x7f120006;

        private raw() {
        }
    }

    public static final class string {
        public static int dismiss = 0x7f130090;
        public static int negative = 0x7f13014b;
        public static int positive = 0x7f130170;

        private string() {
        }
    }
}
