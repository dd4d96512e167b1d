/*
 * Abstract two-button confirmation dialog that handles its own clicks: button2 calls the
 * subclass's ok, and button1 calls notOk, which by default just cancels. Only the one- and
 * two-argument constructors inflate the layout and register listeners. The theme and cancelable
 * constructors leave content, ok and cancel null.
 */
package view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telneno.beaconerp.R;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener{
	TextView content;
	public Button ok;
	public Button cancel;

    Activity context;

	public ConfirmDialog(Context context, String text) {

		// The chained constructor must run first so that content exists before its text is set.
		this(context);
		content.setText(text);
		
	}

	public ConfirmDialog(Context context) {
		super(context, R.style.MyDialog);
        this.setContentView(R.layout.confirm_dialog);
        // The cast requires the supplied Context to be an Activity; any other Context throws
        // ClassCastException here.
        this.context = (android.app.Activity) context;
		content = (TextView) this.findViewById(R.id.textView1);
		ok = (Button) this.findViewById(R.id.button2);
		ok.setOnClickListener(this);
		cancel = (Button) this.findViewById(R.id.button1);
		cancel.setOnClickListener(this);
	}

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public ConfirmDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

    public abstract void ok(Activity context);
	public void notOk(Activity context){
        this.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			notOk(context);
			break;
		case R.id.button2:
			ok(context);
			break;

		default:
			break;
		}
	}

}
