package com.ipaulpro.afilechooser;

public final class R {
    public static final class xml {
        public static final int mimetypes = 2131165185;
    }

    public static final class styleable {
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout};
        public static final int[] FontFamilyFont = {R.attr.fontStyle, R.attr.font, R.attr.fontWeight};
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427473;
        public static final int TextAppearance_Compat_Notification_Info = 2131427474;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131427475;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427648;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427649;
        public static final int TextAppearance_Compat_Notification_Media = 2131427476;
        public static final int TextAppearance_Compat_Notification_Time = 2131427477;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131427478;
        public static final int TextAppearance_Compat_Notification_Title = 2131427479;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131427480;
        public static final int Widget_Compat_NotificationActionContainer = 2131427481;
        public static final int Widget_Compat_NotificationActionText = 2131427482;
        public static final int fileChooserName = 2131427798;
    }

    public static final class string {
        public static final int choose_file = 2131296294;
        public static final int error_selecting_file;
        public static final int internal_storage;
        public static final int storage_removed;
        public static final int status_bar_notification_info_overflow = 2131296293;
        public static final int empty_directory = 2131296295;

        static {
            storage_removed = 2131296297;
            internal_storage = 2131296666;
            error_selecting_file = 2131296296;
        }
    }

    public static final class layout {
        public static final int notification_action = 2130968711;
        public static final int notification_action_tombstone = 2130968712;
        public static final int notification_media_action = 2130968713;
        public static final int notification_media_cancel_action = 2130968714;
        public static final int notification_template_big_media = 2130968715;
        public static final int notification_template_big_media_custom = 2130968716;
        public static final int notification_template_big_media_narrow = 2130968717;
        public static final int notification_template_big_media_narrow_custom = 2130968718;
        public static final int notification_template_custom_big = 2130968719;
        public static final int notification_template_icon_group = 2130968720;
        public static final int notification_template_lines_media = 2130968721;
        public static final int notification_template_media = 2130968722;
        public static final int notification_template_media_custom = 2130968723;
        public static final int notification_template_part_chronometer = 2130968724;
        public static final int notification_template_part_time = 2130968725;
        public static final int file = 2130968678;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131492879;
        public static final int cancel_button_image_alpha = 2131492872;
    }

    public static final class id {
        public static final int cancel_action = 2131755414;
        public static final int end_padder = 2131755428;
        public static final int icon_group = 2131755427;
        public static final int italic = 2131755102;
        public static final int media_actions = 2131755416;
        public static final int action_container = 2131755410;
        public static final int action_image = 2131755411;
        public static final int action_text = 2131755412;
        public static final int time = 2131755421;
        public static final int text = 2131755037;
        public static final int action0 = 2131755413;
        public static final int actions = 2131755426;
        public static final int async = 2131755099;
        public static final int blocking = 2131755100;
        public static final int chronometer = 2131755422;
        public static final int forever = 2131755101;
        public static final int icon = 2131755139;
        public static final int info = 2131755423;
        public static final int line1 = 2131755022;
        public static final int line3 = 2131755023;
        public static final int normal = 2131755050;
        public static final int notification_background = 2131755425;
        public static final int right_icon = 2131755424;
        public static final int status_bar_latest_event_content = 2131755415;
        public static final int text2 = 2131755038;
        public static final int title = 2131755041;
        public static final int action_divider = 2131755417;
        public static final int notification_main_column = 2131755419;
        public static final int notification_main_column_container = 2131755418;
        public static final int right_side = 2131755420;
    }

    public static final class drawable {
        public static final int ic_chooser = 2130838563;
        public static final int ic_file;
        public static final int ic_folder;
        public static final int ic_provider;
        public static final int notification_action_background = 2130838627;
        public static final int notification_bg = 2130838628;
        public static final int notification_bg_low = 2130838629;
        public static final int notification_bg_low_normal = 2130838630;
        public static final int notification_bg_low_pressed = 2130838631;
        public static final int notification_bg_normal = 2130838632;
        public static final int notification_bg_normal_pressed = 2130838633;
        public static final int notification_icon_background = 2130838634;
        public static final int notification_template_icon_bg = 2130838738;
        public static final int notification_template_icon_low_bg = 2130838739;
        public static final int notification_tile_bg = 2130838635;
        public static final int notify_panel_notification_icon_bg = 2130838636;

        static {
            ic_file = 2130838570;
            ic_folder = 2130838571;
            ic_provider = 2130838587;
        }
    }

    public static final class dimen {
        public static final int notification_action_text_size = 2131361994;
        public static final int notification_subtext_size = 2131362001;
        public static final int compat_button_inset_vertical_material = 2131361903;
        public static final int compat_button_padding_vertical_material = 2131361905;
        public static final int compat_control_corner_material = 2131361906;
        public static final int notification_action_icon_size = 2131361993;
        public static final int notification_top_pad_large_text = 2131362003;
        public static final int list_item_padding = 2131361978;
        public static final int notification_big_circle_margin = 2131361995;
        public static final int notification_large_icon_height = 2131361996;
        public static final int notification_large_icon_width = 2131361997;
        public static final int notification_small_icon_size_as_large = 2131362000;
        public static final int notification_top_pad = 2131362002;
        public static final int notification_right_side_padding_top = 2131361816;
        public static final int notification_content_margin_start = 2131361818;
        public static final int list_padding = 2131361979;
        public static final int notification_main_column_padding_top = 2131361819;
        public static final int notification_media_narrow_margin = 2131361820;
        public static final int notification_small_icon_background_padding = 2131361999;
        public static final int notification_right_icon_size = 2131361998;
        public static final int compat_button_padding_horizontal_material = 2131361904;
        public static final int compat_button_inset_horizontal_material = 2131361902;
    }

    public static final class color {
        public static final int secondary_text_default_material_light = 2131624053;
        public static final int notification_action_color_filter = 2131623939;
        public static final int primary_text_default_material_dark = 2131624042;
        public static final int ripple_material_light = 2131624050;
        public static final int secondary_text_default_material_dark = 2131624052;
        public static final int notification_icon_bg_color = 2131624036;
        public static final int notification_material_background_media_default_color = 2131624037;
    }

    public static final class bool {
        public static final int use_activity = 2131558402;
        public static final int use_provider = 2131558403;
        public static final int abc_action_bar_embed_tabs = 2131558400;
    }

    public static final class attr {
        public static final int font = 2130772268;
        public static final int fontProviderAuthority = 2130772261;
        public static final int fontProviderCerts = 2130772264;
        public static final int fontProviderFetchStrategy = 2130772265;
        public static final int fontProviderFetchTimeout = 2130772266;
        public static final int fontProviderPackage = 2130772262;
        public static final int fontProviderQuery = 2130772263;
        public static final int fontStyle = 2130772267;
        public static final int fontWeight = 2130772269;
    }
}
