package com.priterex.essentialkit.utilities;

import android.content.Context;

public class ResourcesUtil {

    /**
     * Looks the string resource up by name in the application's package.
     */
    public static String getString(Context context, String name) {
        // getIdentifier returns 0 for a name with no such string, and getString then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
