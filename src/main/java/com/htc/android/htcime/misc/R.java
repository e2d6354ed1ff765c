package com.htc.android.htcime.misc;

public final class R {
    public static final class array {
        public static final int device_type=0x7f040002;
        public static final int pixelspermm=0x7f040003;
        public static final int pos=0x7f040001;
        public static final int size=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int markup=0x7f050001;
        public static final int yellow=0x7f050000;
    }
    public static final class drawable {
        public static final int button_background_normal=0x7f020000;
        public static final int floatwcl_frame_dark=0x7f020001;
        public static final int floatwcl_frame_pressed_nw=0x7f020002;
        public static final int fullwcl_frame=0x7f020003;
        public static final int sip=0x7f020004;
        public static final int testing_icon=0x7f020005;
    }
    public static final class id {
        public static final int accuracy_hint=0x7f080009;
        public static final int accuracy_result=0x7f08000a;
        public static final int base_hint=0x7f080007;
        public static final int base_result=0x7f080008;
        public static final int button_close=0x7f08000d;
        public static final int calibration_text=0x7f080001;
        public static final int clicker=0x7f080002;
        public static final int correct_result=0x7f08000e;
        public static final int guide_message=0x7f080000;
        public static final int note=0x7f080010;
        public static final int restart=0x7f080003;
        public static final int restart_button=0x7f080004;
        public static final int time_hint=0x7f08000b;
        public static final int time_result=0x7f08000c;
        public static final int tsr=0x7f08000f;
        public static final int tsr_done=0x7f080011;
        public static final int tsr_text=0x7f080012;
        public static final int user_click=0x7f080005;
        public static final int user_result=0x7f080006;
    }
    public static final class integer {
        public static final int ADJUST_KEY_HEIGHT=0x7f060002;
        public static final int ADJUST_KEY_WIDTH=0x7f060001;
        public static final int ADJUST_ROW_HEIGHT=0x7f060000;
        public static final int SIP_POS=0x7f060004;
        public static final int STROKE_WIDTH=0x7f060003;
    }
    public static final class layout {
        public static final int clicker=0x7f030000;
        public static final int note_editor=0x7f030001;
        public static final int sip_recorder=0x7f030002;
    }
    public static final class string {
        public static final int accuracy_hint=0x7f070017;
        public static final int alert_title_speed=0x7f070027;
        public static final int ap_version_id=0x7f070005;
        public static final int app_name=0x7f070006;
        public static final int app_name_for_sip=0x7f070000;
        public static final int base_hint=0x7f070016;
        public static final int bias=0x7f070009;
        public static final int button_cancel=0x7f07001e;
        public static final int button_close=0x7f070014;
        public static final int button_ok=0x7f07001d;
        public static final int change_sip=0x7f07001f;
        public static final int complete_message=0x7f070002;
        public static final int generating_message=0x7f07000e;
        public static final int guide_message=0x7f070001;
        public static final int guide_message_without_hint=0x7f070011;
        public static final int htc_private_app=0x7f070004;
        public static final int ime_test=0x7f07000c;
        public static final int keys=0x7f070008;
        public static final int label_sip_recorder=0x7f07001b;
        public static final int label_touch_player=0x7f07001c;
        public static final int label_vibrator_test=0x7f07001a;
        public static final int launcher_name=0x7f070019;
        public static final int log_viewer=0x7f07000d;
        public static final int menu_clicker_log=0x7f070012;
        public static final int next=0x7f070010;
        public static final int pangram=0x7f070007;
        public static final int play=0x7f070020;
        public static final int restart_message=0x7f070003;
        public static final int simulate=0x7f07000a;
        public static final int simulation_complete_message=0x7f07000f;
        public static final int sip_record=0x7f07000b;
        public static final int time_hint=0x7f070018;
        public static final int title_device=0x7f070024;
        public static final int title_log=0x7f070021;
        public static final int title_move_event=0x7f070026;
        public static final int title_note=0x7f070013;
        public static final int title_prediction=0x7f070023;
        public static final int title_shake=0x7f070025;
        public static final int title_speed=0x7f070022;
        public static final int user_click_hint=0x7f070015;
    }
}
