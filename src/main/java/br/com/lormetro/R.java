package br.com.lormetro;

public final class R {

    public static final class attr {
        public static final int layoutManager = 2130772220;
        public static final int reverseLayout = 2130772222;
        public static final int rowHeight = 2130772247;
        public static final int spanCount = 2130772221;
        public static final int stackFromEnd = 2130772223;
        public static final int stickyWidth = 2130772248;
    }

    public static final class color {
        public static final int index_text_color = 2131624070;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361922;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131361923;
        public static final int item_touch_helper_swipe_escape_velocity = 2131361924;
    }

    public static final class id {
        public static final int index_list = 2131297239;
        public static final int item_touch_helper_previous_elevation = 2131296266;
        public static final int sticky_index = 2131297241;
        public static final int sticky_index_wrapper = 2131297240;
        public static final int sticky_row_index = 2131297242;
    }

    public static final class layout {
        public static final int sticky_index = 2130903304;
        public static final int sticky_row_details = 2130903305;
    }

    public static final class string {
        public static final int app_name = 2131166036;
    }

    public static final class styleable {
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int LormeTro_android_textColor = 2;
        public static final int LormeTro_android_textSize = 0;
        public static final int LormeTro_android_textStyle = 1;
        public static final int LormeTro_rowHeight = 3;
        public static final int LormeTro_stickyWidth = 4;
        public static final int[] RecyclerView = {16842948, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int[] LormeTro = {16842901, 16842903, 16842904, R.attr.rowHeight, R.attr.stickyWidth};
    }
}
