package com.telneno.beaconerp;

import androidx.fragment.app.Fragment;

/** Page 2 stays empty: selecting it opens Login (see MainActivity). */
public class BeaconFragment extends Fragment {
}
