package ru.mellelia.android.wheel;

public final class R {
	
	public static final class attr {
		public static final int drawableBottom = 0x7f0100ee;
		public static final int drawableTop = 0x7f0100ed;
		public static final int shadowBottom = 0x7f0100f0;
		public static final int shadowTop = 0x7f0100ef;
	}
	
	public static final class drawable {
		public static final int wheel_arrow = 0x7f020080;
	}
	
	public static final class string {
		public static final int app_name = 0x7f0b002a;
	}
	
	public static final class styleable {
		public static final int[] WheelView = { 0x7f0100ed, 0x7f0100ee, 0x7f0100ef, 0x7f0100f0 };
		public static final int WheelView_drawableBottom = 1;
		public static final int WheelView_drawableTop = 0;
		public static final int WheelView_shadowBottom = 3;
		public static final int WheelView_shadowTop = 2;
	}
}
