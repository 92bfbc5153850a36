package com.facebook.android.AlroRex;

public final class R
{
	public static final class drawable
	{
		public static final int facebook_icon = 0x7F020000;
	}

	public static final class attr
	{
	}
}
