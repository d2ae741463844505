package com.lantevik;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;

    public static int ic_notification = 0x7f07005e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int about_title = 0x7f0d001b;

    public static int action_snooze_1h = 0x7f0d001c;

    public static int action_taken = 0x7f0d001d;

    public static int active = 0x7f0d001e;

    public static int add_dose = 0x7f0d001f;

    public static int add_lab = 0x7f0d0020;

    public static int add_treatment = 0x7f0d0021;

    public static int agenda_hint = 0x7f0d0022;

    public static int agenda_needs_posology = 0x7f0d0023;

    public static int agenda_permission = 0x7f0d0024;

    public static int agenda_section = 0x7f0d0025;

    public static int agenda_switch = 0x7f0d0026;

    public static int alert_card_title = 0x7f0d0027;

    public static int alert_channel_desc = 0x7f0d0028;

    public static int alert_channel_name = 0x7f0d0029;

    public static int alert_disclaimer = 0x7f0d002a;

    public static int alert_e2_high = 0x7f0d002b;

    public static int alert_e2_low = 0x7f0d002c;

    public static int alert_high = 0x7f0d002d;

    public static int alert_hint = 0x7f0d002e;

    public static int alert_invalid = 0x7f0d002f;

    public static int alert_low = 0x7f0d0030;

    public static int alert_notif_title = 0x7f0d0031;

    public static int alert_section = 0x7f0d0032;

    public static int alert_t_high = 0x7f0d0033;

    public static int alert_t_low = 0x7f0d0034;

    public static int app_name = 0x7f0d0038;

    public static int auto_calibrate = 0x7f0d0039;

    public static int auto_calibrate_hint = 0x7f0d003a;

    public static int autobackup_choose_folder = 0x7f0d003b;

    public static int autobackup_enable = 0x7f0d003c;

    public static int autobackup_first_run = 0x7f0d003d;

    public static int autobackup_folder = 0x7f0d003e;

    public static int autobackup_hint = 0x7f0d003f;

    public static int autobackup_keep = 0x7f0d0040;

    public static int autobackup_last_fail = 0x7f0d0041;

    public static int autobackup_last_ok = 0x7f0d0042;

    public static int autobackup_no_folder = 0x7f0d0043;

    public static int autobackup_section = 0x7f0d0044;

    public static int back = 0x7f0d0045;

    public static int back_to_present = 0x7f0d0046;

    public static int backup_hint = 0x7f0d0047;

    public static int backup_section = 0x7f0d0048;

    public static int calibrate_from_labs = 0x7f0d0049;

    public static int calibration_auto_override = 0x7f0d004a;

    public static int calibration_hint = 0x7f0d004b;

    public static int calibration_title = 0x7f0d004c;

    public static int cancel = 0x7f0d0054;

    public static int changelog_title = 0x7f0d0055;

    public static int chart_24h = 0x7f0d0056;

    public static int chart_30j = 0x7f0d0057;

    public static int chart_7j = 0x7f0d0058;

    public static int confirm_delete = 0x7f0d005b;

    public static int confirm_delete_blood_draw = 0x7f0d005c;

    public static int confirm_delete_treatment = 0x7f0d005d;

    public static int current_level = 0x7f0d005e;

    public static int default_dose = 0x7f0d005f;

    public static int delete = 0x7f0d0062;

    public static int delta_6h = 0x7f0d0063;

    public static int disclaimer = 0x7f0d0064;

    public static int dose_amount = 0x7f0d0065;

    public static int dose_notes = 0x7f0d0066;

    public static int dose_time = 0x7f0d0067;

    public static int dose_unit = 0x7f0d0068;

    public static int drag_hint = 0x7f0d0069;

    public static int edit_dose = 0x7f0d006b;

    public static int edit_lab = 0x7f0d006c;

    public static int edit_treatment = 0x7f0d006d;

    public static int edit_which_lab = 0x7f0d006e;

    public static int ester = 0x7f0d006f;

    public static int ester_default = 0x7f0d0070;

    public static int exact_alarm_needed = 0x7f0d0071;

    public static int exact_alarm_ok = 0x7f0d0072;

    public static int export_fail = 0x7f0d0073;

    public static int export_json = 0x7f0d0074;

    public static int export_ok = 0x7f0d0075;

    public static int freq_enable = 0x7f0d0076;

    public static int freq_hint = 0x7f0d0077;

    public static int freq_interval = 0x7f0d0078;

    public static int freq_section = 0x7f0d0079;

    public static int grant_exact_alarm = 0x7f0d007a;

    public static int home_chart_title = 0x7f0d007b;

    public static int home_legend_e2 = 0x7f0d007c;

    public static int home_legend_t = 0x7f0d007d;

    public static int hrt_duration = 0x7f0d007e;

    public static int hrt_duration_days_only = 0x7f0d007f;

    public static int hrt_since = 0x7f0d0080;

    public static int import_confirm = 0x7f0d0081;

    public static int import_fail = 0x7f0d0082;

    public static int import_json = 0x7f0d0083;

    public static int import_ok = 0x7f0d0084;

    public static int import_title = 0x7f0d0085;

    public static int import_warning = 0x7f0d0086;

    public static int inactive = 0x7f0d0088;

    public static int inactive_section = 0x7f0d0089;

    public static int interval_value = 0x7f0d008b;

    public static int lab_after_dose = 0x7f0d008c;

    public static int lab_before_dose = 0x7f0d008d;

    public static int lab_date = 0x7f0d008e;

    public static int lab_e2_unit = 0x7f0d008f;

    public static int lab_e2_value = 0x7f0d0090;

    public static int lab_marker = 0x7f0d0091;

    public static int lab_optional = 0x7f0d0092;

    public static int lab_t_unit = 0x7f0d0093;

    public static int lab_t_value = 0x7f0d0094;

    public static int lab_track_extend_warning = 0x7f0d0095;

    public static int lab_unit = 0x7f0d0096;

    public static int lab_value = 0x7f0d0097;

    public static int labrec_before_injection = 0x7f0d0098;

    public static int labrec_disclaimer = 0x7f0d0099;

    public static int labrec_in_target = 0x7f0d009a;

    public static int labrec_needs_posology = 0x7f0d009b;

    public static int labrec_not_stabilized = 0x7f0d009c;

    public static int labrec_out_of_target = 0x7f0d009d;

    public static int labrec_predicted = 0x7f0d009e;

    public static int labrec_section = 0x7f0d009f;

    public static int labrec_stabilized = 0x7f0d00a0;

    public static int labrec_when = 0x7f0d00a1;

    public static int language = 0x7f0d00a2;

    public static int language_system = 0x7f0d00a3;

    public static int legend_cloud = 0x7f0d00a4;

    public static int legend_ese_e2 = 0x7f0d00a5;

    public static int legend_ese_t = 0x7f0d00a6;

    public static int legend_extrema = 0x7f0d00a7;

    public static int legend_forecast_dose = 0x7f0d00a8;

    public static int legend_lab_track = 0x7f0d00a9;

    public static int legend_lab_track_extend = 0x7f0d00aa;

    public static int legend_labs = 0x7f0d00ab;

    public static int legend_real_dose = 0x7f0d00ac;

    public static int legend_tfs_e2 = 0x7f0d00ad;

    public static int legend_tfs_t = 0x7f0d00ae;

    public static int legend_whs_e2 = 0x7f0d00af;

    public static int legend_whs_t = 0x7f0d00b0;

    public static int logged_today = 0x7f0d00b1;

    public static int logs_clear = 0x7f0d00b2;

    public static int logs_count = 0x7f0d00b3;

    public static int logs_export = 0x7f0d00b4;

    public static int logs_export_fail = 0x7f0d00b5;

    public static int logs_export_ok = 0x7f0d00b6;

    public static int logs_section = 0x7f0d00b7;

    public static int model_ese = 0x7f0d00fa;

    public static int model_tfs = 0x7f0d00fb;

    public static int model_whs = 0x7f0d00fc;

    public static int models_credit = 0x7f0d00fd;

    public static int nav_chart = 0x7f0d00fe;

    public static int nav_doses = 0x7f0d00ff;

    public static int nav_home = 0x7f0d0100;

    public static int nav_labs = 0x7f0d0101;

    public static int nav_treatments = 0x7f0d0102;

    public static int next_dose = 0x7f0d0104;

    public static int next_dose_days = 0x7f0d0105;

    public static int next_doses = 0x7f0d0106;

    public static int no_data = 0x7f0d0107;

    public static int no_treatment_hint = 0x7f0d0108;

    public static int notification_channel_desc = 0x7f0d010a;

    public static int notification_channel_name = 0x7f0d010b;

    public static int ok = 0x7f0d010c;

    public static int open_charts_hint = 0x7f0d010d;

    public static int pk_absorption = 0x7f0d010e;

    public static int pk_bioavail = 0x7f0d010f;

    public static int pk_halflife = 0x7f0d0110;

    public static int pk_model = 0x7f0d0111;

    public static int preset_bica = 0x7f0d0112;

    public static int preset_cpa = 0x7f0d0113;

    public static int preset_e2_gel = 0x7f0d0114;

    public static int preset_e2_oral = 0x7f0d0115;

    public static int preset_e2_patch = 0x7f0d0116;

    public static int preset_eb_ese = 0x7f0d0117;

    public static int preset_eb_tfs = 0x7f0d0118;

    public static int preset_eb_whs = 0x7f0d0119;

    public static int preset_ec_ese = 0x7f0d011a;

    public static int preset_ec_tfs = 0x7f0d011b;

    public static int preset_ec_whs = 0x7f0d011c;

    public static int preset_ecs_tfs = 0x7f0d011d;

    public static int preset_ecs_whs = 0x7f0d011e;

    public static int preset_een_ese = 0x7f0d011f;

    public static int preset_een_tfs = 0x7f0d0120;

    public static int preset_een_whs = 0x7f0d0121;

    public static int preset_eu_ese = 0x7f0d0122;

    public static int preset_eu_tfs = 0x7f0d0123;

    public static int preset_eu_whs = 0x7f0d0124;

    public static int preset_eucs_ese = 0x7f0d0125;

    public static int preset_ev_ese = 0x7f0d0126;

    public static int preset_ev_tfs = 0x7f0d0127;

    public static int preset_ev_whs = 0x7f0d0128;

    public static int preset_pep_tfs = 0x7f0d0129;

    public static int preset_spiro = 0x7f0d012a;

    public static int releases_link = 0x7f0d012d;

    public static int reminder = 0x7f0d012e;

    public static int reminder_text = 0x7f0d012f;

    public static int reminder_text_with_dose = 0x7f0d0130;

    public static int reminder_time = 0x7f0d0131;

    public static int reminder_title = 0x7f0d0132;

    public static int reminder_title_plain = 0x7f0d0133;

    public static int reminders_section = 0x7f0d0134;

    public static int route_gel = 0x7f0d0135;

    public static int route_injection_im = 0x7f0d0136;

    public static int route_injection_sc = 0x7f0d0137;

    public static int route_oral = 0x7f0d0138;

    public static int route_other = 0x7f0d0139;

    public static int route_patch = 0x7f0d013a;

    public static int save = 0x7f0d013b;

    public static int saved = 0x7f0d013c;

    public static int scale_factor = 0x7f0d013d;

    public static int select_preset = 0x7f0d013f;

    public static int settings = 0x7f0d0141;

    public static int settings_version = 0x7f0d0142;

    public static int show_cloud = 0x7f0d0143;

    public static int show_extrema = 0x7f0d0144;

    public static int show_forecast = 0x7f0d0145;

    public static int show_lab_track = 0x7f0d0146;

    public static int show_lab_track_extend = 0x7f0d0147;

    public static int show_labs = 0x7f0d0148;

    public static int t_base = 0x7f0d014f;

    public static int t_calibrated = 0x7f0d0150;

    public static int t_floor = 0x7f0d0151;

    public static int t_model_hint = 0x7f0d0152;

    public static int t_model_title = 0x7f0d0153;

    public static int timezone_auto = 0x7f0d0156;

    public static int timezone_field = 0x7f0d0157;

    public static int timezone_hint = 0x7f0d0158;

    public static int timezone_invalid = 0x7f0d0159;

    public static int timezone_section = 0x7f0d015a;

    public static int treatment_name = 0x7f0d015d;

    public static int treatment_route = 0x7f0d015e;

    public static int treatment_type = 0x7f0d015f;

    public static int trough_target_high = 0x7f0d0160;

    public static int trough_target_hint = 0x7f0d0161;

    public static int trough_target_incomplete = 0x7f0d0162;

    public static int trough_target_invalid = 0x7f0d0163;

    public static int trough_target_low = 0x7f0d0164;

    public static int trough_target_section = 0x7f0d0165;

    public static int type_antiandrogen = 0x7f0d0166;

    public static int type_estradiol = 0x7f0d0167;

    public static int type_other = 0x7f0d0168;

    public static int type_progestogen = 0x7f0d0169;

    public static int zoom_in = 0x7f0d016a;

    public static int zoom_out = 0x7f0d016b;
  }

  public static final class style {
    private style() {}

    public static int Theme_LanteVik = 0x7f0e010e;
  }
}
