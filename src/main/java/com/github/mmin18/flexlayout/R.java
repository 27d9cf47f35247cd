package com.github.mmin18.flexlayout;

public final class R {
  public static final class attr {
    public static final int layout_bottom = 0x7f0100cf;
    public static final int layout_centerX = 0x7f0100d0;
    public static final int layout_centerY = 0x7f0100d1;
    public static final int layout_height = 0x7f0100d3;
    public static final int layout_left = 0x7f0100cc;
    public static final int layout_right = 0x7f0100cd;
    public static final int layout_top = 0x7f0100ce;
    public static final int layout_width = 0x7f0100d2;
  }
  public static final class styleable {
    public static final int FlexLayout_Layout_layout_bottom = 3;
    public static final int FlexLayout_Layout_layout_centerX = 4;
    public static final int FlexLayout_Layout_layout_centerY = 5;
    public static final int FlexLayout_Layout_layout_height = 7;
    public static final int FlexLayout_Layout_layout_left = 0;
    public static final int FlexLayout_Layout_layout_right = 1;
    public static final int FlexLayout_Layout_layout_top = 2;
    public static final int FlexLayout_Layout_layout_width = 6;
    public static final int[] FlexLayout_Layout = { 0x7f0100cc, 0x7f0100cd,
    0x7f0100ce, 0x7f0100cf, 0x7f0100d0, 0x7f0100d1,
    0x7f0100d2, 0x7f0100d3 };
  }
}
