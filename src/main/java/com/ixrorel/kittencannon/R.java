package com.ixrorel.kittencannon;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. 
 * This file is auto-generated from the resources located in the '/res' 
 * directory of the application from building the ADT. Any modifications 
 * made to this file will be lost. 
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about = 0x7f020000;
        public static final int about_off = 0x7f020001;
        public static final int about_on = 0x7f020002;
        public static final int arrow = 0x7f020003;
        public static final int balloon_sheet = 0x7f020004;
        public static final int black = 0x7f020046;
        public static final int blood_sheet = 0x7f020005;
        public static final int cannon = 0x7f020006;
        public static final int cannon_back_grey = 0x7f020007;
        public static final int cannon_back_red = 0x7f020008;
        public static final int cannon_green_stripes = 0x7f020009;
        public static final int cannon_sheet_pieces = 0x7f02000a;
        public static final int cat_sheet = 0x7f02000b;
        public static final int cat_title = 0x7f02000c;
        public static final int continue_off = 0x7f02000d;
        public static final int continue_on = 0x7f02000e;
        public static final int empty = 0x7f02000f;
        public static final int exit_to_menu_off = 0x7f020010;
        public static final int exit_to_menu_off_paused = 0x7f020011;
        public static final int exit_to_menu_on = 0x7f020012;
        public static final int exit_to_menu_on_paused = 0x7f020013;
        public static final int explosive_sheet = 0x7f020014;
        public static final int facebook_off = 0x7f020015;
        public static final int facebook_on = 0x7f020016;
        public static final int fire_off = 0x7f020017;
        public static final int fire_on = 0x7f020018;
        public static final int flytrap_sheet_kitten = 0x7f020019;
        public static final int flytrap_sheet_monkey = 0x7f02001a;
        public static final int flytrap_sheet_puppy = 0x7f02001b;
        public static final int fps_images = 0x7f02001c;
        public static final int grass = 0x7f02001d;
        public static final int handsonmobile = 0x7f02001e;
        public static final int help1 = 0x7f02001f;
        public static final int help2 = 0x7f020020;
        public static final int help3 = 0x7f020021;
        public static final int help4 = 0x7f020022;
        public static final int help5 = 0x7f020023;
        public static final int help6 = 0x7f020024;
        public static final int high_score_off = 0x7f020025;
        public static final int high_score_on = 0x7f020026;
        public static final int highscore = 0x7f020027;
        public static final int how_to_off = 0x7f020028;
        public static final int how_to_on = 0x7f020029;
        public static final int icon = 0x7f02002a;
        public static final int kitten_icon = 0x7f02002b;
        public static final int light_blue = 0x7f020045;
        public static final int monkey_icon = 0x7f02002c;
        public static final int monkey_sheet = 0x7f02002d;
        public static final int more_games_off = 0x7f02002e;
        public static final int more_games_on = 0x7f02002f;
        public static final int movement_indicator = 0x7f020030;
        public static final int numbers_small = 0x7f020031;
        public static final int pause_bg = 0x7f020032;
        public static final int pause_off = 0x7f020033;
        public static final int pause_on = 0x7f020034;
        public static final int puppy_icon = 0x7f020035;
        public static final int puppy_sheet = 0x7f020036;
        public static final int restart_off = 0x7f020037;
        public static final int restart_on = 0x7f020038;
        public static final int resume_off = 0x7f020039;
        public static final int resume_on = 0x7f02003a;
        public static final int scoreboard = 0x7f02003b;
        public static final int spikes_sheet = 0x7f02003c;
        public static final int start_off = 0x7f02003d;
        public static final int start_on = 0x7f02003e;
        public static final int submit_score_disabled = 0x7f02003f;
        public static final int submit_score_off = 0x7f020040;
        public static final int submit_score_on = 0x7f020041;
        public static final int trampoline_sheet = 0x7f020042;
        public static final int twitter_off = 0x7f020043;
        public static final int twitter_on = 0x7f020044;
    }
    public static final class id {
        public static final int blank = 0x7f050001;
        public static final int buttonAbout = 0x7f050024;
        public static final int buttonHighScores = 0x7f050022;
        public static final int buttonHowToPlay = 0x7f050023;
        public static final int buttonMoreGames = 0x7f050025;
        public static final int buttonStart = 0x7f050021;
        public static final int buttonSubmit = 0x7f050028;
        public static final int checkRemember = 0x7f050030;
        public static final int editPass = 0x7f05002f;
        public static final int editUser = 0x7f05002d;
        public static final int edittextNickname = 0x7f050027;
        public static final int getCode = 0x7f050016;
        public static final int grass = 0x7f050013;
        public static final int header = 0x7f050020;
        public static final int highscore = 0x7f05001d;
        public static final int homSplash = 0x7f050029;
        public static final int imageAbout = 0x7f050000;
        public static final int imageCharacterSelect = 0x7f050007;
        public static final int imageKitten = 0x7f05000b;
        public static final int imageMonkey = 0x7f050011;
        public static final int imagePuppy = 0x7f05000e;
        public static final int kittenSplash = 0x7f05002a;
        public static final int linearColumnOne = 0x7f05000a;
        public static final int linearColumnThree = 0x7f050010;
        public static final int linearColumnTwo = 0x7f05000d;
        public static final int linearRowFive = 0x7f05001b;
        public static final int linearRowFour = 0x7f050019;
        public static final int linearRowOne = 0x7f050009;
        public static final int linearRowThree = 0x7f050017;
        public static final int linearRowTwo = 0x7f050015;
        public static final int listViewName = 0x7f05001e;
        public static final int listViewScore = 0x7f05001f;
        public static final int radioKitten = 0x7f05000c;
        public static final int radioMonkey = 0x7f050012;
        public static final int radioPuppy = 0x7f05000f;
        public static final int textCharacterMsg = 0x7f050008;
        public static final int textEnterNickname = 0x7f050026;
        public static final int textPass = 0x7f05002e;
        public static final int textPublisher = 0x7f050004;
        public static final int textStepOne = 0x7f050014;
        public static final int textStepTwo = 0x7f050018;
        public static final int textSupport = 0x7f050006;
        public static final int textTitle = 0x7f050002;
        public static final int textTwitterHelp = 0x7f05002b;
        public static final int textUrl = 0x7f050005;
        public static final int textUser = 0x7f05002c;
        public static final int textVersion = 0x7f050003;
        public static final int token = 0x7f05001a;
        public static final int validate = 0x7f05001c;
    }
    public static final class layout {
        public static final int about = 0x7f030000;
        public static final int character_select = 0x7f030001;
        public static final int facebook = 0x7f030002;
        public static final int highscores = 0x7f030003;
        public static final int howtoplay = 0x7f030004;
        public static final int mainmenu = 0x7f030005;
        public static final int registration = 0x7f030006;
        public static final int simple_list_item_1 = 0x7f030007;
        public static final int splash_hom = 0x7f030008;
        public static final int splash_kitten = 0x7f030009;
        public static final int twitter = 0x7f03000a;
    }
    public static final class raw {
        public static final int cannonmove = 0x7f040000;
        public static final int explosion = 0x7f040001;
        public static final int fadeinout = 0x7f040002;
        public static final int meow1 = 0x7f040003;
        public static final int meow2 = 0x7f040004;
        public static final int meow3 = 0x7f040005;
        public static final int meow4 = 0x7f040006;
        public static final int meow5 = 0x7f040007;
        public static final int plantgulp = 0x7f040008;
        public static final int sound1 = 0x7f040009;
        public static final int sound11 = 0x7f04000a;
        public static final int spike = 0x7f04000b;
        public static final int splat1 = 0x7f04000c;
        public static final int splat2 = 0x7f04000d;
        public static final int splat3 = 0x7f04000e;
        public static final int splat4 = 0x7f04000f;
        public static final int trampoline = 0x7f040010;
        public static final int woof1 = 0x7f040011;
        public static final int woof2 = 0x7f040012;
        public static final int woof3 = 0x7f040013;
        public static final int woof4 = 0x7f040014;
        public static final int woof5 = 0x7f040015;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int blank = 0x7f060009;
        public static final int character_select_message = 0x7f060012;
        public static final int facebook = 0x7f060007;
        public static final int get_code = 0x7f060008;
        public static final int no_connection = 0x7f060006;
        public static final int posting_tweet = 0x7f06000c;
        public static final int publisher = 0x7f060003;
        public static final int support = 0x7f060005;
        public static final int title = 0x7f060001;
        public static final int tweet_score = 0x7f060011;
        public static final int twitter = 0x7f06000b;
        public static final int twitter_enter_pass = 0x7f06000f;
        public static final int twitter_enter_user = 0x7f06000e;
        public static final int twitter_help = 0x7f06000d;
        public static final int twitter_invalid = 0x7f060010;
        public static final int url = 0x7f060004;
        public static final int validate_code = 0x7f06000a;
        public static final int version = 0x7f060002;
    }
    public static final class style {
        public static final int Theme_Sketchy = 0x7f070000;
    }
}
