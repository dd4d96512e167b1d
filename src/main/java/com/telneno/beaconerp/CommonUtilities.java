package com.telneno.beaconerp;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and broadcast helpers.
 */
public final class CommonUtilities {

    /**
     * Base URL of the server.
     */
    static final String SERVER_URL = "https://erp.example";

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.telneno.erp.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    
    /**
     * Intent used to register in the screen.
     */
    public static final String REGISTER_ACTION =
            "com.telneno.erp.REGISTER";

    /**
     * Broadcasts message under EXTRA_MESSAGE with DISPLAY_MESSAGE_ACTION.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    public static void displayRegister(Context context, String message) {
        Intent intent = new Intent(REGISTER_ACTION);
        // The literal "message" is the same key as EXTRA_MESSAGE, so receivers read both
        // broadcasts with one key.
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }    
}
