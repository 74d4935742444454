package com.zenvabex.accessibility;

/**
 * R class for Bigeye Accessibility Service
 * This file is placed in package com.zenvabex.accessibility
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_floating_zoom_in = 0x7f070075;
        public static int ic_floating_restore = 0x7f070074;
        public static int floating_magnifier_background_on = 0x7f07006b;
        public static int floating_magnifier_background_off = 0x7f07006a;
        public static int wangnuni_brand_logo = 0x7f070087;
        public static int wangnuni_mascot = 0x7f070088;
        public static int wangnuni_open_button = 0x7f070089;
        public static int ic_launcher = 0x7f070076;

        private drawable() {}
    }

    public static final class xml {
        public static int bigeye_accessibility_service = 0x7f0f0000;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001e;
        public static int splash_title = 0x7f0c00de;
        public static int splash_subtitle = 0x7f0c00dd;
        public static int splash_logo_content_description = 0x7f0c00dc;
        public static int home_title = 0x7f0c008a;
        public static int home_subtitle = 0x7f0c0089;
        public static int home_logo_content_description = 0x7f0c0083;
        public static int home_magnification = 0x7f0c0084;
        public static int home_phone = 0x7f0c0086;
        public static int home_contacts = 0x7f0c007f;
        public static int home_messages = 0x7f0c0085;
        public static int home_reader = 0x7f0c0087;
        public static int home_camera = 0x7f0c007d;
        public static int home_kakao = 0x7f0c0082;
        public static int home_guardian = 0x7f0c0080;
        public static int home_camera_description = 0x7f0c007e;
        public static int home_guardian_description = 0x7f0c0081;
        public static int home_reader_description = 0x7f0c0088;
        public static int guidance_home = 0x7f0c0074;
        public static int guidance_exit = 0x7f0c0073;
        public static int guidance_open_magnification = 0x7f0c0079;
        public static int guidance_open_phone = 0x7f0c007b;
        public static int guidance_open_contacts = 0x7f0c0076;
        public static int guidance_open_messages = 0x7f0c007a;
        public static int guidance_open_reader = 0x7f0c007c;
        public static int guidance_open_camera = 0x7f0c0075;
        public static int guidance_open_kakao = 0x7f0c0078;
        public static int guidance_open_guardian_settings = 0x7f0c0077;
        public static int magnification_result_scale_actual = 0x7f0c00d0;
        public static int magnification_result_scale_2 = 0x7f0c00cd;
        public static int magnification_result_scale_3 = 0x7f0c00ce;
        public static int magnification_result_scale_4 = 0x7f0c00cf;
        public static int magnification_result_undo = 0x7f0c00d1;
        public static int magnification_result_reset = 0x7f0c00cc;
        public static int setting_on = 0x7f0c00da;
        public static int setting_off = 0x7f0c00d9;
        public static int wangnuni_exit_label = 0x7f0c00e9;
        public static int wangnuni_exit_content_description = 0x7f0c00e8;
        public static int wangnuni_exit_state_description = 0x7f0c00ea;
        public static int accessibility_service_label = 0x7f0c001c;
        public static int accessibility_service_description = 0x7f0c001b;
        public static int launch_return_home = 0x7f0c0092;
        public static int launch_dialer_failed = 0x7f0c008e;
        public static int launch_contacts_failed = 0x7f0c008d;
        public static int launch_messages_failed = 0x7f0c0091;
        public static int launch_kakao_failed = 0x7f0c008f;
        public static int launch_kakao_not_found = 0x7f0c0090;
        public static int floating_magnifier_restore = 0x7f0c0044;
        public static int floating_magnifier_restore_description = 0x7f0c0045;
        public static int floating_magnifier_large = 0x7f0c0042;
        public static int floating_magnifier_large_description = 0x7f0c0043;
        public static int floating_zoom_in = 0x7f0c006d;
        public static int floating_zoom_in_description = 0x7f0c006e;
        public static int floating_zoom_out = 0x7f0c006f;
        public static int floating_zoom_out_description = 0x7f0c0070;
        public static int floating_reset = 0x7f0c0059;
        public static int floating_reset_description = 0x7f0c005a;
        public static int floating_undo = 0x7f0c006b;
        public static int floating_undo_description = 0x7f0c006c;
        public static int floating_scale_2 = 0x7f0c005b;
        public static int floating_scale_2_description = 0x7f0c005c;
        public static int floating_scale_3 = 0x7f0c005d;
        public static int floating_scale_3_description = 0x7f0c005e;
        public static int floating_scale_4 = 0x7f0c005f;
        public static int floating_scale_4_description = 0x7f0c0060;
        public static int guardian_action_guidance = 0x7f0c0071;
        public static int guardian_reset_description = 0x7f0c0072;
        public static int floating_touch_read = 0x7f0c0062;
        public static int floating_touch_read_description = 0x7f0c0064;
        public static int floating_touch_read_selecting = 0x7f0c0065;
        public static int floating_touch_read_selecting_description = 0x7f0c0066;
        public static int floating_touch_read_stop = 0x7f0c0067;
        public static int floating_touch_read_stop_description = 0x7f0c0068;
        public static int floating_touch_read_unavailable = 0x7f0c0069;
        public static int floating_touch_read_unavailable_description = 0x7f0c006a;
        public static int floating_touch_read_announcement = 0x7f0c0063;
        public static int floating_panel_move_label = 0x7f0c0056;
        public static int floating_panel_move_description = 0x7f0c0055;
        public static int floating_previous = 0x7f0c0057;
        public static int floating_previous_description = 0x7f0c0058;
        public static int floating_exit = 0x7f0c003f;
        public static int floating_home = 0x7f0c0040;
        public static int floating_home_description = 0x7f0c0041;
        public static int floating_panel_expand = 0x7f0c0053;
        public static int floating_panel_collapse = 0x7f0c0051;
        public static int floating_panel_expand_description = 0x7f0c0054;
        public static int floating_panel_collapse_description = 0x7f0c0052;
        public static int floating_pan_up = 0x7f0c004f;
        public static int floating_pan_left = 0x7f0c004b;
        public static int floating_pan_right = 0x7f0c004d;
        public static int floating_pan_down = 0x7f0c0046;
        public static int floating_pan_up_description = 0x7f0c0050;
        public static int floating_pan_left_description = 0x7f0c004c;
        public static int floating_pan_right_description = 0x7f0c004e;
        public static int floating_pan_down_description = 0x7f0c0047;
        public static int floating_pan_handle = 0x7f0c0048;
        public static int floating_pan_handle_description = 0x7f0c0049;
        public static int floating_pan_handle_disabled_description = 0x7f0c004a;
        public static int floating_current_scale = 0x7f0c003e;
        public static int floating_scale_selected = 0x7f0c0061;

        private string() {}
    }

    public static final class style {
        public static int Theme_BigEye = 0x7f0d010e;
        public static int Theme_BigEye_ScreenCaptureConsent = 0x7f0d010f;

        private style() {}
    }
}
