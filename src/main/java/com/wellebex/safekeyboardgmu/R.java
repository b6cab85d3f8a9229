package com.wellebex.safekeyboardgmu;

public final class R {
    private R() {
    }

    /**
     * 此内部类中定义的标识为布局文件Layout中View控件所需，Layout中View控件的背景颜色
     */
    public static final class color {
        private color() {
        }

        public final static int
            /* 背景颜色 */
            hlskb_bg = 2130968695,
            hlskb_black = 2130968696,
            hlskb_text_black = 2130968713,
            hlskb_menu_bottom_bg = 2130968709,
            hlskb_C8C8C8 = 2130968686,
            hlskb_light_gray_text = 2130968708,
            hlskb_text_grew = 2130968714,
            hlskb_greytow = 2130968706,
            hlskb_grey = 2130968705,
            hlskb_view_unpressed = 2130968718,
            hlskb_background_tab_pressed = 2130968694,
            hlskb_colorPrimaryDark = 2130968700,
            hlskb_E787878 = 2130968690,
            hlskb_E505050 = 2130968689,
            hlskb_colorPrimary = 2130968699,
            hlskb_colorAccent = 2130968698,
            hlskb_CF5F5F5 = 2130968687,
            hlskb_DCDCDC = 2130968688,
            hlskb_FF545A = 2130968693,
            hlskb_transparent = 2130968715,
            hlskb_transparentwhite = 2130968716,
            hlskb_e2e3e7 = 2130968702,
            hlskb_red = 2130968712,
            hlskb_pink = 2130968711,
            hlskb_white = 2130968719,
            hlskb_green = 2130968704,
            hlskb_new_tex_content = 2130968710,
            hlskb_blue = 2130968697,
            hlskb_view_pressed = 2130968717,
            hlskb_freshblogsbg = 2130968703,
            hlskb_hotsblogsbg = 2130968707,
            hlskb_common_list_divider = 2130968701,
            hlskb_ECECEC = 2130968691,
            hlskb_F0F0F0 = 2130968692;
    }

    /**
     * 此内部类中定义的标识为布局文件Layout中View控件所需
     */
    public static final class layout {
        private layout() {
        }

        public final static int hlskb_keyboard = 2131296386,
            hlskb_numpad_s = 2131296387,
            hlskb_passguard_s = 2131296388,
            hlskb_symbol_s = 2131296389;
    }

    /**
     * 此内部类中定义的标识为布局文件中图片
     */

    public static final class drawable {
        private drawable() {
        }

        public final static int hlskb_shape_button = 2131099965,
            hlskb_icon_delete = 2131099956,
            hlskb_shape_function_button = 2131099967,
            hlskb_selecter_button_disable = 2131099963,
            hlskb_shape_keyboard_divider_6 = 2131099968,
            hlskb_icon_shift = 2131099959,
            hlskb_selecter_function_button = 2131099964,
            hlskb_selecter_button = 2131099962,
            hlskb_icon_key_del = 2131099957,
            hlskb_icon_key_shift = 2131099958,
            hlskb_lefticon = 2131099961,
            hlskb_icon_close_keyboard = 2131099955,
            hlskb_icon_close = 2131099954,
            hlskb_icon_space = 2131099960,
            hlskb_shift = 2131099970,
            hlskb_shape_edit_normal = 2131099966,
            hlskb_shape_keyboard_divider_8 = 2131099969,
            icon_brand_simple = 2131099989;
    }

    /**
     * 此内部类中定义的标识为布局文件Layout中View控件所需，Layout中View控件的ID
     */

    public static final class id {
        private id() {
        }

        public final static int numberSymbolLayout = 2131165582,
            safeinput = 2131165653,
            input_rl = 2131165478,
            brand_rl = 2131165281,
            brand_iv = 2131165280,
            brand_title_tv = 2131165282,
            brand_close_iv = 2131165279,
            passguard_kb = 2131165595,
            symbol_kb = 2131165727,
            number_empty_iv = 2131165584,
            number_func_btn = 2131165585,
            number_del_btn = 2131165583,
            turnBT = 2131165775,
            LetterGroup = 2131165201,
            NumberGroup = 2131165204,
            prompt_linearL = 2131165620,
            finish = 2131165376,
            numberLayout = 2131165581,
            numberpad_kb = 2131165586,
            keyBoard_ll = 2131165509;

    }

    /**
     * 此内部类中定义的标识为布局文件Layout中View控件所需，Layout中View控件的String
     */

    public static final class string {
        private string() {
        }

        public final static int jsapi_safekeyboard = 2131558556,
        jsapi_gmukeyboard = 2131558528;
    }


    public static final class style {
        private style() {
        }

        public final static int hlskb_base_keyboard_btn = 2131624353,
            hlskb_keyboard_btn = 2131624355,
            hlskb_keyboard_func_btn = 2131624356,
            hlskb_keyboard_letter_ll = 2131624357,
            hlskb_keyboard_num_btn = 2131624358,
            hlskb_keyboard_num_func_btn = 2131624359,
            hlskb_keyboard_number_ll = 2131624360,
            hlskb_base_keyboard_ll = 2131624354,
            hlskb_take_photo_anim = 2131624361;
    }


    public static final class anim {
        private anim() {
        }

        public final static int hlskb_pop_enter_anim = 2130772047,
        hlskb_pop_exit_anim = 2130772048;
    }
}
