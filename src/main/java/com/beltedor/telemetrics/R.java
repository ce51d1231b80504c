package com.beltedor.telemetrics;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361812;
        public static int tab_report = 2131362015;
        public static int tab_messages = 2131362014;
        public static int tab_apps = 2131362012;
        public static int tab_data = 2131362013;
        public static int tab_about = 2131362011;

        public static int about_privacy_title = 2131361801;
        public static int about_privacy_text = 2131361800;
        public static int about_limits_title = 2131361797;
        public static int about_sources_title = 2131361805;
        public static int about_sources_text = 2131361804;

        // Permissions
        public static int permissions_title = 2131361966;
        public static int permissions_intro = 2131361965;
        public static int perm_usage = 2131361963;
        public static int perm_calls = 2131361955;
        public static int perm_contacts = 2131361957;
        public static int perm_sms = 2131361961;
        public static int perm_notif = 2131361959;
        public static int notification_listener_label = 2131361950;
        public static int perm_usage_why = 2131361964;
        public static int perm_calls_why = 2131361956;
        public static int perm_contacts_why = 2131361958;
        public static int perm_sms_why = 2131361962;
        public static int perm_notif_why = 2131361960;

        public static int range_30 = 2131361970;
        public static int range_90 = 2131361972;
        public static int range_365 = 2131361971;
        public static int range_all = 2131361973;
        public static int collect_title = 2131361844;
        public static int collect_now = 2131361843;
        public static int screen_time = 2131361986;
        public static int calls_title = 2131361832;
        public static int privacy_banner = 2131361967;
        public static int calls_summary = 2131361831;
        public static int apps_title = 2131361818;
        public static int apps_summary = 2131361817;
        public static int messages_over_time = 2131361942;
        public static int calls_chart_desc = 2131361830;
        public static int apps_chart_desc = 2131361814;
        public static int messages_summary = 2131361943;
        public static int no_data = 2131361946;
        public static int auto_export = 2131361819;

        public static int never_collected = 2131361945;
        public static int last_collect = 2131361873;
        public static int status_cleared = 2131362003;
        public static int status_collected = 2131362004;
        public static int status_error = 2131362005;
        public static int status_imported = 2131362007;
        public static int status_imported_sms = 2131362008;

        // Export
        public static int export_title = 2131361854;
        public static int export_intro = 2131361851;
        public static int export_folder = 2131361850;
        public static int choose_folder = 2131361834;
        public static int export_now = 2131361853;
        public static int export_no_folder = 2131361852;
        public static int status_exported = 2131362006;
        public static int freq_off = 2131361857;
        public static int freq_daily = 2131361855;
        public static int freq_weekly = 2131361858;
        public static int freq_monthly = 2131361856;
        public static int periodic_collect = 2131361954;
        public static int last_export = 2131361874;

        public static int source_all = 2131361993;
        public static int source_sms = 2131361997;
        public static int source_signal = 2131361996;
        public static int source_whatsapp = 2131361998;
        public static int source_conversations = 2131361994;
        public static int source_deltachat = 2131361995;
        public static int empty_title = 2131361849;
        public static int empty_text = 2131361848;
        public static int sent = 2131361988;
        public static int received = 2131361978;
        public static int incoming = 2131361871;
        public static int outgoing = 2131361952;
        public static int recent_sessions = 2131361979;
        public static int no_sessions = 2131361947;
        public static int app_settings = 2131361813;
        public static int whatsapp_who_title = 2131362024;
        public static int whatsapp_who_text = 2131362023;
        public static int open_settings = 2131361951;
        public static int collect_hint = 2131361842;
        public static int clear_title = 2131361838;
        public static int clear_help = 2131361837;
        public static int clear_button = 2131361835;
        public static int clear_confirm = 2131361836;
        public static int cancel = 2131361833;
        public static int import_title = 2131361867;
        public static int pseudonymize = 2131361968;
        public static int pseudonymize_help = 2131361969;

        public static int allow = 2131361807;
        public static int granted = 2131361859;
        public static int not_granted = 2131361948;

        public static int per_day = 2131361953;
        public static int by_day = 2131361820;
        public static int by_week = 2131361822;
        public static int by_month = 2131361821;
        public static int sms_title = 2131361991;
        public static int sms_filter_hint = 2131361990;
        public static int messages_chart_desc = 2131361941;
        public static int top_per_day = 2131362019;
        public static int top_per_day_hint = 2131362020;
        public static int top_recipients = 2131362021;
        public static int apps_ranking = 2131361815;
        public static int apps_ranking_hint = 2131361816;
        public static int import_others_help = 2131361864;
        public static int import_silence = 2131361865;
        public static int import_silence_help = 2131361866;
        public static int import_whatsapp = 2131361868;
        public static int import_confirm = 2131361861;
        public static int import_whatsapp_help = 2131361869;
        public static int import_deltachat = 2131361862;
        public static int import_deltachat_help = 2131361863;

        // Report - reply speed
        public static int reply_summary = 2131361984;
        public static int reply_box_desc = 2131361980;
        public static int reply_mine = 2131361983;
        public static int reply_theirs = 2131361985;
        public static int reply_hist_desc = 2131361981;
        public static int reply_method = 2131361982;

        public static int about_messaging_title = 2131361798;
        public static int about_conversations = 2131361792;

        public static int about_silence = 2131361803;

        public static int about_whatsapp = 2131361806;

        public static int about_deltachat = 2131361795;

        public static int about_signal = 2131361802;

        public static int about_notifications = 2131361799;
        public static int about_csv_title = 2131361794;
        public static int about_csv_text = 2131361793;

        public static int close_detail = 2131361839;
        public static int top_words = 2131362022;
        public static int hide_values = 2131361860;

        public static int about_limits_text = 2131361796;

        public static int ranking_show_all = 2131361976;
        public static int ranking_show_less = 2131361977;

        public static int app_detail = 2131361811;

        public static int show_values = 2131361989;

        public static int clear_confirm_text = 2131362025;
        public static int data_intro = 2131362026;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Telemetrics = 0x7f0b0009;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
    }
}
