/*
 * Holds int ids for Android resources in two nested classes, string ids in StringRes and drawable
 * ids in DrawableRes. BusUtils passes StringRes values to Context.getString and returns
 * DrawableRes values from getMarkerIconRes. Each value must equal the id the app's resources use
 * for that name; a value with no matching resource makes getString throw
 * Resources.NotFoundException, and one matching another resource loads that one instead.
 */
package it.valnevan.bus.roma.model;

public final class ResourceIds {

    /**
     * Nested classes are initialized apart from ResourceIds and from each other, so reading a
     * StringRes field runs only this class's static block.
     */
    public static final class StringRes {
        /**
         * Declared without a value and assigned in the static block below, so it is not a
         * compile-time constant: code that reads it fetches the field at run time, while
         * inline-initialized fields are copied into using classes when those are compiled, and a
         * changed inline value reaches them only after they are recompiled too.
         */
        public static final int bus_arriving;
        public static final int bus_at_terminus;
        /**
         * Inline constant expressions like this one fall under the compile-time copying described
         * above.
         */
        public static final int common_google_play_services_enable_button = 2131689541;
        public static final int common_google_play_services_notification_channel_name = 2131689547;
        public static final int common_google_play_services_enable_text = 2131689542;
        public static final int common_google_play_services_enable_title = 2131689543;
        public static final int common_google_play_services_install_button = 2131689544;
        public static final int common_google_play_services_install_text = 2131689545;
        public static final int common_google_play_services_install_title = 2131689546;
        public static final int common_google_play_services_notification_ticker = 2131689548;
        public static final int common_google_play_services_unknown_issue = 2131689549;
        public static final int common_google_play_services_unsupported_text = 2131689550;
        public static final int common_google_play_services_update_button = 2131689551;
        public static final int common_google_play_services_update_text = 2131689552;
        public static final int common_google_play_services_update_title = 2131689553;
        public static final int common_google_play_services_updating_text = 2131689554;
        public static final int common_google_play_services_wear_update_text = 2131689555;
        public static final int common_open_on_phone = 2131689556;
        public static final int common_signin_button_text = 2131689557;
        public static final int common_signin_button_text_long = 2131689558;
        public static final int status_bar_notification_info_overflow = 2131689768;

        static {
            // Runs once, when StringRes is first initialized; each blank final must be assigned
            // here exactly once or the class does not compile.
            bus_arriving = 2131689524;
            bus_at_terminus = 2131689525;
        }
    }

    /**
     * getMarkerIconRes returns only the eight blank finals assigned in the static block at the end
     * of this class.
     */
    public static final class DrawableRes {
        /**
         * Set inline like the constants in StringRes, so the same compile-time copying applies.
         */
        public static final int common_full_open_on_phone = 2131230820;
        public static final int common_google_signin_btn_icon_dark = 2131230821;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230822;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230823;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230824;
        public static final int common_google_signin_btn_icon_light = 2131230826;
        public static final int common_google_signin_btn_icon_disabled = 2131230825;
        public static final int common_google_signin_btn_icon_light_focused = 2131230827;
        public static final int common_google_signin_btn_icon_light_normal = 2131230828;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230829;
        public static final int common_google_signin_btn_text_dark = 2131230830;
        public static final int common_google_signin_btn_text_dark_focused = 2131230831;
        public static final int common_google_signin_btn_text_dark_normal = 2131230832;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230833;
        public static final int common_google_signin_btn_text_light = 2131230835;
        public static final int common_google_signin_btn_text_disabled = 2131230834;
        public static final int common_google_signin_btn_text_light_focused = 2131230836;
        public static final int common_google_signin_btn_text_light_normal = 2131230837;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230838;
        public static final int googleg_disabled_color_18 = 2131230848;
        public static final int googleg_standard_color_18 = 2131230849;
        public static final int ic_address_no_padding = 2131230857;
        /**
         * Like the blank finals in StringRes, these take their values in the static block, so
         * users read them at run time rather than keeping copies.
         */
        public static final int ic_bus_route_map_ending_stop_marker;
        public static final int ic_bus_route_map_starting_stop_marker;
        public static final int ic_bus_route_map_stop_marker;
        public static final int ic_location_no_padding = 2131230902;
        public static final int ic_metro;
        public static final int ic_metro_medium;
        public static final int ic_palina_no_padding = 2131230957;
        public static final int ic_start_no_padding;
        public static final int ic_stop_no_padding;
        public static final int ic_train_medium;
        public static final int notification_action_background = 2131230988;
        public static final int notification_bg = 2131230989;
        public static final int notification_bg_low = 2131230990;
        public static final int notification_bg_low_normal = 2131230991;
        public static final int notification_bg_low_pressed = 2131230992;
        public static final int notification_bg_normal = 2131230993;
        public static final int notification_bg_normal_pressed = 2131230994;
        public static final int notification_icon_background = 2131230995;
        public static final int notification_template_icon_bg = 2131230996;
        public static final int notification_template_icon_low_bg = 2131230997;
        public static final int notification_tile_bg = 2131230998;
        public static final int notify_panel_notification_icon_bg = 2131230999;

        static {
            // Each of the eight blank finals above gets exactly one assignment here, done on the
            // first use of DrawableRes.
            ic_bus_route_map_ending_stop_marker = 2131230871;
            ic_bus_route_map_starting_stop_marker = 2131230874;
            ic_bus_route_map_stop_marker = 2131230876;
            ic_metro = 2131230939;
            ic_metro_medium = 2131230945;
            ic_start_no_padding = 2131230963;
            ic_stop_no_padding = 2131230967;
            ic_train_medium = 2131230978;
        }
    }
}
