package com.renvafen.ufmubash;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the activity's theme and from the toolbar theme it names.
 */
public class ThemeHelper
{
	/**
	 * The style that the theme attribute names, or 0 when the theme sets none.
	 */
	public static int getToolbarTheme(Context context, int attr)
	{
		TypedValue typedValue = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the style the attribute
		// finally names.
		if(context.getTheme().resolveAttribute(attr, typedValue, true))
			return typedValue.resourceId;
		return 0;
	}

	public static Resources.Theme getThemeResource(Context context, int themeId)
	{
		// A new theme, so applying the toolbar style leaves the activity's own theme unchanged.
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The theme's secondary text color, the softer of its two text colors.
	 */
	public static int getDarkerColor(Resources.Theme theme)
	{
		return resolveColor(theme, android.R.attr.textColorSecondary, Color.GRAY);
	}

	/**
	 * Mixes the color half and half with the theme's primary text color.
	 */
	public static int blendColor(Resources.Theme theme, int color)
	{
		// Falls back to the color itself, so a theme without a primary text color returns the
		// color unchanged. Example: black and white give 127 per channel, 0xFF7F7F7F.
		int textColor = resolveColor(theme, android.R.attr.textColorPrimary, color);
		return Color.argb((Color.alpha(color) + Color.alpha(textColor)) / 2,
				(Color.red(color) + Color.red(textColor)) / 2,
				(Color.green(color) + Color.green(textColor)) / 2,
				(Color.blue(color) + Color.blue(textColor)) / 2);
	}

	public static int resolveColorAttr(Context context, int attr)
	{
		return resolveColor(context.getTheme(), attr, Color.BLACK);
	}

	private static int resolveColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedValue typedValue = new TypedValue();
		if(!theme.resolveAttribute(attr, typedValue, true))
			return defaultColor;
		// An inline color is used as is; anything else is read as a resource id.
		if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return typedValue.data;
		// A color state list gives its default color.
		return theme.getResources().getColorStateList(typedValue.resourceId, theme).getDefaultColor();
	}
}
