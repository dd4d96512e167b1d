/*
 * Lists the signed-in user's details, taken from the first child of the first group in
 * MainActivity's shared directory adapter.
 */
package com.telneno.beaconerp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import java.util.Map;

/** Page 3: the signed-in user's own card, the first entry of the directory. */
public class PalcardFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a loaded adapter holding that child, the list stays empty.
		if (MainActivity.adapter != null && MainActivity.adapter.getGroupCount() > 0
				&& MainActivity.adapter.getChildrenCount(0) > 0) {
			Map<String, String> own = (Map<String, String>) MainActivity.adapter.getChild(0, 0);
			// Labels pair with values by index.
			String[] title = {"姓名", "職稱", "部門", "員工編號", "ERP權限"};
			String[] info = {own.get("name"), own.get("remark"), own.get("department"),
					own.get("id"), own.get("level")};
			setListAdapter(new CustomList(getActivity(), title, info));
		}
	}
}
