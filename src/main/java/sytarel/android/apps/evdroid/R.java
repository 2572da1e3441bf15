package sytarel.android.apps.evdroid;

public final class R {
    public static final class array {
        public static final int QuickReviewTimes=0x7f050001;
        public static final int server_protocols=0x7f050000;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int down_arrow=0x7f020000;
        public static final int east=0x7f020001;
        public static final int eastpng=0x7f020002;
        public static final int exacqloading=0x7f020003;
        public static final int exacqlogo=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int north=0x7f020006;
        public static final int northeast=0x7f020007;
        public static final int northwest=0x7f020008;
        public static final int pto=0x7f020009;
        public static final int south=0x7f02000a;
        public static final int southeast=0x7f02000b;
        public static final int southwest=0x7f02000c;
        public static final int west=0x7f02000d;
        public static final int zoom_in=0x7f02000e;
        public static final int zoom_out=0x7f02000f;
    }
    public static final class id {
        public static final int HowTo=0x7f070031;
        public static final int ImageButton01=0x7f070021;
        public static final int RelativeLayout01=0x7f070020;
        public static final int ad=0x7f07001f;
        public static final int btnCancelLogin=0x7f07001a;
        public static final int btnCancelSearch=0x7f070025;
        public static final int btnDel=0x7f07002f;
        public static final int btnOKLogin=0x7f070019;
        public static final int btnOKSearch=0x7f070024;
        public static final int btnRefreshLists=0x7f07001e;
        public static final int btnSave=0x7f070030;
        public static final int cam_image=0x7f070002;
        public static final int cam_layout=0x7f070001;
        public static final int cam_layout_padding=0x7f070000;
        public static final int cam_text=0x7f070004;
        public static final int cam_timestamp=0x7f070003;
        public static final int gridview=0x7f070010;
        public static final int imgbtnCam=0x7f070011;
        public static final int liveview=0x7f070012;
        public static final int login_evserver=0x7f070018;
        public static final int login_session=0x7f070017;
        public static final int password=0x7f070016;
        public static final int ptz_dynamic_move=0x7f07000a;
        public static final int ptz_e=0x7f070009;
        public static final int ptz_n=0x7f07000e;
        public static final int ptz_ne=0x7f07000f;
        public static final int ptz_nw=0x7f070005;
        public static final int ptz_s=0x7f07000c;
        public static final int ptz_se=0x7f07000d;
        public static final int ptz_sw=0x7f07000b;
        public static final int ptz_w=0x7f070006;
        public static final int ptz_zoom_in=0x7f070007;
        public static final int ptz_zoom_out=0x7f070008;
        public static final int spnServers=0x7f07001d;
        public static final int spnWebServers=0x7f07001c;
        public static final int spn_QuickReview=0x7f070023;
        public static final int spncurrweb=0x7f070026;
        public static final int spnprotocol=0x7f07002a;
        public static final int tv_QuickReview=0x7f070022;
        public static final int tv_friendly=0x7f070027;
        public static final int tv_host=0x7f07002b;
        public static final int tv_password=0x7f070015;
        public static final int tv_port=0x7f07002d;
        public static final int tv_protocol=0x7f070029;
        public static final int tv_username=0x7f070013;
        public static final int txtCount=0x7f07001b;
        public static final int username=0x7f070014;
        public static final int webserver_friendly=0x7f070028;
        public static final int webserver_host=0x7f07002c;
        public static final int webserver_port=0x7f07002e;
        public static final int webservers=0x7f070032;
    }
    public static final class layout {
        public static final int cam_layout=0x7f030000;
        public static final int campreview=0x7f030001;
        public static final int camsbuttons=0x7f030002;
        public static final int live=0x7f030003;
        public static final int login_pass=0x7f030004;
        public static final int main=0x7f030005;
        public static final int ptz_overlay=0x7f030006;
        public static final int search_dialog=0x7f030007;
        public static final int ws_list=0x7f030008;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int friendly_name=0x7f040002;
        public static final int hello=0x7f040000;
        public static final int server_address=0x7f040004;
        public static final int server_port=0x7f040005;
        public static final int server_protocol=0x7f040003;
        public static final int webservers_list_title=0x7f040006;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
}
