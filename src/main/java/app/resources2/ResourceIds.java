/*
 * Holds int resource identifiers as static final fields, passed to Android resource lookups such
 * as Context.getString. AppUtils reads the server key and default, the custom server key, and
 * starts, ends and no_date. Most fields are initialised in their declaration and are compile-time
 * constants, which javac copies into each class that reads them. The other nineteen are blank
 * finals assigned in the static block at the end, so readers load them from this class at run
 * time. In either case a value must match the app's generated resource table, or the lookup throws
 * Resources.NotFoundException.
 */
package app.resources2;

public final class ResourceIds {
    /**
     * Blank final: its value is set in the static block, and Java rejects the class if any such
     * field is left unassigned or assigned twice.
     */
    public static final int packageName;

    /**
     * A compile-time constant: classes that read it hold their own copy of the value, so a change
     * takes effect only in classes that are compiled again.
     */
    public static final int meters_label = 2131821308;
    public static final int feet_label = 2131821001;
    public static final int miles_label = 2131821317;
    public static final int kilometers_label = 2131821151;
    public static final int kilometers = 2131821150;

    public static final int a_half = 2131820552;
    public static final int three_quarters = 2131822186;
    public static final int a_quarter = 2131820553;

    public static final int cadence = 2131820692;
    public static final int elevation = 2131820919;
    public static final int heart_rate = 2131821083;
    public static final int power = 2131821622;
    public static final int speed = 2131822128;

    public static final int problem_loading = 2131821793;
    public static final int not_found = 2131821458;
    public static final int turn_right = 2131822209;
    public static final int turn_left = 2131822208;
    public static final int continue_straight = 2131820805;
    public static final int logged_out_comment = 2131821214;
    public static final int watts_units = 2131822378;
    public static final int watts_units_speech = 2131822379;
    public static final int vam_units = 2131822342;

    public static final int speed_raw = 2131822131;
    public static final int d_b_b = 2131820833;

    public static final int turn_sharp_left = 2131822210;
    public static final int turn_sharp_right = 2131822211;
    public static final int turn_slight_right = 2131822213;
    public static final int turn_slight_left = 2131822212;
    public static final int bearing_to_cue = 2131820662;
    public static final int bpm = 2131820682;
    public static final int temperature = 2131822184;
    public static final int account_update_failed = 2131820592;
    public static final int next_cue = 2131821429;

    public static final int heading = 2131821080;

    public static final int home = 2131821090;
    public static final int common_google_play_services_update_title = 2131820785;

    // Servers

    public static final int pref_server_key;
    /**
     * The stored value under the server key is matched against custom, beta and the other cases in
     * AppUtils. This default resource supplies the value when nothing is stored, and if it matches
     * no case the main server is chosen.
     */
    public static final int pref_server_default;

    public static final int duration = 2131820906;

    // Units Unspecific
    public static final int s_time12 = 2131822007;
    public static final int s_time24 = 2131822008;
    public static final int s_eta = 2131821986;


    public static final int eta = 2131820963;

    // Units Specific
    public static final int s_ams = 2131821973;
    public static final int s_ahr = 2131821972;
    public static final int s_hr = 2131821991;
    public static final int s_acad = 2131821971;
    public static final int s_cad = 2131821978;
    public static final int s_avs = 2131821975;
    public static final int s_vam = 2131822009;
    public static final int s_spd = 2131822005;
    public static final int s_mpac = 2131821997;
    public static final int s_ele = 2131821983;
    public static final int s_eleg = 2131821984;
    public static final int s_elel = 2131821985;
    public static final int s_pow = 2131822002;
    public static final int s_apow = 2131821974;
    public static final int s_pac = 2131822000;
    public static final int s_dst = 2131821980;
    public static final int s_mvt = 2131821999;
    public static final int s_temp = 2131822006;
    public static final int s_bat = 2131821976;
    public static final int s_percent = 2131822001;
    public static final int s_hdg = 2131821989;
    public static final int s_feet = 2131821988;
    public static final int s_kilometers = 2131821992;
    public static final int s_miles = 2131821995;
    public static final int s_meters = 2131821994;
    public static final int s_kph = 2131821993;
    public static final int s_mph = 2131821998;
    public static final int s_hours = 2131821990;
    public static final int s_days = 2131821979;
    public static final int s_minutes = 2131821996;
    public static final int s_seconds = 2131822004;
    public static final int s_dur = 2131821982;
    public static final int s_rdst = 2131822003;
    public static final int s_btc = 2131821977;
    public static final int s_dtc = 2131821981;
    public static final int s_ete = 2131821987;

    // Settings
    public static final int pref_nav_follow_key;
    /**
     * The navigation warning time has separate key and default resources, so a reader resolves
     * both, as readIntStringPref does with its keyId and defaultId.
     */
    public static final int pref_nav_warning_time_default;
    public static final int pref_nav_warning_time_key;
    /**
     * Photo upload quality likewise pairs a key resource with a default resource, which is the
     * shape readIntStringPref takes.
     */
    public static final int pref_photo_upload_quality_key = 2131821755;
    public static final int pref_photo_upload_quality_default = 2131821754;

    /**
     * These two keys have no default field here, so a reader supplies its own default, as
     * getBooleanPref takes one directly.
     */
    public static final int pref_enable_handlebar_key = 2131821660;
    public static final int pref_enable_prox_key = 2131821663;
    public static final int pref_nav_nearing_key;
    public static final int pref_nav_advance_key;
    public static final int pref_nav_offc_key = 2131821732;


    /**
     * bad_file, bad_connect and bad_memory are blank finals whose values come from the static
     * block.
     */
    public static final int bad_file;
    public static final int bad_connect;
    public static final int bad_memory;
    public static final int ga_trackingId = 2131821037;

    public static final int pref_offline_key;

    /**
     * Key under which the custom server value is stored; getServerAddress parses it as a Uri and
     * needs both a scheme and a host, while getServerUrl returns it unparsed.
     */
    public static final int pref_custom_server_key;
    /**
     * formatDateRange uses starts and ends as format strings, each taking the formatted date as
     * its one argument, and uses no_date when both sides are missing.
     */
    public static final int starts;
    public static final int ends;
    public static final int no_date;
    public static final int none = 2131821453;
    public static final int status_bar_notification_info_overflow = 2131822149;

    public static final int sensor_type_value_polar = 2131822068;
    public static final int sensor_type_value_zephyr = 2131822069;
    public static final int settings_sensor_connected = 2131822074;
    public static final int app_name = 2131820636;

    public static final int common_signin_button_text_long = 2131820790;
    public static final int empty_string = 2131820934;
    public static final int bad_response = 2131820658;
    public static final int bad_request = 2131820657;
    public static final int failed_to_save_poi = 2131820993;

    /**
     * Also blank finals; reading one triggers initialisation of this class, unlike the constant
     * fields, whose values are copied into callers.
     */
    public static final int reroute_failed;
    public static final int rerouting;
    public static final int androidx_startup = 2131820624;
    public static final int common_google_play_services_enable_button = 2131820773;
    public static final int common_google_play_services_enable_text = 2131820774;
    public static final int common_google_play_services_enable_title = 2131820775;
    public static final int common_google_play_services_install_button = 2131820776;
    public static final int common_google_play_services_install_text = 2131820777;
    public static final int common_google_play_services_install_title = 2131820778;
    public static final int common_google_play_services_notification_channel_name = 2131820779;
    public static final int common_google_play_services_notification_ticker = 2131820780;
    public static final int common_google_play_services_unknown_issue = 2131820781;
    public static final int common_google_play_services_unsupported_text = 2131820782;
    public static final int common_google_play_services_update_button = 2131820783;
    public static final int common_google_play_services_update_text = 2131820784;
    public static final int common_google_play_services_updating_text = 2131820786;
    public static final int common_google_play_services_wear_update_text = 2131820787;
    public static final int common_open_on_phone = 2131820788;
    public static final int common_signin_button_text = 2131820789;
    public static final int current_time12 = 2131820828;
    public static final int current_time24 = 2131820829;
    public static final int gcm_sender_id = 2131821039;
    /**
     * Assigned in the static block, not in this declaration.
     */
    public static final int u_turn;

    public static final int take_note = 2131822175;

    public static final int estimated_time_case = 2131820962;
    public static final int pace = 2131821509;

    public static final int moving_time = 2131821343;

    public static final int avg_cad = 2131820646;
    public static final int avg_heart_rate = 2131820647;
    public static final int avg_hr = 2131820648;
    public static final int avg_watts = 2131820649;
    public static final int vam = 2131822341;
    public static final int moving_pace = 2131821342;
    public static final int ele_gain = 2131820916;
    public static final int ele_loss = 2131820917;
    public static final int ete = 2131820967;
    public static final int ete_l = 2131820968;

    public static final int battery_pct = 2131820661;
    public static final int distance_remaining = 2131820876;
    public static final int distance_left = 2131820874;
    public static final int distance_to_cue = 2131820878;

    public static final int b_b = 2131820651;
    public static final int current_time = 2131820827;
    public static final int distance = 2131820872;
    public static final int eta_12 = 2131820964;
    public static final int eta_24 = 2131820965;
    public static final int hr = 2131821095;
    public static final int kilometer = 2131821149;
    public static final int kph_label = 2131821154;
    public static final int mile = 2131821315;
    public static final int miles = 2131821316;
    public static final int mph_label = 2131821345;
    public static final int speed_avg = 2131822129;

    static {
        bad_connect = 2131820652;
        bad_file = 2131820653;
        bad_memory = 2131820656;
        ends = 2131820946;
        no_date = 2131821439;
        packageName = 2131821510;
        pref_custom_server_key = 2131821648;
        pref_nav_advance_key = 2131821721;
        pref_nav_follow_key = 2131821726;
        pref_nav_nearing_key = 2131821729;
        pref_nav_warning_time_default = 2131821742;
        pref_nav_warning_time_key = 2131821743;
        pref_offline_key = 2131821751;
        pref_server_default = 2131821773;
        pref_server_key = 2131821774;
        reroute_failed = 2131821872;
        rerouting = 2131821874;
        starts = 2131822146;
        u_turn = 2131822218;
    }
}
