/*
 * Declares the theme permission name as a string constant inside a nested permission class.
 */
package com.zentavo.themecontents.theme_10003587;

public final class Manifest {
    public static final class permission {
        public static final String THEME="com.skt.sptagentgl.ThemeProvider.THEME";
    }
}
