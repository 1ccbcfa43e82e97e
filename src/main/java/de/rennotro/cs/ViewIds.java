/*
 * Defines 780 public int constants, each with a distinct value from 2131230726 to 2131231535, and
 * no methods or state. From Slider down to xy_oltr, the values rise with the code-point order of
 * the names. Most steps are +1, but 30 values in that span belong to no constant here. The three
 * preset_ constants take the next values after xy_oltr. Each field is a constant variable, so
 * javac copies its value into every class that reads it. Those classes see a changed value only
 * after they are recompiled.
 */
package de.rennotro.cs;

/**
 * Every member is a static constant, so callers read ViewIds.name without creating an instance.
 * Because the values are compile-time constants, they can be used as case labels in a switch. Keep
 * all values distinct: two labels with the same value in one switch do not compile, and an ==
 * comparison could not tell those two names apart.
 */
public final class ViewIds {

	/**
	 * This is the smallest value in the class, 2131230726, and it heads the list. Its capital S
	 * has code point 83, which sorts before lowercase 'a' at 97, so it comes ahead of every other
	 * name, all of which start in lowercase.
	 */
	public static final int Slider=2131230726;
public static final int accessibility_action_clickable_span=2131230727;
/**
 * The 32 suffixes from 0 to 31 are numbered in string order, not numeric order. action_0 is
 * 2131230728 and action_1 is 2131230729. action_10 through action_19 then take 2131230730 through
 * 2131230739, and action_2 only comes at 2131230740. So action_0 + n gives action_n only for n = 0
 * or 1; with n = 2 it lands on action_10.
 */
public static final int accessibility_custom_action_0=2131230728;
public static final int accessibility_custom_action_1=2131230729;
public static final int accessibility_custom_action_10=2131230730;
public static final int accessibility_custom_action_11=2131230731;
public static final int accessibility_custom_action_12=2131230732;
public static final int accessibility_custom_action_13=2131230733;
public static final int accessibility_custom_action_14=2131230734;
public static final int accessibility_custom_action_15=2131230735;
public static final int accessibility_custom_action_16=2131230736;
public static final int accessibility_custom_action_17=2131230737;
public static final int accessibility_custom_action_18=2131230738;
public static final int accessibility_custom_action_19=2131230739;
public static final int accessibility_custom_action_2=2131230740;
public static final int accessibility_custom_action_20=2131230741;
public static final int accessibility_custom_action_21=2131230742;
public static final int accessibility_custom_action_22=2131230743;
public static final int accessibility_custom_action_23=2131230744;
public static final int accessibility_custom_action_24=2131230745;
public static final int accessibility_custom_action_25=2131230746;
public static final int accessibility_custom_action_26=2131230747;
public static final int accessibility_custom_action_27=2131230748;
public static final int accessibility_custom_action_28=2131230749;
public static final int accessibility_custom_action_29=2131230750;
/**
 * The same string order breaks the step from 3 to 4. action_30 and action_31 sit between action_3
 * (2131230751) and action_4 (2131230754), so action_4 minus action_3 is 3, not 1. action_4 through
 * action_9 then follow at 2131230754 through 2131230759.
 */
public static final int accessibility_custom_action_3=2131230751;
public static final int accessibility_custom_action_30=2131230752;
public static final int accessibility_custom_action_31=2131230753;
public static final int accessibility_custom_action_4=2131230754;
public static final int accessibility_custom_action_5=2131230755;
public static final int accessibility_custom_action_6=2131230756;
public static final int accessibility_custom_action_7=2131230757;
public static final int accessibility_custom_action_8=2131230758;
public static final int accessibility_custom_action_9=2131230759;
/**
 * In code points, '0' is 48 and '_' is 95, so action0 sorts before action_bar and gets the lower
 * value, 2131230760 against 2131230761.
 */
public static final int action0=2131230760;
public static final int action_bar=2131230761;
public static final int action_bar_activity_content=2131230762;
public static final int action_bar_container=2131230763;
public static final int action_bar_root=2131230764;
public static final int action_bar_spinner=2131230765;
public static final int action_bar_subtitle=2131230766;
public static final int action_bar_title=2131230767;
public static final int action_container=2131230768;
public static final int action_context_bar=2131230769;
public static final int action_divider=2131230770;
public static final int action_image=2131230771;
public static final int action_menu_divider=2131230772;
public static final int action_menu_presenter=2131230773;
public static final int action_mode_bar=2131230774;
public static final int action_mode_bar_stub=2131230775;
public static final int action_mode_close_button=2131230776;
public static final int action_text=2131230777;
public static final int actions=2131230778;
public static final int activity_chooser_view_content=2131230779;
public static final int add=2131230780;
public static final int alertTitle=2131230781;
/**
 * No constant here holds 2131230782, because alertTitle is 2131230781 and alt jumps to 2131230783.
 * The values are distinct but not dense, so counting the names between two constants does not give
 * the difference between their values.
 */
public static final int alt=2131230783;
public static final int altShift=2131230784;
/**
 * The next value with no constant is 2131230785, between altShift (2131230784) and appsetup
 * (2131230786).
 */
public static final int appsetup=2131230786;
public static final int arm=2131230787;
public static final int armMix=2131230788;
public static final int assignmentDisplay=2131230789;
public static final int async=2131230790;
public static final int banking_csf_p=2131230791;
/**
 * bb0 through bb4 run without a gap from 2131230793 to 2131230797, so bb0 + k equals bbk for k
 * from 0 to 4. The values just outside that run, 2131230792 and 2131230798, match no constant
 * here.
 */
public static final int bb0=2131230793;
public static final int bb1=2131230794;
public static final int bb2=2131230795;
public static final int bb3=2131230796;
public static final int bb4=2131230797;
public static final int bigtimeItem=2131230799;
public static final int blocking=2131230800;
public static final int bottom=2131230801;
public static final int bottomRow=2131230802;
public static final int bpc_lsbdisplay=2131230803;
public static final int bpc_msbdisplay=2131230804;
public static final int bpc_pdisplay=2131230805;
public static final int bt_alt=2131230806;
/**
 * bt_arm0 through bt_arm7 are consecutive, 2131230807 through 2131230814, so bt_arm0 + k equals
 * bt_armk for k from 0 to 7. For example, bt_arm5 is 2131230807 + 5 = 2131230812.
 */
public static final int bt_arm0=2131230807;
public static final int bt_arm1=2131230808;
public static final int bt_arm2=2131230809;
public static final int bt_arm3=2131230810;
public static final int bt_arm4=2131230811;
public static final int bt_arm5=2131230812;
public static final int bt_arm6=2131230813;
public static final int bt_arm7=2131230814;
public static final int bt_locl=2131230815;
public static final int bt_locr=2131230816;
public static final int bt_lower=2131230817;
public static final int bt_lst=2131230818;
public static final int bt_lstc=2131230819;
public static final int bt_pause=2131230820;
public static final int bt_play=2131230821;
public static final int bt_pref=2131230822;
public static final int bt_rec=2131230823;
public static final int bt_tc=2131230824;
public static final int bt_top=2131230825;
public static final int bt_upper=2131230826;
public static final int bt_ust=2131230827;
public static final int bt_ustc=2131230828;
public static final int buttonPanel=2131230829;
public static final int cancel_action=2131230830;
/**
 * ccm1 through ccm5 take 2131230831 through 2131230835. The next constant, ch_arm, is 2131230839,
 * which leaves three values in between with no name.
 */
public static final int ccm1=2131230831;
public static final int ccm2=2131230832;
public static final int ccm3=2131230833;
public static final int ccm4=2131230834;
public static final int ccm5=2131230835;
/**
 * ch_arm through ch_text_upper are consecutive, 2131230839 through 2131230848. This follows a run
 * of three values, 2131230836 to 2131230838, that is one of the four longest stretches in the
 * class with no constant.
 */
public static final int ch_arm=2131230839;
public static final int ch_enc=2131230840;
public static final int ch_levelmeter=2131230841;
public static final int ch_mute=2131230842;
public static final int ch_select=2131230843;
public static final int ch_slider=2131230844;
public static final int ch_solo=2131230845;
public static final int ch_text_lower=2131230846;
public static final int ch_text_spreader=2131230847;
public static final int ch_text_upper=2131230848;
/**
 * channel0 through channel7 are consecutive, so channelK is 2131230850 + K. For example, channel6
 * is 2131230856. The value just before the run, 2131230849, has no constant, so channel0 minus
 * ch_text_upper is 2, not 1.
 */
public static final int channel0=2131230850;
public static final int channel1=2131230851;
public static final int channel2=2131230852;
public static final int channel3=2131230853;
public static final int channel4=2131230854;
public static final int channel5=2131230855;
public static final int channel6=2131230856;
public static final int channel7=2131230857;
public static final int channelButtons=2131230858;
public static final int checkbox=2131230859;
public static final int checked=2131230860;
public static final int chronometer=2131230861;
/**
 * 2131230862 and 2131230863 have no constant. cname1 through cname5 then run without a gap from
 * 2131230864 to 2131230868, so cnameK is 2131230863 + K.
 */
public static final int cname1=2131230864;
public static final int cname2=2131230865;
public static final int cname3=2131230866;
public static final int cname4=2131230867;
public static final int cname5=2131230868;
public static final int col_pad_bg=2131230869;
public static final int col_pad_hit=2131230870;
public static final int col_pad_txt=2131230871;
public static final int col_vel_code=2131230872;
/**
 * color_wheel is 2131230874, and col_vel_code is 2131230872. The value 2131230873 between them
 * matches nothing here.
 */
public static final int color_wheel=2131230874;
public static final int content=2131230875;
public static final int contentPanel=2131230876;
/**
 * cs_f5 through cs_f8 are consecutive, 2131230877 through 2131230880, so cs_fK is 2131230872 + K.
 * These share suffixes with csf_f5 through csf_f8 but not values: cs_f5 is 2131230877, while
 * csf_f5 is 2131230908.
 */
public static final int cs_f5=2131230877;
public static final int cs_f6=2131230878;
public static final int cs_f7=2131230879;
public static final int cs_f8=2131230880;
public static final int cs_fkp=2131230881;
public static final int cs_meterAndFader=2131230882;
public static final int cs_meterContainer=2131230883;
public static final int cs_text_spreader=2131230884;
public static final int cs_text_spreader_m=2131230885;
public static final int cs_text_spreader_r=2131230886;
/**
 * All 96 csf_ names, from csf_alt at 2131230887 to csf_zoom at 2131230982, take consecutive values
 * with no gap. The four csfp_ names and csi continue the run up to 2131230987.
 */
public static final int csf_alt=2131230887;
public static final int csf_assign=2131230888;
public static final int csf_b_down=2131230889;
public static final int csf_b_up=2131230890;
public static final int csf_bank_down=2131230891;
public static final int csf_bank_up=2131230892;
public static final int csf_cancel=2131230893;
public static final int csf_channels=2131230894;
public static final int csf_click=2131230895;
public static final int csf_context=2131230896;
public static final int csf_context_container=2131230897;
public static final int csf_context_left=2131230898;
public static final int csf_control=2131230899;
public static final int csf_cycle=2131230900;
public static final int csf_drop=2131230901;
public static final int csf_enter=2131230902;
public static final int csf_eq=2131230903;
/**
 * csf_f1 through csf_f8 run from 2131230904 to 2131230911, so csf_fK is 2131230903 + K. For
 * example, csf_f8 is 2131230911. csf_fd and csf_fu follow right after in string order, because a
 * digit sorts before a letter.
 */
public static final int csf_f1=2131230904;
public static final int csf_f2=2131230905;
public static final int csf_f3=2131230906;
public static final int csf_f4=2131230907;
public static final int csf_f5=2131230908;
public static final int csf_f6=2131230909;
public static final int csf_f7=2131230910;
public static final int csf_f8=2131230911;
public static final int csf_fd=2131230912;
public static final int csf_ffwd=2131230913;
public static final int csf_flip=2131230914;
public static final int csf_flipper=2131230915;
public static final int csf_fu=2131230916;
/**
 * csf_g1 through csf_g8 run from 2131230917 to 2131230924, so csf_gK is 2131230916 + K.
 */
public static final int csf_g1=2131230917;
public static final int csf_g2=2131230918;
public static final int csf_g3=2131230919;
public static final int csf_g4=2131230920;
public static final int csf_g5=2131230921;
public static final int csf_g6=2131230922;
public static final int csf_g7=2131230923;
public static final int csf_g8=2131230924;
public static final int csf_global=2131230925;
public static final int csf_group=2131230926;
public static final int csf_instr=2131230927;
public static final int csf_jogwheel=2131230928;
public static final int csf_latch=2131230929;
public static final int csf_ledCont=2131230930;
public static final int csf_leds=2131230931;
public static final int csf_levelmeter=2131230932;
public static final int csf_marker=2131230933;
public static final int csf_master=2131230934;
public static final int csf_master_ch=2131230935;
public static final int csf_mnu=2131230936;
public static final int csf_name_value=2131230937;
public static final int csf_navCross=2131230938;
public static final int csf_navCross_t=2131230939;
public static final int csf_navtog=2131230940;
public static final int csf_nudge=2131230941;
public static final int csf_option=2131230942;
public static final int csf_p_down=2131230943;
public static final int csf_p_up=2131230944;
public static final int csf_page_down=2131230945;
public static final int csf_page_up=2131230946;
public static final int csf_pan=2131230947;
public static final int csf_play=2131230948;
public static final int csf_plugin=2131230949;
public static final int csf_read=2131230950;
public static final int csf_rec=2131230951;
public static final int csf_replace=2131230952;
public static final int csf_rew=2131230953;
public static final int csf_save=2131230954;
public static final int csf_scrub=2131230955;
public static final int csf_send=2131230956;
public static final int csf_shift=2131230957;
public static final int csf_smpte_beats=2131230958;
public static final int csf_solo=2131230959;
public static final int csf_stop=2131230960;
/**
 * csf_t1, csf_t2 and csf_t3 are consecutive, 2131230961 through 2131230963. csf_tabcol_3_1 comes
 * next because '3' sorts before 'a'.
 */
public static final int csf_t1=2131230961;
public static final int csf_t2=2131230962;
public static final int csf_t3=2131230963;
public static final int csf_tabcol_3_1=2131230964;
public static final int csf_tabcol_3_4=2131230965;
public static final int csf_tabcol_4_1=2131230966;
public static final int csf_tabcol_4_4=2131230967;
public static final int csf_tc=2131230968;
public static final int csf_tdaw_alt=2131230969;
public static final int csf_tdaw_shift=2131230970;
public static final int csf_touch=2131230971;
public static final int csf_tp=2131230972;
public static final int csf_track=2131230973;
public static final int csf_trans_col=2131230974;
public static final int csf_trans_col_left=2131230975;
public static final int csf_trans_col_right=2131230976;
public static final int csf_transport=2131230977;
public static final int csf_trim=2131230978;
public static final int csf_undo=2131230979;
public static final int csf_vft1=2131230980;
public static final int csf_write=2131230981;
public static final int csf_zoom=2131230982;
public static final int csfp_bank_left=2131230983;
public static final int csfp_bank_right=2131230984;
public static final int csfp_context=2131230985;
public static final int csfp_t1=2131230986;
public static final int csi=2131230987;
public static final int ctrlStrip=2131230988;
public static final int ctrlStripTop=2131230989;
public static final int ctxmen=2131230990;
public static final int custom=2131230991;
public static final int customPanel=2131230992;
public static final int cw_close=2131230993;
public static final int cw_textentry=2131230994;
public static final int dark=2131230995;
public static final int decor_content_parent=2131230996;
public static final int default_activity_button=2131230997;
public static final int dialog_button=2131230998;
/**
 * 2131230999, 2131231000 and 2131231001 have no constant, so dlg_save_chrx is 2131231002, four
 * above dialog_button.
 */
public static final int dlg_save_chrx=2131231002;
public static final int dlg_save_fname=2131231003;
public static final int editDAWitem=2131231004;
public static final int editMIDIitem=2131231005;
public static final int editPadsItem=2131231006;
public static final int edit_query=2131231007;
public static final int empty=2131231008;
/**
 * enc1 (2131231009) and enc2 (2131231010) are adjacent, but enc2col, enc2padl and enc2padr take
 * 2131231011 through 2131231013. That pushes enc3 to 2131231014. So enc1 + 2 gives enc2col, not
 * enc3. Only enc3 through enc8 follow the rule enck = 2131231011 + k.
 */
public static final int enc1=2131231009;
public static final int enc2=2131231010;
public static final int enc2col=2131231011;
public static final int enc2padl=2131231012;
public static final int enc2padr=2131231013;
public static final int enc3=2131231014;
public static final int enc4=2131231015;
public static final int enc5=2131231016;
public static final int enc6=2131231017;
public static final int enc7=2131231018;
public static final int enc8=2131231019;
public static final int encAndFader=2131231020;
public static final int encoders=2131231021;
public static final int encoders2=2131231022;
public static final int encoders_one=2131231023;
public static final int encoders_two=2131231024;
public static final int encs2=2131231025;
public static final int end=2131231026;
public static final int end_padder=2131231027;
public static final int expand_activities_button=2131231028;
public static final int expanded_menu=2131231029;
public static final int ext_cont=2131231030;
/**
 * fa1 through fa4 are consecutive, 2131231031 through 2131231034.
 */
public static final int fa1=2131231031;
public static final int fa2=2131231032;
public static final int fa3=2131231033;
public static final int fa4=2131231034;
public static final int fa_top=2131231035;
public static final int fa_tpbar=2131231036;
public static final int faderColumn=2131231037;
public static final int faderview=2131231038;
public static final int ff_alt=2131231039;
/**
 * The ff_f suffixes follow string order, as the accessibility actions do. ff_f1 is 2131231040,
 * ff_f10 is 2131231041, ff_f11 is 2131231042, and ff_f2 comes only at 2131231043. No ff_f9 is
 * defined here. ff_f2 through ff_f8 follow ff_fk = 2131231041 + k; for example, ff_f8 is
 * 2131231049.
 */
public static final int ff_f1=2131231040;
public static final int ff_f10=2131231041;
public static final int ff_f11=2131231042;
public static final int ff_f2=2131231043;
public static final int ff_f3=2131231044;
public static final int ff_f4=2131231045;
public static final int ff_f5=2131231046;
public static final int ff_f6=2131231047;
public static final int ff_f7=2131231048;
public static final int ff_f8=2131231049;
public static final int ff_shift=2131231050;
public static final int ff_top=2131231051;
/**
 * The three values 2131231052 through 2131231054 have no constant, so fkeys is four above ff_top.
 */
public static final int fkeys=2131231055;
public static final int forever=2131231056;
public static final int freerev_container=2131231057;
/**
 * ft1 through ft5 are consecutive, 2131231058 through 2131231062. ft_ccbar follows because '5'
 * sorts before '_'.
 */
public static final int ft1=2131231058;
public static final int ft2=2131231059;
public static final int ft3=2131231060;
public static final int ft4=2131231061;
public static final int ft5=2131231062;
public static final int ft_ccbar=2131231063;
public static final int ft_top=2131231064;
public static final int ft_tpbar=2131231065;
public static final int gamepad=2131231066;
public static final int gamepad_active=2131231067;
public static final int gamepad_file=2131231068;
public static final int gamepad_more=2131231069;
public static final int global_colors=2131231070;
public static final int global_vel_code=2131231071;
public static final int gone=2131231072;
public static final int group_divider=2131231073;
/**
 * 2131231074 has no constant, and neither do 2131231077 and 2131231082 a few entries further on.
 * That makes icon three above group_divider plus its own gaps, rather than a straight count of
 * names.
 */
public static final int handle=2131231075;
public static final int home=2131231076;
public static final int icon=2131231078;
public static final int icon_frame=2131231079;
public static final int icon_group=2131231080;
public static final int icon_view=2131231081;
public static final int image=2131231083;
public static final int info=2131231084;
public static final int intro_dcmu=2131231085;
public static final int intro_flipper=2131231086;
public static final int intro_link=2131231087;
public static final int invisible=2131231088;
public static final int italic=2131231089;
public static final int item_touch_helper_previous_elevation=2131231090;
public static final int jogTrans=2131231091;
public static final int kaosscontrols=2131231092;
public static final int kaosspad=2131231093;
public static final int kb_close=2131231094;
/**
 * kb_ctrl1 through kb_ctrl5 are consecutive, 2131231095 through 2131231099, so kb_ctrlK is
 * 2131231094 + K. kb_ctrls follows because '5' sorts before 's'.
 */
public static final int kb_ctrl1=2131231095;
public static final int kb_ctrl2=2131231096;
public static final int kb_ctrl3=2131231097;
public static final int kb_ctrl4=2131231098;
public static final int kb_ctrl5=2131231099;
public static final int kb_ctrls=2131231100;
public static final int kb_dr_co=2131231101;
public static final int kb_dr_settings=2131231102;
public static final int kb_dr_target_down=2131231103;
public static final int kb_dr_target_up=2131231104;
public static final int kb_drag_container=2131231105;
public static final int kb_drag_exp=2131231106;
public static final int kb_draghandle=2131231107;
public static final int kb_expand=2131231108;
public static final int kb_f1_pad=2131231109;
public static final int kb_f2_pad=2131231110;
public static final int kb_f3_pad=2131231111;
public static final int kb_light=2131231112;
public static final int kb_light_p=2131231113;
public static final int kb_lp=2131231114;
public static final int kb_lpcontainer=2131231115;
public static final int kb_mod_container=2131231116;
public static final int kb_ms=2131231117;
public static final int kb_nothing=2131231118;
public static final int kb_oct=2131231119;
public static final int kb_openclose=2131231120;
public static final int kb_parameter_display=2131231121;
public static final int kb_parameter_down=2131231122;
public static final int kb_parameter_up=2131231123;
public static final int kb_plp=2131231124;
public static final int kb_prgchangecontainer=2131231125;
public static final int kb_prgchanger=2131231126;
public static final int kb_pw1_pad=2131231127;
public static final int kb_pw2_pad=2131231128;
public static final int kb_sc=2131231129;
public static final int kb_sc_cont=2131231130;
public static final int kb_settings_exp=2131231131;
public static final int kb_sr_settings=2131231132;
public static final int kb_target_exp=2131231133;
public static final int kb_td_dummy_0=2131231134;
public static final int kb_td_dummy_1=2131231135;
public static final int kb_tfs=2131231136;
public static final int kb_value_display=2131231137;
public static final int kb_value_down=2131231138;
public static final int kb_value_up=2131231139;
public static final int keyboard=2131231140;
public static final int keyboardItem=2131231141;
public static final int keyboard_lower=2131231142;
public static final int keygrid=2131231143;
public static final int keys_active=2131231144;
public static final int keys_edit=2131231145;
public static final int keys_file=2131231146;
public static final int keys_test=2131231147;
public static final int km_lower=2131231148;
public static final int launchpad_left=2131231149;
public static final int launchpad_right=2131231150;
public static final int lb_pad=2131231151;
public static final int leds=2131231152;
public static final int ledsAndValue=2131231153;
public static final int left=2131231154;
public static final int lefthandle=2131231155;
public static final int levelmeter=2131231156;
public static final int lf1=2131231157;
public static final int light=2131231158;
public static final int line1=2131231159;
public static final int line3=2131231160;
public static final int listMode=2131231161;
public static final int list_item=2131231162;
public static final int llas=2131231163;
public static final int llfv=2131231164;
public static final int llnc=2131231165;
public static final int locControl=2131231166;
public static final int lower=2131231167;
public static final int lowerDisplay=2131231168;
public static final int lp_preset_basenote=2131231169;
public static final int lp_preset_scale=2131231170;
public static final int lp_presets=2131231171;
public static final int lp_presets_ch=2131231172;
public static final int m_sc=2131231173;
public static final int m_scroll=2131231174;
public static final int m_scrollable=2131231175;
public static final int mainBlock=2131231176;
/**
 * mb1 through mb6 are consecutive, 2131231177 through 2131231182, so mbK is 2131231176 + K.
 */
public static final int mb1=2131231177;
public static final int mb2=2131231178;
public static final int mb3=2131231179;
public static final int mb4=2131231180;
public static final int mb5=2131231181;
public static final int mb6=2131231182;
public static final int mc_ae=2131231183;
public static final int mc_sm=2131231184;
public static final int media_actions=2131231185;
public static final int menu_center=2131231186;
public static final int message=2131231187;
public static final int meterAndFader=2131231188;
/**
 * 2131231189 has no constant. midi_text_0 through midi_text_3 then run without a gap from
 * 2131231190, so midi_text_K is 2131231190 + K.
 */
public static final int midi_text_0=2131231190;
public static final int midi_text_1=2131231191;
public static final int midi_text_2=2131231192;
public static final int midi_text_3=2131231193;
public static final int mix=2131231194;
public static final int mixerItem=2131231195;
public static final int mixer_channels=2131231196;
public static final int mixer_fbar=2131231197;
public static final int mixer_master=2131231198;
public static final int mixer_text_spreader=2131231199;
public static final int mixer_transport=2131231200;
public static final int more=2131231201;
public static final int ms_aj=2131231202;
public static final int ms_aj_label=2131231203;
public static final int ms_black=2131231204;
public static final int ms_black_label=2131231205;
public static final int ms_centered=2131231206;
public static final int ms_centered_label=2131231207;
public static final int ms_del=2131231208;
public static final int ms_ins=2131231209;
public static final int ms_ins_label=2131231210;
public static final int ms_inv=2131231211;
public static final int ms_inv_label=2131231212;
public static final int ms_labels=2131231213;
public static final int ms_presets=2131231214;
public static final int ms_presets_ch=2131231215;
public static final int ms_scrollview=2131231216;
public static final int ms_slidercontainer=2131231217;
public static final int ms_sliders=2131231218;
public static final int ms_snapshots=2131231219;
public static final int ms_ssb=2131231220;
public static final int ms_ssrs=2131231221;
public static final int ms_step=2131231222;
public static final int ms_step_label=2131231223;
public static final int ms_tss=2131231224;
public static final int ms_type=2131231225;
public static final int msa_context=2131231226;
public static final int msa_context_blind=2131231227;
public static final int msa_context_container=2131231228;
public static final int mst_meterAndFader=2131231229;
/**
 * The unsuffixed mst_text_spreader is 2131231230, and mst_text_spreader1 through
 * mst_text_spreader9 follow at 2131231231 through 2131231239. So mst_text_spreaderN equals
 * mst_text_spreader + N for N from 1 to 9; for example, N = 9 gives 2131231239.
 */
public static final int mst_text_spreader=2131231230;
public static final int mst_text_spreader1=2131231231;
public static final int mst_text_spreader2=2131231232;
public static final int mst_text_spreader3=2131231233;
public static final int mst_text_spreader4=2131231234;
public static final int mst_text_spreader5=2131231235;
public static final int mst_text_spreader6=2131231236;
public static final int mst_text_spreader7=2131231237;
public static final int mst_text_spreader8=2131231238;
public static final int mst_text_spreader9=2131231239;
public static final int multiply=2131231240;
public static final int mute=2131231241;
public static final int nav=2131231242;
public static final int navCross=2131231243;
/**
 * 2131231244 has no constant, so none is 2131231245, two above navCross.
 */
public static final int none=2131231245;
public static final int normal=2131231246;
public static final int notification_background=2131231247;
public static final int notification_main_column=2131231248;
public static final int notification_main_column_container=2131231249;
public static final int oct_extra_l=2131231250;
public static final int oct_extra_r=2131231251;
public static final int off=2131231252;
public static final int on=2131231253;
public static final int pEncPad=2131231254;
public static final int pEncPad_r=2131231255;
public static final int pNameDisplay=2131231256;
public static final int pNameDisplay2=2131231257;
public static final int packed=2131231258;
public static final int padItem=2131231259;
public static final int pad_left=2131231260;
public static final int pad_right=2131231261;
public static final int pad_title=2131231262;
public static final int padcontainer_left=2131231263;
public static final int padcontainer_right=2131231264;
public static final int padeditor=2131231265;
public static final int padeditor_content=2131231266;
public static final int padeditor_tabs=2131231267;
public static final int pageTable=2131231268;
public static final int pageTable2=2131231269;
public static final int pageTable_csf_p=2131231270;
public static final int page_eq=2131231271;
public static final int page_instr=2131231272;
public static final int page_pan=2131231273;
public static final int page_plugin=2131231274;
public static final int page_send=2131231275;
public static final int page_track=2131231276;
public static final int parent=2131231277;
public static final int parentPanel=2131231278;
public static final int pc_bpc=2131231279;
public static final int pc_bpc_land_lower=2131231280;
public static final int pc_bpc_land_upper=2131231281;
/**
 * pc_label0 and pc_label1 are 2131231282 and 2131231283. pc_label_syx and pc_labels come after
 * them because digits sort before '_' and 's'.
 */
public static final int pc_label0=2131231282;
public static final int pc_label1=2131231283;
public static final int pc_label_syx=2131231284;
public static final int pc_labels=2131231285;
public static final int pc_lp=2131231286;
public static final int pc_page=2131231287;
public static final int pc_sos=2131231288;
public static final int pc_sysex=2131231289;
public static final int pc_sysexlib=2131231290;
public static final int pe_ata=2131231291;
public static final int pe_dbltap=2131231292;
public static final int pe_dlg_pos=2131231293;
public static final int pe_eg=2131231294;
public static final int pe_freepad=2131231295;
public static final int pe_freepad_two=2131231296;
public static final int pe_glexgrp=2131231297;
public static final int pe_glfc=2131231298;
public static final int pe_glfc_label=2131231299;
public static final int pe_mcdoo=2131231300;
public static final int pe_mcdoo_all=2131231301;
public static final int pe_menu=2131231302;
public static final int pe_menu_clear=2131231303;
public static final int pe_menu_copy=2131231304;
public static final int pe_menu_paste=2131231305;
public static final int pe_menu_xml=2131231306;
public static final int pe_menuentries=2131231307;
public static final int pe_midi_bpc=2131231308;
public static final int pe_midi_daw=2131231309;
public static final int pe_midi_daw_ext=2131231310;
public static final int pe_midi_free=2131231311;
public static final int pe_midi_freeentry=2131231312;
public static final int pe_midi_freeimport=2131231313;
public static final int pe_midi_freerev=2131231314;
public static final int pe_midi_std=2131231315;
public static final int pe_next=2131231316;
public static final int pe_pid=2131231317;
public static final int pe_prev=2131231318;
public static final int pe_sp_appnav=2131231319;
public static final int pe_sp_bch=2131231320;
public static final int pe_sp_blsb=2131231321;
public static final int pe_sp_bmsb=2131231322;
public static final int pe_sp_ch=2131231323;
public static final int pe_sp_daw=2131231324;
public static final int pe_sp_dbltap=2131231325;
public static final int pe_sp_done=2131231326;
public static final int pe_sp_doo=2131231327;
public static final int pe_sp_dtwo=2131231328;
public static final int pe_sp_fmc=2131231329;
public static final int pe_sp_grp=2131231330;
public static final int pe_sp_prg=2131231331;
public static final int pe_sp_type=2131231332;
/**
 * pe_tab_0 through pe_tab_5 are consecutive, so pe_tab_k is 2131231333 + k. For example, pe_tab_5
 * is 2131231338.
 */
public static final int pe_tab_0=2131231333;
public static final int pe_tab_1=2131231334;
public static final int pe_tab_2=2131231335;
public static final int pe_tab_3=2131231336;
public static final int pe_tab_4=2131231337;
public static final int pe_tab_5=2131231338;
public static final int pe_title_bar=2131231339;
public static final int pe_txt_pos=2131231340;
public static final int pe_txt_pos_label=2131231341;
public static final int pe_txt_size=2131231342;
public static final int pec_colors=2131231343;
public static final int pec_controls=2131231344;
public static final int pec_global=2131231345;
public static final int pec_midi=2131231346;
public static final int pec_presets=2131231347;
public static final int pec_text=2131231348;
public static final int percent=2131231349;
public static final int pfkl=2131231350;
public static final int pfkr=2131231351;
public static final int ph_por_txt_left=2131231352;
public static final int play=2131231353;
public static final int pmode=2131231354;
public static final int pmode_container=2131231355;
public static final int progress_circular=2131231356;
public static final int progress_horizontal=2131231357;
public static final int radio=2131231358;
public static final int radio_mom=2131231359;
public static final int radio_sin=2131231360;
public static final int radio_tog=2131231361;
public static final int rec=2131231362;
public static final int recControl=2131231363;
public static final int recycler_view=2131231364;
public static final int right=2131231365;
public static final int right_icon=2131231366;
public static final int right_side=2131231367;
public static final int rom=2131231368;
public static final int sc_bigtime=2131231369;
public static final int sc_extras=2131231370;
public static final int sc_keys=2131231371;
public static final int sc_keys_txt=2131231372;
public static final int sc_mixer=2131231373;
public static final int sc_settings=2131231374;
public static final int sc_tdaw=2131231375;
public static final int sc_transport=2131231376;
public static final int sc_xy=2131231377;
public static final int sc_xy2=2131231378;
public static final int sc_xy_txt=2131231379;
public static final int screen=2131231380;
public static final int scrollIndicatorDown=2131231381;
public static final int scrollIndicatorUp=2131231382;
public static final int scrollView=2131231383;
public static final int search_badge=2131231384;
public static final int search_bar=2131231385;
public static final int search_button=2131231386;
public static final int search_close_btn=2131231387;
public static final int search_edit_frame=2131231388;
public static final int search_go_btn=2131231389;
public static final int search_mag_icon=2131231390;
public static final int search_plate=2131231391;
public static final int search_src_text=2131231392;
public static final int search_voice_btn=2131231393;
public static final int seekbar=2131231394;
public static final int seekbar_value=2131231395;
public static final int select_dialog_listview=2131231396;
public static final int selectedChannel=2131231397;
public static final int settings=2131231398;
public static final int shift=2131231399;
public static final int shortcut=2131231400;
/**
 * The three values 2131231401 through 2131231403 have no constant, so solo is four above shortcut.
 * This is one of the four runs of three, alongside those after ccm5, dialog_button and ff_top.
 */
public static final int solo=2131231404;
public static final int soloMute=2131231405;
public static final int spacer=2131231406;
public static final int spare_left=2131231407;
public static final int spare_right=2131231408;
public static final int spinner=2131231409;
/**
 * 2131231410 and 2131231411 have no constant, so split_action_bar is three above spinner.
 */
public static final int split_action_bar=2131231412;
public static final int spread=2131231413;
public static final int spread_inside=2131231414;
public static final int src_atop=2131231415;
public static final int src_in=2131231416;
public static final int src_over=2131231417;
public static final int sst1=2131231418;
/**
 * start is 2131231420, and 2131231419 matches no constant here, so start is two above sst1.
 */
public static final int start=2131231420;
public static final int status_bar_latest_event_content=2131231421;
public static final int submenuarrow=2131231422;
public static final int submit_area=2131231423;
public static final int switchWidget=2131231424;
public static final int syx_buttons=2131231425;
public static final int syx_entry=2131231426;
public static final int syx_imp_file=2131231427;
public static final int syx_imp_lib=2131231428;
public static final int syx_list=2131231429;
public static final int syx_play=2131231430;
public static final int syx_record=2131231431;
public static final int tabMode=2131231432;
public static final int tablet_bank_switches=2131231433;
public static final int tablet_bank_switches_mst=2131231434;
public static final int tag_accessibility_actions=2131231435;
public static final int tag_accessibility_clickable_spans=2131231436;
public static final int tag_accessibility_heading=2131231437;
public static final int tag_accessibility_pane_title=2131231438;
public static final int tag_screen_reader_focusable=2131231439;
public static final int tag_transition_group=2131231440;
public static final int tag_unhandled_key_event_manager=2131231441;
public static final int tag_unhandled_key_listeners=2131231442;
public static final int tcs_arm=2131231443;
public static final int tcs_assign=2131231444;
public static final int tcs_ch_l=2131231445;
public static final int tcs_ch_r=2131231446;
public static final int tcs_flip=2131231447;
public static final int tcs_levelmeter=2131231448;
public static final int tcs_loc=2131231449;
public static final int tcs_lock_l=2131231450;
public static final int tcs_lock_r=2131231451;
public static final int tcs_menu=2131231452;
public static final int tcs_menu_pad_bottom=2131231453;
public static final int tcs_menu_pad_top=2131231454;
public static final int tcs_meterAndFader=2131231455;
public static final int tcs_meterContainer=2131231456;
public static final int tcs_mst=2131231457;
public static final int tcs_mute=2131231458;
public static final int tcs_slider=2131231459;
public static final int tcs_solo=2131231460;
public static final int tcs_tbar=2131231461;
public static final int text=2131231462;
public static final int text2=2131231463;
public static final int textSpacerNoButtons=2131231464;
public static final int textSpacerNoTitle=2131231465;
public static final int time=2131231466;
public static final int timecode=2131231467;
public static final int title=2131231468;
public static final int titleDividerNoCustom=2131231469;
public static final int title_template=2131231470;
public static final int top=2131231471;
public static final int topPanel=2131231472;
/**
 * The 27 tp_ names, tp_bar through tp_win, take 2131231473 through 2131231499 with no gap.
 */
public static final int tp_bar=2131231473;
public static final int tp_bta=2131231474;
public static final int tp_fbar=2131231475;
public static final int tp_ffwd=2131231476;
public static final int tp_in=2131231477;
public static final int tp_locl=2131231478;
public static final int tp_locr=2131231479;
public static final int tp_loop=2131231480;
public static final int tp_lower=2131231481;
public static final int tp_navCross=2131231482;
public static final int tp_navCross_cont=2131231483;
public static final int tp_out=2131231484;
public static final int tp_play=2131231485;
public static final int tp_rec=2131231486;
public static final int tp_rew=2131231487;
public static final int tp_sc=2131231488;
public static final int tp_scrub=2131231489;
public static final int tp_scrubWheel=2131231490;
public static final int tp_scrubWheel_cont=2131231491;
public static final int tp_shift=2131231492;
public static final int tp_spacer=2131231493;
public static final int tp_stop=2131231494;
public static final int tp_tc=2131231495;
public static final int tp_tcrow=2131231496;
public static final int tp_timecode=2131231497;
public static final int tp_upper=2131231498;
public static final int tp_win=2131231499;
public static final int trackNameDisplay=2131231500;
public static final int transport=2131231501;
public static final int transportBar=2131231502;
public static final int transportItem=2131231503;
public static final int transportTable=2131231504;
public static final int ub_pad=2131231505;
public static final int unchecked=2131231506;
public static final int uniform=2131231507;
public static final int up=2131231508;
public static final int upperDisplay=2131231509;
/**
 * 2131231510 has no constant. val1 through val5 then run from 2131231511 to 2131231515, so valK is
 * 2131231510 + K.
 */
public static final int val1=2131231511;
public static final int val2=2131231512;
public static final int val3=2131231513;
public static final int val4=2131231514;
public static final int val5=2131231515;
public static final int valueDisplay=2131231516;
/**
 * 2131231517 has no constant. From wrap_content at 2131231519 up to xy_oltr at 2131231532, values
 * rise by one with no further gaps.
 */
public static final int wrap=2131231518;
public static final int wrap_content=2131231519;
public static final int xm_clear=2131231520;
public static final int xm_close=2131231521;
public static final int xm_sac=2131231522;
public static final int xm_save=2131231523;
public static final int xm_save_as=2131231524;
public static final int xm_share=2131231525;
public static final int xm_update=2131231526;
public static final int xmledit=2131231527;
public static final int xmlscroll=2131231528;
public static final int xy_dark=2131231529;
public static final int xy_ol=2131231530;
/**
 * xy_ol, xy_oltl and xy_oltr are consecutive, 2131231530 through 2131231532.
 */
public static final int xy_oltl=2131231531;
/**
 * This is the highest value of the sorted list, 2131231532. It is 16252115 below
 * Integer.MAX_VALUE, so adding a small offset to any id here can't overflow an int.
 */
public static final int xy_oltr=2131231532;
/**
 * The buttons of PresetIO, numbered on from the end of the sorted list.
 */
public static final int preset_export=2131231533;
/**
 * By name, the three preset_ constants would sort between pmode_container (2131231355) and
 * progress_circular (2131231356). Their values follow xy_oltr instead, so name order predicts
 * value order only up to xy_oltr. preset_import is preset_export + 1.
 */
public static final int preset_import=2131231534;
/**
 * This is the largest value in the class, 2131231535. Integer.MAX_VALUE minus it is 16252112. The
 * preset_ trio runs export, import, share at 2131231533 through 2131231535 without a gap.
 */
public static final int preset_share=2131231535;

}
