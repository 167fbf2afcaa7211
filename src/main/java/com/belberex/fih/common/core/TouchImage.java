/*
 * An ImageView that keeps its own transform in `matrix` and pushes it to the view with
 * setImageMatrix, so touch gestures and the public zoom, pan, flip and fit methods all edit one
 * shared matrix. onTouch copies matrix into savedMatrix when a gesture starts and rebuilds from
 * that copy on every move, so a drag or pinch is measured from the gesture's start instead of
 * adding up per event. The fit and centering methods read viewSize, which stays 0,0 until
 * setViewSize is called. Each colour method builds a new ColorMatrixColorFilter, stores it in
 * colorFilter and applies it, replacing the earlier filter rather than combining with it.
 */
package com.belberex.fih.common.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belberex.utils.MyLog;

public class TouchImage extends ImageView implements View.OnTouchListener {
	
	public interface TouchImageListener {
		public void didStopTouching();
	}
	
	/**
	 * View size in pixels read by the fit and centering methods; it starts at 0,0 and setViewSize
	 * replaces it.
	 */
	public Point viewSize = new Point();

	/** The matrix. */
	public Matrix matrix = new Matrix();

	/** The savedmatrix. */
	public Matrix savedMatrix = new Matrix();

	/** The Constant NONE. */
	static final int NONE = 0;

	/** The Constant DRAG. */
	static final int DRAG = 1;

	
	/** The Constant ZOOM. */
	static final int ZOOM = 2;
	
	/** The touch mode. */
	public int touchMode = NONE;

	/** The start point. */
	public PointF startPoint = new PointF();
	public PointF startMidPoint = new PointF();
	
	/**
	 * Finger distance when the second pointer went down; the current distance is divided by it, so
	 * 200 at the start and 300 now gives a scale of 1.5.
	 */
	public float startSpacing = 1f;
	/**
	 * Holds the two pointers' coordinates from ACTION_POINTER_DOWN and is null at other times;
	 * only its non-null state is read, to allow rotation during a move.
	 */
	public float[] pointerCoords = null;
	
	/**
	 * Angle in degrees of the line between the two pointers at the gesture start; a move rotates
	 * by the current angle minus this one.
	 */
	public float startAngle = 0f;
	public float currentAngle = 0f;

	public RectF clipRect;

	public ColorMatrixColorFilter colorFilter;
	
	public boolean canDrag = true;
	public boolean fillViewport = false;
	public boolean useRotate = true;
	
	public TouchImageListener listener;

	public TouchImage(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		
		// Each constructor starts the transform as a 1 px translation and applies it at once, so
		// the view never draws with ImageView's own default matrix.
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);

		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	public TouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);

		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Clamps p_value into [-p_limit, p_limit]; for example cleanValue(200, 180) gives 180 and
	 * cleanValue(-30, 180) gives -30.
	 */
	public static float cleanValue(float p_value, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_value));
	}
	
	/**
	 * Rotates about the centre of the bitmap's transformed bounds. The rotation is post-applied,
	 * on top of the current transform, and the matrix is not pushed here because onTouch pushes it
	 * at the end. The drawable must be a BitmapDrawable.
	 */
	public final void rotateImage(float angle) {
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		matrix.postRotate(angle, rect.left + (rect.width()/2), rect.top + (rect.height()/2));
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
	 */
	public final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Scales a landscape or square bitmap so its height matches viewSize.y, or a portrait bitmap
	 * so its width matches viewSize.x. The target factor is divided by the current scale because
	 * zoom multiplies: with bitmap height 1000, view 500 and current scale 0.25, the factor is 0.5
	 * / 0.25 = 2, which ends at an absolute 0.5. pan then zeroes the translation so that
	 * centerImage starts from the origin.
	 */
	public void centerFillViewPort() {
		float[] values = new float[9];
		matrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		
		Drawable drawable = getDrawable();
		
		if (drawable == null) return;
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		
		// Stretch to fit
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			float factor = (float)viewSize.y / (float)bitmap.getHeight();
			factor /= scaleX;
			zoom(factor);
		} else {
			float factor = (float)viewSize.x / (float)bitmap.getWidth();
			factor /= scaleY;
			zoom(factor);
		}
		
		matrix.getValues(values);
		pan(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
		
		centerImage();
	}
	
	public void centerImage() {
		// Center
		RectF tRect = getImageRect();
		// Adds half the leftover space to the current translation, so the image is centred only if
		// its top-left was at the origin; with a view 1080 wide and an image 1500 wide it shifts
		// by -210.
		float t2X = (viewSize.x-tRect.width()) / 2f;
		float t2Y = (viewSize.y-tRect.height()) / 2f;
		
		matrix.postTranslate(t2X, t2Y);
		
		setImageMatrix(matrix);
	}
	
	/**
	 * Runs after a gesture ends when fillViewport is set. It zooms up only if the bitmap's shorter
	 * side no longer covers the view, then pans so that no gap shows at the left or top edge, or
	 * else at the right or bottom edge.
	 */
	public void checkSizeOnViewport() {
		float[] values = new float[9];
		matrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		
		Drawable drawable = getDrawable();
		
		if (drawable == null) return;
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		
		// Stretch to fit
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			if (rect.height() < viewSize.y) {
				float factor = (float)viewSize.y / (float)bitmap.getHeight();
				factor /= scaleX;
				zoom(factor);
			}
		} else {
			if (rect.width() < viewSize.x) {
				float factor = (float)viewSize.x / (float)bitmap.getWidth();
				factor /= scaleY;
				zoom(factor);
			}
		}
		
		matrix.getValues(values);
		float X = values[Matrix.MTRANS_X];
		float Y = values[Matrix.MTRANS_Y];
		
		MyLog.d("XY: "+X+","+Y);
		
		float xDiff = 0, yDiff = 0;
		
		RectF mapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(mapRect);
		
		// A positive X means a gap on the left, so the image moves left by X. Otherwise a right
		// edge inside the view is pulled out to the view edge: with X = -300, width 1200 and view
		// 1080, the right edge is at 900, xDiff = 180, and X becomes -120.
		if (X > 0) {
			xDiff = -X;
		} else {
			if (mapRect.width()+X < viewSize.x) {
				xDiff = viewSize.x - (X+mapRect.width());
			}
		}

		if (Y > 0) {
			yDiff = -Y;
		} else {
			if (mapRect.height()+Y < viewSize.y) {
				yDiff = viewSize.y - (Y+mapRect.height());
			}
		}
		
		// pan negates its arguments, so the differences are passed negated to move the image by
		// +xDiff and +yDiff.
		pan(-xDiff, -yDiff);
	}
	
	public void clearClip() {
		clipRect = null;
	}

	/**
	 * Flip H.
	 */
	public void flipH() {
		if (this.getDrawable() == null) return;
		
		// Mirrors across x = 0 and then shifts by the view width, which together mirror the image
		// about the view's vertical centre line.
		matrix.postScale(-1, 1);
		matrix.postTranslate(getWidth(), 0);

		setImageMatrix(matrix);

	}

	/**
	 * Flip V.
	 */
	public void flipV() {
		// Same as flipH along y: the image is mirrored about the view's horizontal centre line.
		matrix.postScale(1, -1);
		matrix.postTranslate(0, getHeight());

		setImageMatrix(matrix);

	}
	public RectF getClip() {
		return clipRect;
	}
	
	/**
	 * Returns the ARGB pixel at view coordinates (x, y) as drawn, with the current matrix, clip
	 * and filter applied. It returns 0 when the point is outside the transformed image or the
	 * drawing cache is unavailable.
	 */
	public int getColorTouch(int x, int y) {
		RectF rect = getImageRect();
		if (rect.contains(x, y)) {
	        float[] values = new float[9];
	        matrix.getValues(values);
	        
	        // Dropping the old cache first forces a fresh capture of what is drawn now.
	        this.destroyDrawingCache();
	        Bitmap drawingCache = this.getDrawingCache();
	        
	        int pixel = 0;
	        if (drawingCache != null) pixel = drawingCache.getPixel(x, y);
	        
	        this.destroyDrawingCache();
	        
	        return pixel;
	        
		} else {
			return 0;
		}
	}
	
	public ColorMatrixColorFilter getCurrentColorFilter() {
		return colorFilter;
	}
	
	/**
	 * Get the bounds of the image after transformation (with the current matrix)
	 * */
	public RectF getImageRect() {
		// Returns an empty rect when there is no drawable or no bitmap; a drawable that is not a
		// BitmapDrawable fails the cast.
		RectF rect = new RectF(0,0,0,0);
		if (getDrawable() == null) return rect;
		
    	BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
    	Bitmap bitmap = bitmapDrawable.getBitmap();
    	
    	if (bitmap == null) return rect;
    	
    	rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	matrix.mapRect(rect);
    	
    	return rect;
	}
	
	/**
	 * Get the size of the image after transformation (with the current matrix)
	 * */
	public PointF getImageSize() {
        // Multiplies the bitmap size by the matrix scale entries. After a rotation those entries
        // hold the scale times the cosine of the angle, so the result then differs from the bounds
        // given by getImageRect.
        float[] f = new float[9];
        matrix.getValues(f);
        
    	BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
    	Bitmap bitmap = bitmapDrawable.getBitmap();
        
        PointF point = new PointF();
        point.x = bitmap.getWidth()*f[Matrix.MSCALE_X];
        point.y = bitmap.getHeight()*f[Matrix.MSCALE_Y];
        
        return point;
	}
	
	public PointF getPan() {
		PointF pointf = new PointF();
        float[] f = new float[9];
        matrix.getValues(f);
        
        pointf.x = f[Matrix.MTRANS_X];
        pointf.y = f[Matrix.MTRANS_Y];
        
        return pointf;
	}
	public float getZoom() {
        float[] f = new float[9];
        matrix.getValues(f);
        
        // Only the x scale is returned; the gestures and zoom methods always scale x and y
        // equally.
        return f[Matrix.MSCALE_X];
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Clipping before super.onDraw confines the image drawing to clipRect.
		if (clipRect != null) canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
		
		super.onDraw(canvas);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// handle touch events here
		if (!canDrag) return false;
		
		// Masking removes the pointer index bits, so secondary-pointer actions match their
		// constants.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Saves the transform at first touch; every drag move rebuilds from this copy plus the
			// total finger offset.
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());

			touchMode = DRAG;
			pointerCoords = null;
			
			break;

		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the whole gesture; a finger still down does nothing until a
		// fresh ACTION_DOWN sets DRAG again.
		case MotionEvent.ACTION_UP:
			touchMode = NONE;
			pointerCoords = null;
			
			if (fillViewport) checkSizeOnViewport();
			
			if (listener != null) listener.didStopTouching();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		
			// Re-saves the matrix so the pinch is measured from the transform that exists when the
			// second finger lands, including any drag done so far.
			startSpacing = spacing(event);
			savedMatrix.set(matrix);
			
			midPoint(startMidPoint, event);
			
			touchMode = ZOOM;
			
			pointerCoords = new float[4];
			pointerCoords[0] = event.getX(0);
			pointerCoords[1] = event.getX(1);
			pointerCoords[2] = event.getY(0);
			pointerCoords[3] = event.getY(1);
			
			startAngle = rotation(event);
			
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				//Pan
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY()
						- startPoint.y);
			} else if (touchMode == ZOOM) {
				// Zoom moves with any pointer count other than two are ignored and keep the last
				// transform.
				if (event.getPointerCount() == 2 && getDrawable() != null) {
					float spacing = spacing(event);
					matrix.set(savedMatrix);
					
					float[] f = new float[9];
			        matrix.getValues(f);
			        
			    	((BitmapDrawable)getDrawable()).getBitmap();
					
					// When the fingers are 10 px apart or closer, scaling is skipped for that move
					// and the saved scale stays.
					if (spacing > 10) {
						float scale = spacing / startSpacing;
						
						// The scale is anchored at the midpoint of the two fingers at the gesture start.
						matrix.postScale(scale, scale, startMidPoint.x, startMidPoint.y);
					}
					
					if (useRotate && pointerCoords != null) {
						currentAngle = rotation(event);
						// Rotation follows the scale and pivots on the centre of the already
						// scaled image.
						rotateImage(currentAngle-startAngle);
					}
				}
			}
			break;
		}

		setImageMatrix(matrix);

		// Consuming the event is what keeps the later move and up events coming to this listener.
		return true;
	}

	/**
	 * Pans the image to the offset (Plus view pan)
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public void pan(float x, float y) {
		// Moves the image by the negated offset, so pan(x, y) shifts it by (-x, -y).
		matrix.postTranslate(-x, -y);
		setImageMatrix(matrix);
	}
	
	/**
	 * Resets the matrix.
	 */
	public void reset() {
		// Swaps in a new identity Matrix object, so a Matrix passed earlier to setMatrix no longer
		// changes the view.
		matrix = new Matrix();
		this.savedMatrix.set(matrix);
		setImageMatrix(matrix);
	}
	public void resetPan() {
		// Passing the current translation to pan zeroes it and leaves the scale as it is; a
		// translation of (40, -20) becomes (0, 0).
		pan(getPan().x, getPan().y);
	}
	
	public void setBrightness(int value) {
        ColorMatrix bX = new ColorMatrix();
        // 50 is neutral. The offset value - 50 is added to each RGB channel on the 0–255 scale, so
        // 80 adds 30 and 20 subtracts 30.
        float b = (value-50); 
        bX.set(new float[] 
                        { 1, 0, 0, 0, b, 
            0, 1, 0, 0, b, 
            0, 0, 1, 0, b, 
            0, 0, 0, 1, 0});

        colorFilter = new ColorMatrixColorFilter(bX.getArray());
		// Clearing first makes the view take the new filter even if it would compare as the same
		// one.
		setColorFilter(null);
        setColorFilter(colorFilter);
	}
	
	/**
	 * Sets the clip rectangle.
	 * 
	 * @param clip
	 *            the new clip rectangle
	 */
	public void setClip(RectF clip) {
		clipRect = clip;
	}
	
	public void setColor(int value) {
        ColorMatrix cX = new ColorMatrix(); 
        
        // Maps 0..100 onto -180..180 degrees using integer arithmetic; 75 gives 25 * 360 / 100 =
        // 90, and 51 gives 3.
        value = (value-50);
        value *= 360;
        value /= 100;
        float degrees = cleanValue(value, 180f);
        double radians = (degrees / 180f * (float) Math.PI);
        
        // A hue rotation matrix around the luminance weights 0.213, 0.715 and 0.072; at 0 degrees
        // it reduces to the identity.
        float a00 = 0.213f + (float) Math.cos(radians) * 0.787f
        		 + (float) Math.sin(radians) * -0.213f;
        float a01 = 0.715f + (float) Math.cos(radians) * -0.715f
        		 + (float) Math.sin(radians) * -0.715f;
        float a02 = 0.072f + (float) Math.cos(radians) * -0.072f
        		+ (float) Math.sin(radians) * 0.928f;
        
        float a10 = 0.213f + (float) Math.cos(radians) * -0.213f
        		  + (float) Math.sin(radians) * 0.143f;
        float a11 = 0.715f + (float) Math.cos(radians) * 0.285f
        		  + (float) Math.sin(radians) * 0.140f;
        float a12 = 0.072f + (float) Math.cos(radians) * -0.072f
        		  + (float) Math.sin(radians) * -0.283f;
        
        float a20 = 0.213f + (float) Math.cos(radians) * -0.213f
        		 + (float) Math.sin(radians) * -0.787f;
        float a21 = 0.715f + (float) Math.cos(radians) * -0.715f
        		 + (float) Math.sin(radians) * +0.715f;
        float a22 = 0.072f + (float) Math.cos(radians) * 0.928f 
        		+ (float) Math.sin(radians) * +0.072f;
        
        cX.set(new float[] 
                   { a00, a01, a02, 0, 0, 
            a10, a11, a12, 0, 0, 
            a20, a21, a22, 0, 0, 
            0, 0, 0, 1, 0});
        
        ColorMatrix cB = new ColorMatrix();
        cB.set(new float[] 
                   { 1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0, 
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 1});        
        
                
        // cB starts as the identity, so the concatenated result is the hue rotation alone.
        cB.postConcat(cX);
        
        colorFilter = new ColorMatrixColorFilter(cB);
		setColorFilter(null);
        setColorFilter(colorFilter);
	}
	
	public void setContrast(int value) {
        ColorMatrix cX = new ColorMatrix();
        
        // Multiplies R, G and B by value / 50 with no offset: 50 leaves colours unchanged, 100
        // doubles them, and 0 turns them black.
        float c = value / 50f; 
        
        cX.set(new float[] 
                        { c, 0, 0, 0, 0, 
            0, c, 0, 0, 0, 
            0, 0, c, 0, 0, 
            0, 0, 0, 1, 0});

        colorFilter = new ColorMatrixColorFilter(cX);
		setColorFilter(null);
        setColorFilter(colorFilter);
	}
	
	public void setMatrix(Matrix matrix) {
		// The matrix is kept by reference, so the caller's later changes to it also change this
		// view's transform.
		this.matrix = matrix;
		setImageMatrix(this.matrix);
	}
	
	public void setSaturation(int value) {
        // Maps value onto the saturation factor value * 2 / 100: 50 gives 1 (unchanged), 0 gives
        // grayscale, and 100 gives double saturation.
        float percent = value*2f/100f;
        
        ColorMatrix cX = new ColorMatrix();
        cX.setSaturation(percent);
        
        colorFilter = new ColorMatrixColorFilter(cX);

		setColorFilter(null);
        setColorFilter(colorFilter);
	}
	
	public void setViewSize(Point p_size) {
		// Stores the caller's Point itself, so later changes the caller makes to it are seen here.
		viewSize = p_size;
	}
	
	/**
	 * Zooms into the image
	 * 
	 * @param scale
	 *            the scale
	 */
	public void zoom(float scale) {
		// Pivots on the view centre, computed with integer division of the view width and height.
		matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

		setImageMatrix(matrix);
	}
	
	/**
	 * Zooms into the image at position x, y
	 * 
	 * @param scale
	 *            the scale
	 */
	public void zoomanchor(float scale, float x, float y) {
		matrix.postScale(scale, scale, x, y);

		setImageMatrix(matrix);
	}

	/**
	 * Zoom centered image.
	 * 
	 * @param scale
	 *            the scale
	 */
	public void zoomcenter(float scale) {

		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		
		// Pivots on the centre of the image's current transformed bounds, so the visible image
		// grows or shrinks in place.
		matrix.postScale(scale, scale, rect.left + (rect.width()/2), rect.top + (rect.height()/2));
		setImageMatrix(matrix);

	}

	/**
	 * Zoom image around its translated left top corner.
	 * 
	 * @param scale
	 *            the scale
	 */
	public void zoomlefttop(float scale) {
		float[] f = new float[9];
        matrix.getValues(f);
        
        // The pivot is the mapped bitmap origin, which is the top-left corner only while the image
        // is not flipped or rotated.
        matrix.postScale(scale, scale, f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]);
        
		setImageMatrix(matrix);

	}
	public final void midPoint(PointF point, MotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    // Writes into the caller's point rather than returning a new one; onTouch passes
	    // startMidPoint.
	    point.set(x / 2, y / 2);
	}
	
	public final float rotation(MotionEvent event) {
	    double delta_x = (event.getX(0) - event.getX(1));
	    double delta_y = (event.getY(0) - event.getY(1));
	    // atan2 gives an angle in (-180, 180], so a turn across ±180 makes a difference near 360,
	    // which is the same orientation as the small turn.
	    double radians = Math.atan2(delta_y, delta_x);
	    return (float) Math.toDegrees(radians);
	}
	/**
	 * Sets the clip rectangle.
	 * 
	 * @param clip
	 *            the new clip rectangle
	 */
	public void setClip(Rect clip) {
		// Copies the integer rect into a new RectF, so later changes to clip have no effect here.
		clipRect = new RectF(clip.left, clip.top, clip.right, clip.bottom);
	}
}
