package io.github.lorsator.p02multicounter;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int Transparent40 = 0x7f050000;
        public static int Transparent50 = 0x7f050001;
        public static int Transparent60 = 0x7f050002;
        public static int Transparent70 = 0x7f050003;
        public static int Transparent80 = 0x7f050004;
        public static int Transparent90 = 0x7f050005;
        public static int colorAccent = 0x7f050035;
        public static int colorBack = 0x7f050036;
        public static int colorBlack = 0x7f050037;
        public static int colorPrimary = 0x7f050038;
        public static int colorPrimaryDark = 0x7f050039;
        public static int colorText = 0x7f05003a;
        public static int colorTransparent = 0x7f05003b;
        public static int colorWhite = 0x7f05003c;
        public static int splash_color = 0x7f050079;
    }
    public static final class dimen {
        private dimen() {}

        public static int widget_margin = 0x7f060099;
    }
    public static final class drawable {
        private drawable() {}

        public static int android12splash = 0x7f070052;
        public static int b1_1 = 0x7f070053;
        public static int b1_2 = 0x7f070054;
        public static int background = 0x7f070055;
        public static int baseline_add_circle_outline_white_24dp = 0x7f070056;
        public static int baseline_open_in_new_white_24dp = 0x7f070057;
        public static int baseline_refresh_white_24dp = 0x7f070058;
        public static int baseline_remove_circle_outline_white_24dp = 0x7f070059;
        public static int drawable_add = 0x7f070075;
        public static int drawable_refresh = 0x7f070076;
        public static int drawable_remove = 0x7f070077;
        public static int ic_add_circle_outline_black_24dp = 0x7f07007c;
        public static int ic_launcher_background = 0x7f070084;
        public static int ic_launcher_foreground = 0x7f070085;
        public static int ic_open_in_new_black_24dp = 0x7f070086;
        public static int ic_refresh_black_24dp = 0x7f070087;
        public static int ic_remove_circle_outline_black_24dp = 0x7f070088;
        public static int launch_background = 0x7f070089;
        public static int multicounter_2_2_a = 0x7f07008a;
        public static int selector1 = 0x7f07009b;
        public static int shape_rouded_corners_5dp = 0x7f07009c;
        public static int shape_rouded_corners_glay_5dp = 0x7f07009d;
        public static int shape_rouded_corners_top_5dp = 0x7f07009e;
        public static int shape_rouded_corners_white_5dp = 0x7f07009f;
        public static int splash = 0x7f0700a0;
        public static int vib_icon = 0x7f0700a4;
    }
    public static final class id {
        private id() {}

        public static int action_bar_big_b = 0x7f080032;
        public static int action_bar_big_b_Bg = 0x7f080033;
        public static int action_bar_big_l = 0x7f080034;
        public static int action_bar_big_l_Bg = 0x7f080035;
        public static int action_bar_big_s = 0x7f080036;
        public static int action_bar_big_s_Bg = 0x7f080037;
        public static int action_bar_mini_b = 0x7f080039;
        public static int action_bar_mini_b_Bg = 0x7f08003a;
        public static int action_bar_mini_s = 0x7f08003b;
        public static int action_bar_mini_s_Bg = 0x7f08003c;
        public static int b_widget_Bg = 0x7f080065;
        public static int button_widget = 0x7f08007b;
        public static int configTitle = 0x7f08008d;
        public static int counter_list = 0x7f080093;
        public static int counter_volume_b = 0x7f080094;
        public static int counter_volume_c = 0x7f080095;
        public static int counter_volume_l = 0x7f080096;
        public static int counter_volume_l1 = 0x7f080097;
        public static int counter_volume_l2 = 0x7f080098;
        public static int counter_volume_l3 = 0x7f080099;
        public static int counter_volume_s = 0x7f08009a;
        public static int error_b = 0x7f0800bc;
        public static int error_l = 0x7f0800bd;
        public static int error_openApp_b = 0x7f0800be;
        public static int error_openApp_l = 0x7f0800bf;
        public static int error_openApp_s = 0x7f0800c0;
        public static int error_s = 0x7f0800c1;
        public static int groupLength = 0x7f0800d0;
        public static int groupLengthValue = 0x7f0800d1;
        public static int groupMax = 0x7f0800d2;
        public static int groupMaxValue = 0x7f0800d3;
        public static int groupMin = 0x7f0800d4;
        public static int groupMinValue = 0x7f0800d5;
        public static int groupName = 0x7f0800d6;
        public static int groupVolume = 0x7f0800d7;
        public static int groupVolumeValue = 0x7f0800d8;
        public static int group_item = 0x7f0800da;
        public static int group_name = 0x7f0800db;
        public static int ic_dialog_alert_b = 0x7f0800e5;
        public static int ic_dialog_alert_c = 0x7f0800e6;
        public static int ic_dialog_alert_l = 0x7f0800e7;
        public static int ic_dialog_alert_s = 0x7f0800e8;
        public static int item_config = 0x7f0800f6;
        public static int item_p1 = 0x7f0800f7;
        public static int item_p2 = 0x7f0800f8;
        public static int item_p3 = 0x7f0800f9;
        public static int l_widget_Bg = 0x7f0800fd;
        public static int list_container = 0x7f080106;
        public static int list_container_in_linear = 0x7f080107;
        public static int list_container_in_linear_c = 0x7f080108;
        public static int list_item_Bg = 0x7f08010a;
        public static int list_item_Bg_l1 = 0x7f08010b;
        public static int list_item_Bg_l2 = 0x7f08010c;
        public static int list_item_Bg_l3 = 0x7f08010d;
        public static int list_widget = 0x7f08010e;
        public static int minus_icon_b = 0x7f080116;
        public static int minus_icon_c = 0x7f080117;
        public static int minus_icon_l = 0x7f080118;
        public static int minus_icon_l1 = 0x7f080119;
        public static int minus_icon_l2 = 0x7f08011a;
        public static int minus_icon_l3 = 0x7f08011b;
        public static int name = 0x7f08011e;
        public static int name_big_b = 0x7f08011f;
        public static int name_big_l = 0x7f080120;
        public static int name_big_s = 0x7f080121;
        public static int name_item_c = 0x7f080122;
        public static int name_item_l = 0x7f080123;
        public static int name_item_l1 = 0x7f080124;
        public static int name_item_l2 = 0x7f080125;
        public static int name_item_l3 = 0x7f080126;
        public static int name_mini_b = 0x7f080127;
        public static int name_mini_s = 0x7f080128;
        public static int non_add_item = 0x7f08012e;
        public static int non_b = 0x7f08012f;
        public static int non_l = 0x7f080130;
        public static int non_s = 0x7f080131;
        public static int openAppButton = 0x7f08013e;
        public static int openAppMessageText = 0x7f08013f;
        public static int open_icon_b = 0x7f080140;
        public static int open_icon_l = 0x7f080141;
        public static int open_icon_s = 0x7f080142;
        public static int plus_icon_b = 0x7f08014c;
        public static int plus_icon_c = 0x7f08014d;
        public static int plus_icon_l = 0x7f08014e;
        public static int plus_icon_l1 = 0x7f08014f;
        public static int plus_icon_l2 = 0x7f080150;
        public static int plus_icon_l3 = 0x7f080151;
        public static int preview_ListItems = 0x7f080157;
        public static int refresh_icon_b = 0x7f080160;
        public static int refresh_icon_s = 0x7f080161;
        public static int remove_icon_s = 0x7f080162;
        public static int s_widget_Bg = 0x7f08016a;
        public static int simple_widget = 0x7f080186;
        public static int sync_b = 0x7f0801a1;
        public static int sync_l = 0x7f0801a2;
        public static int sync_s = 0x7f0801a3;
        public static int volume = 0x7f0801d5;
        public static int widgetListView = 0x7f0801d8;
    }
    public static final class layout {
        private layout() {}

        public static int button_counter_widget = 0x7f0b001f;
        public static int config_dialog_layout = 0x7f0b0020;
        public static int config_list_item = 0x7f0b0021;
        public static int list = 0x7f0b0029;
        public static int list_counter_widget = 0x7f0b002a;
        public static int list_item = 0x7f0b002b;
        public static int simple_counter_widget = 0x7f0b0047;
        public static int widget_configure = 0x7f0b004a;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;
        public static int ic_launcher_round = 0x7f0c0004;
    }
    public static final class raw {
        private raw() {}

        public static int oto = 0x7f0d0004;
    }
    public static final class string {
        private string() {}

        public static int ActionForWidget = 0x7f0e0000;
        public static int GroupMaxOver = 0x7f0e0001;
        public static int GroupMaxValue = 0x7f0e0002;
        public static int GroupMinOver = 0x7f0e0003;
        public static int GroupMinValue = 0x7f0e0004;
        public static int GroupName = 0x7f0e0005;
        public static int Item数 = 0x7f0e0006;
        public static int MaxOver = 0x7f0e0007;
        public static int MinOver = 0x7f0e0008;
        public static int NoData = 0x7f0e0009;
        public static int TotalValue = 0x7f0e000a;
        public static int add_widget = 0x7f0e0026;
        public static int app_name = 0x7f0e0028;
        public static int appwidget_text = 0x7f0e0029;
        public static int buttom_widget = 0x7f0e002a;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0032;
        public static int count_volume = 0x7f0e0047;
        public static int counter_name = 0x7f0e0048;
        public static int default_web_client_id = 0x7f0e0049;
        public static int error = 0x7f0e004a;
        public static int errorMessage0 = 0x7f0e004b;
        public static int firebase_database_url = 0x7f0e0050;
        public static int gcm_defaultSenderId = 0x7f0e0051;
        public static int google_api_key = 0x7f0e0052;
        public static int google_app_id = 0x7f0e0053;
        public static int google_crash_reporting_api_key = 0x7f0e0054;
        public static int google_storage_bucket = 0x7f0e0055;
        public static int image = 0x7f0e0056;
        public static int list_widget = 0x7f0e0057;
        public static int non = 0x7f0e005b;
        public static int non_status = 0x7f0e005c;
        public static int open_app = 0x7f0e0069;
        public static int please_add_item = 0x7f0e006a;
        public static int please_migrate_data = 0x7f0e006b;
        public static int project_id = 0x7f0e006d;
        public static int refresh = 0x7f0e006e;
        public static int remove = 0x7f0e006f;
        public static int select_counter = 0x7f0e0078;
        public static int select_group = 0x7f0e0079;
        public static int simple_widget = 0x7f0e007a;
        public static int sync = 0x7f0e007d;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int LaunchTheme = 0x7f0f00a3;
        public static int ListView = 0x7f0f00a4;
        public static int NormalTheme = 0x7f0f00a5;
        public static int Theme_MyTrans = 0x7f0f012f;
    }
    public static final class xml {
        private xml() {}

        public static int button_counter_widget_info = 0x7f110000;
        public static int list_counter_widget_info = 0x7f110005;
        public static int simple_counter_widget_info = 0x7f110006;
    }
}
