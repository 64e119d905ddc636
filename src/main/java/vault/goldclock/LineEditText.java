/*
 * An EditText that draws a horizontal rule under each text line in the text_brown_light colour,
 * before the text itself is drawn.
 */
package vault.goldclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {

    // we need this constructor for LayoutInflater
    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(context.getResources().getColor(R.color.text_brown_light));
    }

    private Rect mRect;
    private Paint mPaint;

    @Override
    protected void onDraw(Canvas canvas) {

        // Fills the visible height with rules: 600 px at 50 px per line gives 12. More text lines
        // raise the count so that scrolled text stays ruled.
        int count = getHeight() / getLineHeight();

        if (getLineCount() > count)
            count = getLineCount();//for long text with scrolling

        Rect r = mRect;
        Paint paint = mPaint;
        // getLineBounds returns the first line's baseline, and each rule is drawn 1 px below its
        // line's baseline.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();

        }

        super.onDraw(canvas);
    }
}
