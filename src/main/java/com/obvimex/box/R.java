package com.obvimex.box;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int bluetooth_popup_configure = 2131689502;
        public static int bluetooth_popup_configured = 2131689503;
        public static int bluetooth_popup_configuring_device = 2131689504;
        public static int bluetooth_popup_deleted = 2131689505;
        public static int bluetooth_popup_device_required = 2131689506;
        public static int bluetooth_popup_device_unknown = 2131689507;
        public static int bluetooth_popup_editing = 2131689508;
        public static int bluetooth_popup_editor_title = 2131689509;
        public static int bluetooth_popup_enable = 2131689510;
        public static int bluetooth_popup_image_import_failed = 2131689511;
        public static int bluetooth_popup_importing_image = 2131689512;
        public static int bluetooth_popup_importing_wallpaper = 2131689513;
        public static int bluetooth_popup_limit_reached = 2131689514;
        public static int bluetooth_popup_load_failed = 2131689515;
        public static int bluetooth_popup_not_configured = 2131689516;
        public static int bluetooth_popup_paired_empty = 2131689517;
        public static int bluetooth_popup_paired_title = 2131689518;
        public static int bluetooth_popup_pick_image = 2131689519;
        public static int bluetooth_popup_pick_wallpaper = 2131689520;
        public static int bluetooth_popup_preview_label = 2131689521;
        public static int bluetooth_popup_refresh_paired = 2131689522;
        public static int bluetooth_popup_save_failed = 2131689523;
        public static int bluetooth_popup_save_group = 2131689524;
        public static int bluetooth_popup_saved = 2131689525;
        public static int bluetooth_popup_selected_address = 2131689526;
        public static int bluetooth_popup_selected_device = 2131689527;
        public static int bluetooth_popup_title_label = 2131689528;
        public static int bluetooth_popup_wallpaper_import_failed = 2131689529;
        public static int bluetooth_popup_wallpaper_missing = 2131689530;
        public static int bluetooth_popup_wallpaper_ready = 2131689531;
        public static int btn_back = 2131689537;
        public static int btn_cancel = 2131689538;
        public static int nav_bluetooth_popup = 2131689750;
        public static int nav_nfc_overlay = 2131689751;
        public static int nav_nfc_wallpaper = 2131689752;
        public static int nav_notification_popup = 2131689753;
        public static int nfc_popup_add_group = 2131689755;
        public static int nfc_popup_apply_button = 2131689756;
        public static int nfc_popup_created_template = 2131689757;
        public static int nfc_popup_delete_group = 2131689758;
        public static int nfc_popup_deleted = 2131689759;
        public static int nfc_popup_done_button = 2131689760;
        public static int nfc_popup_edit_group = 2131689761;
        public static int nfc_popup_editing = 2131689762;
        public static int nfc_popup_editor_title = 2131689763;
        public static int nfc_popup_empty_desc = 2131689764;
        public static int nfc_popup_empty_title = 2131689765;
        public static int nfc_popup_image_import_failed = 2131689766;
        public static int nfc_popup_limit_reached = 2131689767;
        public static int nfc_popup_pick_image = 2131689768;
        public static int nfc_popup_pick_wallpaper = 2131689769;
        public static int nfc_popup_preview_label = 2131689770;
        public static int nfc_popup_save_failed = 2131689771;
        public static int nfc_popup_save_group = 2131689772;
        public static int nfc_popup_saved = 2131689773;
        public static int nfc_popup_status_title = 2131689774;
        public static int nfc_popup_tag_content = 2131689775;
        public static int nfc_popup_title_label = 2131689776;
        public static int nfc_popup_wallpaper_import_failed = 2131689777;
        public static int nfc_popup_wallpaper_missing = 2131689778;
        public static int nfc_popup_wallpaper_missing_short = 2131689779;
        public static int nfc_popup_wallpaper_ready = 2131689780;
        public static int nfc_popup_wallpaper_ready_short = 2131689781;
        public static int nfc_wallpaper_add_group = 2131689782;
        public static int nfc_wallpaper_apply_now = 2131689783;
        public static int nfc_wallpaper_created_template = 2131689784;
        public static int nfc_wallpaper_deleted = 2131689785;
        public static int nfc_wallpaper_editing = 2131689786;
        public static int nfc_wallpaper_editor_title = 2131689787;
        public static int nfc_wallpaper_empty_desc = 2131689788;
        public static int nfc_wallpaper_empty_title = 2131689789;
        public static int nfc_wallpaper_last_title = 2131689790;
        public static int nfc_wallpaper_limit_reached = 2131689791;
        public static int nfc_wallpaper_pick_required = 2131689792;
        public static int nfc_wallpaper_ready = 2131689793;
        public static int nfc_wallpaper_ready_short = 2131689794;
        public static int nfc_wallpaper_save_failed = 2131689795;
        public static int nfc_wallpaper_save_group = 2131689796;
        public static int nfc_wallpaper_saved = 2131689797;
        public static int nfc_wallpaper_tag_content = 2131689798;
        public static int notification_listener_label = 2131689801;
        public static int notification_popup_enable = 2131689802;
        public static int notification_popup_transient_enable = 2131689803;
        public static int overlay_enable = 2131689806;
        public static int overlay_last_tag = 2131689807;
        public static int status_none = 2131689824;
        public static int wallpaper_description = 2131689833;
        public static int wallpaper_enable = 2131689834;
        public static int wallpaper_pick_image = 2131689835;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bluetooth_popup_placeholder = 2131165341;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int ic_media_volume_panel = 2131165356;
        public static int ic_nfc_popup_placeholder = 2131165361;
        public static int ic_notification_volume_panel = 2131165362;
        public static int ic_ringtone_panel = 2131165363;
        public static int icy_logo = 2131165365;
        public static int launch_poster_1 = 2131165366;
        public static int launch_poster_2 = 2131165367;
        public static int launch_poster_3 = 2131165368;
        public static int launch_splash_logo = 2131165369;
        public static int launch_splash_transparent_icon = 2131165370;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int wallpaper = 2131886083;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class style {
        private style() {}
        public static int Theme_VideoWallpaper = 2131755668;
        public static int Theme_VideoWallpaper_NfcDispatch = 2131755669;
        public static int Theme_VideoWallpaper_Starting = 2131755670;
    }
}
