/*
 * Delegates every query to AppSettings at call time. getThemeColors returns a new ThemeColors on
 * each call, holding the colour strings as stored and unparsed, for callers such as
 * Color.parseColor.
 */
package com.appyet.context;

/** The dark or light theme and the theme's colours, as the settings give them. */
public class ThemeManager {
    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final AppSettings settings;

    public ThemeManager(AppSettings settings) {
        this.settings = settings;
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public ThemeColors getThemeColors() {
        ThemeColors colors = new ThemeColors();
        colors.ActionBarBgColor = settings.getActionBarBgColor();
        colors.FloatActionButtonBgColor = settings.getFabBgColor();
        return colors;
    }
}
