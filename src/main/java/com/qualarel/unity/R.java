package com.qualarel.unity;

@SuppressWarnings("unused")
public final class R
{
	private R() {}

	public static final class layout
	{
		private layout() {}

		public static int native_share_grid_view = 2131493006;
		public static int native_share_grid_element = 2131493005;
		public static int native_share_custom_dialog_holder = 2131493004;
	}

	public static final class id
	{
		private id() {}

		public static int native_share_grid_view_holder = 2131296720;
		public static int native_share_app_name = 2131296719;
		public static int native_share_app_icon = 2131296718;
	}

	public static final class style
	{
		private style() {}

		public static int Theme_NativeShareTransparent = 2131886425;
	}
}
