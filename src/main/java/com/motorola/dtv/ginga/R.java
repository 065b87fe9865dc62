package com.motorola.dtv.ginga;

public final class R {
    private R() {}

    public static final class layout {
        public static final int keyboard_actions = 2131492977;
        public static final int keyboard_minimize = 2131492978;
        public static final int keyboard_number = 2131492979;

        private layout() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131755047;
        public static final int app_name = 2131755051;

        public static final int control_back_button = 2131755072;
        public static final int control_blue_button = 2131755073;
        public static final int control_cursor_down_button = 2131755074;
        public static final int control_cursor_left_button = 2131755075;
        public static final int control_cursor_right_button = 2131755076;
        public static final int control_cursor_up_button = 2131755077;
        public static final int control_eight_button = 2131755078;
        public static final int control_eight_text_button = 2131755079;
        public static final int control_enter_button = 2131755080;
        public static final int control_five_button = 2131755081;
        public static final int control_five_text_button = 2131755082;
        public static final int control_four_button = 2131755083;
        public static final int control_four_text_button = 2131755084;
        public static final int control_green_button = 2131755085;
        public static final int control_nine_button = 2131755086;
        public static final int control_nine_text_button = 2131755087;
        public static final int control_numbers_button = 2131755088;
        public static final int control_ok_button = 2131755089;
        public static final int control_one_button = 2131755090;
        public static final int control_one_text_button = 2131755091;
        public static final int control_red_button = 2131755092;
        public static final int control_seven_button = 2131755093;
        public static final int control_seven_text_button = 2131755094;
        public static final int control_six_button = 2131755095;
        public static final int control_six_text_button = 2131755096;
        public static final int control_three_button = 2131755097;
        public static final int control_three_text_button = 2131755098;
        public static final int control_two_button = 2131755099;
        public static final int control_two_text_button  = 2131755100;
        public static final int control_yellow_button = 2131755101;
        public static final int control_zero_button = 2131755102;
        public static final int control_zero_text_button = 2131755103;

        private string() {
        }
    }

    public static final class drawable {
        public static final int ic_open_grid = 2131230916;
        public static final int ic_stop_red_24dp = 2131230961;
        public static final int ic_stop_green_24dp = 2131230960;
        public static final int ic_stop_blue_24dp = 2131230959;
        public static final int ic_stop_yellow_24dp = 2131230962;
        public static final int ic_open_with = 2131230917;
        public static final int ic_arrow_back_white = 2131230846;
        public static final int navigate_left_white = 2131230980;
        public static final int navigate_right_white = 2131230981;
        public static final int navigate_up_white = 2131230982;
        public static final int navigate_down_white = 2131230979;
        public static final int ic_arrow_back_white_24dp = 2131230847;
        public static final int ic_close_white_24dp = 2131230864;
        public static final int ic_expand = 2131230872;

        private drawable() {
        }
    }

    public static final class id {
        public static final int actionsKeyboard = 2131296281;
        public static final int minimizedKeyboard = 2131296498;
        public static final int navClose = 2131296503;
        public static final int navDragButton = 2131296504;
        public static final int navMinimize = 2131296505;
        public static final int numClose = 2131296519;
        public static final int numbDragButton = 2131296520;
        public static final int numbMinimize = 2131296521;
        public static final int numberKeyboard = 2131296522;
        public static final int switchToNavigation = 2131296667;
        public static final int switchToNumbers = 2131296668;
        public static final int minimizeBtn = 2131296497;

        private id() {
        }
    }

    public static final class dimen {
        public static final int control_button_dimen = 2131165303;
        public static final int control_button_margin = 2131165304;
        public static final int control_color_button_width = 2131165305;
        public static final int control_font_size = 2131165306;
        public static final int control_margin = 2131165307;
        public static final int control_small_font_size = 2131165308;

        private dimen() {
        }
    }


}
