/*
 * Shows a movable four-cornered outline over an image, which touches can reshape by dragging one
 * corner handle or move by dragging its inside. Corners are kept in the corners array in container
 * coordinates. rebuildShape turns them into a closed Path and fresh paints after every change,
 * multiplying by scaleX and scaleY, while handles and hit tests use the unscaled corners.
 * selectedIndex carries state from a down event to the following moves. onDraw picks one of three
 * looks from isDrawOnlyHole and isDrawHole: a white filled hole, a solid black shape with a soft
 * dark rim, or the translucent editable shape with handles.
 */
package com.belberex.fih.common.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.belberex.fih.common.AppSettings;

public class SquareShapePath extends AppCompatImageView implements View.OnTouchListener {

    /**
     * After reset the order is top-left, top-right, bottom-right, bottom-left, and the path joins
     * them in this order.
     */
    public PointF[] corners = new PointF[4];
    public PointF lastTouch = new PointF();
    public Path path;
    public Paint shadePaint;
    public Paint outlinePaint;
    public Paint holePaint;
    /**
     * -1 means nothing is grabbed, 0 to 3 a corner, and 9999 the whole shape.
     */
    public int selectedIndex = -1;
    public boolean isTouching = false;
    /**
     * Defaults to the screen size and serves both to centre the shape in reset and as the hit-test
     * clip; replacing it does not move the corners until reset runs again.
     */
    public Point containerSize = new Point( AppSettings.screenWidth, AppSettings.screenHeight);
    public boolean isDrawHole = false;
    public boolean isDrawOnlyHole = false;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public SquareShapePath(Context context) {
        super(context);
        initView(context);
    }

    public SquareShapePath(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }
    public SquareShapePath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * reset must run here because onDraw and onTouch dereference path and the paints that
     * rebuildShape creates.
     */
    public final void initView(Context c){
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        setFocusable(true);
        setOnTouchListener(this);
        reset();
    }

    public Point getContainerSize() {
        return containerSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Hole-only mode fills the path with the white holePaint and draws no handles.
        if(isDrawOnlyHole){
            canvas.drawPath(path,holePaint);
        }else{
            // Each pair draws a wider stroke with p1 at a given alpha and then a stroke 1 px
            // narrower with fully transparent p2, stepping the alpha up from 12 to 255 as the
            // widths shrink from 15 to 1, which gives the border a dark edge that fades outward.
            if(isDrawHole){
                Paint p1 = new Paint();
                p1.setAntiAlias(true);
                p1.setStrokeCap(Paint.Cap.ROUND);
                p1.setStrokeJoin(Paint.Join.ROUND);
                p1.setStyle(Paint.Style.STROKE);

                Paint p2 = new Paint();
                p2.setAntiAlias(true);
                p2.setStrokeCap(Paint.Cap.ROUND);
                p2.setStrokeJoin(Paint.Join.ROUND);
                p2.setStyle(Paint.Style.STROKE);
                p2.setColor(Color.argb(0,0,0,0));

                p1.setARGB(12, 0, 0, 0);
                p1.setStrokeWidth(15);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(14);
                canvas.drawPath(path,p2);

                p1.setARGB(12, 0, 0, 0);
                p1.setStrokeWidth(13);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(12);
                canvas.drawPath(path,p2);

                p1.setARGB(12, 0, 0, 0);
                p1.setStrokeWidth(13);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(12);
                canvas.drawPath(path,p2);

                p1.setARGB(38, 0, 0, 0);
                p1.setStrokeWidth(11);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(10);
                canvas.drawPath(path,p2);

                p1.setARGB(38, 0, 0, 0);
                p1.setStrokeWidth(9);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(8);
                canvas.drawPath(path,p2);

                p1.setARGB(51, 0, 0, 0);
                p1.setStrokeWidth(8);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(7);
                canvas.drawPath(path,p2);

                p1.setARGB(63, 0, 0, 0);
                p1.setStrokeWidth(7);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(6);
                canvas.drawPath(path,p2);

                p1.setARGB(76, 0, 0, 0);
                p1.setStrokeWidth(6);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(5);
                canvas.drawPath(path,p2);

                p1.setARGB(89, 0, 0, 0);
                p1.setStrokeWidth(5);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(4);
                canvas.drawPath(path,p2);

                p1.setARGB(102, 0, 0, 0);
                p1.setStrokeWidth(4);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(3);
                canvas.drawPath(path,p2);

                p1.setARGB(122, 0, 0, 0);
                p1.setStrokeWidth(3);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(2);
                canvas.drawPath(path,p2);

                p1.setARGB(140, 0, 0, 0);
                p1.setStrokeWidth(2);
                canvas.drawPath(path,p1);
                p2.setStrokeWidth(1);
                canvas.drawPath(path,p2);

                p1.setARGB(255, 0, 0, 0);
                p1.setStrokeWidth(1);
                canvas.drawPath(path,p1);

                // The final fill with the opaque black p1 covers the whole inside of the shape.
                p1.setStyle(Paint.Style.FILL);
                p1.setStrokeWidth(0);
                canvas.drawPath(path,p1);

            }else{
                // Editable mode: translucent fill, then the outline, then the handles on top.
                canvas.drawPath(path,shadePaint);
                canvas.drawPath(path,outlinePaint);
                drawHandles(canvas);
            }

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean retValue = false;
        // The action is compared unmasked, so only the plain down, up and move values are handled.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Sets selectedIndex to a corner whose handle box holds the point, or to -1.
                findCornerAt(x,y);
                if(selectedIndex==-1){
                    // With no corner hit, the path is turned into a Region clipped to the
                    // container so that a touch inside the polygon grabs the whole shape.
                    Region r = new Region();
                    Region clip = new Region(0,0,containerSize.x,containerSize.y);
                    r.setPath(path,clip);
                    if(r.contains(x,y)){
                        // 9999 is outside the 0 to 3 corner range, and the move case checks for it
                        // before indexing into corners.
                        selectedIndex = 9999;
                        retValue = true;
                    }
                }else{
                    retValue = true;
                    // isTouching is set only for a corner grab, so the outline turns orange then
                    // but not while the whole shape is dragged.
                    isTouching = true;
                }
                // Rebuilt so that the outline colour follows the new isTouching value.
                rebuildShape();
                // Moves are applied as deltas from this point, so it must be set on every down.
                lastTouch.set(event.getX(),event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Releasing clears the selection and restores the black outline.
                selectedIndex = -1;
                isTouching = false;
                rebuildShape();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if(selectedIndex==9999){
                    retValue = true;
                    // Adding the same delta to every corner moves the shape without changing its
                    // form.
                    for(PointF p:corners){
                        p.x += event.getX() - lastTouch.x;
                        p.y += event.getY() - lastTouch.y;
                    }
                    rebuildShape();
                    invalidate();
                }else if(selectedIndex!=-1){
                    retValue = true;
                    corners[selectedIndex].x += event.getX() - lastTouch.x;
                    corners[selectedIndex].y += event.getY() - lastTouch.y;
                    rebuildShape();
                    invalidate();
                }
                // Updated even when nothing is grabbed, so the next delta never includes earlier
                // motion.
                lastTouch.set(event.getX(),event.getY());
                break;
        }
        return retValue;
    }

    /**
     * Centres a 680 by 360 rectangle scaled by appScale; for a 1080 by 1920 container at scale 1,
     * integer halves 540 and 960 give corners (200,780), (880,780), (880,1140), (200,1140).
     */
    public void reset(){
        float scale = AppSettings.appScale;
        corners[ 0 ] = new PointF(this.containerSize.x /2 - 340*scale, this.containerSize.y /2 - 180*scale);
        corners[ 1 ] = new PointF(this.containerSize.x /2 + 340*scale, this.containerSize.y /2 - 180*scale);
        corners[ 2 ] = new PointF(this.containerSize.x /2 + 340*scale, this.containerSize.y /2 + 180*scale);
        corners[ 3 ] = new PointF(this.containerSize.x /2 - 340*scale, this.containerSize.y /2 + 180*scale);

        isDrawHole = false;
        isTouching = false;
        scaleX = 1.0f;
        scaleY = 1.0f;

        rebuildShape();
    }
    public void setContainerSize(Point s){
        this.containerSize = s;
    }
    /**
     * Switches to the hole look and rebuilds the path at the given scale, without calling
     * invalidate.
     */
    public void zoom(float x,float y){
        scaleX = x;
        scaleY = y;
        isDrawHole = true;
        rebuildShape();
    }

    public final void rebuildShape(){
        // The path is closed by drawing a line back to corner 0 rather than by calling close().
        path = new Path();
        path.moveTo(corners[ 0 ].x * scaleX,corners[ 0 ].y * scaleY);
        path.lineTo(corners[ 1 ].x * scaleX,corners[ 1 ].y * scaleY);
        path.lineTo(corners[ 2 ].x * scaleX,corners[ 2 ].y * scaleY);
        path.lineTo(corners[ 3 ].x * scaleX,corners[ 3 ].y * scaleY);
        path.lineTo(corners[ 0 ].x * scaleX,corners[ 0 ].y * scaleY);

        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        // In hole mode the shade paint stays opaque black.
        if(!isDrawHole) {
            shadePaint.setAlpha(60);
        }
        shadePaint.setStyle(Paint.Style.FILL);
        outlinePaint = new Paint();
        if(!isTouching){
            outlinePaint.setColor(Color.BLACK);
        }else{
            // Orange outline marks a corner being dragged.
            outlinePaint.setColor(Color.parseColor("#FF8000"));
        }
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStyle(Paint.Style.STROKE);

        holePaint = new Paint();
        holePaint.setColor(Color.WHITE);
        holePaint.setAntiAlias(true);
        holePaint.setStyle(Paint.Style.FILL);


    }

    /**
     * Each corner has a square hit box 180*appScale wide centred on it; the loop does not stop at
     * a hit, so where boxes overlap the highest matching index wins.
     */
    public final void findCornerAt(int x,int y){
        selectedIndex = -1;
        for(int i=0;i< corners.length;i++){
            PointF p = corners[i];
            RectF r = new RectF(p.x - 90* AppSettings.appScale,p.y - 90*AppSettings.appScale,p.x + 90*AppSettings.appScale,p.y + 90*AppSettings.appScale);
            // The test rectangle is 1 px square at the touch point, so the point must lie fully
            // inside the box.
            if(r.contains(x,y,x+1,y+1)){
                selectedIndex = i;
            }
        }
    }

    /**
     * Each corner gets a translucent black disc of radius 60*appScale with a white dot of radius
     * 18*appScale ringed in black on top; the hit box in findCornerAt reaches farther, at
     * 90*appScale.
     */
    public final void drawHandles(Canvas canvas){
        for(PointF p:corners){
            Paint dwPaint = new Paint();
            dwPaint.setAntiAlias(true);
            dwPaint.setStyle(Paint.Style.FILL);
            dwPaint.setColor(Color.BLACK);
            dwPaint.setAlpha(60);
            RectF oval3 = new RectF(p.x - 60*AppSettings.appScale, p.y - 60*AppSettings.appScale, p.x + 60*AppSettings.appScale, p.y + 60*AppSettings.appScale);// left,top,right,bottom
            canvas.drawOval(oval3,dwPaint);

            Paint dwPaint2 = new Paint();
            dwPaint2.setAntiAlias(true);
            dwPaint2.setColor(Color.WHITE);
            RectF oval2 = new RectF(p.x - 18*AppSettings.appScale, p.y - 18*AppSettings.appScale, p.x + 18*AppSettings.appScale, p.y + 18*AppSettings.appScale);// left,top,right,bottom
            canvas.drawOval(oval2,dwPaint2);
            dwPaint2.setColor(Color.BLACK);
            dwPaint2.setStyle(Paint.Style.STROKE);
            dwPaint2.setStrokeWidth(3);
            RectF oval = new RectF(p.x - 18*AppSettings.appScale, p.y - 18*AppSettings.appScale, p.x + 18*AppSettings.appScale, p.y + 18*AppSettings.appScale);// left,top,right,bottom
            canvas.drawOval(oval,dwPaint2);
        }
    }



}
