package com.wellebex.jsnative;

/**
 *
 * app资源项在此文件添加定义, 前缀hljs + module缩写(根据项目缩写)
 */
public final class R {
    private R() {
    }

    public static final class anim {
        /* hljs + slide_in_xxx/slide_out_xxx */
        public static final int hljsn_slide_in_bottom = 2130772015;
        public static final int hljsn_slide_in_left = 2130772016;
        public static final int hljsn_slide_in_right = 2130772017;
        public static final int hljsn_slide_in_top = 2130772018;
        public static final int hljsn_slide_out_bottom = 2130772019;
        public static final int hljsn_slide_out_left = 2130772020;
        public static final int hljsn_slide_out_null = 2130772021;
        public static final int hljsn_slide_out_right = 2130772022;
        public static final int hljsn_slide_out_top = 2130772023;
        public static final int hljsn_tip = 2130772024;


        private anim() {
        }
    }

    public static final class attr {
        public static final int hljsn_matProg_barColor = 2130837693;
        public static final int hljsn_matProg_barSpinCycleTime = 2130837694;
        public static final int hljsn_matProg_barWidth = 2130837695;
        public static final int hljsn_matProg_circleRadius = 2130837696;
        public static final int hljsn_matProg_fillRadius = 2130837697;
        public static final int hljsn_matProg_linearProgress = 2130837698;
        public static final int hljsn_matProg_progressIndeterminate = 2130837699;
        public static final int hljsn_matProg_rimColor = 2130837700;
        public static final int hljsn_matProg_rimWidth = 2130837701;
        public static final int hljsn_matProg_spinSpeed = 2130837702;

        private attr() {
        }
    }

    public static final class bool {

        public static final int weex_is_right_to_left = 2130903044;

        private bool() {
        }
    }

    public static final class color {

        public static final int bg = 2130968607;
        public static final int hljsn_colorPlayerBlackTrans = 2130968668;
        public static final int hljsn_colorPlayerProgress = 2130968669;
        public static final int hljsn_colorPlayerProgressBg = 2130968670;
        public static final int hljsn_colorPlayerProgressSecond = 2130968671;
        public static final int hljsn_colorPlayerWhite = 2130968672;
        public static final int hljsn_controller_bg = 2130968673;
        public static final int hljsn_controller_tv_color = 2130968674;


        private color() {
        }
    }

    public static final class dimen {
        public static final int wheeltextsize = 2131034272;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int dot_focused = 2131099770;

        public static final int dot_normal = 2131099771;
        /**
         * hljs+module_name+...
         */
        public static final int hljsn_custom_header_search = 2131099877;
        public static final int hljsn_hllpr_icon_full = 2131099878;
        public static final int hljsn_hllpr_icon_full_no = 2131099879;
        public static final int hljsn_hllpr_icon_pause = 2131099880;
        public static final int hljsn_hllpr_icon_play = 2131099881;
        public static final int hljsn_hllpr_live_gray_dot = 2131099882;
        public static final int hljsn_hllpr_live_red_dot = 2131099883;
        public static final int hljsn_hllpr_live_stop = 2131099884;
        public static final int hljsn_loading = 2131099885;
        public static final int hljsn_mn_player_progress_diy = 2131099886;
        public static final int hljsn_mn_player_thumb = 2131099887;
        public static final int hljsn_pr_icon_back = 2131099888;
        public static final int hljsn_progressbar_bg = 2131099889;
        public static final int mn_player_center_play = 2131099997;
        public static final int test_logo = 2131100061;
        public static final int weex_error = 2131100072;
        public static final int wheels = 2131100073;
        public static final int xui_exit = 2131100074;

        private drawable() {

        }
    }

    public static final class id {

        public static final int cancelButton = 2131165293;

        public static final int container = 2131165315;

        public static final int customSearchLL = 2131165322;
        public static final int dot1 = 2131165336;
        public static final int dot2 = 2131165337;
        public static final int dot3 = 2131165338;
        public static final int dots = 2131165339;
        public static final int hlwg_mp_loading_view = 2131165463;
        public static final int iv_center_play = 2131165498;
        public static final int iv_fullscreen = 2131165500;
        public static final int iv_logo = 2131165502;
        public static final int ll_bottom = 2131165524;
        public static final int iv_play = 2131165503;
        public static final int iv_player_ctl_bg = 2131165504;

        public static final int mn_player_iv_play_center = 2131165558;
        public static final int mn_player_progressBar = 2131165559;
        public static final int mn_player_rl_progress = 2131165560;
        public static final int mn_rl_bottom_menu = 2131165561;
        public static final int mn_seekBar = 2131165562;
        public static final int mn_tv_time = 2131165563;
        public static final int sb_progress = 2131165654;
        public static final int searchEditText = 2131165667;
        public static final int searchFrame = 2131165668;
        public static final int searchImageView = 2131165669;
        public static final int searchInitEditText = 2131165670;
        public static final int searchInitImageView = 2131165671;
        public static final int tv_title = 2131165795;
        public static final int tv_total = 2131165797;
        public static final int tv_watched = 2131165799;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_wxpage = 2131296303;

        public static final int hljsn_hllpr_control_view = 2131296363;
        public static final int hljsn_mp_loading_view = 2131296364;
        public static final int hljsn_player_image_view = 2131296365;
        public static final int hljsn_player_progress_view = 2131296366;
        public static final int hljsn_search_custom_header_clicked = 2131296367;
        public static final int hljsn_search_custom_init_header = 2131296368;

        public static final int view_controller = 2131296452;
        private layout() {
        }
    }

    public static final class mipmap {
        public static final int bf = 2131427328;
        public static final int hp = 2131427329;
        public static final int k_play = 2131427331;
        public static final int k_stop = 2131427332;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int ThemeDialog = 2131624249;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] HljsnProgressWheel = {2130837693, 2130837694, 2130837695, 2130837696, 2130837697, 2130837698, 2130837699, 2130837700, 2130837701, 2130837702};
        public static final int HljsnProgressWheel_hljsn_matProg_barColor = 0x00000000;
        public static final int HljsnProgressWheel_hljsn_matProg_barSpinCycleTime = 0x00000001;
        public static final int HljsnProgressWheel_hljsn_matProg_barWidth = 0x00000002;
        public static final int HljsnProgressWheel_hljsn_matProg_circleRadius = 0x00000003;
        public static final int HljsnProgressWheel_hljsn_matProg_fillRadius = 0x00000004;
        public static final int HljsnProgressWheel_hljsn_matProg_linearProgress = 0x00000005;
        public static final int HljsnProgressWheel_hljsn_matProg_progressIndeterminate = 0x00000006;
        public static final int HljsnProgressWheel_hljsn_matProg_rimColor = 0x00000007;
        public static final int HljsnProgressWheel_hljsn_matProg_rimWidth = 0x00000008;
        public static final int HljsnProgressWheel_hljsn_matProg_spinSpeed = 0x00000009;

        private styleable() {
        }
    }
}
