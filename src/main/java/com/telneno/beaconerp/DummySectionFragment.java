/*
 * Supplies a fragment whose view is just the fragment_menu layout, inflated without attaching to
 * the container because the fragment manager attaches it.
 */
package com.telneno.beaconerp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DummySectionFragment extends Fragment {

	public static final String ARG_SECTION_NUMBER = "section_number";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_menu, container,
				false);
		return rootView;
	}
}
