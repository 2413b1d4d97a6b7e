package com.my.ifly;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int enableObbPackFile = 2131034115;
        public static int skipGdpr = 2131034120;

        private bool() {
        }
    }

    public static final class color {
        public static int black_background_color = 2131099706;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165268;
        public static int activity_vertical_margin = 2131165269;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int icon = 2131231226;
        public static int push_icon = 2131231425;
        public static int push_icon_large = 2131231426;
        public static int splash = 2131231428;

        private drawable() {
        }
    }

    public static final class id {
        public static int imageView = 2131362200;
        public static int linearLayout = 2131362439;
        public static int obbDownloadBtnGroup = 2131362665;
        public static int obbDownloaderBtnCell = 2131362666;
        public static int obbDownloaderBtnWifi = 2131362667;
        public static int obbDownloaderCellInfo = 2131362668;
        public static int obbDownloaderPauseButton = 2131362669;
        public static int obbDownloaderProgress = 2131362670;
        public static int obbDownloaderStatus = 2131362671;
        public static int textView = 2131362770;

        private id() {
        }
    }

    public static final class integer {
        public static int autoSplashTime = 2131427330;
        public static int minSplashTime = 2131427348;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_ifly = 2131558428;
        public static int activity_splash_screen = 2131558429;

        private layout() {
        }
    }

    public static final class string {
        public static int app_id = 2131886117;
        public static int downloader_download_title = 2131886258;
        public static int facebook_app_authority = 2131886335;
        public static int fb_app_id = 2131886342;
        public static int firebase_database_url = 2131886344;
        public static int gcm_defaultSenderId = 2131886347;
        public static int gms_app_id = 2131886349;
        public static int google_api_key = 2131886350;
        public static int google_app_id = 2131886351;
        public static int google_storage_bucket = 2131886353;
        public static int mrgs_app_id = 2131886460;

        private string() {
        }
    }

    public static final class style {
        public static int EmptyBlack = 2131951796;
        public static int Theme_AppSplash = 2131951987;
        public static int TransparentTheme = 2131952005;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082690;

        private xml() {
        }
    }
}
