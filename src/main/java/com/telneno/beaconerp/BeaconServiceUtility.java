package com.telneno.beaconerp;

import android.content.Context;

/** Beacon service helper; Login only constructs it. */
public class BeaconServiceUtility {

	public BeaconServiceUtility(Context context) {
	}
}
