/*
 * Lets the user pick a year and month no later than the current month, limited to the current and
 * previous years. The constructor reads today's year and month into ny and nm, limits year to
 * ny-1..ny and month to 1..nm, then selects the current month. When the year changes, the listener
 * recomputes today's date and resets the month range: with a current month of 5, the current year
 * allows 1–5 and the previous year 5–12. Both buttons only cancel the dialog, so callers read the
 * choice from the public year and month pickers.
 */
package view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.telneno.beaconerp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MonthPickerDialog extends Dialog implements View.OnClickListener, NumberPicker.Formatter {

    public Button ok;
    public Button cancel;
    /**
     * ny and nm are rewritten on every year change, so they always hold the date of the last
     * check, not a fixed start date.
     */
    int ny = 0;
    int nm = 0;
	public MonthPickerDialog(Context context, int y, int m){
	    super(context, R.style.MyDialog);
		this.setContentView(R.layout.month_picker);

		ok     = (Button) this.findViewById(R.id.button2);
		ok.setOnClickListener(this);
		cancel = (Button) this.findViewById(R.id.button1);
		cancel.setOnClickListener(this);
		year   = (NumberPicker)this.findViewById(R.id.numberPicker1);
        month   = (NumberPicker)this.findViewById(R.id.numberPicker2);

        final Date date   = new Date();
        ny          = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
        nm          = Integer.parseInt(new SimpleDateFormat("MM").format(date));

        year.setFormatter(this);
        // Blocking descendant focus keeps the picker's text field from taking focus and raising
        // the soft keyboard.
        year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        year.setMinValue(ny-1);
        year.setMaxValue(ny);
        // The listener fields are initialised before the constructor body runs, so they are
        // non-null here even though they are declared below.
        year.setOnValueChangedListener(mOnYearChangedListener);


        month.setFormatter(this);
        month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        month.setMinValue(1);
        month.setMaxValue(nm);
        month.setOnValueChangedListener(mOnMonthChangedListener);

        year.setValue(ny);
        month.setValue(nm);
	}

    public NumberPicker year;
    public NumberPicker month;

	private NumberPicker.OnValueChangeListener mOnYearChangedListener = new NumberPicker.OnValueChangeListener() {
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            Date date   = new Date();
            ny    = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
            nm    = Integer.parseInt(new SimpleDateFormat("MM").format(date));
            if(newVal == ny) {
                month.setMinValue(1);
                month.setMaxValue(nm);
            } else {
                month.setMinValue(nm);
                month.setMaxValue(12);
            }

        }
    };

    private NumberPicker.OnValueChangeListener mOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        }
    };

	/**
	 * Both buttons cancel the dialog identically; the selection stays in the pickers for the
	 * caller to read.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.button1) {

			cancel();
		} else if (v.getId() == R.id.button2) {

            cancel();
		}
	}

    @Override
    public String format(int value) {
        // Numbers are shown as plain decimals, for example month 3 as "3" and not "03".
        return String.valueOf(value);
    }

}
