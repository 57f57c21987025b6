package com.obmelix.android;

public final class R {

    private R() {
    }

    public static final class color {

        public static int bottom_nav_color_state = 0x7f050021;

        public static int ic_launcher_background = 0x7f050060;

        public static int j4_background = 0x7f050061;

        public static int j4_error = 0x7f050062;

        public static int j4_error_soft = 0x7f050063;

        public static int j4_glass = 0x7f050064;

        public static int j4_glass_outline = 0x7f050065;

        public static int j4_glass_white = 0x7f050066;

        public static int j4_nav_inactive = 0x7f050067;

        public static int j4_nav_indicator = 0x7f050068;

        public static int j4_outline = 0x7f050069;

        public static int j4_primary = 0x7f05006a;

        public static int j4_primary_dark = 0x7f05006b;

        public static int j4_primary_glow = 0x7f05006c;

        public static int j4_primary_soft = 0x7f05006d;

        public static int j4_success = 0x7f05006e;

        public static int j4_success_soft = 0x7f05006f;

        public static int j4_surface = 0x7f050070;

        public static int j4_surface_high = 0x7f050071;

        public static int j4_surface_highest = 0x7f050072;

        public static int j4_surface_low = 0x7f050073;

        public static int j4_text = 0x7f050074;

        public static int j4_text_muted = 0x7f050075;

        public static int j4_text_secondary = 0x7f050076;

        public static int j4_warning = 0x7f050077;

        public static int j4_warning_soft = 0x7f050078;

        private color() {}
    }

    public static final class drawable {

        public static int bg_dashed_circle = 0x7f070079;

        public static int bg_disabled_dash = 0x7f07007a;

        public static int bg_glass_card = 0x7f07007b;

        public static int bg_glass_pill = 0x7f07007c;

        public static int bg_glow_orb = 0x7f07007d;

        public static int bg_hero_device = 0x7f07007e;

        public static int bg_hero_gradient = 0x7f07007f;

        public static int bg_home_atmosphere = 0x7f070080;

        public static int bg_icon_container = 0x7f070081;

        public static int bg_login_status_dot = 0x7f070082;

        public static int bg_nav_floating = 0x7f070083;

        public static int bg_nav_selected = 0x7f070084;

        public static int bg_permission_dialog = 0x7f070085;

        public static int bg_permission_feature_box = 0x7f070086;

        public static int bg_pill_hint = 0x7f070087;

        public static int bg_primary_gradient = 0x7f070088;

        public static int bg_printer_hero_idle = 0x7f070089;

        public static int bg_query_empty_state = 0x7f07008a;

        public static int bg_status_soft = 0x7f07008b;

        public static int bg_surface_card = 0x7f07008c;

        public static int bg_surface_soft = 0x7f07008d;

        public static int bg_terminal_console = 0x7f07008e;

        public static int ic_arrow_upward = 0x7f07009d;

        public static int ic_back = 0x7f07009e;

        public static int ic_chevron_down_24 = 0x7f0700a5;

        public static int ic_chevron_up_24 = 0x7f0700a6;

        public static int ic_clear_24 = 0x7f0700a7;

        public static int ic_exit_recovery_24 = 0x7f0700aa;

        public static int ic_hero_connection = 0x7f0700ab;

        public static int ic_hero_connection_ready = 0x7f0700ac;

        public static int ic_home_nav = 0x7f0700ad;

        public static int ic_info_blue = 0x7f0700ae;

        public static int ic_launcher_background = 0x7f0700b0;

        public static int ic_permission_bluetooth = 0x7f0700b8;

        public static int ic_permission_camera = 0x7f0700b9;

        public static int ic_permission_install = 0x7f0700ba;

        public static int ic_power_24 = 0x7f0700bb;

        public static int ic_query_nav = 0x7f0700bc;

        public static int ic_recovery_mode_24 = 0x7f0700bd;

        public static int ic_report_actions = 0x7f0700be;

        public static int ic_restart_24 = 0x7f0700bf;

        public static int ic_retry_16 = 0x7f0700c0;

        public static int ic_scan_24 = 0x7f0700c1;

        public static int ic_settings_nav = 0x7f0700c3;

        public static int ic_status_check = 0x7f0700c4;

        public static int ic_status_error = 0x7f0700c5;

        private drawable() {}
    }

    public static final class id {

        public static int bottom_nav_view = 0x7f08005f;

        public static int btnClearLog = 0x7f080064;

        public static int btnCopyLog = 0x7f080065;

        public static int btnLoginWebBack = 0x7f080066;

        public static int btnLoginWebReload = 0x7f080067;

        public static int btnReadInfo = 0x7f080068;

        public static int btnResultRetry = 0x7f080069;

        public static int btn_api_logs_back = 0x7f08006a;

        public static int btn_api_logs_copy = 0x7f08006b;

        public static int btn_back = 0x7f08006c;

        public static int btn_check_update = 0x7f08006d;

        public static int btn_copy = 0x7f08006e;

        public static int btn_customer_report = 0x7f08006f;

        public static int btn_debug_form_feed = 0x7f080070;

        public static int btn_debug_print_bitmap = 0x7f080071;

        public static int btn_debug_query_battery = 0x7f080072;

        public static int btn_debug_query_model = 0x7f080073;

        public static int btn_debug_self_test = 0x7f080074;

        public static int btn_device_report_back = 0x7f080075;

        public static int btn_device_report_copy = 0x7f080076;

        public static int btn_dialog_negative = 0x7f080077;

        public static int btn_dialog_positive = 0x7f080078;

        public static int btn_home_clear_identifier = 0x7f080079;

        public static int btn_home_open_local_report = 0x7f08007a;

        public static int btn_home_open_query = 0x7f08007b;

        public static int btn_logout = 0x7f08007c;

        public static int btn_maintenance_report = 0x7f08007d;

        public static int btn_open_api_logs = 0x7f08007e;

        public static int btn_open_legacy_main = 0x7f08007f;

        public static int btn_open_login_web = 0x7f080080;

        public static int btn_open_print_templates = 0x7f080081;

        public static int btn_open_printer_manager = 0x7f080082;

        public static int btn_open_privacy_policy = 0x7f080083;

        public static int btn_open_site_settings = 0x7f080084;

        public static int btn_open_user_agreement = 0x7f080085;

        public static int btn_pick_from_gallery = 0x7f080086;

        public static int btn_print_label = 0x7f080087;

        public static int btn_print_template_back = 0x7f080088;

        public static int btn_printer_device_connect = 0x7f080089;

        public static int btn_printer_manager_back = 0x7f08008a;

        public static int btn_printer_manager_copy_log = 0x7f08008b;

        public static int btn_printer_manager_disconnect = 0x7f08008c;

        public static int btn_printer_manager_refresh = 0x7f08008d;

        public static int btn_printer_manager_toggle_other = 0x7f08008e;

        public static int btn_query_open_printer_manager = 0x7f08008f;

        public static int btn_query_open_template_settings = 0x7f080090;

        public static int btn_scan_identifier = 0x7f080091;

        public static int btn_select_all_services = 0x7f080092;

        public static int btn_site_settings_back = 0x7f080093;

        public static int btn_site_sync_services = 0x7f080094;

        public static int btn_site_validate = 0x7f080095;

        public static int btn_submit_query = 0x7f080096;

        public static int btn_template_settings_refresh = 0x7f080097;

        public static int cardGuide = 0x7f08009c;

        public static int card_consolidated_results = 0x7f08009d;

        public static int card_device_report_rows = 0x7f08009e;

        public static int card_home_connection_icon = 0x7f08009f;

        public static int card_home_device_action = 0x7f0800a0;

        public static int card_home_device_actions = 0x7f0800a1;

        public static int card_home_device_summary = 0x7f0800a2;

        public static int card_home_help = 0x7f0800a3;

        public static int card_home_notice = 0x7f0800a4;

        public static int card_home_serial_monitor = 0x7f0800a5;

        public static int card_print_preview_label = 0x7f0800a6;

        public static int card_printer_device = 0x7f0800a7;

        public static int card_printer_manager_debug = 0x7f0800a8;

        public static int card_query_service = 0x7f0800a9;

        public static int card_template_option = 0x7f0800aa;

        public static int divider = 0x7f0800e4;

        public static int et_device_report_filter = 0x7f0800fd;

        public static int et_query_identifier = 0x7f0800fe;

        public static int et_site_domain = 0x7f0800ff;

        public static int fab_device_report_top = 0x7f080103;

        public static int grid_home_device_actions = 0x7f08011a;

        public static int input_layout_device_report_filter = 0x7f080130;

        public static int iv_dialog_icon = 0x7f080135;

        public static int iv_home_connection_icon = 0x7f080136;

        public static int iv_home_device_action_icon = 0x7f080137;

        public static int iv_home_serial_monitor_action = 0x7f080138;

        public static int iv_print_preview = 0x7f080139;

        public static int iv_report_status = 0x7f08013a;

        public static int iv_settings_avatar = 0x7f08013b;

        public static int layoutDeveloperPanel = 0x7f080140;

        public static int layout_consolidated_results = 0x7f080141;

        public static int layout_device_report_header = 0x7f080142;

        public static int layout_device_report_loading = 0x7f080143;

        public static int layout_device_report_rows = 0x7f080144;

        public static int layout_home_device_action_icon = 0x7f080145;

        public static int layout_home_hint = 0x7f080146;

        public static int layout_home_modal_extra_hint = 0x7f080147;

        public static int layout_home_modal_icon_area = 0x7f080148;

        public static int layout_home_modal_overlay = 0x7f080149;

        public static int layout_home_modal_warn_icon = 0x7f08014a;

        public static int layout_print_preview_card = 0x7f08014b;

        public static int layout_print_preview_section = 0x7f08014c;

        public static int layout_printer_manager_hero = 0x7f08014d;

        public static int layout_printer_manager_other_header = 0x7f08014e;

        public static int layout_printer_manager_others = 0x7f08014f;

        public static int layout_printer_manager_recommended = 0x7f080150;

        public static int layout_query_device_entry = 0x7f080151;

        public static int layout_query_identifier = 0x7f080152;

        public static int layout_query_results = 0x7f080153;

        public static int layout_query_services = 0x7f080154;

        public static int layout_rows = 0x7f080155;

        public static int layout_settings_account_header = 0x7f080156;

        public static int layout_template_settings_items = 0x7f080157;

        public static int ll_permission_features = 0x7f080160;

        public static int nav_home = 0x7f08019e;

        public static int nav_host_fragment = 0x7f08019f;

        public static int nav_query = 0x7f0801a0;

        public static int nav_settings = 0x7f0801a1;

        public static int pbResultLoading = 0x7f0801d1;

        public static int progressBar = 0x7f0801d8;

        public static int progressGuide = 0x7f0801d9;

        public static int progressLoginWeb = 0x7f0801da;

        public static int progress_device_report_loading = 0x7f0801dc;

        public static int progress_home_device_action = 0x7f0801dd;

        public static int progress_home_modal = 0x7f0801de;

        public static int progress_report_row = 0x7f0801e0;

        public static int progress_settings_account = 0x7f0801e1;

        public static int progress_submit_query = 0x7f0801e2;

        public static int scroll_api_logs = 0x7f0801f9;

        public static int scroll_device_report = 0x7f0801fa;

        public static int switch_auto_print = 0x7f080230;

        public static int switch_auto_query = 0x7f080231;

        public static int switch_query_auto = 0x7f080232;

        public static int tvBattery = 0x7f080264;

        public static int tvDeviceName = 0x7f080265;

        public static int tvGuideBadge = 0x7f080266;

        public static int tvGuideBody = 0x7f080267;

        public static int tvGuideFooter = 0x7f080268;

        public static int tvGuideTitle = 0x7f080269;

        public static int tvImei = 0x7f08026a;

        public static int tvLog = 0x7f08026b;

        public static int tvLoginWebHint = 0x7f08026c;

        public static int tvMemory = 0x7f08026d;

        public static int tvProduct = 0x7f08026e;

        public static int tvRaw = 0x7f08026f;

        public static int tvResultContent = 0x7f080270;

        public static int tvResultIdentifier = 0x7f080271;

        public static int tvResultName = 0x7f080272;

        public static int tvResultStatus = 0x7f080273;

        public static int tvSerial = 0x7f080274;

        public static int tvStorage = 0x7f080275;

        public static int tvStructured = 0x7f080276;

        public static int tvUdid = 0x7f080277;

        public static int tvUsbStatus = 0x7f080278;

        public static int tv_api_logs_content = 0x7f080279;

        public static int tv_api_logs_subtitle = 0x7f08027a;

        public static int tv_api_logs_title = 0x7f08027b;

        public static int tv_device_report_filter_count = 0x7f08027c;

        public static int tv_device_report_filter_empty = 0x7f08027d;

        public static int tv_device_report_meta = 0x7f08027e;

        public static int tv_device_report_title = 0x7f08027f;

        public static int tv_dialog_subtitle = 0x7f080280;

        public static int tv_dialog_title = 0x7f080281;

        public static int tv_home_connection_badge = 0x7f080282;

        public static int tv_home_device_action_subtitle = 0x7f080283;

        public static int tv_home_device_action_title = 0x7f080284;

        public static int tv_home_device_identifier = 0x7f080285;

        public static int tv_home_device_meta = 0x7f080286;

        public static int tv_home_device_name = 0x7f080287;

        public static int tv_home_hint_text = 0x7f080288;

        public static int tv_home_modal_extra_hint = 0x7f080289;

        public static int tv_home_modal_subtitle = 0x7f08028a;

        public static int tv_home_modal_title = 0x7f08028b;

        public static int tv_home_notice_ticker = 0x7f08028c;

        public static int tv_home_serial_monitor_content = 0x7f08028d;

        public static int tv_home_serial_monitor_summary = 0x7f08028e;

        public static int tv_home_serial_monitor_title = 0x7f08028f;

        public static int tv_home_status_subtitle = 0x7f080290;

        public static int tv_home_status_title = 0x7f080291;

        public static int tv_print_preview_meta = 0x7f080292;

        public static int tv_print_preview_unavailable = 0x7f080293;

        public static int tv_printer_device_badge = 0x7f080294;

        public static int tv_printer_device_hint = 0x7f080295;

        public static int tv_printer_device_mac = 0x7f080296;

        public static int tv_printer_device_name = 0x7f080297;

        public static int tv_printer_device_transport = 0x7f080298;

        public static int tv_printer_manager_current_extra = 0x7f080299;

        public static int tv_printer_manager_current_meta = 0x7f08029a;

        public static int tv_printer_manager_current_name = 0x7f08029b;

        public static int tv_printer_manager_other_count = 0x7f08029c;

        public static int tv_printer_manager_other_hint = 0x7f08029d;

        public static int tv_printer_manager_recommended_count = 0x7f08029e;

        public static int tv_printer_manager_recommended_empty = 0x7f08029f;

        public static int tv_printer_manager_scan_status = 0x7f0802a0;

        public static int tv_printer_manager_status = 0x7f0802a1;

        public static int tv_printer_manager_tip = 0x7f0802a2;

        public static int tv_query_device_meta = 0x7f0802a3;

        public static int tv_query_device_name = 0x7f0802a4;

        public static int tv_query_empty_state = 0x7f0802a5;

        public static int tv_query_log_copy = 0x7f0802a6;

        public static int tv_query_open_local_report_hint = 0x7f0802a7;

        public static int tv_query_result_copy = 0x7f0802a8;

        public static int tv_query_result_toggle = 0x7f0802a9;

        public static int tv_query_service_name = 0x7f0802aa;

        public static int tv_query_service_subtitle = 0x7f0802ab;

        public static int tv_report_label = 0x7f0802ac;

        public static int tv_report_value = 0x7f0802ad;

        public static int tv_settings_account_meta = 0x7f0802ae;

        public static int tv_settings_account_name = 0x7f0802af;

        public static int tv_settings_avatar = 0x7f0802b0;

        public static int tv_settings_login_status = 0x7f0802b1;

        public static int tv_settings_printer_summary = 0x7f0802b2;

        public static int tv_settings_site_summary = 0x7f0802b3;

        public static int tv_settings_template_summary = 0x7f0802b4;

        public static int tv_settings_version_summary = 0x7f0802b5;

        public static int tv_site_current_domain = 0x7f0802b6;

        public static int tv_site_service_summary = 0x7f0802b7;

        public static int tv_template_option_name = 0x7f0802b8;

        public static int tv_template_option_state = 0x7f0802b9;

        public static int tv_template_settings_current = 0x7f0802ba;

        public static int tv_template_settings_hint = 0x7f0802bb;

        public static int tv_title = 0x7f0802bc;

        public static int viewGuideAccent = 0x7f0802c3;

        public static int view_api_logs_divider = 0x7f0802c4;

        public static int view_dev_divider = 0x7f0802c5;

        public static int view_home_glow_outer = 0x7f0802c6;

        public static int view_home_ring_inner = 0x7f0802c7;

        public static int view_home_ring_outer = 0x7f0802c8;

        public static int view_report_divider = 0x7f0802ca;

        public static int view_settings_login_dot = 0x7f0802cb;

        public static int webView = 0x7f0802d3;

        public static int webViewLogin = 0x7f0802d4;

        public static int zxing_barcode_scanner = 0x7f0802df;

        private id() {}
    }

    public static final class layout {

        public static int activity_api_request_logs = 0x7f0b001c;

        public static int activity_debug_tools = 0x7f0b001d;

        public static int activity_device_report = 0x7f0b001e;

        public static int activity_new_main = 0x7f0b001f;

        public static int activity_print_template_settings = 0x7f0b0020;

        public static int activity_printer_manager = 0x7f0b0021;

        public static int activity_simple_webview = 0x7f0b0022;

        public static int activity_site_settings = 0x7f0b0023;

        public static int activity_special_report = 0x7f0b0024;

        public static int activity_ultra_query_login = 0x7f0b0025;

        public static int custom_barcode_scanner = 0x7f0b0026;

        public static int dialog_permission_notice = 0x7f0b0037;

        public static int fragment_home = 0x7f0b0038;

        public static int fragment_query = 0x7f0b0039;

        public static int fragment_settings = 0x7f0b003a;

        public static int item_device_report_row = 0x7f0b003d;

        public static int item_home_device_action = 0x7f0b003e;

        public static int item_printer_device = 0x7f0b003f;

        public static int item_query_result = 0x7f0b0040;

        public static int item_query_result_consolidated = 0x7f0b0041;

        public static int item_query_service = 0x7f0b0042;

        public static int item_special_report_row = 0x7f0b0043;

        public static int item_template_option = 0x7f0b0044;

        private layout() {}
    }

    public static final class menu {

        public static int menu_bottom_nav = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 0x7f11001c;

        private string() {}
    }

    public static final class style {

        public static int TextAppearance_ObmeLix_BodyMedium = 0x7f1201d3;

        public static int TextAppearance_ObmeLix_DisplaySmall = 0x7f1201d4;

        public static int TextAppearance_ObmeLix_HeadlineSmall = 0x7f1201d5;

        public static int TextAppearance_ObmeLix_LabelSmall = 0x7f1201d6;

        public static int TextAppearance_ObmeLix_NavLabel = 0x7f1201d7;

        public static int TextAppearance_ObmeLix_NavLabel_Large = 0x7f1201d8;

        public static int TextAppearance_ObmeLix_TitleMedium = 0x7f1201d9;

        public static int Theme_ObmeLixAndroid = 0x7f12022e;

        public static int Widget_ObmeLix_Button = 0x7f120344;

        public static int Widget_ObmeLix_Button_Secondary = 0x7f120345;

        public static int Widget_ObmeLix_Card_Low = 0x7f120346;

        public static int Widget_ObmeLix_Card_Lowest = 0x7f120347;

        public static int Widget_ObmeLix_Card_Result = 0x7f120348;

        private style() {}
    }

    public static final class xml {

        public static int device_filter = 0x7f140000;

        public static int file_provider_paths = 0x7f140001;

        private xml() {}
    }
}
