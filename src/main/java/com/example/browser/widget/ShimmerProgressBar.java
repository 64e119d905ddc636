/*
 * Draws a thin progress bar whose filled width follows animatedProgress out of progressMax, with a
 * gradient head, a rounded right end and a shimmer sprite sweeping across it. setProgress scales a
 * 0–100 value into the target progress and queues two main-looper messages. Message 1000 jumps
 * quickly toward the target, and message 1001 creeps forward in shrinking steps. onDraw redraws
 * every frame while the fragment's progress container is visible. Drawing reads and changes views
 * on WebViewFragment.instance, so that static instance must exist before this bar draws.
 */
package com.example.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.example.browser.fragment.WebViewFragment;
import com.example.browser.settings.SettingsHelper;

import vault.goldclock.R;

public class ShimmerProgressBar extends View {
    /**
     * Full-scale value for progress and animatedProgress; setProgress multiplies its input by 100,
     * so an input of 100 reaches this value.
     */
    public static int progressMax = 10000;
    private int startColor;
    private int endColor;
    private Paint fillPaint;
    private RectF rect;
    private Path progressPath;
    private Paint shaderPaint;
    private int slantOffset;
    /**
     * Fixed 4 dp height that onMeasure applies whatever height spec it gets.
     */
    private int viewHeight = DensityUtils.dpToPx(4.0F);
    private int highlightWidth;
    private Drawable highlightDrawable;
    private Interpolator alphaInterpolator = new Interpolator() {
        public float getInterpolation(float input) {
            // Parabola that is 0 at both ends and peaks at 1 halfway, so the sprite fades in and
            // out; for example, 0.25 maps to 0.75.
            return 1.0F - 4.0F * (input - 0.5F) * (input - 0.5F);
        }
    };
    private Interpolator shimmerInterpolator;
    /**
     * Creep unit for message 1001, set from the view's width in onSizeChanged.
     */
    private int stepSize = 0;
    /**
     * A value of -1 marks that no shimmer cycle has started yet.
     */
    private long startTime = -1L;
    /**
     * Target value; animatedProgress is the value actually drawn and chases it.
     */
    private int progress = 0;
    private int animatedProgress = 0;
    Handler mainHandler;
    private Handler animHandler = new Handler(Looper.getMainLooper()) {
        // 1000: quickly catch up with the target progress; 1001: slowly creep forward until 90%
        public void handleMessage(Message msg) {
            double stepOffset;
            switch(msg.what) {
                case 1000:
                    // Stops once the drawn value reaches the target; steps of 80 can overshoot it
                    // by up to 79.
                    if(ShimmerProgressBar.this.animatedProgress < ShimmerProgressBar.this.progress) {
                        ShimmerProgressBar.addToAnimation(ShimmerProgressBar.this, 80);
                        // Pushes the creep message 100 ms ahead on every 25 ms catch-up tick, so
                        // creeping resumes only after catch-up ends.
                        this.removeMessages(1001);
                        this.sendEmptyMessageDelayed(1001, 100L);
                        this.sendEmptyMessageDelayed(1000, 25L);
                        ShimmerProgressBar.this.invalidate();
                    }
                    break;
                case 1001:
                    if(ShimmerProgressBar.this.animatedProgress < 9000) {
                        // Step sizes: 8× stepSize up to 3000, 4× up to 6000, 2× up to 7000, then
                        // 1× up to 9000; with stepSize 9 at 5000, each 60 ms tick adds 36.
                        stepOffset = (double)(ShimmerProgressBar.this.stepSize * 8);
                        if(ShimmerProgressBar.this.animatedProgress > 7000) {
                            stepOffset = (double)(ShimmerProgressBar.this.stepSize);
                        } else if(ShimmerProgressBar.this.animatedProgress > 6000) {
                            stepOffset = (double)(ShimmerProgressBar.this.stepSize * 2);
                        } else if(ShimmerProgressBar.this.animatedProgress > 3000) {
                            stepOffset = (double)(ShimmerProgressBar.this.stepSize * 4);
                        }
                        this.sendEmptyMessageDelayed(1001, 60L);
                        ShimmerProgressBar.stepAnimation(ShimmerProgressBar.this, stepOffset);
                        ShimmerProgressBar.this.invalidate();
                    }
                default:
                    break;
            }

        }
    };
    public Canvas currentCanvas;
    public ShimmerProgressBar(Context context) {
        super(context);
        this.shimmerInterpolator = new DecelerateInterpolator(1.0F);
        this.init();
    }
    static int stepAnimation(ShimmerProgressBar view, double step) {
        // The sum is truncated to int, so fractional steps are dropped.
        view.animatedProgress = (int)((double)view.animatedProgress + step);
        return view.animatedProgress;
    }

    static int addToAnimation(ShimmerProgressBar view, int progress) {
        view.animatedProgress += progress;
        return view.animatedProgress;
    }

    private void init() {
        // Night mode selects a different pair of gradient colours.
        if(!SettingsHelper.isNightMode(this.getContext())) {
            this.startColor = this.getResources().getColor(R.color.start_gradiant);
        } else {
            this.startColor = this.getResources().getColor(R.color.dolphin_green_color);
        }

        if(!SettingsHelper.isNightMode(this.getContext())) {
            this.endColor = this.getResources().getColor(R.color.text_brown_light);
        } else {
            this.endColor = this.getResources().getColor(R.color.colorPrimary);
        }

        this.fillPaint = new Paint();
        this.fillPaint.setColor(this.startColor);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeWidth(1.0F);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        this.shaderPaint = p;
        this.progressPath = new Path();
        this.rect = new RectF();
        Drawable d = this.getResources().getDrawable(R.drawable.progress_bar_highlight);
        // Bounds sit at the origin with the drawable's own size; drawHighlight positions it with a
        // canvas translate.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        this.highlightDrawable = d;
        DensityUtils.setSoftwareLayer(this);
        mainHandler = new Handler();
    }

    private void setGradient(float x1, float y1, float x2, float y2) {
        // The gradient runs from startColor to endColor between the two points, and CLAMP holds
        // the end colours beyond them.
        this.shaderPaint.setShader(new LinearGradient(x1, y1, x2, y2, new int[]{this.startColor, this.endColor}, (float[])null, android.graphics.Shader.TileMode.CLAMP));
    }

    private void drawHighlight(Canvas canvas, float progressWidth) {
        long currentTime = this.getDrawingTime();
        // The first frame drawn starts the cycle.
        if(this.startTime == -1L) {
            this.startTime = currentTime;
        }

        float elapsedTime = (float)(currentTime - this.startTime);
        // After 750 ms the last frame is drawn fully, then the start moves 200 ms into the future.
        // Elapsed time stays negative for that span, so the early return leaves a pause between
        // sweeps.
        if(elapsedTime > 750.0F) {
            this.startTime = currentTime + 200L;
            elapsedTime = 750.0F;
        } else if(elapsedTime < 0.0F) {
            return;
        }

        int travelWidth = this.highlightWidth * 3 / 4;
        Drawable sprite = this.highlightDrawable;
        // DecelerateInterpolator(1) gives 1-(1-t)^2. With width 1000 px, highlightWidth 250 and
        // travelWidth 187, a 50 px sprite travels 147 px; halfway through, t=0.5 gives 0.75, so
        // left is about 110.
        float left = this.shimmerInterpolator.getInterpolation(elapsedTime / 750.0F) * (float)(travelWidth - sprite.getIntrinsicWidth() * 4 / 5);
        sprite.setAlpha((int)(this.alphaInterpolator.getInterpolation(elapsedTime / 750.0F) * 255.0F));
        canvas.save();
        // The sprite is offset past the solid part by an extra third of travelWidth (integer
        // division) and centred vertically.
        canvas.translate(progressWidth + left + (float)(travelWidth / 3), (float)((this.getHeight() - sprite.getIntrinsicHeight()) / 2));
        sprite.draw(canvas);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas, int widthPx, int heightPx) {
        // Once the bar is full, hide the progress and show the refresh button instead of stop
        if(widthPx >= SettingsHelper.screenWidth){

            // With the container GONE, onDraw stops calling this method.
            WebViewFragment.instance.progressContainer.setVisibility(View.GONE);
            WebViewFragment.instance.refreshButton.setVisibility(View.VISIBLE);
            WebViewFragment.instance.stopButton.setVisibility(View.GONE);
        }

        if(WebViewFragment.instance.progressValue < 101){
        if(widthPx >= SettingsHelper.screenWidth){
        // Clears to transparent, then draws the gradient path, a solid fill left of the highlight
        // zone, the outline stroked with fillPaint, and finally the shimmer.
        canvas.drawColor(0);
        Path path = this.progressPath;
        this.buildProgressPath(path, widthPx, (float)heightPx);
        // The gradient covers only the last highlightWidth pixels. At width 600 with
        // highlightWidth 250, the gradient spans 350–600 and the solid rect spans 0–350.
        int innerWidth = widthPx - this.highlightWidth;
        this.setGradient((float)innerWidth, 0.0F, (float)widthPx, 0.0F);
        canvas.drawPath(path, this.shaderPaint);
        if(innerWidth > 0) {
        this.fillPaint.setColor(this.startColor);
        // The rect is inset 1.6 px at top and bottom to stay inside the path's edges.
        canvas.drawRect(0.0F, 1.6f, (float)innerWidth, (float)heightPx - 1.6F, this.fillPaint);
        }

        // Saves and restores the style so fillPaint keeps filling for later rect draws.
        android.graphics.Paint.Style prev = this.fillPaint.getStyle();
        this.fillPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, this.fillPaint);
        this.fillPaint.setStyle(prev);
        this.drawHighlight(canvas, (float)innerWidth);
        }else {
        canvas.drawColor(0);
        Path path = this.progressPath;
        this.buildProgressPath(path, widthPx, (float)heightPx);
        int innerWidth = widthPx - this.highlightWidth;
        this.setGradient((float)innerWidth, 0.0F, (float)widthPx, 0.0F);
        canvas.drawPath(path, this.shaderPaint);
        if(innerWidth > 0) {
        this.fillPaint.setColor(this.startColor);
        canvas.drawRect(0.0F, 1.6f, (float)innerWidth, (float)heightPx - 1.6F, this.fillPaint);
        }

        android.graphics.Paint.Style prev = this.fillPaint.getStyle();
        this.fillPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, this.fillPaint);
        this.fillPaint.setStyle(prev);
        this.drawHighlight(canvas, (float)innerWidth);
        }
        }
        // A progressValue of exactly 100 passes both checks, so the sequence runs twice on the
        // same canvas.
        if(WebViewFragment.instance.progressValue >= 100){

            canvas.drawColor(0);
            Path path = this.progressPath;
            this.buildProgressPath(path, widthPx, (float) heightPx);
            int innerWidth = widthPx - this.highlightWidth;
            this.setGradient((float) innerWidth, 0.0F, (float) widthPx, 0.0F);
            canvas.drawPath(path, this.shaderPaint);
            if (innerWidth > 0) {
                this.fillPaint.setColor(this.startColor);
                canvas.drawRect(0.0F, 1.6f, (float) innerWidth, (float) heightPx - 1.6F, this.fillPaint);
            }

            android.graphics.Paint.Style prev = this.fillPaint.getStyle();
            this.fillPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, this.fillPaint);
            this.fillPaint.setStyle(prev);
            this.drawHighlight(canvas, (float) innerWidth);


        }

    }

    private void buildProgressPath(Path path, int width, float height) {
        RectF endOval = this.rect;
        // startX is clamped to at most 0, so the shape always begins at or left of the view's
        // edge.
        int startX = width - this.highlightWidth;
        int slantWidth = this.slantOffset;
        if(startX > 0) {
            startX = 0;
        }

        int endX = width;
        float centerX = (float)width - height / 2.0F;
        // The end oval is as wide as the bar is tall, giving a semicircular right cap of diameter
        // height, inset 0.5 px vertically.
        endOval.set((float)width - height, 0.5F, (float)width, height - 0.5F);
        path.reset();
        path.moveTo((float)startX, 1.0F);
        path.lineTo((float)(endX - slantWidth), 1.0F);
        path.lineTo(centerX, 0.5F);
        // Sweeps from the top (-90°) clockwise to the bottom to round the right end before the
        // path returns along the bottom edge.
        path.addArc(endOval, -90.0F, 180.0F);
        path.lineTo((float)(endX - slantWidth), height - 1.0F);
        path.lineTo((float)startX, height - 1.0F);
        path.lineTo((float)startX, 1.0F);
    }

    public int getProgress() {
        return this.progress;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Calling invalidate inside onDraw schedules the next frame, so the shimmer keeps
        // animating while the container is visible.
        if(WebViewFragment.instance.progressContainer.getVisibility() == View.VISIBLE) {

            // get the current canvas
            currentCanvas = canvas;
            // Converts progress to pixels: a 1080 px width at animatedProgress 5000 gives 540.
            this.drawProgress(canvas, this.getWidth() * this.animatedProgress / progressMax, this.getHeight());
            this.invalidate();
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the parent spec; height is always viewHeight.
        this.setMeasuredDimension(resolveSize(this.getSuggestedMinimumWidth(), widthMeasureSpec), this.viewHeight);
    }

    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A zero-dp width would divide by zero, so 12 is used instead.
        if(DensityUtils.pxToDp(w) == 0) {
            this.stepSize = 12;
        } else {
            // Sets the step so creeping scales with width. 1080 px at density 3 gives 359 dp, then
            // 10000/359=27, then /3=9.
            this.stepSize = progressMax / (DensityUtils.pxToDp(w)) / 3;
        }

        // The highlight zone is a quarter of the width, and the slant offset is a third of that.
        this.highlightWidth = w / 4;
        this.slantOffset = this.highlightWidth / 3;
    }

    public void setProgress(int p) {
        // The input is scaled by 100; a value of 45 gives 4500 out of progressMax.
        int newProgress = p * 100;
        if(this.progress != newProgress) {
            if(newProgress < this.progress) {
                // A lower target makes the bar jump straight down instead of animating back.
                this.animatedProgress = newProgress;
            }
            this.progress = newProgress;
        }
        // Checking for queued messages first keeps at most one of each animation chain pending.
        if(!this.animHandler.hasMessages(1000)){
            this.animHandler.sendEmptyMessage(1000);
        }

        if(!this.animHandler.hasMessages(1001)){
            this.animHandler.sendEmptyMessageDelayed(1001, 100);
        }
    }
}
