/*
 * Paints on an offscreen bitmap by stamping a brush image along the finger's path, and stamps the
 * inverse brush at the same spots on a second bitmap. onSizeChanged creates both bitmaps and their
 * canvases, and setBrushes supplies the brush images and their size. Both must have run before a
 * move is drawn, and clear needs the canvases too. Only the first bitmap is shown by onDraw, and
 * when a stroke ends an optional listener receives its last point.
 */
package com.belberex.fih.common.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belberex.fih.common.AppSettings;

public class TouchDraw extends View  {
    public TouchDrawInterface listener;
    public boolean isDrawing;
    public Bitmap bitmap;
    public Bitmap bitmapInvert;
    public Canvas bitmapCanvas;
    public Canvas invertCanvas;
    public Paint drawPaint;
    public Paint erasePaint;
    public PointF lastPoint = new PointF();
    public PointF midPoint = new PointF();
    public Bitmap brushBitmap;
    public Bitmap brushInvertBitmap;
    /**
     * When false, the shown bitmap is stamped with the inverse brush instead of the normal one.
     */
    public boolean isPaint = true;
    /**
     * Taken from the normal brush in setBrushes and used to centre every stamp on the touch point.
     */
    public PointF brushSize = new PointF();

    public interface TouchDrawInterface{
        void onTouchDrawUp(PointF point);
    }

    public TouchDraw(Context context) {
        super(context);
        initPaints();
    }

    public TouchDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TouchDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Setup paint
        drawPaint.setAntiAlias(true);
        erasePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Setup paint
        erasePaint.setAntiAlias(true);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public final PointF computeMidpoint(MotionEvent e, PointF p) {
        float x = e.getX() + p.x;
        float y = e.getY() + p.y;
        // Plain average of the two points, e.g. (10,20) and (30,40) give (20,30).
        return(new PointF(x / 2, y / 2));
    }

    public void clear(){
        // The CLEAR draw wipes every pixel, so both bitmaps end up fully transparent.
        bitmapCanvas.drawColor(Color.argb((140), 0, 0, 0));
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invertCanvas.drawColor(Color.argb((140), 0, 0, 0));
        invertCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, drawPaint);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmaps are made only once; later size changes keep the old bitmaps, and the screen size
        // is used if the view has no size yet.
        if(bitmap==null){
            if(w>0 && h>0){
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapInvert = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }else{
                bitmap = Bitmap.createBitmap(AppSettings.screenWidth, AppSettings.screenHeight, Bitmap.Config.ARGB_8888);
                bitmapInvert = Bitmap.createBitmap(AppSettings.screenWidth, AppSettings.screenHeight, Bitmap.Config.ARGB_8888);
            }
        }
        // Canvases are rebuilt and both bitmaps wiped on every size change, so earlier strokes are
        // lost.
        bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawColor(Color.argb((140), 0, 0, 0));
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invertCanvas = new Canvas(bitmapInvert);
        invertCanvas.drawColor(Color.argb((140), 0, 0, 0));
        invertCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                // Seeds the step-length and midpoint calculations for the first move.
                lastPoint.set(motionEvent.getX(), motionEvent.getY());
                isDrawing = true;
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if (isDrawing) {
                    Bitmap brush = brushBitmap;
                    if(!isPaint){
                        brush = brushInvertBitmap;
                    }
                    bitmapCanvas.drawBitmap(brush, (motionEvent.getX() - (brushSize.x/2)), (motionEvent.getY() - (brushSize.y/2)), drawPaint);
                    // The inverse bitmap always gets the inverse brush, whatever isPaint says.
                    invertCanvas.drawBitmap(brushInvertBitmap, (motionEvent.getX() - (brushSize.x/2)), (motionEvent.getY() - (brushSize.y/2)), drawPaint);
                    double stepLength = distance(motionEvent, lastPoint);
                    midPoint = computeMidpoint(motionEvent, lastPoint);
                    // One extra stamp fills gaps on fast moves: with a brush 100 px wide and
                    // appScale 1 the limit is 10 px, so a 30 px step adds a stamp at its midpoint.
                    if(stepLength>(brush.getWidth()*AppSettings.appScale)/10){
                        bitmapCanvas.drawBitmap(brush, midPoint.x-(brushSize.x/2), midPoint.y-(brushSize.y/2), drawPaint);
                        invertCanvas.drawBitmap(brushInvertBitmap, midPoint.x-(brushSize.x/2), midPoint.y-(brushSize.y/2), drawPaint);
                    }
                    invalidate();
                }
                lastPoint.set(motionEvent.getX(), motionEvent.getY());
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // The point reported is the last down or move position, because up events do not
                // update lastPoint.
                if(isDrawing && this.listener!=null){
                    this.listener.onTouchDrawUp(lastPoint);
                }
                isDrawing = false;
                break;
            }
            default:
                break;
        }
        // Every event is consumed so that the whole gesture keeps arriving at this view.
        return true;
    }

    /**
     * Both brushes are placed using the normal brush's width and height.
     */
    public void setBrushes(Bitmap brush, Bitmap invert){
        this.brushBitmap = brush;
        this.brushInvertBitmap = invert;
        this.brushSize.x = brush.getWidth();
        this.brushSize.y = brush.getHeight();
    }

    /**
     * Straight-line distance from the stored point to the event, e.g. a move of (3,4) gives 5.
     */
    public final double distance(MotionEvent motionEvent, PointF lastPoint) {
        return Math.sqrt(Math.pow((motionEvent.getX() - lastPoint.x), 2) + Math.pow((motionEvent.getY() - lastPoint.y), 2));
    }
}
