package com.quavifen.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_green = 2131034137;
        public static int bg_card = 2131034146;
        public static int bg_main = 2131034147;
        public static int border_subtle = 2131034148;
        public static int error_red = 2131034207;
        public static int gold_light = 2131034210;
        public static int gold_primary = 2131034211;
        public static int surface_variant = 2131034884;
        public static int text_muted = 2131034891;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_quiz_btn = 2131165306;
        public static int bg_quiz_card = 2131165307;
        public static int bg_widget = 2131165308;
        public static int bg_widget_btn_blue = 2131165309;
        public static int bg_widget_btn_gold = 2131165310;
        public static int bg_widget_btn_green = 2131165311;
        public static int bg_widget_btn_orange = 2131165312;
        public static int bg_widget_btn_purple = 2131165313;
        public static int bg_widget_btn_red = 2131165314;
        public static int bg_widget_tts_bar = 2131165315;
        public static int dot_active = 2131165329;
        public static int dot_inactive = 2131165330;
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
        public static int ic_stat_buddha = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_emergency_unlock = 2131230818;
        public static int btn_option_1 = 2131230819;
        public static int btn_option_2 = 2131230820;
        public static int btn_option_3 = 2131230821;
        public static int btn_option_4 = 2131230822;
        public static int dot_streak_1 = 2131230882;
        public static int dot_streak_2 = 2131230883;
        public static int dot_streak_3 = 2131230884;
        public static int library_webview = 2131230964;
        public static int loading_progress = 2131230970;
        public static int main_webview = 2131230972;
        public static int notif_btn_pause = 2131231047;
        public static int notif_btn_resume = 2131231048;
        public static int notif_btn_stop = 2131231049;
        public static int notif_tts_subtitle = 2131231050;
        public static int notif_tts_title = 2131231051;
        public static int tv_feedback = 2131231213;
        public static int tv_question_category = 2131231214;
        public static int tv_question_text = 2131231215;
        public static int tv_streak_count = 2131231216;
        public static int widget_btn_nav_ebook = 2131231232;
        public static int widget_btn_nav_guide = 2131231233;
        public static int widget_btn_nav_meditation = 2131231234;
        public static int widget_btn_nav_puja = 2131231235;
        public static int widget_btn_nav_reader = 2131231236;
        public static int widget_btn_tts_pause = 2131231237;
        public static int widget_btn_tts_resume = 2131231238;
        public static int widget_btn_tts_stop = 2131231239;
        public static int widget_header = 2131231240;
        public static int widget_meditation_badge = 2131231241;
        public static int widget_quote_text = 2131231242;
        public static int widget_root = 2131231243;
        public static int widget_sutta_source = 2131231244;
        public static int widget_tts_bar = 2131231245;
        public static int widget_tts_status = 2131231246;
        public static int widget_tts_subtitle = 2131231247;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_lockscreen = 2131427356;
        public static int activity_main = 2131427357;
        public static int bodhi_app_widget = 2131427358;
        public static int notification_tts_controls = 2131427434;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int bodhi_widget_desc = 2131689502;
        public static int bodhi_widget_name = 2131689503;
        public static int lockscreen_quiz_sub = 2131689529;
        public static int lockscreen_quiz_title = 2131689530;
        public static int lockscreen_service_channel_name = 2131689531;
        public static int lockscreen_service_running = 2131689532;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Quavifen = 2131755553;
        public static int Theme_Quavifen_LockScreen = 2131755554;

        private style() {
        }
    }

    public static final class xml {
        public static int bodhi_widget_info = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {
        }
    }
}
