/*
 * Shows an editable face outline over an image. Seven control points are laid out around the
 * centre of containerSize, and updatePaths turns them into a closed curve scaled by zoomX and
 * zoomY. updatePaths also rebuilds the paints. onTouch lets the user drag a single handle or the
 * whole shape. onDraw renders one of three modes: edit mode with a translucent fill, an outline
 * and handles; hole mode with a dark graded rim and an opaque fill; or a white hole only. onDraw
 * uses the cached path and paints, so every change to the points, the zoom or the highlight must
 * be followed by updatePaths.
 */
package com.belberex.fih.common.custom;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;

import com.belberex.fih.common.AppSettings;

public class FaceShapePath extends ImageView implements View.OnTouchListener
	{

		public Paint				fillPaint;
		public Paint				strokePaint;
		public Paint				holePaint;
		public Path					outlinePath;
		/**
		 * Index order matters to updatePaths: 0 and 4 are the side points, 1–3 run across the top,
		 * and 5–6 are the bottom controls of the closing cubic.
		 */
		public PointF[]				points		= new PointF[7];
		public PointF				lastTouch	= new PointF();
		/**
		 * -1 means nothing is selected, 9999 means the whole shape is being dragged, and 0–6 is
		 * the index of the handle being dragged.
		 */
		public int					selectedIndex	= -1;
		public boolean				highlighted;
		/**
		 * Sets the centre used by reset and the clip region used for the body hit test; setting it
		 * does not move existing points.
		 */
		public Point				containerSize;
		public boolean				isDrawHole	= false;
		/**
		 * Only the drawn path is scaled by zoom, while hit tests and handles use the raw points.
		 * zoom() also turns on hole mode, where handles are not drawn.
		 */
		public float				zoomX		= 1f;
		public float				zoomY		= 1f;
		public boolean				isDrawOnlyHole	= false;

		/**
		 * Each constructor calls this after setting containerSize, because reset reads
		 * containerSize to place the points.
		 */
		@SuppressLint("ClickableViewAccessibility")
		public final void init(Context c)
			{
				setFocusable(true);
				setOnTouchListener(this);
				reset();
			}

		public FaceShapePath(Context c)
			{
				super(c);
				this.containerSize = new Point(AppSettings.screenWidth, AppSettings.screenHeight);
				init(c);
			}

		public FaceShapePath(Context c, AttributeSet attrs)
			{
				super(c, attrs);
				this.containerSize = new Point(AppSettings.screenWidth, AppSettings.screenHeight);
				init(c);
			}

		public FaceShapePath(Context c, AttributeSet attrs, int defStyleAttr)
			{
				super(c, attrs, defStyleAttr);
				this.containerSize = new Point(AppSettings.screenWidth, AppSettings.screenHeight);
				init(c);
			}

		public Point getContainerSize()
			{
				return this.containerSize;
			}
		
		@Override
		public void onDraw(Canvas canvas)
			{
				// White fill only, with no rim or outline.
				if (this.isDrawOnlyHole)
					{
						canvas.drawPath(this.outlinePath, this.holePaint);
					}
				else
					{
						if (this.isDrawHole)
							{
								// Rim in hole mode: strokes centred on the path narrow from 15 to
								// 1 pixel while alpha rises from 12 to 255, so the overlapping
								// inner bands get darker toward the line.
								final float size = 15;

								Paint strokePaint = new Paint();
								strokePaint.setAntiAlias(true);
								strokePaint.setStrokeCap(Paint.Cap.ROUND);
								strokePaint.setStrokeJoin(Paint.Join.ROUND);
								strokePaint.setStyle(Paint.Style.STROKE);

								Paint strokePaint2 = new Paint();
								strokePaint2.setAntiAlias(true);
								strokePaint2.setStrokeCap(Paint.Cap.ROUND);
								strokePaint2.setStrokeJoin(Paint.Join.ROUND);
								strokePaint2.setStyle(Paint.Style.STROKE);
								strokePaint2.setColor(Color.argb(0, 0, 0, 0));

								strokePaint.setARGB(12, 0, 0, 0);
								strokePaint.setStrokeWidth(size);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 1);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(12, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 2);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 3);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(12, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 2);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 3);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(38, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 4);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 5);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(38, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 6);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 7);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(51, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 7);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 8);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(63, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 8);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 9);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(76, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 9);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 10);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(89, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 10);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 11);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(102, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 11);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 12);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(122, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 12);
								canvas.drawPath(this.outlinePath, strokePaint);

								strokePaint2.setStrokeWidth(size - 13);
								canvas.drawPath(this.outlinePath, strokePaint2);

								strokePaint.setARGB(140, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 13);
								canvas.drawPath(this.outlinePath, strokePaint);
								strokePaint2.setStrokeWidth(size - 14);
								canvas.drawPath(this.outlinePath, strokePaint2);

								// The last stroke is size - 14 = 1 pixel wide and fully opaque,
								// giving a crisp edge.
								strokePaint.setARGB(255, 0, 0, 0);
								strokePaint.setStrokeWidth(size - 14);
								canvas.drawPath(this.outlinePath, strokePaint);

								// fillPaint is opaque here because updatePaths applies alpha 60
								// only outside hole mode.
								canvas.drawPath(this.outlinePath, this.fillPaint);
							}
						else
							{
								// Edit mode: translucent fill, then a 3-pixel outline, then
								// handles on top.
								canvas.drawPath(this.outlinePath, this.fillPaint);
								canvas.drawPath(this.outlinePath, this.strokePaint);
								drawHandles(canvas);

							}
					}
			}

		/**
		 * Hit test over a square of half-width 90 × appScale around each point; the loop does not
		 * stop at a match, so the highest overlapping index wins. With appScale 1, a point at
		 * (500,300) and a touch at (580,300): the square spans 410–590, so the touch selects it.
		 */
		public final void findPointAt(int x, int y)
			{
				this.selectedIndex = -1;
				for (int i = 0; i < this.points.length; i++)
					{
						PointF point = this.points[i];
						
						final RectF targetRect = new RectF(point.x - 90f * AppSettings.appScale, point.y - 90f * AppSettings.appScale, point.x + 90f * AppSettings.appScale, point.y + 90f * AppSettings.appScale);
						if (targetRect.contains(x, y, x + 1, y + 1))
							{
								this.selectedIndex = i;
							}
					}

			}

		public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = false;
				// getAction is not masked, so extra-finger pointer actions match no case and are
				// ignored.
				switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							handled = true;
							final int x = (int) event.getX();
							final int y = (int) event.getY();
							findPointAt(x, y);
							if (this.selectedIndex == -1)
								{
									// The path region is clipped to the container, so a touch
									// outside the container never selects the body.
									final Region r = new Region();

									// We need to "flatten" it in order to check
									// the bounds.
									r.setPath(this.outlinePath, new Region(0, 0, this.containerSize.x, this.containerSize.y));
									if (r.contains(x, y))
										{
											this.selectedIndex = 9999;
										}
									else
										{
											// No handle selected and no path
											// selected, so
											// event hasn't been handled.
											handled = false;
										}
								}
							else
								{
									// Only a handle grab highlights; updatePaths then picks the
									// orange stroke.
									highlighted = true;
								}
							updatePaths();
							// Saved so MOVE can apply the change since the last event.
							lastTouch.set(event.getX(), event.getY());
							break;
						case MotionEvent.ACTION_MOVE:
							if (this.selectedIndex == 9999)
								{
									for (PointF point : this.points)
										{
											// Every point moves by the same amount. For example,
											// lastTouch (100,200) and an event at (110,195) shift
											// all seven points by (+10,−5).
											point.x += event.getX() - this.lastTouch.x;
											point.y += event.getY() - this.lastTouch.y;
										}
									updatePaths();
									invalidate();
									handled = true;
								}
							else if (this.selectedIndex != -1)
								{
									this.points[this.selectedIndex].x += event.getX() - this.lastTouch.x;
									this.points[this.selectedIndex].y += event.getY() - this.lastTouch.y;
									updatePaths();
									invalidate();
									handled = true;
								}
							// Updated even when nothing is selected, so a later drag never jumps.
							lastTouch.set(event.getX(), event.getY());
							break;
						// Clears the selection and highlight; handled stays false for this action.
						case MotionEvent.ACTION_UP:
							this.highlighted = false;
							this.selectedIndex = -1;
							updatePaths();
							invalidate();
							break;
					}
				return handled;

			}

		/**
		 * Points are offsets from the centre scaled by appScale; containerSize/2 is integer
		 * division. With 1080×1920 and s = 1, point 0 is (296,960) and point 2 is (540,560). Hole
		 * mode and zoom are reset, but isDrawOnlyHole is not.
		 */
		public void reset()
			{
				float s = AppSettings.appScale;
				this.points[0] = new PointF(containerSize.x / 2 - 244f * s, containerSize.y / 2);
				this.points[1] = new PointF(containerSize.x / 2 - 284f * s, containerSize.y / 2 - 392f * s);
				this.points[2] = new PointF(containerSize.x / 2, containerSize.y / 2 - 400f * s);
				this.points[3] = new PointF(containerSize.x / 2 + 284f * s, containerSize.y / 2 - 392f * s);
				this.points[4] = new PointF(containerSize.x / 2 + 244f * s, containerSize.y / 2);
				this.points[5] = new PointF(containerSize.x / 2 + 160f * s, containerSize.y / 2 + 420 * s);
				this.points[6] = new PointF(containerSize.x / 2 - 160f * s, containerSize.y / 2 + 420 * s);

				this.highlighted = false;
				this.isDrawHole = false;

				this.zoomX = 1f;
				this.zoomY = 1f;

				updatePaths();
			}

		/**
		 * Points are not recomputed; call reset afterwards to re-centre the shape.
		 */
		public void setContainerSize(Point containerSize)
			{
				this.containerSize = containerSize;
			}

		/**
		 * The factors scale about the view origin, not the shape centre: with x = 2, a point at x
		 * 296 is drawn at 592.
		 */
		public void zoom(float x, float y)
			{
				zoomX = x;
				zoomY = y;
				this.isDrawHole = true;

				updatePaths();
			}

		public final void updatePaths()
			{
				// Curve through 1 to 2, curve through 3 to 4, then a cubic through 5 and 6 back to
				// point 0, so the outline is closed at point 0.
				this.outlinePath = new Path();
				this.outlinePath.moveTo(this.points[0].x * zoomX, this.points[0].y * zoomY);
				this.outlinePath.quadTo(this.points[1].x * zoomX, this.points[1].y * zoomY, this.points[2].x * zoomX, this.points[2].y * zoomY);
				this.outlinePath.quadTo(this.points[3].x * zoomX, this.points[3].y * zoomY, this.points[4].x * zoomX, this.points[4].y * zoomY);
				this.outlinePath.cubicTo(this.points[5].x * zoomX, this.points[5].y * zoomY, this.points[6].x * zoomX, this.points[6].y * zoomY, this.points[0].x * zoomX, this.points[0].y * zoomY);
				this.outlinePath.close();

				this.fillPaint = new Paint();
				this.fillPaint.setColor(Color.BLACK);
				// Translucent fill only in edit mode; hole mode needs an opaque fill.
				if (this.isDrawHole == false)
					{
						this.fillPaint.setAlpha(60);
					}
				this.fillPaint.setAntiAlias(true);
				this.fillPaint.setStyle(Paint.Style.FILL);

				this.strokePaint = new Paint();
				if (!this.highlighted)
					{
						this.strokePaint.setColor(Color.BLACK);
					}
				else
					{
						this.strokePaint.setColor(Color.parseColor("#FF8000"));
					}
				this.strokePaint.setAntiAlias(true);
				this.strokePaint.setStrokeWidth(3f);
				this.strokePaint.setStyle(Paint.Style.STROKE);

				this.holePaint = new Paint();
				this.holePaint.setColor(Color.WHITE);
				this.holePaint.setAntiAlias(true);
				this.holePaint.setStyle(Paint.Style.FILL);

			}

		/**
		 * Each handle is drawn as a translucent black disc of radius 60 × appScale with a white
		 * dot of radius 18 × appScale and a 3-pixel black ring. The touch area set by findPointAt
		 * (90 × appScale) reaches beyond the visible disc.
		 */
		public final void drawHandles(Canvas canvas)
			{
				for (PointF point : this.points)
					{
						Paint shadowPaint = new Paint();
						shadowPaint.setAntiAlias(true);
						shadowPaint.setStyle(Paint.Style.FILL);
						shadowPaint.setColor(Color.BLACK);
						shadowPaint.setAlpha(60);

						final RectF shadowRect = new RectF(point.x - 60f * AppSettings.appScale, point.y - 60f * AppSettings.appScale, point.x + 60f * AppSettings.appScale, point.y + 60f * AppSettings.appScale);

						canvas.drawOval(shadowRect, shadowPaint);

						final Paint pointPaint = new Paint();
						pointPaint.setAntiAlias(true);
						pointPaint.setColor(Color.WHITE);
						final RectF dotRect = new RectF(point.x - 18f * AppSettings.appScale, point.y - 18f * AppSettings.appScale, point.x + 18f * AppSettings.appScale, point.y + 18f * AppSettings.appScale);

						canvas.drawOval(dotRect, pointPaint);
						pointPaint.setColor(Color.BLACK);
						pointPaint.setStyle(Paint.Style.STROKE);
						pointPaint.setStrokeWidth(3);
						final RectF ringRect = new RectF(point.x - 18f * AppSettings.appScale, point.y - 18f * AppSettings.appScale, point.x + 18f * AppSettings.appScale, point.y + 18f * AppSettings.appScale);
						canvas.drawOval(ringRect, pointPaint);

					}

			}
	}
