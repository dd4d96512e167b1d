/*
 * TextView that draws its text normally and then paints a light grey line along its top edge. The
 * three constructors pass straight through, so the view can be created in code or from XML.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TopBorderTextView extends TextView{

	public TopBorderTextView(Context context) {
		super(context);
	}

    public TopBorderTextView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public TopBorderTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing after super.onDraw keeps the line on top of the text and background.
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);

        // A new Paint has stroke width 0, which draws a one-pixel hairline from the top-left
        // corner across the full width.
        canvas.drawLine(0, 0, getWidth(), 1, paint);
    }

}
