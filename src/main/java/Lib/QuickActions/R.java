package Lib.QuickActions;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040006;
        public static final int grow_from_bottom=0x7f04000b;
        public static final int grow_from_bottomleft_to_topright=0x7f04000c;
        public static final int grow_from_bottomright_to_topleft=0x7f04000d;
        public static final int grow_from_top=0x7f04000e;
        public static final int grow_from_topleft_to_bottomright=0x7f04000f;
        public static final int grow_from_topright_to_bottomleft=0x7f040010;
        public static final int pump_bottom=0x7f040011;
        public static final int pump_top=0x7f040012;
        public static final int rail=0x7f040013;
        public static final int shrink_from_bottom=0x7f040014;
        public static final int shrink_from_bottomleft_to_topright=0x7f040015;
        public static final int shrink_from_bottomright_to_topleft=0x7f040016;
        public static final int shrink_from_top=0x7f040017;
        public static final int shrink_from_topleft_to_bottomright=0x7f040018;
        public static final int shrink_from_topright_to_bottomleft=0x7f040019;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020059;
        public static final int action_item_btn_blue=0x7f02005a;
        public static final int action_item_selected=0x7f02005b;
        public static final int arrow_down=0x7f020060;
        public static final int arrow_down_light=0x7f020061;
        public static final int arrow_up=0x7f020064;
        public static final int arrow_up_light=0x7f020065;
        public static final int icon=0x7f020120;
        public static final int popup=0x7f020177;
        public static final int popup_dropdown=0x7f020178;
        public static final int popup_dropdown_light=0x7f020179;
        public static final int quickcontact_arrow_down=0x7f02017e;
        public static final int quickcontact_arrow_up=0x7f02017f;
        public static final int quickcontact_bottom_frame=0x7f020180;
        public static final int quickcontact_disambig_bottom_bg=0x7f020181;
        public static final int quickcontact_disambig_divider=0x7f020182;
        public static final int quickcontact_drop_shadow=0x7f020183;
        public static final int quickcontact_photo_frame=0x7f020184;
        public static final int quickcontact_slider_background=0x7f020185;
        public static final int quickcontact_slider_btn=0x7f020186;
        public static final int quickcontact_slider_btn_normal=0x7f020187;
        public static final int quickcontact_slider_btn_on=0x7f020188;
        public static final int quickcontact_slider_btn_pressed=0x7f020189;
        public static final int quickcontact_slider_btn_selected=0x7f02018a;
        public static final int quickcontact_slider_grip_left=0x7f02018b;
        public static final int quickcontact_slider_grip_right=0x7f02018c;
        public static final int quickcontact_top_frame=0x7f02018d;
        public static final int sym_action_add=0x7f02019b;
        public static final int sym_action_map=0x7f02019c;
    }
    public static final class string {
        public static final int app_name=0x7f0c000d;
    }
	public static final class layout {
        public static final int action_item=0x7f03001a;
        public static final int action_item_dropdown=0x7f03001b;
        public static final int action_item_dropdown_light=0x7f03001c;
        public static final int dropdown=0x7f030030;
        public static final int dropdown_light=0x7f030031;
        public static final int dropdown_menu_delimiter_item=0x7f030032;
        public static final int quickaction=0x7f030079;
        
    }
    public static final class color {
    	public static final int button_pressed_background_common=0x7f090003;
    }
    public static final class id {
        public static final int arrow_down=0x7f0700b9;
        public static final int arrow_up=0x7f0700b8;
        public static final int divider=0x7f0700ba;
        public static final int icon=0x7f070044;
        public static final int title=0x7f070045;
        public static final int tracks=0x7f0700b7;
        public static final int scroller=0x7f0700b6;
        public static final int header2=0x7f0701ea;
        public static final int scroll=0x7f0701eb;
        public static final int footer=0x7f0701ec;
    }	
    public static final class style {
        public static final int Animations=0x7f0d0080;
        public static final int Animations_PopDownMenu=0x7f0d0081;
        public static final int Animations_PopDownMenu_Center=0x7f0d0084;
        public static final int Animations_PopDownMenu_Left=0x7f0d0082;
        public static final int Animations_PopDownMenu_Reflect=0x7f0d0085;
        public static final int Animations_PopDownMenu_Right=0x7f0d0083;
        public static final int Animations_PopUpMenu=0x7f0d0086;
        public static final int Animations_PopUpMenu_Center=0x7f0d0089;
        public static final int Animations_PopUpMenu_Left=0x7f0d0087;
        public static final int Animations_PopUpMenu_Reflect=0x7f0d008a;
        public static final int Animations_PopUpMenu_Right=0x7f0d0088;
    }

}
