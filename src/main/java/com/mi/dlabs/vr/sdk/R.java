package com.mi.dlabs.vr.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_back_pressed=0x7f02000b;
        public static final int mi_vr_alert_dialog_left_btn_bg=0x7f020010;
        public static final int mi_vr_alert_dialog_single_btn_bg = 0x7f020012;
        public static final int app_icon=0x7f020001;
        public static final int illu_helmet_phone=0x7f02000c;
        public static final int illu_vrdevice=0x7f02000d;
        public static final int app_banner=0x7f020000;
        public static final int mi_vr_alert_dialog_right_btn_bg=0x7f020011;
        public static final int small_landscape_360x120=0x7f020013;
        public static final int btn=0x7f020002;
        public static final int btn_l_p=0x7f020004;
        public static final int mi_vr_alert_dialog_center_btn_bg=0x7f02000f;
        public static final int btn_p=0x7f020007;
        public static final int btn_r_p=0x7f020009;
        public static final int btn_l=0x7f020003;
        public static final int ic_back=0x7f02000a;
        public static final int btn_m_p=0x7f020006;
        public static final int mi_vr_alert_dialog_btn_font_color=0x7f02000e;
        public static final int btn_m=0x7f020005;
        public static final int btn_r=0x7f020008;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f080000;
        public static final int VR=0x7f080001;
        public static final int VR_Animation=0x7f080003;
        public static final int VR_AlertDialog=0x7f080002;
        public static final int VR_Animation_Dialog=0x7f080004;
        public static final int VR_Theme=0x7f080005;
        public static final int VR_Theme_Dialog=0x7f080006;
        public static final int UnityThemeSelector=0x7f080007;
    }
    public static final class dimen {
        public static final int alert_dialog_btn_height=0x7f0a0000;
        public static final int dlg_size_24=0x7f0a0001;
        public static final int dlg_size_28=0x7f0a0002;
        public static final int dlg_size_35=0x7f0a0003;
        public static final int dlg_size_40=0x7f0a0004;
        public static final int dlg_size_42=0x7f0a0005;
        public static final int dlg_size_46=0x7f0a0006;
    }
    public static final class color {
        public static final int mi_vr_alert_dialog_btn=0x7f090001;
        public static final int mi_vr_alert_dialog_bg=0x7f090000;
        public static final int mi_vr_alert_dialog_content=0x7f090003;
        public static final int mi_vr_alert_dialog_btn_pressed=0x7f090002;
        public static final int mi_vr_alert_dialog_title=0x7f090004;
    }
    public static final class anim {
        public static final int mi_vr_dialog_item_in=0x7f040002;
        public static final int mi_vr_dialog_enter=0x7f040000;
        public static final int mi_vr_dialog_layout_anim=0x7f040003;
        public static final int mi_vr_dialog_exit=0x7f040001;
    }
    public static final class layout {
        public static final int hvrmode = 0x7f030000;
        public static final int mi_vr_select_dialog_item=0x7f030004;
        public static final int mi_vr_alert_dialog=0x7f030001;
        public static final int mi_vr_select_dialog_singlechoice=0x7f030006;
        public static final int mi_vr_alert_dialog_input_view=0x7f030002;
        public static final int mi_vr_select_dialog=0x7f030003;
        public static final int mi_vr_select_dialog_multichoice=0x7f030005;
    }
    public static final class string {
        public static final int hmd_notice=0x7f070006;
        public static final int not_compatible_desc=0x7f070008;
        public static final int app_name = 0x7f070000;
        public static final int cancel=0x7f070005;
        public static final int OK=0x7f070001;
        public static final int battery_throttled=0x7f070004;
        public static final int overheat=0x7f07000a;
        public static final int wifi_disconnected=0x7f07000e;
        public static final int battery_level=0x7f070002;
        public static final int not_compatible_title=0x7f070009;
        public static final int wait_for_cooling=0x7f07000c;
        public static final int battery_low=0x7f070003;
        public static final int network_disconnected=0x7f070007;
        public static final int unknown_contact = 0x7f07000b;
        public static final int waiting_for_hmd = 0x7f07000d;
    }
    public static final class raw {
        public static final int reticle=0x7f060008;
        public static final int out_of_disk_space_warning=0x7f060006;
        public static final int timer_cursor=0x7f06000a;
        public static final int timer_cursor_alpha_cutoff=0x7f06000b;
        public static final int efigs=0x7f060001;
        public static final int efigs_sdf=0x7f060002;
        public static final int loading_indicator=0x7f060003;
        public static final int sound_assets=0x7f060009;
        
        public static final int attached = 0x7f060000;
        public static final int phone = 0x7f060007;
        public static final int mi_lanting_gb = 0x7f060004;
        public static final int mount = 0x7f060005;
    }
    public static final class xml {
        public static final int device_filter=0x7f050000;
    }
    public static final class id {
        public static final int imageView_vrglass=0x7f0b0001;
        public static final int input_text=0x7f0b0011;
        public static final int imagebutton_keyback=0x7f0b0000;
        public static final int select_dialog_listview=0x7f0b0012;
        public static final int text1=0x7f0b0013;
        public static final int textView_vrglass=0x7f0b0002;
        
        public static final int button1 = 0x7f0b0010;
        public static final int button2 = 0x7f0b000e;
        public static final int icon = 0x7f0b0006;
        public static final int custom = 0x7f0b000c;
        public static final int alertTitle = 0x7f0b0007;
        public static final int topPanel = 0x7f0b0004;
        public static final int parentPanel = 0x7f0b0003;
        public static final int title_template = 0x7f0b0005;
        public static final int button3 = 0x7f0b000f;
        public static final int buttonPanel = 0x7f0b000d;
        public static final int message = 0x7f0b000a;
        public static final int scrollView = 0x7f0b0009;
        public static final int customPanel = 0x7f0b000b;
        public static final int contentPanel = 0x7f0b0008;
    }
}
