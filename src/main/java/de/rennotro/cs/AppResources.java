/*
 * Holds integer identifiers for string resources as public static constants, covering menu
 * shortcut labels, search view descriptions, preference headers and summaries, and channel texts.
 * Most are assigned where declared. Four are blank finals that get their values in the static
 * initializer. The class has no methods, and other code reads the fields directly.
 */
package de.rennotro.cs;

public final class AppResources {
    /**
     * Blank final: the static block below assigns it exactly once, so the class stops compiling if
     * that assignment is removed. The same holds for channel_desc, nmj_warning and
     * title_activity_settings.
     */
    public final static int channel_name;

    public final static int channel_desc;

    public final static int nmj_warning;

    public final static int title_activity_settings;

    /**
     * From here to abc_toolbar_collapse_description the inline values rise by one in declaration
     * order. Every value in the class is distinct, and the static block's values fall into gaps
     * between the inline ones.
     */
    public final static int abc_action_bar_home_description = 2131623936;

    public final static int abc_action_bar_up_description = 2131623937;

    public final static int abc_action_menu_overflow_description = 2131623938;

    public final static int abc_action_mode_done = 2131623939;

    public final static int abc_activity_chooser_view_see_all = 2131623940;

    public final static int abc_activitychooserview_choose_application = 2131623941;

    public final static int abc_capital_off = 2131623942;

    public final static int abc_capital_on = 2131623943;

    public final static int abc_menu_alt_shortcut_label = 2131623944;

    public final static int abc_menu_ctrl_shortcut_label = 2131623945;

    public final static int abc_menu_delete_shortcut_label = 2131623946;

    public final static int abc_menu_enter_shortcut_label = 2131623947;

    public final static int abc_menu_function_shortcut_label = 2131623948;

    public final static int abc_menu_meta_shortcut_label = 2131623949;

    public final static int abc_menu_shift_shortcut_label = 2131623950;

    public final static int abc_menu_space_shortcut_label = 2131623951;

    public final static int abc_menu_sym_shortcut_label = 2131623952;

    public final static int abc_prepend_shortcut_label = 2131623953;

    public final static int abc_search_hint = 2131623954;

    public final static int abc_searchview_description_clear = 2131623955;

    public final static int abc_searchview_description_query = 2131623956;

    public final static int abc_searchview_description_search = 2131623957;

    public final static int abc_searchview_description_submit = 2131623958;

    public final static int abc_searchview_description_voice = 2131623959;

    public final static int abc_shareactionprovider_share_with = 2131623960;

    public final static int abc_shareactionprovider_share_with_application = 2131623961;

    public final static int abc_toolbar_collapse_description = 2131623962;

    /**
     * The values begin to skip numbers here. For example, 2131623963 is followed by 2131623966,
     * and the two numbers between them belong to channel_desc and channel_name.
     */
    public final static int app_name = 2131623963;

    public final static int copy = 2131623966;

    public final static int expand_button_title = 2131623970;

    public final static int loc_chinese = 2131623971;

    public final static int loc_japanese = 2131623972;

    public final static int not_set = 2131623974;

    public final static int pref_header_about = 2131623975;

    public final static int pref_header_dawcontroller = 2131623976;

    public final static int pref_header_global = 2131623977;

    public final static int pref_header_midiports = 2131623978;

    public final static int pref_header_midiutilities = 2131623979;

    public final static int pref_header_shutdown = 2131623980;

    public final static int pref_summary_about = 2131623981;

    public final static int pref_summary_dawcontroller = 2131623982;

    public final static int pref_summary_global = 2131623983;

    public final static int pref_summary_midiports = 2131623984;

    public final static int pref_summary_midiutilities = 2131623985;

    public final static int pref_summary_shutdown = 2131623986;

    public final static int preference_copied = 2131623987;

    public final static int search_menu_title = 2131623988;

    public final static int status_bar_notification_info_overflow = 2131623989;

    public final static int summary_collapsed_preference_list = 2131623990;

    public final static int v7_preference_off = 2131623992;

    public final static int v7_preference_on = 2131623993;

    static {
        // Runs once when the class is initialized and gives the four blank finals their values.
        // Each lies between inline values: title_activity_settings, for example, sits between
        // summary_collapsed_preference_list and v7_preference_off.
        channel_desc = 2131623964;
        channel_name = 2131623965;
        nmj_warning = 2131623973;
        title_activity_settings = 2131623991;
    }

}  // AppResources
