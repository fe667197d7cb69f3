/*
 * Small helpers: a short toast and byte-to-hex text.
 */
package com.seldelio.intercomClientOpenDoor.util;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Upper-case hex, two digits a byte: {0x01, 0xAB} gives "01AB"; null gives "".
     */
    public static String hex2String(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 prints FF instead of
                // a sign-extended FFFFFFFF.
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
