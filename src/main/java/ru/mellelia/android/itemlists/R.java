package ru.mellelia.android.itemlists;

public final class R {
	
	public static final class attr {
		public static final int date = 0x7f010027;
		public static final int enabled = 0x7f01003e;
		public static final int link = 0x7f010025;
		public static final int maxValue = 0x7f010048;
		public static final int minValue = 0x7f010047;
		public static final int name = 0x7f010026;
		public static final int subtext = 0x7f010066;
		public static final int subtitletext = 0x7f010067;
		public static final int tagCount = 0x7f010070;
		public static final int tagName = 0x7f01006f;
		public static final int tags = 0x7f010028;
		public static final int text = 0x7f010072;
		public static final int totalValue = 0x7f010049;
	}
	
	public static final class dimen {
		public static final int item_list_large_text = 0x7f080045;
		public static final int item_list_medium_text = 0x7f080046;
	}
	
	public static final class id {
		public static final int subtext = 0x7f0900bf;
		public static final int subtitletext = 0x7f0900b0;
		public static final int text = 0x7f0900af;
	}
	
	public static final class layout {
		public static final int subtext_item_view = 0x7f04003e;
		public static final int subtitle_item_view = 0x7f04003f;
		public static final int text_item_view = 0x7f040041;
	}
	
	public static final class string {
		public static final int app_name = 0x7f0b002a;
	}
	
	public static final class styleable {
		public static final int[] BookmarkItem = { 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028 };
		public static final int BookmarkItem_date = 2;
		public static final int BookmarkItem_link = 0;
		public static final int BookmarkItem_name = 1;
		public static final int BookmarkItem_tags = 3;
		public static final int[] Item = { 0x7f01003e };
		public static final int Item_enabled = 0;
		public static final int[] NumberChoiseView = { 0x7f010047, 0x7f010048, 0x7f010049 };
		public static final int NumberChoiseView_maxValue = 1;
		public static final int NumberChoiseView_minValue = 0;
		public static final int NumberChoiseView_totalValue = 2;
		public static final int[] SubtextItem = { 0x7f010066 };
		public static final int SubtextItem_subtext = 0;
		public static final int[] SubtitleItem = { 0x7f010067 };
		public static final int SubtitleItem_subtitletext = 0;
		public static final int[] TagItem = { 0x7f01006f, 0x7f010070 };
		public static final int TagItem_tagCount = 1;
		public static final int TagItem_tagName = 0;
		public static final int[] TextItem = { 0x7f010072 };
		public static final int TextItem_text = 0;
	}
}
