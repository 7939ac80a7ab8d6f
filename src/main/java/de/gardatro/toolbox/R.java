package de.gardatro.toolbox;

public final class R {
    private R() {}


    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }


    public static final class color {
        private color() {}
        public static int backSixty = 2131034141;
        public static int black = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int purple_200 = 2131035060;
        public static int purple_500 = 2131035061;
        public static int purple_700 = 2131035062;
        public static int teal_200 = 2131035075;
        public static int teal_700 = 2131035076;
        public static int white = 2131035079;
    }


    public static final class drawable {
        private drawable() {}
        public static int auge = 2131165304;
        public static int auge_v = 2131165305;
        public static int bg_wood3 = 2131165308;
        public static int d0 = 2131165317;
        public static int d1 = 2131165318;
        public static int d2 = 2131165319;
        public static int d3 = 2131165320;
        public static int d4 = 2131165321;
        public static int d5 = 2131165322;
        public static int d6 = 2131165323;
        public static int d7 = 2131165324;
        public static int d8 = 2131165325;
        public static int d9 = 2131165326;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int libelle = 2131165355;
        public static int libelle_top = 2131165356;
        public static int libelle_top_v = 2131165357;
        public static int libelle_v = 2131165358;
        public static int lineal20_1 = 2131165359;
        public static int lineal20_2 = 2131165360;
        public static int wood3 = 2131165496;
    }


    public static final class layout {
        private layout() {}
        public static int waage = 2131427441;
        public static int winkel = 2131427442;
    }


    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }


    public static final class id {
        private id() {}
        public static int augeX = 2131230805;
        public static int augeY = 2131230806;
        public static int bgr = 2131230821;
        public static int calibratePanel = 2131230830;
        public static int calibrateSwitch = 2131230831;
        public static int caseOffset = 2131230835;
        public static int configurePanel = 2131230855;
        public static int dpiEdit = 2131230892;
        public static int fullScreen = 2131230936;
        public static int halfMilli = 2131230947;
        public static int heightEdit = 2131230949;
        public static int rulerHori = 2131231125;
        public static int rulerVerti = 2131231126;
        public static int saveButton = 2131231127;
        public static int scaleHori = 2131231132;
        public static int scaleIn = 2131231133;
        public static int scaleVerti = 2131231134;
        public static int scanResult = 2131231135;
        public static int settingsLayout = 2131231155;
        public static int textSize = 2131231214;
        public static int widthEdit = 2131231265;
        public static int wood = 2131231269;
        public static int xoffEdit = 2131231275;
        public static int yoffEdit = 2131231276;
    }


    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int bubblelevel = 2131689513;
        public static int ruler = 2131689658;
    }


    public static final class style {
        private style() {}
        public static int Theme_Toolbox = 2131755856;
    }
}
