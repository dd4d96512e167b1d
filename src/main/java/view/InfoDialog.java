/*
 * Shows one person's details from a string map with the keys id, name, department and remark. When
 * showLevel is true, the talk and call buttons are hidden and the ERP level is shown. Otherwise
 * the map must also hold non-null tel and gcm values. An empty tel greys out call, and any gcm
 * value other than "1" greys out talk. The photo comes from the bitmap cache in
 * MainActivity.photoData, and tapping the department line closes the dialog.
 */
package view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telneno.beaconerp.MainActivity;
import com.telneno.beaconerp.MsgActivity;
import com.telneno.beaconerp.R;

import java.util.HashMap;

public class InfoDialog extends Dialog {
	TextView department, name, remark, tel, talk, call;
    ImageView photo;

	/**
	 * The two-argument constructor runs first and binds every view field used below.
	 */
	public InfoDialog(final Context context, boolean showLevel, HashMap<String, String> d) {
		this(context);
		final String id   = d.get("id");
		final String name = d.get("name");

		if (showLevel) {
			talk.setVisibility(View.GONE);
			call.setVisibility(View.GONE);
			tel.setText("ERP權限〈" + d.get("level") + "〉");
		} else {
            final String phone_num = d.get("tel");
            final String tel2      = d.get("tel2");
            // The extension is appended only when tel2 is non-empty: tel "123" with tel2 "45"
            // shows "TEL：123 #45", and tel "123" with tel2 "" shows "TEL：123".
            if(  tel2 != null && !tel2.equals("") ) {
                tel.setText("TEL：" + phone_num + " #" + d.get("tel2"));
            } else {
                if(phone_num.equals("")) {
                    tel.setText("");
                } else {
                    tel.setText("TEL：" + phone_num);

                }
            }
            if(phone_num.equals("")) {
                call.setBackgroundColor(Color.LTGRAY);
            } else {
                call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String uri = "tel:" + phone_num;
                        // ACTION_CALL dials immediately rather than opening the dialer, which on
                        // Android needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        context.startActivity(intent);
                    }
                });
            }

			if (d.get("gcm").equals("1")) {

				talk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Opens the message screen for this person, passing the same id and name
						// shown in the dialog.
						Intent in = new Intent(context, MsgActivity.class);
						in.putExtra("id", id);
						in.putExtra("name", name);
						context.startActivity(in);
					}
				});

			} else {

				talk.setBackgroundColor(Color.LTGRAY);
			}
		}

		department.setText(d.get("department"));
		// The qualifier is needed because the local name string shadows the TextView field.
		this.name.setText(name);
		this.remark.setText(d.get("remark"));
        final Drawable drawable = MainActivity.photoData.getDrawable(id);
        // The drawable is applied only when a bitmap is cached for id; otherwise the layout's own
        // image stays.
        if( MainActivity.photoData.get(id) != null ) {
            photo.setImageDrawable(drawable);
        }

        department.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dismiss();
            }
        });
	}

	public InfoDialog(Context context) {

		super(context, R.style.MyDialog);
		this.setContentView(R.layout.info_dialog);
		department = (TextView) this.findViewById(R.id.textTitle);
		name = (TextView) this.findViewById(R.id.textName);
		remark = (TextView) this.findViewById(R.id.textRemark);
		tel = (TextView) this.findViewById(R.id.textTel);
		talk = (TextView) this.findViewById(R.id.btTalk);
		call = (TextView) this.findViewById(R.id.btCall);
        photo = (ImageView) this.findViewById(R.id.imagePhoto);
	}

	public InfoDialog(Context context, int theme) {
		super(context, theme);
	}

	public InfoDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

}
