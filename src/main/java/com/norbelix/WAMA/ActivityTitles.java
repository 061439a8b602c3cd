/*
 * Gives a screen's title by its position in the activity class list, and the app's label when
 * there is no such title.
 */
package com.norbelix.WAMA;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    /**
     * The title of the activity at this index of the activity class list, which is the string
     * named after its class with "_activity_title" appended. Without one, the application's label.
     */
    static String get(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);

        // An index outside the list, such as -1 or classes.length, skips the lookup and goes
        // straight to the label.
        if (index >= 0 && index < classes.length) {
            int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());

            // getIdentifier returns 0 when no string resource has that name.
            if (id != 0) {
                return res.getString(id);
            }
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
