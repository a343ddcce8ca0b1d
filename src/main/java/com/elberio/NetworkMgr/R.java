package com.elberio.NetworkMgr;

public final class R {
    public static final class anim {
        public static final int alpha=0x7f040000;
        public static final int alphain=0x7f040001;
        public static final int gd_grow_from_bottom=0x7f040002;
        public static final int gd_grow_from_bottomleft_to_topright=0x7f040003;
        public static final int gd_grow_from_bottomright_to_topleft=0x7f040004;
        public static final int gd_grow_from_top=0x7f040005;
        public static final int gd_grow_from_topleft_to_bottomright=0x7f040006;
        public static final int gd_grow_from_topright_to_bottomleft=0x7f040007;
        public static final int gd_rack=0x7f040008;
        public static final int gd_shrink_from_bottom=0x7f040009;
        public static final int gd_shrink_from_bottomleft_to_topright=0x7f04000a;
        public static final int gd_shrink_from_bottomright_to_topleft=0x7f04000b;
        public static final int gd_shrink_from_top=0x7f04000c;
        public static final int gd_shrink_from_topleft_to_bottomright=0x7f04000d;
        public static final int gd_shrink_from_topright_to_bottomleft=0x7f04000e;
        public static final int grow_from_bottomleft_to_topright=0x7f04000f;
        public static final int grow_from_bottomright_to_topleft=0x7f040010;
        public static final int grow_from_topleft_to_bottomright=0x7f040011;
        public static final int grow_from_topright_to_bottomleft=0x7f040012;
        public static final int shrink_from_bottomleft_to_topright=0x7f040013;
        public static final int shrink_from_bottomright_to_topleft=0x7f040014;
        public static final int shrink_from_topleft_to_bottomright=0x7f040015;
        public static final int shrink_from_topright_to_bottomleft=0x7f040016;
    }
    public static final class attr {

        public static final int defaultSrc = 0x7f010049;

        public static final int dividerDrawable = 0x7f010042;

        public static final int dividerWidth = 0x7f010043;

        public static final int drawable = 0x7f01003e;

        public static final int enabled = 0x7f01003b;

        public static final int gdActionBarApplicationDrawable = 0x7f01002e;

        public static final int gdActionBarBackground = 0x7f01002a;

        public static final int gdActionBarDividerDrawable = 0x7f01002c;

        public static final int gdActionBarDividerStyle = 0x7f010032;

        public static final int gdActionBarDividerWidth = 0x7f01002d;

        public static final int gdActionBarHomeDrawable = 0x7f01002f;

        public static final int gdActionBarItemBackground = 0x7f01002b;

        public static final int gdActionBarItemStyle = 0x7f010033;

        public static final int gdActionBarStyle = 0x7f010030;

        public static final int gdActionBarTitleColor = 0x7f010029;

        public static final int gdActionBarTitleStyle = 0x7f010031;

        public static final int gdDescriptionItemViewStyle = 0x7f010011;

        public static final int gdDrawableHeight = 0x7f010006;

        public static final int gdDrawableItemViewStyle = 0x7f010016;

        public static final int gdDrawableItemViewStyleDrawable = 0x7f010018;

        public static final int gdDrawableItemViewStyleText = 0x7f010017;

        public static final int gdDrawableMargin = 0x7f010007;

        public static final int gdDrawableWidth = 0x7f010005;

        public static final int gdItemViewPreferredHalfHeight = 0x7f01000c;

        public static final int gdItemViewPreferredHeight = 0x7f01000b;

        public static final int gdItemViewPreferredPaddingLeft = 0x7f01000d;

        public static final int gdLongTextItemViewStyle = 0x7f010010;

        public static final int gdProgressBarHeight = 0x7f010009;

        public static final int gdProgressBarMargin = 0x7f01000a;

        public static final int gdProgressBarWidth = 0x7f010008;

        public static final int gdProgressItemViewStyle = 0x7f010013;

        public static final int gdProgressItemViewStyleProgressBar = 0x7f010015;

        public static final int gdProgressItemViewStyleText = 0x7f010014;

        public static final int gdQuickActionBarItemStyle = 0x7f010038;

        public static final int gdQuickActionBarStyle = 0x7f010037;

        public static final int gdQuickActionGridItemStyle = 0x7f01003a;

        public static final int gdQuickActionGridStyle = 0x7f010039;

        public static final int gdSegmentBackground = 0x7f010025;

        public static final int gdSegmentCheckmark = 0x7f010026;

        public static final int gdSegmentTextColor = 0x7f010023;

        public static final int gdSegmentTextSize = 0x7f010024;

        public static final int gdSegmentedBarStyle = 0x7f010027;

        public static final int gdSegmentedHostStyle = 0x7f010028;

        public static final int gdSeparatorItemViewPreferredHeight = 0x7f01000e;

        public static final int gdSeparatorItemViewStyle = 0x7f010012;

        public static final int gdSubtextItemViewStyle = 0x7f01001c;

        public static final int gdSubtextItemViewStyleSubtext = 0x7f01001e;

        public static final int gdSubtextItemViewStyleText = 0x7f01001d;

        public static final int gdSubtitleItemViewStyle = 0x7f010019;

        public static final int gdSubtitleItemViewStyleSubtitle = 0x7f01001b;

        public static final int gdSubtitleItemViewStyleText = 0x7f01001a;

        public static final int gdTabIndicatorBackground = 0x7f010036;

        public static final int gdTabIndicatorHeight = 0x7f010034;

        public static final int gdTabIndicatorTextAppearance = 0x7f010035;

        public static final int gdTextAppearance = 0x7f010000;

        public static final int gdTextAppearanceLarge = 0x7f010001;

        public static final int gdTextAppearanceMedium = 0x7f010002;

        public static final int gdTextAppearanceSeparator = 0x7f010004;

        public static final int gdTextAppearanceSmall = 0x7f010003;

        public static final int gdTextItemViewStyle = 0x7f01000f;

        public static final int gdThumbnailItemViewStyle = 0x7f01001f;

        public static final int gdThumbnailItemViewStyleSubtitle = 0x7f010021;

        public static final int gdThumbnailItemViewStyleText = 0x7f010020;

        public static final int gdThumbnailItemViewStyleThumbnail = 0x7f010022;

        public static final int homeDrawable = 0x7f010048;

        public static final int inDensity = 0x7f01004b;

        public static final int isInProgress = 0x7f01003d;

        public static final int segmentedBar = 0x7f010044;

        public static final int segmentedContentView = 0x7f010045;

        public static final int subtext = 0x7f010040;

        public static final int subtitle = 0x7f01003f;

        public static final int text = 0x7f01003c;

        public static final int thumbnail = 0x7f010041;

        public static final int title = 0x7f010046;

        public static final int type = 0x7f010047;

        public static final int url = 0x7f01004a;
    }
    public static final class color {
        public static final int background=0x7f0a0002;
        public static final int gd_action_bar_divider_tint=0x7f0a0001;
        public static final int gd_action_bar_tint=0x7f0a0000;
    }
    public static final class dimen {
        public static final int ambilwarna_hsvHeight=0x7f0b000d;
        public static final int ambilwarna_hsvWidth=0x7f0b000e;
        public static final int ambilwarna_hueWidth=0x7f0b000f;
        public static final int ambilwarna_spacer=0x7f0b0010;
        public static final int gd_action_bar_height=0x7f0b000b;
        public static final int gd_arrow_offset=0x7f0b000c;
        public static final int gd_drawable_height=0x7f0b0006;
        public static final int gd_drawable_margin=0x7f0b0007;
        public static final int gd_drawable_width=0x7f0b0005;
        public static final int gd_item_view_half_height=0x7f0b0003;
        public static final int gd_item_view_height=0x7f0b0002;
        public static final int gd_item_view_padding_left=0x7f0b0004;
        public static final int gd_progress_bar_height=0x7f0b0009;
        public static final int gd_progress_bar_margin=0x7f0b000a;
        public static final int gd_progress_bar_width=0x7f0b0008;
        public static final int gd_separator_item_view_height=0x7f0b0000;
        public static final int gd_separator_item_view_padding_left=0x7f0b0001;
    }
    public static final class drawable {
        public static final int action_bar_background=0x7f020000;
        public static final int action_bar_divider=0x7f020001;
        public static final int action_connected=0x7f020002;
        public static final int action_copy=0x7f020003;
        public static final int action_cut=0x7f020004;
        public static final int action_default=0x7f020005;
        public static final int action_delete=0x7f020006;
        public static final int action_disconnected=0x7f020007;
        public static final int action_download=0x7f020008;
        public static final int action_edit=0x7f020009;
        public static final int action_favorite=0x7f02000a;
        public static final int action_info=0x7f02000b;
        public static final int action_new_folder=0x7f02000c;
        public static final int action_paste=0x7f02000d;
        public static final int action_play=0x7f02000e;
        public static final int action_rename=0x7f02000f;
        public static final int action_search=0x7f020010;
        public static final int action_server=0x7f020011;
        public static final int action_sort_date=0x7f020012;
        public static final int action_sort_name=0x7f020013;
        public static final int action_sort_size=0x7f020014;
        public static final int action_upload=0x7f020015;
        public static final int addb=0x7f020016;
        public static final int album=0x7f020017;
        public static final int ambilwarna_arrow_down=0x7f020018;
        public static final int ambilwarna_arrow_right=0x7f020019;
        public static final int ambilwarna_cursor=0x7f02001a;
        public static final int ambilwarna_hue=0x7f02001b;
        public static final int ambilwarna_target=0x7f02001c;
        public static final int arrow_down=0x7f02001d;
        public static final int arrow_left=0x7f02001e;
        public static final int arrow_right=0x7f02001f;
        public static final int arrow_up=0x7f020020;
        public static final int artist=0x7f020021;
        public static final int auto_connect=0x7f020022;
        public static final int back=0x7f020023;
        public static final int background=0x7f020024;
        public static final int bottom=0x7f020025;
        public static final int controls=0x7f020026;
        public static final int create_time=0x7f020027;
        public static final int creatime_time=0x7f020028;
        public static final int creator=0x7f020029;
        public static final int downloads=0x7f02002a;
        public static final int exit=0x7f02002b;
        public static final int favorite=0x7f02002c;
        public static final int favorites=0x7f02002d;
        public static final int folder=0x7f02002e;
        public static final int gd_action_bar_add=0x7f02002f;
        public static final int gd_action_bar_all_friends=0x7f020030;
        public static final int gd_action_bar_compass=0x7f020031;
        public static final int gd_action_bar_compose=0x7f020032;
        public static final int gd_action_bar_connected=0x7f020033;
        public static final int gd_action_bar_disconnected=0x7f020034;
        public static final int gd_action_bar_edit=0x7f020035;
        public static final int gd_action_bar_export=0x7f020036;
        public static final int gd_action_bar_eye=0x7f020037;
        public static final int gd_action_bar_gallery=0x7f020038;
        public static final int gd_action_bar_group=0x7f020039;
        public static final int gd_action_bar_help=0x7f02003a;
        public static final int gd_action_bar_home=0x7f02003b;
        public static final int gd_action_bar_info=0x7f02003c;
        public static final int gd_action_bar_item=0x7f02003d;
        public static final int gd_action_bar_item_focused=0x7f02003e;
        public static final int gd_action_bar_item_pressed=0x7f02003f;
        public static final int gd_action_bar_list=0x7f020040;
        public static final int gd_action_bar_locate=0x7f020041;
        public static final int gd_action_bar_locate_myself=0x7f020042;
        public static final int gd_action_bar_mail=0x7f020043;
        public static final int gd_action_bar_mic=0x7f020044;
        public static final int gd_action_bar_mouse=0x7f020045;
        public static final int gd_action_bar_queue=0x7f020046;
        public static final int gd_action_bar_refresh=0x7f020047;
        public static final int gd_action_bar_search=0x7f020048;
        public static final int gd_action_bar_server=0x7f020049;
        public static final int gd_action_bar_settings=0x7f02004a;
        public static final int gd_action_bar_share=0x7f02004b;
        public static final int gd_action_bar_slideshow=0x7f02004c;
        public static final int gd_action_bar_sort_by_size=0x7f02004d;
        public static final int gd_action_bar_star=0x7f02004e;
        public static final int gd_action_bar_take_photo=0x7f02004f;
        public static final int gd_action_bar_talk=0x7f020050;
        public static final int gd_action_bar_tools=0x7f020051;
        public static final int gd_action_bar_trashcan=0x7f020052;
        public static final int gd_quick_action_arrow_up=0x7f020053;
        public static final int gd_quick_action_bar_arrow_down=0x7f020054;
        public static final int gd_quick_action_bar_background=0x7f020055;
        public static final int gd_quick_action_bar_bottom_frame=0x7f020056;
        public static final int gd_quick_action_bar_grip_left=0x7f020057;
        public static final int gd_quick_action_bar_grip_right=0x7f020058;
        public static final int gd_quick_action_bar_item=0x7f020059;
        public static final int gd_quick_action_bar_item_normal=0x7f02005a;
        public static final int gd_quick_action_bar_item_pressed=0x7f02005b;
        public static final int gd_quick_action_bar_item_selected=0x7f02005c;
        public static final int gd_quick_action_grid_arrow_down=0x7f02005d;
        public static final int gd_quick_action_grid_bg=0x7f02005e;
        public static final int gd_quick_action_grid_bottom_frame=0x7f02005f;
        public static final int gd_quick_action_grid_selector=0x7f020060;
        public static final int gd_quick_action_grid_selector_focused=0x7f020061;
        public static final int gd_quick_action_grid_selector_pressed=0x7f020062;
        public static final int gd_quick_action_top_frame=0x7f020063;
        public static final int gd_segment_checkmark=0x7f020064;
        public static final int gd_segment_checkmark_off=0x7f020065;
        public static final int gd_segment_checkmark_on=0x7f020066;
        public static final int gd_segment_divider=0x7f020067;
        public static final int gd_segment_label=0x7f020068;
        public static final int gd_segment_label_focused=0x7f020069;
        public static final int gd_segment_label_normal=0x7f02006a;
        public static final int gd_segment_label_pressed=0x7f02006b;
        public static final int gd_shadow_bottom=0x7f02006c;
        public static final int gd_shadow_top=0x7f02006d;
        public static final int gd_tab_indicator=0x7f02006e;
        public static final int gd_tab_indicator_normal=0x7f02006f;
        public static final int gd_tab_indicator_pressed=0x7f020070;
        public static final int gd_tab_indicator_selected=0x7f020071;
        public static final int gd_tab_indicator_unselected=0x7f020072;
        public static final int help=0x7f020073;
        public static final int home=0x7f020074;
        public static final int icon=0x7f020075;
        public static final int inbox=0x7f020076;
        public static final int length=0x7f020077;
        public static final int lock=0x7f020078;
        public static final int next=0x7f020079;
        public static final int none=0x7f02007a;
        public static final int not_launched=0x7f02007b;
        public static final int not_starred=0x7f02007c;
        public static final int notification=0x7f02007d;
        public static final int notification2=0x7f02007e;
        public static final int old_gd_action_bar_home=0x7f02007f;
        public static final int old_gd_action_bar_search=0x7f020080;
        public static final int palbum=0x7f020081;
        public static final int partist=0x7f020082;
        public static final int paste=0x7f020083;
        public static final int pause=0x7f020084;
        public static final int pc_sound=0x7f020085;
        public static final int personal=0x7f020086;
        public static final int play=0x7f020087;
        public static final int play_w=0x7f020088;
        public static final int playlist=0x7f020089;
        public static final int playlists=0x7f02008a;
        public static final int popup_background=0x7f02008b;
        public static final int prev=0x7f02008c;
        public static final int ptrack=0x7f02008d;
        public static final int puser=0x7f02008e;
        public static final int queue=0x7f02008f;
        public static final int queue_bottom=0x7f020090;
        public static final int queue_top=0x7f020091;
        public static final int queueb=0x7f020092;
        public static final int rate=0x7f020093;
        public static final int refresh=0x7f020094;
        public static final int repeat=0x7f020095;
        public static final int repeat_off=0x7f020096;
        public static final int search=0x7f020097;
        public static final int searchb=0x7f020098;
        public static final int separator_bg=0x7f020099;
        public static final int settings=0x7f02009a;
        public static final int shuffle=0x7f02009b;
        public static final int shuffle_off=0x7f02009c;
        public static final int sound=0x7f02009d;
        public static final int spotimote=0x7f02009e;
        public static final int star=0x7f02009f;
        public static final int starred=0x7f0200a0;
        public static final int tools=0x7f0200a1;
        public static final int top=0x7f0200a2;
        public static final int track=0x7f0200a3;
        public static final int track_not_starred=0x7f0200a4;
        public static final int track_starred=0x7f0200a5;
        public static final int trash=0x7f0200a6;
        public static final int unlock=0x7f0200a7;
        public static final int up=0x7f0200a8;
    }
    public static final class id {
        public static final int ButtonAssociateDialogCancel=0x7f090021;
        public static final int ButtonAssociatePropertiesCancel=0x7f09001f;
        public static final int ButtonAssociatePropertiesOk=0x7f09001e;
        public static final int ButtonEditFavoriteCancel=0x7f09002b;
        public static final int ButtonEditFavoriteOk=0x7f09002a;
        public static final int ButtonEditUserDataCancel=0x7f09009f;
        public static final int ButtonEditUserDataOk=0x7f09009e;
        public static final int ButtonEditUsernameCancel=0x7f0900a2;
        public static final int ButtonEditUsernameOk=0x7f0900a1;
        public static final int ButtonScreenOptionCancel=0x7f090027;
        public static final int ButtonSearch=0x7f090063;
        public static final int ButtonTextViewDialogCancel=0x7f09002e;
        public static final int ButtonTextViewDialogOk=0x7f09002f;
        public static final int CheckBoxAssociatePropertiesAutoConnect=0x7f090019;
        public static final int CheckBoxAssociatePropertiesForceConnect=0x7f09001b;
        public static final int CheckBoxAssociatePropertiesTrackInfo=0x7f09001a;
        public static final int EditTextAssociatePropertiesAddress=0x7f09001c;
        public static final int EditTextAssociatePropertiesName=0x7f090018;
        public static final int EditTextAssociatePropertiesPort=0x7f09001d;
        public static final int EditTextEditFavoriteName=0x7f090028;
        public static final int EditTextEditFavoriteUri=0x7f090029;
        public static final int EditTextEditUsername=0x7f0900a0;
        public static final int EditTextKeywords=0x7f090062;
        public static final int EditTextPassword=0x7f09009c;
        public static final int EditTextUserName=0x7f09009b;
        public static final int ListViewAssociateSelect=0x7f090015;
        public static final int RowImagePlay=0x7f09005c;
        public static final int RowImageView=0x7f09005d;
        public static final int RowImageViewAutoConnect=0x7f090060;
        public static final int RowTextView=0x7f09005e;
        public static final int RowTextView2=0x7f09005f;
        public static final int ScreenTools=0x7f090076;
        public static final int TextViewAlbumName=0x7f09008d;
        public static final int TextViewArtistName=0x7f09008e;
        public static final int TextViewConnectionAddress=0x7f09006f;
        public static final int TextViewConnectionState=0x7f090069;
        public static final int TextViewDialog=0x7f09002c;
        public static final int TextViewDialogCenter=0x7f09002d;
        public static final int TextViewLastConnectionError=0x7f090073;
        public static final int TextViewReleaseDate=0x7f090091;
        public static final int TextViewServerAddress=0x7f09006d;
        public static final int TextViewServerId=0x7f090071;
        public static final int TextViewServerName=0x7f09006b;
        public static final int TextViewTrackLength=0x7f09009a;
        public static final int TextViewTrackName=0x7f090097;
        public static final int actionLockTrackInfo=0x7f090080;
        public static final int actionNext=0x7f090087;
        public static final int actionPlayPause=0x7f090086;
        public static final int actionPrev=0x7f090085;
        public static final int actionRepeat=0x7f090088;
        public static final int actionShuffle=0x7f090084;
        public static final int actionSound=0x7f09008a;
        public static final int actionStarTrack=0x7f09007e;
        public static final int actionsLayout=0x7f09008f;
        public static final int adView=0x7f090033;
        public static final int albumInfoFragment=0x7f09008b;
        public static final int ambilwarna_cursor=0x7f09000f;
        public static final int ambilwarna_state=0x7f090011;
        public static final int ambilwarna_target=0x7f090010;
        public static final int ambilwarna_viewContainer=0x7f09000c;
        public static final int ambilwarna_viewHue=0x7f09000e;
        public static final int ambilwarna_viewSatBri=0x7f09000d;
        public static final int ambilwarna_warnaBaru=0x7f090013;
        public static final int ambilwarna_warnaLama=0x7f090012;
        public static final int artistInfoFragment=0x7f090092;
        public static final int associateFragment=0x7f090014;
        public static final int associatePropertiesFragment=0x7f090016;
        public static final int browseLayout=0x7f09004e;
        public static final int buttonDismiss=0x7f090067;
        public static final int buttonGenericLayout=0x7f090020;
        public static final int currentScreeOption=0x7f090074;
        public static final int dashboard=0x7f090001;
        public static final int empty=0x7f090002;
        public static final int favoritesFragment=0x7f090030;
        public static final int favoritesLayout=0x7f090079;
        public static final int gd_action_bar=0x7f090009;
        public static final int gd_action_bar_content_view=0x7f09000b;
        public static final int gd_action_bar_home_item=0x7f090035;
        public static final int gd_action_bar_host=0x7f09000a;
        public static final int gd_action_bar_item=0x7f090037;
        public static final int gd_action_bar_item_progress_bar=0x7f090038;
        public static final int gd_action_bar_title=0x7f090036;
        public static final int gd_description=0x7f090039;
        public static final int gd_drawable=0x7f09003a;
        public static final int gd_progress_bar=0x7f09003c;
        public static final int gd_segmented_bar=0x7f090007;
        public static final int gd_segmented_content_view=0x7f090008;
        public static final int gd_separator_text=0x7f090045;
        public static final int gd_subtext=0x7f090046;
        public static final int gd_subtitle=0x7f090047;
        public static final int gd_text=0x7f09003b;
        public static final int gd_thumbnail=0x7f090048;
        public static final int gdi_arrow_down=0x7f090043;
        public static final int gdi_arrow_up=0x7f09003e;
        public static final int gdi_footer=0x7f090042;
        public static final int gdi_grid=0x7f090044;
        public static final int gdi_header=0x7f09003d;
        public static final int gdi_quick_action_items=0x7f090041;
        public static final int gdi_rack=0x7f090040;
        public static final int gdi_scroll=0x7f09003f;
        public static final int hdpi=0x7f090005;
        public static final int imageBack=0x7f090051;
        public static final int imageHome=0x7f090053;
        public static final int imageRefresh=0x7f090054;
        public static final int imageUp=0x7f090052;
        public static final int imageViewCover=0x7f09008c;
        public static final int itemImage=0x7f090058;
        public static final int itemText=0x7f090059;
        public static final int ldpi=0x7f090003;
        public static final int linearLayout1=0x7f090065;
        public static final int linearLayoutButtons=0x7f090050;
        public static final int listViewAlbums=0x7f090094;
        public static final int listViewFavorites=0x7f090034;
        public static final int listViewInternalContainerTracks=0x7f09004a;
        public static final int listViewMenuItems=0x7f090057;
        public static final int listViewPlaylists=0x7f090055;
        public static final int listViewQueue=0x7f09005b;
        public static final int listViewSearch=0x7f090064;
        public static final int listViewServers=0x7f090066;
        public static final int listViewTracks=0x7f090090;
        public static final int mainGestures=0x7f09007b;
        public static final int mdpi=0x7f090004;
        public static final int normal=0x7f090000;
        public static final int not_facebook_account=0x7f09009d;
        public static final int playlistsFragment=0x7f09004d;
        public static final int playlistsLayout=0x7f090078;
        public static final int queueFragment=0x7f09005a;
        public static final int radioButtonFavorites=0x7f090025;
        public static final int radioButtonPlaylists=0x7f090024;
        public static final int radioButtonSearch=0x7f090023;
        public static final int radioButtonStarred=0x7f090026;
        public static final int radioGroup1=0x7f090022;
        public static final int searchFragment=0x7f090061;
        public static final int searchLayout=0x7f090077;
        public static final int sortLayout=0x7f09004b;
        public static final int starredFragment=0x7f090049;
        public static final int starredLayout=0x7f09007a;
        public static final int stateControlLayout=0x7f090083;
        public static final int stateCover=0x7f09007c;
        public static final int stateCurrentArtist=0x7f09007f;
        public static final int stateCurrentTrack=0x7f090081;
        public static final int stateFragment=0x7f090032;
        public static final int stateOptional=0x7f09007d;
        public static final int statePos=0x7f090082;
        public static final int stateVolumeLevel=0x7f090089;
        public static final int tableLayout1=0x7f090017;
        public static final int tableRowAlbum=0x7f090098;
        public static final int tableRowArtist=0x7f090093;
        public static final int tableRowConnectedToAddress=0x7f09006e;
        public static final int tableRowLastError=0x7f090072;
        public static final int tableRowLength=0x7f090099;
        public static final int tableRowName=0x7f090096;
        public static final int tableRowServer=0x7f09006a;
        public static final int tableRowServerAddress=0x7f09006c;
        public static final int tableRowServerId=0x7f090070;
        public static final int tableRowStatus=0x7f090068;
        public static final int tabletLayout=0x7f090031;
        public static final int textViewInternalContainerSorting=0x7f09004c;
        public static final int textViewMainScreenOption=0x7f090075;
        public static final int textViewPlaylistEntry=0x7f09004f;
        public static final int textViewPlaylistSorting=0x7f090056;
        public static final int trackInfoFragment=0x7f090095;
        public static final int widgetTextView=0x7f0900a3;
        public static final int xhdpi=0x7f090006;
    }
    public static final class integer {
        public static final int action_album=0x7f0c000a;
        public static final int action_artist=0x7f0c000b;
        public static final int action_bar_add=0x7f0c0001;
        public static final int action_bar_connection_state_item=0x7f0c0000;
        public static final int action_bar_playlists=0x7f0c0004;
        public static final int action_bar_queue=0x7f0c0008;
        public static final int action_bar_refresh=0x7f0c0006;
        public static final int action_bar_search=0x7f0c0005;
        public static final int action_bar_sort=0x7f0c0002;
        public static final int action_bar_tools=0x7f0c0003;
        public static final int action_bar_trash=0x7f0c0007;
        public static final int action_connect=0x7f0c0012;
        public static final int action_content=0x7f0c0027;
        public static final int action_default=0x7f0c0023;
        public static final int action_delete=0x7f0c0021;
        public static final int action_disconnect=0x7f0c0013;
        public static final int action_downloads=0x7f0c0017;
        public static final int action_edit=0x7f0c0022;
        public static final int action_favorites=0x7f0c000e;
        public static final int action_help=0x7f0c0024;
        public static final int action_inbox=0x7f0c0019;
        public static final int action_info=0x7f0c0011;
        public static final int action_library=0x7f0c0018;
        public static final int action_personal=0x7f0c0016;
        public static final int action_play=0x7f0c0026;
        public static final int action_playlists=0x7f0c000d;
        public static final int action_queue=0x7f0c0015;
        public static final int action_rate=0x7f0c0025;
        public static final int action_search=0x7f0c000c;
        public static final int action_servers=0x7f0c0010;
        public static final int action_settings=0x7f0c0014;
        public static final int action_sort_by_add_time=0x7f0c001f;
        public static final int action_sort_by_album=0x7f0c001c;
        public static final int action_sort_by_artist=0x7f0c001b;
        public static final int action_sort_by_creator=0x7f0c001e;
        public static final int action_sort_by_length=0x7f0c001d;
        public static final int action_sort_by_title=0x7f0c001a;
        public static final int action_sort_original_order=0x7f0c0020;
        public static final int action_starred=0x7f0c000f;
        public static final int action_track=0x7f0c0009;
    }
    public static final class layout {
        public static final int ambilwarna_dialog=0x7f030000;
        public static final int associate=0x7f030001;
        public static final int associate_fragment=0x7f030002;
        public static final int associate_properties=0x7f030003;
        public static final int associate_properties_fragment=0x7f030004;
        public static final int button=0x7f030005;
        public static final int dialog_associate=0x7f030006;
        public static final int dialog_screen_option=0x7f030007;
        public static final int edit_favorite=0x7f030008;
        public static final int fast_track_dialog=0x7f030009;
        public static final int favorites=0x7f03000a;
        public static final int favorites_fragment=0x7f03000b;
        public static final int field_separator=0x7f03000c;
        public static final int gd_action_bar_dashboard=0x7f03000d;
        public static final int gd_action_bar_empty=0x7f03000e;
        public static final int gd_action_bar_item_base=0x7f03000f;
        public static final int gd_action_bar_item_loader=0x7f030010;
        public static final int gd_action_bar_normal=0x7f030011;
        public static final int gd_content_dashboard=0x7f030012;
        public static final int gd_content_empty=0x7f030013;
        public static final int gd_content_normal=0x7f030014;
        public static final int gd_description_item_view=0x7f030015;
        public static final int gd_drawable_item_view=0x7f030016;
        public static final int gd_list_content_dashboard=0x7f030017;
        public static final int gd_list_content_empty=0x7f030018;
        public static final int gd_list_content_normal=0x7f030019;
        public static final int gd_long_text_item_view=0x7f03001a;
        public static final int gd_progress_item_view=0x7f03001b;
        public static final int gd_quick_action_bar=0x7f03001c;
        public static final int gd_quick_action_bar_item=0x7f03001d;
        public static final int gd_quick_action_grid=0x7f03001e;
        public static final int gd_quick_action_grid_item=0x7f03001f;
        public static final int gd_segment=0x7f030020;
        public static final int gd_separator_item_view=0x7f030021;
        public static final int gd_subtext_item_view=0x7f030022;
        public static final int gd_subtitle_item_view=0x7f030023;
        public static final int gd_tab_content=0x7f030024;
        public static final int gd_tab_indicator=0x7f030025;
        public static final int gd_text_item_view=0x7f030026;
        public static final int gd_thumbnail_item_view=0x7f030027;
        public static final int internal_container=0x7f030028;
        public static final int internal_container_fragment=0x7f030029;
        public static final int main=0x7f03002a;
        public static final int playlists=0x7f03002b;
        public static final int playlists_fragment=0x7f03002c;
        public static final int popup_menu=0x7f03002d;
        public static final int popup_menu_item=0x7f03002e;
        public static final int queue=0x7f03002f;
        public static final int queue_fragment=0x7f030030;
        public static final int row_album=0x7f030031;
        public static final int row_artist=0x7f030032;
        public static final int row_associate=0x7f030033;
        public static final int row_favorite=0x7f030034;
        public static final int row_info=0x7f030035;
        public static final int row_playlist=0x7f030036;
        public static final int row_starred=0x7f030037;
        public static final int row_track=0x7f030038;
        public static final int search=0x7f030039;
        public static final int search_fragment=0x7f03003a;
        public static final int select_server=0x7f03003b;
        public static final int server_info=0x7f03003c;
        public static final int state=0x7f03003d;
        public static final int state_fragment=0x7f03003e;
        public static final int textview_dialog=0x7f03003f;
        public static final int uri_info_album=0x7f030040;
        public static final int uri_info_album_fragment=0x7f030041;
        public static final int uri_info_artist=0x7f030042;
        public static final int uri_info_artist_fragment=0x7f030043;
        public static final int uri_info_track=0x7f030044;
        public static final int uri_info_track_fragment=0x7f030045;
        public static final int user_data=0x7f030046;
        public static final int username=0x7f030047;
        public static final int widget_layout=0x7f030048;
    }
    public static final class raw {
        public static final int gestures=0x7f060000;
        public static final int spotimote=0x7f060001;
    }
    public static final class string {
        public static final int add_album_to_favorites=0x7f07007b;
        public static final int add_artist_to_favorites=0x7f07007c;
        public static final int add_favorite=0x7f070082;
        public static final int add_track_to_favorites=0x7f07007a;
        public static final int address=0x7f070054;
        public static final int album=0x7f070073;
        public static final int album_l=0x7f07009c;
        public static final int album_options=0x7f07007e;
        public static final int allow_auto_connect=0x7f070059;
        public static final int allow_notifications=0x7f0700b8;
        public static final int app_name=0x7f070001;
        public static final int artist=0x7f070074;
        public static final int artist_l=0x7f07009d;
        public static final int artist_options=0x7f07007f;
        public static final int ascending=0x7f07009a;
        public static final int associate_id=0x7f070046;
        public static final int associate_id_already_exists=0x7f07006b;
        public static final int associate_name_already_exists=0x7f07006a;
        public static final int association_process=0x7f070066;
        public static final int auto_connect=0x7f070053;
        public static final int automatic_server_detection=0x7f0700e6;
        public static final int back=0x7f0700e2;
        public static final int back_to_quit=0x7f0700be;
        public static final int cancel=0x7f070058;
        public static final int cant_set_default_associate=0x7f070065;
        public static final int cant_sort_folders=0x7f070093;
        public static final int clean=0x7f0700cd;
        public static final int close_to_associate=0x7f070068;
        public static final int connect=0x7f07005f;
        public static final int connected=0x7f07004d;
        public static final int connected_to=0x7f070061;
        public static final int connection_address=0x7f07004a;
        public static final int connection_state=0x7f07005b;
        public static final int content=0x7f0700e4;
        public static final int country=0x7f0700e9;
        public static final int create_time=0x7f070096;
        public static final int creator=0x7f070097;
        public static final int delete=0x7f070051;
        public static final int delete_favorite=0x7f0700a3;
        public static final int descending=0x7f07009b;
        public static final int disconnect=0x7f07005d;
        public static final int download_server=0x7f070064;
        public static final int downloads=0x7f0700c1;
        public static final int edit=0x7f070050;
        public static final int edit_favorite=0x7f070083;
        public static final int edit_server_info=0x7f070069;
        public static final int email=0x7f0700d8;
        public static final int enter_username=0x7f070087;
        public static final int error=0x7f07006c;
        public static final int extra_add_favorite=0x7f070037;
        public static final int extra_add_favorite_name=0x7f070038;
        public static final int extra_dialog_title=0x7f070033;
        public static final int extra_favorite_name=0x7f070036;
        public static final int extra_favorite_uri=0x7f070035;
        public static final int extra_internal_container_downloads=0x7f070044;
        public static final int extra_internal_container_inbox=0x7f070043;
        public static final int extra_internal_container_library=0x7f070042;
        public static final int extra_internal_container_personal=0x7f070041;
        public static final int extra_internal_container_starred=0x7f070040;
        public static final int extra_internal_container_target_uri=0x7f07003f;
        public static final int extra_internal_container_title=0x7f07003e;
        public static final int extra_internal_container_type=0x7f07003d;
        public static final int extra_internal_container_uri=0x7f070045;
        public static final int extra_search_album=0x7f07003b;
        public static final int extra_search_artist=0x7f07003c;
        public static final int extra_search_string=0x7f070039;
        public static final int extra_search_track=0x7f07003a;
        public static final int extra_search_type=0x7f070034;
        public static final int favorite=0x7f0700a4;
        public static final int favorite_help=0x7f0700bc;
        public static final int favorite_name=0x7f070080;
        public static final int favorites=0x7f07006d;
        public static final int favorites_video=0x7f0700aa;
        public static final int first_launch=0x7f0700ac;
        public static final int welcome=0x7f0700ab;
        public static final int folder=0x7f07008b;
        public static final int force_connect=0x7f0700e7;
        public static final int forum=0x7f0700d7;
        public static final int gd_add=0x7f07000d;
        public static final int gd_all_friends=0x7f070018;
        public static final int gd_compass=0x7f070011;
        public static final int gd_compose=0x7f070005;
        public static final int gd_connected=0x7f070020;
        public static final int gd_disconnected=0x7f070021;
        public static final int gd_edit=0x7f07000c;
        public static final int gd_export=0x7f070006;
        public static final int gd_eye=0x7f070017;
        public static final int gd_gallery=0x7f07001a;
        public static final int gd_go_home=0x7f070002;
        public static final int gd_group=0x7f070019;
        public static final int gd_help=0x7f070012;
        public static final int gd_info=0x7f070013;
        public static final int gd_list=0x7f070015;
        public static final int gd_locate=0x7f07000b;
        public static final int gd_locate_myself=0x7f070010;
        public static final int gd_mail=0x7f07001c;
        public static final int gd_mic=0x7f07001d;
        public static final int gd_mouse=0x7f07001f;
        public static final int gd_pick_photo=0x7f07000a;
        public static final int gd_queue=0x7f070023;
        public static final int gd_refresh=0x7f070008;
        public static final int gd_search=0x7f070003;
        public static final int gd_server=0x7f07001e;
        public static final int gd_settings=0x7f070014;
        public static final int gd_share=0x7f070007;
        public static final int gd_slideshow=0x7f07001b;
        public static final int gd_sort_by_size=0x7f07000f;
        public static final int gd_star=0x7f07000e;
        public static final int gd_take_photo=0x7f070009;
        public static final int gd_talk=0x7f070004;
        public static final int gd_tools=0x7f070022;
        public static final int gd_trashcan=0x7f070016;
        public static final int hello=0x7f070000;
        public static final int help=0x7f0700d4;
        public static final int how_to_add_favorites=0x7f0700a9;
        public static final int how_to_associate=0x7f070067;
        public static final int inbox=0x7f0700c6;
        public static final int info=0x7f0700a2;
        public static final int interface_color=0x7f0700d0;
        public static final int invalid_name=0x7f070084;
        public static final int invalid_spotify_state=0x7f0700b3;
        public static final int invalid_uri=0x7f070085;
        public static final int keep_screen_on=0x7f0700b7;
        public static final int kind_of_help=0x7f0700d5;
        public static final int last_connection_error=0x7f07005c;
        public static final int launching_spotify=0x7f0700d3;
        public static final int length=0x7f070098;
        public static final int library=0x7f0700c2;
        public static final int local_port=0x7f0700b6;
        public static final int log_tag=0x7f070047;
        public static final int missing_track_information=0x7f0700e3;
        public static final int name=0x7f070052;
        public static final int need_network_connection=0x7f070063;
        public static final int network_connection_necessary=0x7f070062;
        public static final int no=0x7f0700cc;
        public static final int no_favorite_info=0x7f0700a5;
        public static final int no_information_on_local_track=0x7f0700c5;
        public static final int no_track_info=0x7f0700c4;
        public static final int not_connected=0x7f07004e;
        public static final int not_facebook_account=0x7f0700e8;
        public static final int nothing_to_sort=0x7f070094;
        public static final int ok=0x7f070057;
        public static final int original_order=0x7f07008d;
        public static final int original_order_l=0x7f0700a0;
        public static final int params=0x7f0700b5;
        public static final int personal=0x7f0700c0;
        public static final int play=0x7f0700a6;
        public static final int play_album=0x7f070076;
        public static final int play_artist=0x7f070077;
        public static final int play_track=0x7f070075;
        public static final int playlist=0x7f07008a;
        public static final int playlist_l=0x7f0700e0;
        public static final int playlist_tracks_not_available=0x7f0700ca;
        public static final int playlists=0x7f07006f;
        public static final int playlists_l=0x7f0700e1;
        public static final int port=0x7f070055;
        public static final int preferences_allow_notifications=0x7f07002c;
        public static final int preferences_automatic_server_detection=0x7f070031;
        public static final int preferences_broadcast_port=0x7f070026;
        public static final int preferences_country=0x7f070032;
        public static final int preferences_default_associate=0x7f070024;
        public static final int preferences_displayed_welcome=0x7f07002d;
        public static final int preferences_keep_screen_on=0x7f07002b;
        public static final int preferences_local_port=0x7f070027;
        public static final int preferences_main_screen=0x7f070030;
        public static final int preferences_never_connected=0x7f07002a;
        public static final int preferences_show_computer_volume_level=0x7f07002e;
        public static final int preferences_show_track_info=0x7f070029;
        public static final int preferences_ui_color=0x7f07002f;
        public static final int preferences_username=0x7f070028;
        public static final int preferences_uuid=0x7f070025;
        public static final int premium_account=0x7f0700b4;
        public static final int queue=0x7f0700c3;
        public static final int queue_downloads=0x7f0700dd;
        public static final int queue_inbox=0x7f0700df;
        public static final int queue_library=0x7f0700de;
        public static final int queue_personal=0x7f0700dc;
        public static final int queue_playlist=0x7f0700c9;
        public static final int queue_starred=0x7f0700db;
        public static final int rate=0x7f0700da;
        public static final int release=0x7f0700a7;
        public static final int rename=0x7f0700a1;
        public static final int require_connection_search=0x7f0700bd;
        public static final int resolve_track_info=0x7f0700ba;
        public static final int search=0x7f070070;
        public static final int search_album=0x7f070078;
        public static final int search_artist=0x7f070079;
        public static final int search_track=0x7f0700d2;
        public static final int searching=0x7f070071;
        public static final int select_option=0x7f0700d1;
        public static final int select_server=0x7f070060;
        public static final int send_email_with=0x7f0700d9;
        public static final int server_address=0x7f070049;
        public static final int server_address_required=0x7f0700cf;
        public static final int server_id=0x7f07004b;
        public static final int server_info=0x7f07004c;
        public static final int server_name=0x7f070048;
        public static final int server_name_required=0x7f0700ce;
        public static final int server_port=0x7f07005a;
        public static final int server_update_required=0x7f0700bf;
        public static final int servers=0x7f07005e;
        public static final int set_default=0x7f07004f;
        public static final int set_user_info=0x7f0700b1;
        public static final int sort_by_add_time=0x7f070092;
        public static final int sort_by_album=0x7f07008f;
        public static final int sort_by_artist=0x7f07008e;
        public static final int sort_by_creator=0x7f070091;
        public static final int sort_by_length=0x7f070090;
        public static final int sort_by_title=0x7f070089;
        public static final int sorted_by=0x7f070095;
        public static final int spotify_info=0x7f0700b2;
        public static final int spotify_password=0x7f0700af;
        public static final int spotify_state=0x7f0700ae;
        public static final int spotify_user_account=0x7f0700b0;
        public static final int spotify_username=0x7f070088;
        public static final int starred=0x7f07006e;
        public static final int starred_playlists_username=0x7f0700b9;
        public static final int title=0x7f070099;
        public static final int track=0x7f070072;
        public static final int track_info=0x7f0700bb;
        public static final int track_l=0x7f07009e;
        public static final int track_options=0x7f07007d;
        public static final int tracks=0x7f07009f;
        public static final int tracks_country_availability=0x7f0700ea;
        public static final int unavailable_activate_get_track_info=0x7f0700a8;
        public static final int unavailable_for_tracks=0x7f0700e5;
        public static final int unavailable_when_queue_is_empty=0x7f0700c8;
        public static final int unavailable_when_queue_is_loading=0x7f0700c7;
        public static final int unique_id=0x7f070056;
        public static final int unknown=0x7f07008c;
        public static final int uri=0x7f070081;
        public static final int username=0x7f070086;
        public static final int visit_evoluon=0x7f0700ad;
        public static final int wiki=0x7f0700d6;
        public static final int yes=0x7f0700cb;
    }
    public static final class style {
        public static final int AnimationBottomLeftTopRight=0x7f080000;
        public static final int AnimationBottomRightTopLeft=0x7f080001;
        public static final int AnimationTopLeftBottomRight=0x7f080002;
        public static final int AnimationTopRightBottomLeft=0x7f080003;
        public static final int GreenDroid=0x7f08000a;
        public static final int GreenDroid_Animation=0x7f08002e;
        public static final int GreenDroid_Animation_PopDown=0x7f08002f;
        public static final int GreenDroid_Animation_PopDown_Center=0x7f080032;
        public static final int GreenDroid_Animation_PopDown_Left=0x7f080030;
        public static final int GreenDroid_Animation_PopDown_Right=0x7f080031;
        public static final int GreenDroid_Animation_PopUp=0x7f080033;
        public static final int GreenDroid_Animation_PopUp_Center=0x7f080036;
        public static final int GreenDroid_Animation_PopUp_Left=0x7f080034;
        public static final int GreenDroid_Animation_PopUp_Right=0x7f080035;
        public static final int GreenDroid_Widget=0x7f08000b;
        public static final int GreenDroid_Widget_ActionBar=0x7f080023;
        public static final int GreenDroid_Widget_ActionBar_Dashboard=0x7f080024;
        public static final int GreenDroid_Widget_ActionBar_Empty=0x7f080025;
        public static final int GreenDroid_Widget_ActionBar_Item=0x7f080026;
        public static final int GreenDroid_Widget_ActionBar_Title=0x7f080027;
        public static final int GreenDroid_Widget_ItemView=0x7f08000c;
        public static final int GreenDroid_Widget_ItemView_DescriptionItemView=0x7f08000f;
        public static final int GreenDroid_Widget_ItemView_DrawableItemView=0x7f080011;
        public static final int GreenDroid_Widget_ItemView_DrawableItemView_Drawable=0x7f080012;
        public static final int GreenDroid_Widget_ItemView_DrawableItemView_Text=0x7f080013;
        public static final int GreenDroid_Widget_ItemView_LongTextItemView=0x7f08000e;
        public static final int GreenDroid_Widget_ItemView_ProgressItemView=0x7f080014;
        public static final int GreenDroid_Widget_ItemView_ProgressItemView_ProgressBar=0x7f080015;
        public static final int GreenDroid_Widget_ItemView_ProgressItemView_Text=0x7f080016;
        public static final int GreenDroid_Widget_ItemView_SeparatorItemView=0x7f080010;
        public static final int GreenDroid_Widget_ItemView_SubtextItemView=0x7f08001a;
        public static final int GreenDroid_Widget_ItemView_SubtextItemView_Subtext=0x7f08001c;
        public static final int GreenDroid_Widget_ItemView_SubtextItemView_Text=0x7f08001b;
        public static final int GreenDroid_Widget_ItemView_SubtitleItemView=0x7f080017;
        public static final int GreenDroid_Widget_ItemView_SubtitleItemView_Subtitle=0x7f080019;
        public static final int GreenDroid_Widget_ItemView_SubtitleItemView_Text=0x7f080018;
        public static final int GreenDroid_Widget_ItemView_TextItemView=0x7f08000d;
        public static final int GreenDroid_Widget_ItemView_ThumbnailItemView=0x7f08001d;
        public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Subtitle=0x7f08001f;
        public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Text=0x7f08001e;
        public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Thumbnail=0x7f080020;
        public static final int GreenDroid_Widget_QuickAction=0x7f080028;
        public static final int GreenDroid_Widget_QuickAction_Bar=0x7f080029;
        public static final int GreenDroid_Widget_QuickAction_Bar_Item=0x7f08002c;
        public static final int GreenDroid_Widget_QuickAction_Grid=0x7f08002a;
        public static final int GreenDroid_Widget_QuickAction_Grid_Item=0x7f08002d;
        public static final int GreenDroid_Widget_QuickAction_Item=0x7f08002b;
        public static final int GreenDroid_Widget_SegmentedBar=0x7f080021;
        public static final int GreenDroid_Widget_SegmentedHost=0x7f080022;
        public static final int SeparatorItemView=0x7f080039;
        public static final int TextAppearance=0x7f080004;
        public static final int TextAppearanceLarge=0x7f08003a;
        public static final int TextAppearance_Large=0x7f080005;
        public static final int TextAppearance_Medium=0x7f080006;
        public static final int TextAppearance_Separator=0x7f080008;
        public static final int TextAppearance_Small=0x7f080007;
        public static final int TextAppearance_TabIndicator=0x7f080009;
        public static final int Theme_GDCatalog=0x7f08003b;
        public static final int Theme_GDCatalog_TweakedItems=0x7f08003c;
        public static final int Theme_GreenDroid=0x7f080037;
        public static final int Theme_GreenDroid_NoTitleBar=0x7f080038;
    }
    public static final class styleable {
        public static final int[] ActionBar = {
            R.attr.dividerDrawable,
            R.attr.dividerWidth,
            R.attr.title,
            R.attr.type,
            R.attr.homeDrawable
        };
        public static final int ActionBar_dividerDrawable = 0;
        public static final int ActionBar_dividerWidth = 1;
        public static final int ActionBar_homeDrawable = 4;
        public static final int ActionBar_title = 2;
        public static final int ActionBar_type = 3;
        public static final int[] AsyncImageView = {
            R.attr.defaultSrc,
            R.attr.url,
            R.attr.inDensity
        };
        public static final int AsyncImageView_defaultSrc = 0;
        public static final int AsyncImageView_inDensity = 2;
        public static final int AsyncImageView_url = 1;
        public static final int[] DescriptionItem = {
        };
        public static final int[] DrawableItem = {
            R.attr.drawable
        };
        public static final int DrawableItem_drawable = 0;
        public static final int[] Item = {
            R.attr.enabled
        };
        public static final int Item_enabled = 0;
        public static final int[] LongTextItem = {
        };
        public static final int[] ProgressItem = {
            R.attr.isInProgress
        };
        public static final int ProgressItem_isInProgress = 0;
        public static final int[] SegmentedBar = {
            R.attr.dividerDrawable,
            R.attr.dividerWidth
        };
        public static final int SegmentedBar_dividerDrawable = 0;
        public static final int SegmentedBar_dividerWidth = 1;
        public static final int[] SegmentedHost = {
            R.attr.segmentedBar,
            R.attr.segmentedContentView
        };
        public static final int SegmentedHost_segmentedBar = 0;
        public static final int SegmentedHost_segmentedContentView = 1;
        public static final int[] SeparatorItem = {
        };
        public static final int[] SubtextItem = {
            R.attr.subtext
        };
        public static final int SubtextItem_subtext = 0;
        public static final int[] SubtitleItem = {
            R.attr.subtitle
        };
        public static final int SubtitleItem_subtitle = 0;
        public static final int[] TextItem = {
            R.attr.text
        };
        public static final int TextItem_text = 0;
        public static final int[] ThumbnailItem = {
            R.attr.thumbnail
        };
        public static final int ThumbnailItem_thumbnail = 0;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int searchable=0x7f050001;
        public static final int widget=0x7f050002;
    }
}
