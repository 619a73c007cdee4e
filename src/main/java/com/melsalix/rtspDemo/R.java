package com.melsalix.rtspDemo;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class menu {
        private menu() {}

		public final static int activity_main = 2131427328;
        public final static int start = 2131427333;
    }
    public static final class string {
        private string() {}

        public final static int action_settings = 2131558447;
        public final static int app_name = 2131558460;
        public final static int hello_world = 2131558551;
        public final static int menu_settings = 2131558760;
        public final static int title_activity_start = 2131558912;
        public final static int crash_toast_text = 2131558520;
        public final static int tab1 = 2131558909;
        public final static int tab2 = 2131558910;
        public final static int aievent_search = 2131558459;
    }
    public static final class layout {
        private layout() {}

        public final static int activity_main = 2131361823;
        public final static int activity_start = 2131361824;
    }
    public static final class id {
        private id() {}

        public final static int LinearLayout1 = 2131230725;
        public final static int action_settings = 2131230749;
        public final static int button1 = 2131230896;
		public final static int button11 = 2131230897;
		public final static int button12 = 2131230898;
		public final static int button13 = 2131230899;
		public final static int button14 = 2131230900;
		public final static int button15 = 2131230901;
		public final static int button2 = 2131230902;
        public final static int button3 = 2131230903;
        public final static int button4 = 2131230904;
        public final static int button5 = 2131230905;
		public final static int button6 = 2131230906;
		public final static int menu_settings = 2131231100;
        public final static int spinner_server = 2131231216;
        public final static int tab1 = 2131231232;

        public final static int tab2 = 2131231233;
        public final static int textView0 = 2131231242;
        public final static int textView1 = 2131231243;
        public final static int textView2 = 2131231244;
        public final static int textView21 = 2131231245;
        public final static int textView22 = 2131231246;
        public final static int textView23 = 2131231247;
        public final static int textView24 = 2131231248;
        public final static int textView3 = 2131231249;
        public final static int textView31 = 2131231250;
        public final static int textView32 = 2131231251;
        public final static int textView33 = 2131231252;
        public final static int textView34 = 2131231253;
        public final static int textView4 = 2131231254;
        public final static int textView41 = 2131231255;
        public final static int textView42 = 2131231256;
        public final static int textView43 = 2131231257;
        public final static int textView44 = 2131231258;
        public final static int videoSurfaceView1 = 2131231310;
		public final static int videoView1 = 2131231311;
		public final static int videoView10 = 2131231312;
		public final static int videoView11 = 2131231313;
		public final static int videoView12 = 2131231314;
		public final static int videoView13 = 2131231315;
		public final static int videoView14 = 2131231316;
		public final static int videoView15 = 2131231317;
		public final static int videoView16 = 2131231318;
		public final static int videoView2 = 2131231319;
		public final static int videoView3 = 2131231320;
		public final static int videoView4 = 2131231321;
		public final static int videoView5 = 2131231322;
		public final static int videoView6 = 2131231323;
		public final static int videoView7 = 2131231324;
		public final static int videoView8 = 2131231325;
		public final static int videoView9 = 2131231326;
    }
    public static final class drawable {
        private drawable() {}

        public final static int ic_launcher = 2131165321;
    }
    public static final class dimen {
        private dimen() {}

    	/** Default screen margins, per the Android Design guidelines.

    	 */
        public final static int activity_horizontal_margin = 2131099723;
        public final static int activity_vertical_margin = 2131099724;
    }
    public static final class style {
        private style() {}

		public static final int AppBaseTheme = 2131623941;

        /** 
 Application theme.
   */
        public static final int AppTheme = 2131623942;
    }
}
