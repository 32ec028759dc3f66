package com.tellerio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int card_bg = 0x7f05002c;
        public static int divider = 0x7f050066;
        public static int fab_bg = 0x7f050069;
        public static int text_secondary = 0x7f05030f;
        public static int text_tertiary = 0x7f050310;
        public static int white = 0x7f050313;
        public static int youtube_dark = 0x7f050314;
        public static int youtube_red = 0x7f050315;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 0x7f070079;
        public static int bg_remove_zone = 0x7f07007a;
        public static int ic_arrow_back = 0x7f07009d;
        public static int ic_close = 0x7f0700a7;
        public static int ic_info = 0x7f0700a8;
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_launcher_splash = 0x7f0700ac;
        public static int ic_open_in_new = 0x7f0700b4;
        public static int splash_screen = 0x7f0700fe;
    }

    public static final class id {
        private id() {}

        public static int btnAbout = 0x7f08005a;
        public static int btnBack = 0x7f08005b;
        public static int btnDownloadLatest = 0x7f08005c;
        public static int dividerDownloads = 0x7f08008f;
        public static int downloadsContainer = 0x7f080090;
        public static int linksContainer = 0x7f0800dc;
        public static int progressBar = 0x7f080149;
        public static int removeZone = 0x7f08014f;
        public static int swipeRefresh = 0x7f08018f;
        public static int tvAppName = 0x7f0801be;
        public static int tvDownloadInstructions = 0x7f0801bf;
        public static int tvLinkSubtitle = 0x7f0801c0;
        public static int tvLinkTitle = 0x7f0801c1;
        public static int tvUpdateStatus = 0x7f0801c2;
        public static int tvVersion = 0x7f0801c3;
        public static int webView = 0x7f0801d0;
    }

    public static final class layout {
        private layout() {}

        public static int activity_about = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_about_link = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_adaptive_back = 0x7f0d0001;
        public static int ic_launcher_adaptive_fore = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int about = 0x7f10001b;
        public static int about_version = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int back = 0x7f100020;
        public static int community_github = 0x7f100044;
        public static int community_stackoverflow = 0x7f100045;
        public static int dev_bio = 0x7f100046;
        public static int dev_name = 0x7f100047;
        public static int dev_role = 0x7f100048;
        public static int dev_specializations = 0x7f100049;
        public static int download_debug_subtitle = 0x7f10004a;
        public static int download_debug_title = 0x7f10004b;
        public static int download_instructions = 0x7f10004c;
        public static int download_latest = 0x7f10004d;
        public static int gcm_defaultSenderId = 0x7f100053;
        public static int gh_stats = 0x7f100054;
        public static int gh_views = 0x7f100055;
        public static int google_api_key = 0x7f100056;
        public static int google_app_id = 0x7f100057;
        public static int google_crash_reporting_api_key = 0x7f100058;
        public static int google_storage_bucket = 0x7f100059;
        public static int project_id = 0x7f1000c6;
        public static int remove_zone = 0x7f1000c7;
        public static int section_community = 0x7f1000cc;
        public static int section_connect = 0x7f1000cd;
        public static int section_developer = 0x7f1000ce;
        public static int section_download = 0x7f1000cf;
        public static int so_badges = 0x7f1000d2;
        public static int so_reputation_views = 0x7f1000d3;
        public static int update_available = 0x7f1000d5;
        public static int update_check_failed = 0x7f1000d6;
        public static int update_checking = 0x7f1000d7;
        public static int update_up_to_date = 0x7f1000d8;
    }

    public static final class style {
        private style() {}

        public static int Theme_YouTubeTelleRio = 0x7f110271;
    }
}
