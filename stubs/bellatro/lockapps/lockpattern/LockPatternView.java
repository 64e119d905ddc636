/*
 * Stand-in for the lock-pattern library's LockPatternView (library not served here): a 3x3 grid
 * of dots that reports the cells a finger passes through.
 */
package bellatro.lockapps.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    public static class Cell {
        public final int row;
        public final int column;
        private static final Cell[] CELLS = new Cell[9];

        static {
            for (int i = 0; i < 9; i++)
                CELLS[i] = new Cell(i / 3, i % 3);
        }

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row * 3 + column];
        }

        public static Cell ofIndex(int index) {
            return CELLS[index];
        }
    }

    public enum PatternDisplayMode {
        Correct, Wrong
    }

    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private PatternListener listener;
    private PatternDisplayMode displayMode = PatternDisplayMode.Correct;
    private boolean tactileFeedback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context) {
        super(context);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setDisplayMode(PatternDisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = PatternDisplayMode.Correct;
        invalidate();
    }

    private Cell cellAt(float x, float y) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
        if (row < 0 || row > 2 || column < 0 || column > 2)
            return null;
        // only the inner part of a cell counts as a hit
        float dx = x - (column + 0.5f) * cellWidth, dy = y - (row + 0.5f) * cellHeight;
        if (Math.abs(dx) > cellWidth / 3 || Math.abs(dy) > cellHeight / 3)
            return null;
        return Cell.of(row, column);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                displayMode = PatternDisplayMode.Correct;
                if (listener != null)
                    listener.onPatternStart();
                addCell(cellAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                addCell(cellAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                addCell(cellAt(event.getX(), event.getY()));
                if (listener != null) {
                    if (pattern.isEmpty())
                        listener.onPatternCleared();
                    else
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null)
                    listener.onPatternCleared();
                return true;
        }
        return false;
    }

    private void addCell(Cell cell) {
        if (cell == null || pattern.contains(cell))
            return;
        pattern.add(cell);
        if (tactileFeedback)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (listener != null)
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) / 8;
        int activeColor = displayMode == PatternDisplayMode.Wrong ? Color.RED : Color.GREEN;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(activeColor);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight,
                    (b.column + 0.5f) * cellWidth, (b.row + 0.5f) * cellHeight, paint);
        }
        for (int i = 0; i < 9; i++) {
            Cell cell = Cell.ofIndex(i);
            paint.setColor(pattern.contains(cell) ? activeColor : Color.WHITE);
            canvas.drawCircle((cell.column + 0.5f) * cellWidth, (cell.row + 0.5f) * cellHeight, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            height = width;
        int side = Math.min(width, height);
        if (side == 0)
            side = Math.max(width, height);
        setMeasuredDimension(side, side);
    }
}
