/*
 * Stand-in for PictureSelector 2.x's ToastUtils, which no registry serves: only the member that
 * the app calls, showing a short Toast.
 */
package com.luck.picture.lib.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void s(Context context, String s) {
        Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
}
