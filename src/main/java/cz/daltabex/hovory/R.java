package cz.daltabex.hovory;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f010000;
        public static int bg = 0x7f010001;
        public static int card = 0x7f010002;
        public static int gold = 0x7f010003;
        public static int ink = 0x7f010004;
        public static int line = 0x7f010005;
        public static int out = 0x7f010006;
        public static int rec = 0x7f010007;
        public static int text = 0x7f010008;
        public static int text2 = 0x7f010009;

        private color() {}
    }

    public static final class drawable {
        public static int btn_accent = 0x7f020000;
        public static int card_bg = 0x7f020001;
        public static int chip_off = 0x7f020002;
        public static int chip_on = 0x7f020003;
        public static int circle_accent = 0x7f020004;
        public static int circle_in = 0x7f020005;
        public static int circle_memo = 0x7f020006;
        public static int circle_out = 0x7f020007;
        public static int circle_soft = 0x7f020008;
        public static int day_bg = 0x7f020009;
        public static int dialog_bg = 0x7f02000a;
        public static int handle = 0x7f02000b;
        public static int ic_back = 0x7f02000c;
        public static int ic_block = 0x7f02000d;
        public static int ic_call = 0x7f02000e;
        public static int ic_check = 0x7f02000f;
        public static int ic_chevron = 0x7f020010;
        public static int ic_close = 0x7f020011;
        public static int ic_delete = 0x7f020012;
        public static int ic_empty = 0x7f020013;
        public static int ic_fg = 0x7f020014;
        public static int ic_flag = 0x7f020015;
        public static int ic_in = 0x7f020016;
        public static int ic_launcher_bg = 0x7f020017;
        public static int ic_list = 0x7f020018;
        public static int ic_mic = 0x7f020019;
        public static int ic_note = 0x7f02001a;
        public static int ic_out = 0x7f02001b;
        public static int ic_pause = 0x7f02001c;
        public static int ic_person_add = 0x7f02001d;
        public static int ic_play = 0x7f02001e;
        public static int ic_search = 0x7f02001f;
        public static int ic_settings = 0x7f020020;
        public static int ic_share = 0x7f020021;
        public static int ic_sms = 0x7f020022;
        public static int ic_star = 0x7f020023;
        public static int ic_star_off = 0x7f020024;
        public static int logo_round = 0x7f020025;
        public static int mic_btn = 0x7f020026;
        public static int rec_pill = 0x7f020027;
        public static int search_bg = 0x7f020028;
        public static int sheet_bg = 0x7f020029;
        public static int splash = 0x7f02002a;
        public static int stop_btn = 0x7f02002b;

        private drawable() {}
    }

    public static final class id {
        public static int back = 0x7f030000;
        public static int btnA11y = 0x7f030001;
        public static int btnAppInfo = 0x7f030002;
        public static int btnBack10 = 0x7f030003;
        public static int btnBattery = 0x7f030004;
        public static int btnDict = 0x7f030005;
        public static int btnFwd10 = 0x7f030006;
        public static int btnPerm = 0x7f030007;
        public static int btnPlay = 0x7f030008;
        public static int btnPlayerClose = 0x7f030009;
        public static int btnSettings = 0x7f03000a;
        public static int btnSpeed = 0x7f03000b;
        public static int chips = 0x7f03000c;
        public static int content = 0x7f03000d;
        public static int day = 0x7f03000e;
        public static int dictTime = 0x7f03000f;
        public static int dur = 0x7f030010;
        public static int empty = 0x7f030011;
        public static int icon = 0x7f030012;
        public static int iconBox = 0x7f030013;
        public static int list = 0x7f030014;
        public static int marks = 0x7f030015;
        public static int marksScroll = 0x7f030016;
        public static int note = 0x7f030017;
        public static int player = 0x7f030018;
        public static int playerTitle = 0x7f030019;
        public static int recState = 0x7f03001a;
        public static int search = 0x7f03001b;
        public static int seek = 0x7f03001c;
        public static int selAll = 0x7f03001d;
        public static int selBar = 0x7f03001e;
        public static int selClose = 0x7f03001f;
        public static int selCount = 0x7f030020;
        public static int selDelete = 0x7f030021;
        public static int selShare = 0x7f030022;
        public static int setup = 0x7f030023;
        public static int sheetQuick = 0x7f030024;
        public static int sheetRows = 0x7f030025;
        public static int sheetSub = 0x7f030026;
        public static int sheetTitle = 0x7f030027;
        public static int splashRoot = 0x7f030028;
        public static int star = 0x7f030029;
        public static int status = 0x7f03002a;
        public static int sub = 0x7f03002b;
        public static int swEnabled = 0x7f03002c;
        public static int time = 0x7f03002d;
        public static int title = 0x7f03002e;
        public static int version = 0x7f03002f;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;
        public static int activity_settings = 0x7f040001;
        public static int activity_splash = 0x7f040002;
        public static int item_day = 0x7f040003;
        public static int item_rec = 0x7f040004;
        public static int sheet_rec = 0x7f040005;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class string {
        public static int a11y_desc = 0x7f060000;
        public static int a11y_label = 0x7f060001;
        public static int app_name = 0x7f060002;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;
        public static int Dlg = 0x7f070001;
        public static int Sheet = 0x7f070002;
        public static int Splash = 0x7f070003;
        public static int StepButton = 0x7f070004;

        private style() {}
    }

    public static final class xml {
        public static int a11y = 0x7f080000;

        private xml() {}
    }
}
