/*
 * Declares an activity class that adds nothing, so it behaves exactly like MainActivity.
 */
package com.rentelin.easyvfr4;

import com.rentelin.android.pfmsAndroidActivity.MainActivity;

public class Main extends MainActivity
{
}
