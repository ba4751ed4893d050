package com.google.android.gms.plus;

public final class R {
    public static final class styleable {
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class style {
    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131099717;
        public static final int auth_google_play_services_client_google_display_name = 2131099718;
        public static final int common_android_wear_notification_needs_update_text = 2131099679;
        public static final int common_android_wear_update_text = 2131099680;
        public static final int common_android_wear_update_title = 2131099681;
        public static final int common_google_play_services_api_unavailable_text = 2131099682;
        public static final int common_google_play_services_enable_button = 2131099683;
        public static final int common_google_play_services_enable_text = 2131099684;
        public static final int common_google_play_services_enable_title = 2131099685;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099686;
        public static final int common_google_play_services_install_button = 2131099687;
        public static final int common_google_play_services_install_text_phone = 2131099688;
        public static final int common_google_play_services_install_text_tablet = 2131099689;
        public static final int common_google_play_services_install_title = 2131099690;
        public static final int common_google_play_services_invalid_account_text = 2131099691;
        public static final int common_google_play_services_invalid_account_title = 2131099692;
        public static final int common_google_play_services_needs_enabling_title = 2131099693;
        public static final int common_google_play_services_network_error_text = 2131099694;
        public static final int common_google_play_services_network_error_title = 2131099695;
        public static final int common_google_play_services_notification_needs_update_title = 2131099696;
        public static final int common_google_play_services_notification_ticker = 2131099697;
        public static final int common_google_play_services_sign_in_failed_text = 2131099698;
        public static final int common_google_play_services_sign_in_failed_title = 2131099699;
        public static final int common_google_play_services_unknown_issue = 2131099700;
        public static final int common_google_play_services_unsupported_text = 2131099701;
        public static final int common_google_play_services_unsupported_title = 2131099702;
        public static final int common_google_play_services_update_button = 2131099703;
        public static final int common_google_play_services_update_text = 2131099704;
        public static final int common_google_play_services_update_title = 2131099705;
        public static final int common_google_play_services_updating_text = 2131099706;
        public static final int common_google_play_services_updating_title = 2131099707;
        public static final int common_open_on_phone = 2131099708;
        public static final int common_signin_button_text = 2131099709;
        public static final int common_signin_button_text_long = 2131099710;
    }
    public static final class raw {
    }
    public static final class integer {
        public static final int google_play_services_version = 2131296257;
    }
    public static final class id {
        public static final int adjust_height = 2131558422;
        public static final int adjust_width = 2131558423;
        public static final int auto = 2131558435;
        public static final int dark = 2131558436;
        public static final int hybrid = 2131558424;
        public static final int icon_only = 2131558432;
        public static final int light = 2131558437;
        public static final int none = 2131558414;
        public static final int normal = 2131558410;
        public static final int satellite = 2131558425;
        public static final int standard = 2131558433;
        public static final int terrain = 2131558426;
        public static final int wide = 2131558434;
        public static final int wrap_content = 2131558440;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837580;
        public static final int common_google_signin_btn_icon_dark = 2130837581;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837582;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837583;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837584;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837585;
        public static final int common_google_signin_btn_icon_light = 2130837586;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837587;
        public static final int common_google_signin_btn_icon_light_focused = 2130837588;
        public static final int common_google_signin_btn_icon_light_normal = 2130837589;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837590;
        public static final int common_google_signin_btn_text_dark = 2130837591;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837592;
        public static final int common_google_signin_btn_text_dark_focused = 2130837593;
        public static final int common_google_signin_btn_text_dark_normal = 2130837594;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837595;
        public static final int common_google_signin_btn_text_light = 2130837596;
        public static final int common_google_signin_btn_text_light_disabled = 2130837597;
        public static final int common_google_signin_btn_text_light_focused = 2130837598;
        public static final int common_google_signin_btn_text_light_normal = 2130837599;
        public static final int common_google_signin_btn_text_light_pressed = 2130837600;
        public static final int common_ic_googleplayservices = 2130837601;
        public static final int common_plus_signin_btn_icon_dark = 2130837602;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837603;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837604;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837605;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837606;
        public static final int common_plus_signin_btn_icon_light = 2130837607;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837608;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837609;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837610;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837611;
        public static final int common_plus_signin_btn_text_dark = 2130837612;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837613;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837614;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837615;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837616;
        public static final int common_plus_signin_btn_text_light = 2130837617;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837618;
        public static final int common_plus_signin_btn_text_light_focused = 2130837619;
        public static final int common_plus_signin_btn_text_light_normal = 2130837620;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837621;
        public static final int ic_plusone_medium_off_client = 2130837638;
        public static final int ic_plusone_small_off_client = 2130837639;
        public static final int ic_plusone_standard_off_client = 2130837640;
        public static final int ic_plusone_tall_off_client = 2130837641;
        public static final int powered_by_google_dark = 2130837671;
        public static final int powered_by_google_light = 2130837672;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131492898;
        public static final int common_google_signin_btn_text_dark = 2131492967;
        public static final int common_google_signin_btn_text_dark_default = 2131492899;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492900;
        public static final int common_google_signin_btn_text_dark_focused = 2131492901;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492902;
        public static final int common_google_signin_btn_text_light = 2131492968;
        public static final int common_google_signin_btn_text_light_default = 2131492903;
        public static final int common_google_signin_btn_text_light_disabled = 2131492904;
        public static final int common_google_signin_btn_text_light_focused = 2131492905;
        public static final int common_google_signin_btn_text_light_pressed = 2131492906;
        public static final int common_plus_signin_btn_text_dark = 2131492969;
        public static final int common_plus_signin_btn_text_dark_default = 2131492907;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492908;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492909;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492910;
        public static final int common_plus_signin_btn_text_light = 2131492970;
        public static final int common_plus_signin_btn_text_light_default = 2131492911;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492912;
        public static final int common_plus_signin_btn_text_light_focused = 2131492913;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492914;
    }
    public static final class attr {
        public static final int ambientEnabled = 2130772030;
        public static final int buttonSize = 2130772049;
        public static final int cameraBearing = 2130772015;
        public static final int cameraTargetLat = 2130772016;
        public static final int cameraTargetLng = 2130772017;
        public static final int cameraTilt = 2130772018;
        public static final int cameraZoom = 2130772019;
        public static final int circleCrop = 2130772013;
        public static final int colorScheme = 2130772050;
        public static final int imageAspectRatio = 2130772012;
        public static final int imageAspectRatioAdjust = 2130772011;
        public static final int liteMode = 2130772020;
        public static final int mapType = 2130772014;
        public static final int scopeUris = 2130772051;
        public static final int uiCompass = 2130772021;
        public static final int uiMapToolbar = 2130772029;
        public static final int uiRotateGestures = 2130772022;
        public static final int uiScrollGestures = 2130772023;
        public static final int uiTiltGestures = 2130772024;
        public static final int uiZoomControls = 2130772025;
        public static final int uiZoomGestures = 2130772026;
        public static final int useViewLifecycle = 2130772027;
        public static final int zOrderOnTop = 2130772028;
    }
}
