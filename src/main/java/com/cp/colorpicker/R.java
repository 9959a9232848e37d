package com.cp.colorpicker;

public final class R {

    public static final class attr {
        public static final int supportsAlpha = 2130772046;
    }

    public static final class dimen {
        public static final int hsvHeight = 2131361798;
        public static final int hsvWidth = 2131361799;
        public static final int hueWidth = 2131361916;
        public static final int spacer = 2131361970;
    }

    public static final class drawable {
        public static final int _arrow_down = 2130837504;
        public static final int alphacheckered = 2130837571;
        public static final int alphacheckered_tiled = 2130837572;
        public static final int arrow_down = 2130837585;
        public static final int arrow_right = 2130837588;
        public static final int cursor = 2130837682;
        public static final int hue = 2130838570;
        public static final int target = 2130839081;
    }

    public static final class id {
        public static final int alphaCheckered = 2131296769;
        public static final int alphaCursor = 2131296772;
        public static final int cursor = 2131296771;
        public static final int dialogView = 2131296765;
        public static final int newColor = 2131296776;
        public static final int oldColor = 2131296775;
        public static final int overlay = 2131296770;
        public static final int pref_widget_box = 2131297185;
        public static final int state = 2131296774;
        public static final int target = 2131296773;
        public static final int viewContainer = 2131296766;
        public static final int viewHue = 2131296768;
        public static final int viewSatBri = 2131296767;
    }

    public static final class layout {
        public static final int dialog = 2130903150;
        public static final int pref_widget = 2130903274;
    }

    public static final class styleable {
        public static final int ColorPickerPreference_supportsAlpha = 0;
        public static final int[] ColorPickerPreference = {R.attr.supportsAlpha};
    }
}
