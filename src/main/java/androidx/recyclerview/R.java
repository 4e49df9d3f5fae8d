package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130903527;
        public static final int fastScrollHorizontalThumbDrawable = 2130903528;
        public static final int fastScrollHorizontalTrackDrawable = 2130903529;
        public static final int fastScrollVerticalThumbDrawable = 2130903530;
        public static final int fastScrollVerticalTrackDrawable = 2130903531;
        public static final int layoutManager = 2130903684;
        public static final int recyclerViewStyle = 2130903993;
        public static final int reverseLayout = 2130903999;
        public static final int spanCount = 2130904063;
        public static final int stackFromEnd = 2130904074;


        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131099877;
        public static final int fastscroll_margin = 2131099878;
        public static final int fastscroll_minimum_range = 2131099879;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099887;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099888;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099889;


        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131296589;


        private id() {
        }
    }

    public static final class styleable {
        public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903684, 2130903999, 2130904063, 2130904074};
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;


        private styleable() {
        }
    }
}
