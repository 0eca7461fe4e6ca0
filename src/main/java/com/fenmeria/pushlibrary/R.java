package com.fenmeria.pushlibrary;

public final class R {

    public static final class style {
        public static final int MyDialogStyle = 2131361986;
    }

    public static final class string {
        public static final int app_name = 2131230831;
        public static final int hms_abort = 2131230770;
        public static final int hms_abort_message = 2131230771;
        public static final int hms_bindfaildlg_message = 2131230772;
        public static final int hms_bindfaildlg_title = 2131230955;
        public static final int hms_cancel = 2131230773;
        public static final int hms_check_failure = 2131230774;
        public static final int hms_check_no_update = 2131230775;
        public static final int hms_checking = 2131230776;
        public static final int hms_confirm = 2131230777;
        public static final int hms_download_failure = 2131230778;
        public static final int hms_download_no_space = 2131230779;
        public static final int hms_download_retry = 2131230780;
        public static final int hms_downloading = 2131230781;
        public static final int hms_downloading_new = 2131230782;
        public static final int hms_install = 2131230783;
        public static final int hms_install_message = 2131230784;
        public static final int hms_retry = 2131230785;
        public static final int hms_update = 2131230786;
        public static final int hms_update_message = 2131230787;
        public static final int hms_update_message_new = 2131230788;
        public static final int hms_update_title = 2131230789;
    }

    public static final class layout {
        public static final int hms_download_progress = 2130968651;
        public static final int jpush_popwin_layout = 2130968652;
        public static final int jpush_webview_layout = 2130968653;
        public static final int push_expandable_big_image_notification = 2130968671;
        public static final int push_expandable_big_text_notification = 2130968672;
        public static final int push_pure_pic_notification = 2130968673;
    }

    public static final class id {
        public static final int actionbarLayoutId = 2131624252;
        public static final int download_info_progress = 2131624249;
        public static final int fullWebView = 2131624258;
        public static final int hms_message_text = 2131624246;
        public static final int hms_progress_bar = 2131624248;
        public static final int hms_progress_text = 2131624247;
        public static final int imgRichpushBtnBack = 2131624254;
        public static final int imgView = 2131624255;
        public static final int popLayoutId = 2131624250;
        public static final int pushPrograssBar = 2131624257;
        public static final int push_big_bigtext_defaultView = 2131624312;
        public static final int push_big_bigview_defaultView = 2131624313;
        public static final int push_big_defaultView = 2131624304;
        public static final int push_big_notification = 2131624307;
        public static final int push_big_notification_content = 2131624310;
        public static final int push_big_notification_date = 2131624308;
        public static final int push_big_notification_icon = 2131624305;
        public static final int push_big_notification_icon2 = 2131624306;
        public static final int push_big_notification_title = 2131624309;
        public static final int push_big_pic_default_Content = 2131624303;
        public static final int push_big_text_notification_area = 2131624311;
        public static final int push_pure_bigview_banner = 2131624315;
        public static final int push_pure_bigview_expanded = 2131624314;
        public static final int rlRichpushTitleBar = 2131624253;
        public static final int tvRichpushTitle = 2131624256;
        public static final int wvPopwin = 2131624251;
    }

    public static final class drawable {
        public static final int hms_cancel = 2130837673;
        public static final int jpush_ic_richpush_actionbar_back = 2130837677;
        public static final int jpush_ic_richpush_actionbar_divider = 2130837678;
        public static final int jpush_richpush_btn_selector = 2130837679;
        public static final int jpush_richpush_progressbar = 2130837680;
        public static final int stat_sys_third_app_notify = 2130837718;
    }
}
