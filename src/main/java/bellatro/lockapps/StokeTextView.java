/*
 * Draws text with an optional outline. When a stroke color is set in XML, each draw paints the
 * glyphs first as a 5 px bevel-joined stroke in that color, then again normally in the view's own
 * colors. The typeface is loaded from assets, named by the mtvTypeface attribute or "tf.ttf" by
 * default.
 */
package bellatro.lockapps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import vault.goldclock.R;

public class StokeTextView extends TextView {
    /**
     * Null means no outline; it is set only when mtvStrokeColor is present.
     */
    private Integer strokeColor;

    public StokeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(attrs);
    }

    public StokeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(attrs);
    }

    public StokeTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readStyleAttributes(attrs);
    }

    private void readStyleAttributes(final AttributeSet attrs) {

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView);
        //settings
        String font = "tf.ttf";
        if (a.hasValue(R.styleable.MagicTextView_mtvTypeface)) {
            font = a.getString(R.styleable.MagicTextView_mtvTypeface);
        }
        // Asset loading is skipped in the layout editor's edit mode, and a null attribute string
        // leaves the default typeface in place.
        if (font != null && !isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), font));
        }

        //strokecolor
        if (a.hasValue(R.styleable.MagicTextView_mtvStrokeColor)) {
            strokeColor = a.getColor(R.styleable.MagicTextView_mtvStrokeColor, Color.WHITE);
        }

        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (strokeColor != null) {
            // Saved so that the fill pass can restore the original colors, including state colors.
            final ColorStateList textColor = getTextColors();
            final TextPaint paint = getPaint();
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeMiter(10);

            setTextColor(strokeColor);
            paint.setStrokeWidth(5);

            // The stroke pass comes first, so the fill pass is painted over it and the outline
            // shows only around the glyph edges.
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }

        super.onDraw(canvas);
    }
}
