package ru.nordadex.game;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int hato_icon_background = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int hato_cards_sheet = 0x7f040015;
    public static int hato_icon_foreground = 0x7f040016;
    public static int hato_launcher_icon = 0x7f040017;
    public static int hato_menu_background = 0x7f040018;
    public static int hato_menu_landscape = 0x7f040019;
    public static int hato_menu_title = 0x7f04001a;
    public static int ic_back = 0x7f04001b;
    public static int ic_exit = 0x7f040022;
    public static int ic_refresh = 0x7f040023;
    public static int ic_settings = 0x7f040024;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int hato_launcher = 0x7f080000;
  }

  public static final class raw {
    private raw() {}

    public static int hato_bubyshki_transfer = 0x7f090000;
    public static int hato_capture_cards = 0x7f090001;
    public static int hato_choi_yagi = 0x7f090002;
    public static int hato_deal_card = 0x7f090003;
    public static int hato_discard_card = 0x7f090004;
    public static int hato_entry_twenty = 0x7f090005;
    public static int hato_godori = 0x7f090006;
    public static int hato_godori_twice = 0x7f090007;
    public static int hato_human_turn = 0x7f090008;
    public static int hato_menu_music = 0x7f090009;
    public static int hato_ogwan = 0x7f09000a;
    public static int hato_pahato = 0x7f09000b;
    public static int hato_pi_yagi = 0x7f09000c;
    public static int hato_place_card = 0x7f09000d;
    public static int hato_pun_yagi = 0x7f09000e;
    public static int hato_reveal_table = 0x7f09000f;
    public static int hato_thrice = 0x7f090010;
    public static int hato_timer_tick = 0x7f090011;
    public static int hato_tontoi_yagi = 0x7f090012;
    public static int hato_twice = 0x7f090013;
    public static int hato_yeonjom_yagi = 0x7f090014;
  }

  public static final class style {
    private style() {}

    public static int Theme_Hato = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int online_network_security = 0x7f0d0000;
    public static int update_paths = 0x7f0d0001;
  }
}
