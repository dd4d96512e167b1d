/*
 * Declares an activity that adds nothing to the Activity defaults.
 */
package com.telneno.beaconerp;

import android.app.Activity;

public class Login_New extends Activity {

}
