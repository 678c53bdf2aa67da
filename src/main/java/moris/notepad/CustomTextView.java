/*
 * Rules a read-only text view like notepaper by drawing a dashed line just below each line's
 * baseline before the normal text drawing runs. The Paint and Rect made in the constructor are
 * shared by every onDraw call.
 */
package moris.notepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView
{
    private Rect bounds;
    private Paint paint;
    public CustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.bounds = new Rect();
        this.paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(ContextCompat.getColor(context, R.color.colorLine));
        paint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // There are enough rules to fill the height, or one per text line if that is more. For
        // example, 300/30 gives 10, but 12 lines of text give 12.
        int count = getHeight() / getLineHeight();
        if (getLineCount() > count)
        {
            count = getLineCount();
        }

        Rect r = this.bounds;
        Paint paint = this.paint;
        // getLineBounds fills r with the horizontal span for the rules and returns the first
        // baseline. Each later rule is one line height lower.
        int baseline = getLineBounds(0, r);
        for (int i = 0; i < count; i++)
        {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();
        }

        // The text is drawn last so that no rule covers it.
        super.onDraw(canvas);
    }
}
