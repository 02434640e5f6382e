/*
 * Turns touch events on a gallery ImageView into drag, swipe, pinch-zoom and rotate gestures by
 * editing one shared Matrix and applying it to the view. ACTION_DOWN copies the view's current
 * matrix into matrix, so every later event builds on what is on screen. mode then decides whether
 * moves pan or swipe with one finger, or scale and rotate around the finger midpoint with two.
 * Lifting the second finger snaps the rotation to a quarter turn recorded in dir, enforces a
 * minimum size and recentres the image. Switching images updates the gallery, the activity's
 * static selectedIndex and the switcher, then resetStates clears the gesture state.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;

import java.util.ArrayList;

public class MulitPointTouchListener implements View.OnTouchListener {

	/**
	 * Quarter-turn orientation of the shown image. NORTH is upright, and next() moves one quarter
	 * turn in the positive postRotate direction.
	 */
	public enum Direction {
		NORTH, EAST, SOUTH, WEST
	}

	// this matrix will be used to move and zoom image
	Matrix matrix = new Matrix();

	// we can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Set back to NONE whenever a finger lifts, so a new gesture needs ACTION_DOWN or
	 * ACTION_POINTER_DOWN again.
	 */
	int mode = NONE;

	// remember some things for zooming
	PointF start = new PointF();
	/**
	 * Second pointer's last applied position; with start it gives mid, the pivot for scale and
	 * rotation. Both points are replaced on every applied zoom move, so angles and scale are
	 * measured per move, not from the gesture start.
	 */
	PointF start2 = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing at the previous applied zoom step; newDist / oldDist gives the incremental
	 * scale, e.g. spacing growing from 100 to 110 scales by 1.1.
	 */
	float oldDist = 1f;
	/**
	 * Signed sum of applied rotations in degrees, positive for clockwise moves; cleared when the
	 * second finger lifts.
	 */
	float totalAngle;
	boolean isclockwise;
	/**
	 * Set once the image is at least twice the view in both directions. While set, rotation is
	 * skipped and enlarging moves are dropped; any shrinking move clears it.
	 */
	boolean stop;
	/**
	 * Tolerance in pixels: the image counts as larger than the view only when its width or height
	 * exceeds the view's by more than this, which decides between panning and swiping.
	 */
	int dis = 5;
	int width;
	int height;
	/**
	 * Horizontal finger travel needed to swipe to another image while the image fits the view.
	 */
	float nextDis = 50;
	/**
	 * Minimum travel in either axis before a pan is applied; smaller moves leave start untouched
	 * so they add up.
	 */
	float moveDis = 5;
	Direction dir = Direction.NORTH;
	Context context;
	ArrayList<String> imgList = new ArrayList<String>();
	protected ShowNetworkImageHelper imgHlp;
	/**
	 * Read once in the constructor; the index bounds checks use it, not imgList's current size.
	 */
	int size;
	ImageSwitcher switcher;
	Gallery gallery;
	ProductImageGalleryActivity activity;
	protected ConfigAccess configAccess = ServicePool.getinstance().getConfig();
	protected Animation leftin;
	protected Animation leftout;
	protected Animation rightin;
	protected Animation rightout;

	/**
	 * Mapped screen positions of two opposite corners of the drawable: left/top from its origin,
	 * right/bottom from its far corner. After rotation these need not be the minimum and maximum,
	 * which is why ACTION_UP swaps them according to dir.
	 */
	public class ImageState {
		private float left;
		private float top;
		private float right;
		private float bottom;

		@Override
		public String toString() {
			return "left:" + left + ",top:" + top + ",right:" + right
					+ ",bottom:" + bottom;
		}
	}

	/**
	 * Keeps the views and list used for switching, starts the image helper's downloads and loads
	 * the four push animations the switcher plays when the image changes.
	 */
	public MulitPointTouchListener(ProductImageGalleryActivity activity,
			Context context, ImageSwitcher switcher, Gallery gallery,
			ArrayList<String> imgList) {
		this.activity = activity;
		this.context = context;
		this.switcher = switcher;
		this.gallery = gallery;
		this.imgList = imgList;
		size = imgList.size();
		this.imgHlp = new ShowNetworkImageHelper();
		this.imgHlp.setResource(context.getResources());
		this.imgHlp.startDownload();
		leftin = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		leftout = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		rightin = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		rightout = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// With no drawable nothing is changed, but the event is still consumed by the final
		// return.
		if (view.getDrawable() == null) {

			System.out.println("the Drawable == null");
		} else {
			// setImageMatrix only takes effect with the MATRIX scale type; switched images are put
			// back to FIT_CENTER.
			view.setScaleType(ImageView.ScaleType.MATRIX);

			width = view.getMeasuredWidth();
			height = view.getMeasuredHeight();

			// One fifth of the intrinsic size is the smallest size allowed when the second finger
			// lifts, e.g. a 1000 x 800 drawable may not end below 200 x 160.
			int imageWidth = view.getDrawable().getIntrinsicWidth() / 5;
			int imageHeight = view.getDrawable().getIntrinsicHeight() / 5;
			if (view.isShown()) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Starting from the view's own matrix keeps the image where it is on screen,
					// including right after a FIT_CENTER switch.
					matrix.set(view.getImageMatrix());

					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					start.set(event.getX(0), event.getY(0));
					start2.set(event.getX(1), event.getY(1));
					// Zoom starts only when the fingers are more than 60 px apart; otherwise mode
					// stays DRAG from ACTION_DOWN. Fingers at (0,0) and (30,40) are 50 apart, so
					// no zoom.
					oldDist = spacing(event);
					if (oldDist > 60f) {
						mid.set((start.x + start2.x) / 2, (start.y + start2.y)
								/ 2);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mode == DRAG) {

						// Edge checks apply only to an image larger than the view. Each compares
						// an edge with the view bounds and either pulls the image back to close
						// the gap or, for a wide horizontal gap, moves to a neighbour image.
						ImageState temp = getImageState(matrix, view);
						float tempWidth = Math.abs(temp.right - temp.left);
						float tempHeight = Math.abs(temp.bottom - temp.top);
						// The swaps make left/top hold the coordinate lying on the screen's
						// left/top for the current quarter turn: a half turn reverses both axes,
						// EAST reverses x and WEST reverses y.
						if (dir == Direction.SOUTH) {
							float t = temp.top;
							temp.top = temp.bottom;
							temp.bottom = t;
							t = temp.left;
							temp.left = temp.right;
							temp.right = t;
						}
						if (dir == Direction.EAST) {
							float t = temp.left;
							temp.left = temp.right;
							temp.right = t;
						}
						if (dir == Direction.WEST) {
							float t = temp.top;
							temp.top = temp.bottom;
							temp.bottom = t;
						}
											
						if (temp.right < width
								&& (tempWidth > width + dis || tempHeight > height
										+ dis)) {
							// A right edge pulled in by less than a third of the view snaps back.
							// With width 900, right at 700 is past 600 and moves by 200; right at
							// 500 shows the next image instead.
							if (temp.right > width * 2 / 3) {
								matrix.postTranslate(width - temp.right, 0);
							} else {
								int index = ProductImageGalleryActivity.selectedIndex;
								if (index < size - 1) {
									++index;
									gallery.setSelection(index);
									ProductImageGalleryActivity.selectedIndex = index;
									switcher.setInAnimation(leftin);
									switcher.setOutAnimation(leftout);
									imgHlp.updateImageView(
											switcher,
											imgList.get(index)
													+ configAccess
															.getConfig("bigImageSuffix"));
									((ImageView) switcher.getCurrentView())
											.setScaleType(ImageView.ScaleType.FIT_CENTER);
									resetStates();
									// Leaves the switch at once, skipping setImageMatrix and the
									// later edge checks; resetStates has already set mode to NONE.
									break;
								} else {
									// On the last image there is no next one, so the edge snaps
									// back instead.
									matrix.postTranslate(width - temp.right, 0);
								}
							}
						}
						if (temp.top > 0
								&& (tempWidth > width + dis || tempHeight > height
										+ dis))
							matrix.postTranslate(0, 0 - temp.top);
						if (temp.bottom < height
								&& (tempWidth > width + dis || tempHeight > height
										+ dis))
							matrix.postTranslate(0, height - temp.bottom);
						if (temp.left > 0
								&& (tempWidth > width + dis || tempHeight > height
										+ dis)) {
							// Mirror of the right-edge rule: a left gap under a third of the width
							// is closed, a wider one shows the previous image, or snaps back on
							// the first image.
							if (temp.left < width / 3) {
								matrix.postTranslate(0 - temp.left, 0);
							} else {
								int index = ProductImageGalleryActivity.selectedIndex;								
								if (index > 0) {
									--index;
									gallery.setSelection(index);
									ProductImageGalleryActivity.selectedIndex = index;
									switcher.setInAnimation(rightin);
									switcher.setOutAnimation(rightout);
									imgHlp.updateImageView(
											switcher,
											imgList.get(index)
													+ configAccess
															.getConfig("bigImageSuffix"));
									((ImageView) switcher.getCurrentView())
											.setScaleType(ImageView.ScaleType.FIT_CENTER);
									resetStates();
									break;
								} else {
									matrix.postTranslate(0 - temp.left, 0);
								}
							}
						}
						view.setImageMatrix(matrix);
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if (mode == ZOOM) {
						// Snaps the accumulated rotation to the nearest multiple of 90 degrees and
						// records the quarter turns in dir. A total of 100 rotates by -10 to land
						// on 90, and next() turns NORTH into EAST; a total of 30 rotates back by
						// 30 and dir is kept.
						if (totalAngle > 0) {
							if (totalAngle <= 45) {
								matrix.postRotate(-totalAngle, mid.x, mid.y);
								stay();
							} else if (totalAngle > 45 && totalAngle <= 90) {
								matrix.postRotate(90 - totalAngle, mid.x,
										mid.y);
								next();
							} else if (totalAngle > 90 && totalAngle <= 135) {
								matrix.postRotate(90 - totalAngle, mid.x,
										mid.y);
								next();
							} else if (totalAngle > 135 && totalAngle <= 180) {
								matrix.postRotate(180 - totalAngle, mid.x,
										mid.y);
								next2();
							} else if (totalAngle > 180 && totalAngle <= 225) {
								matrix.postRotate(180 - totalAngle, mid.x,
										mid.y);
								next2();
							} else if (totalAngle > 225 && totalAngle <= 270) {
								matrix.postRotate(270 - totalAngle, mid.x,
										mid.y);
								next3();
							} else if (totalAngle > 270 && totalAngle <= 315) {
								matrix.postRotate(270 - totalAngle, mid.x,
										mid.y);
								next3();
							} else if (totalAngle > 315 && totalAngle <= 360) {
								matrix.postRotate(360 - totalAngle, mid.x,
										mid.y);
								stay();
							}
						} else {
							// Negative totals mirror the positive ranges using previous, previous2
							// and previous3; a total of 0 also lands here and rotates by 0.
							if (totalAngle >= -45) {
								matrix.postRotate(-totalAngle, mid.x, mid.y);
								stay();
							} else if (totalAngle < -45 && totalAngle >= -90) {
								matrix.postRotate(-90 - totalAngle, mid.x,
										mid.y);
								previous();
							} else if (totalAngle < -90 && totalAngle >= -135) {
								matrix.postRotate(-90 - totalAngle, mid.x,
										mid.y);
								previous();
							} else if (totalAngle < -135 && totalAngle >= -180) {
								matrix.postRotate(-180 - totalAngle, mid.x,
										mid.y);

								previous2();
							} else if (totalAngle < -180 && totalAngle >= -225) {
								matrix.postRotate(-180 - totalAngle, mid.x,
										mid.y);
								previous2();
							} else if (totalAngle < -225 && totalAngle >= -270) {
								matrix.postRotate(-270 - totalAngle, mid.x,
										mid.y);
								previous3();
							} else if (totalAngle < -270 && totalAngle >= -315) {
								matrix.postRotate(-270 - totalAngle, mid.x,
										mid.y);
								previous3();
							} else if (totalAngle < -315 && totalAngle >= -360) {
								matrix.postRotate(-360 - totalAngle, mid.x,
										mid.y);
								stay();
							}
						}
						totalAngle = 0;
						ImageState temp = getImageState(matrix, view);
						float tempWidth = Math.abs(temp.right - temp.left);
						float tempHeight = Math.abs(temp.bottom - temp.top);
						// Minimum size limits, halved when one fifth of the drawable already
						// exceeds the view in either direction.
						int iw = imageWidth;
						int ih = imageHeight;
						if (imageHeight > height || imageWidth > width) {
							iw = imageWidth / 2;
							ih = imageHeight / 2;
						}
						// Under a quarter turn the on-screen width is the image's height, so iw
						// and ih swap. Both axes scale to exactly the limits, e.g. 100 x 80
						// against 200 x 160 scales by 2 and 2.
						if (dir == Direction.NORTH || dir == Direction.SOUTH) {
							if (tempWidth < iw || tempHeight < ih)
								matrix.postScale(iw / tempWidth, ih
										/ tempHeight, mid.x, mid.y);
						} else {
							if (tempWidth < ih || tempHeight < iw)
								matrix.postScale(ih / tempWidth, iw
										/ tempHeight, mid.x, mid.y);
						}

						int maxW = width * 2;
						int maxH = height * 2;
						// Uses the size measured before the minimum scaling above.
						if (tempWidth >= maxW && tempHeight >= maxH) {
							stop = true;
						}
						// Recomputed after scaling. Moving the corners' midpoint to the view
						// centre recentres the image, and that midpoint does not depend on which
						// corner is stored as left or right.
						temp = getImageState(matrix, view);
						matrix.postTranslate(width / 2
								- (temp.left + temp.right) / 2, height / 2
								- (temp.top + temp.bottom) / 2);
						view.setImageMatrix(matrix);
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						ImageState temp = getImageState(matrix, view);
						float tempWidth = Math.abs(temp.right - temp.left);
						float tempHeight = Math.abs(temp.bottom - temp.top);
						// xDis is positive when the finger moved left: with a fitting image, more
						// than nextDis leftward shows the next image and rightward the previous
						// one.
						float distanceX = Math.abs(start.x - event.getX());
						float xDis = start.x - event.getX();
						float yDis = start.y - event.getY();
						float distanceY = Math.abs(yDis);
						if ((xDis > 0) && distanceX > nextDis
								&& tempWidth <= width + dis
								&& tempHeight <= height + dis) {
							int index = ProductImageGalleryActivity.selectedIndex;
							if (index < size - 1) {
								++index;
								gallery.setSelection(index);
								ProductImageGalleryActivity.selectedIndex = index;
								switcher.setInAnimation(leftin);
								switcher.setOutAnimation(leftout);//手势切换动画
								imgHlp.updateImageView(switcher, imgList
										.get(index)
										+ configAccess
												.getConfig("bigImageSuffix"));
								((ImageView) switcher.getCurrentView())
										.setScaleType(ImageView.ScaleType.FIT_CENTER);
								resetStates();
								break;
							}
						} else if ((xDis < 0) && distanceX > nextDis
								&& tempWidth <= width + dis
								&& tempHeight <= height + dis) {
							int index = ProductImageGalleryActivity.selectedIndex;
							if (index > 0) {
								--index;
								gallery.setSelection(index);
								ProductImageGalleryActivity.selectedIndex = index;
								switcher.setInAnimation(rightin);
								switcher.setOutAnimation(rightout);
								imgHlp.updateImageView(switcher, imgList
										.get(index)
										+ configAccess
												.getConfig("bigImageSuffix"));
								((ImageView) switcher.getCurrentView())
										.setScaleType(ImageView.ScaleType.FIT_CENTER);
								resetStates();
								break;
							}
						} else if ((distanceY > moveDis || distanceX > moveDis)
								&& (tempWidth > width + dis || tempHeight > height
										+ dis)) {
							// Pans by the finger's travel since start; only images larger than the
							// view are panned.
							matrix.postTranslate(-xDis, -yDis);
						} else {
							// Too small a move: start is kept so travel accumulates over events.
							break;
						}
						// When a swipe finds no next or previous image, flow reaches here with the
						// matrix unchanged and start moves to the finger, so travel is counted
						// afresh.
						view.setImageMatrix(matrix);
						start.set(event.getX(), event.getY());

						break;
					} else if (mode == ZOOM) {
						if (isScale(event)) {
							float newDist = spacing(event);
							if (newDist > 60) {
								// Law of cosines in the triangle formed by mid and the old and new
								// finger positions gives the angle each finger swept around mid,
								// in degrees. With b = c = 100 and a = 10, acos(0.995) is about
								// 5.7 degrees.
								double a = Math
										.sqrt((start.x - event.getX(0))
												* (start.x - event.getX(0))
												+ (start.y - event.getY(0))
												* (start.y - event.getY(0)));
								double b = Math
										.sqrt((mid.x - event.getX(0))
												* (mid.x - event.getX(0))
												+ (mid.y - event.getY(0))
												* (mid.y - event.getY(0)));
								double c = Math.sqrt((mid.x - start.x)
										* (mid.x - start.x)
										+ (mid.y - start.y)
										* (mid.y - start.y));
								double arcA = Math.acos((b * b + c * c - a * a)
										/ (2 * b * c))
										* 180 / Math.PI;
								double a2 = Math.sqrt((start2.x - event.getX(1))
										* (start2.x - event.getX(1))
										+ (start2.y - event.getY(1))
										* (start2.y - event.getY(1)));
								double b2 = Math
										.sqrt((mid.x - event.getX(1))
												* (mid.x - event.getX(1))
												+ (mid.y - event.getY(1))
												* (mid.y - event.getY(1)));
								double c2 = Math
										.sqrt((mid.x - start2.x)
												* (mid.x - start2.x)
												+ (mid.y - start2.y)
												* (mid.y - start2.y));
								double arcA2 = Math
										.acos((b2 * b2 + c2 * c2 - a2 * a2)
												/ (2 * b2 * c2)) * 180
										/ Math.PI;
								// The larger sweep is applied, but only when both fingers swept
								// more than 3 degrees, which keeps a plain pinch from rotating.
								double maxArc = Math.max(arcA, arcA2);
								double minArc = Math.min(arcA, arcA2);
								if (minArc > 3) {
									float delax = event.getX(0) - start.x;
									float delay = event.getY(0) - start.y;
									if (Math.abs(delax) > 1
											&& Math.abs(delay) > 1 && !stop) {
										// The sign comes from the first finger's x and y change
										// and which side of mid.x it is on. The four listed
										// combinations count as counter-clockwise; everything else
										// counts as clockwise.
										if (delax < 0 && delay > 0
												&& event.getX(0) <= mid.x)
											isclockwise = false;
										else if (delax > 0 && delay > 0
												&& event.getX(0) <= mid.x)
											isclockwise = false;
										else if (delax < 0 && delay < 0
												&& event.getX(0) > mid.x)
											isclockwise = false;
										else if (delax > 0 && delay < 0
												&& event.getX(0) > mid.x)
											isclockwise = false;
										else
											isclockwise = true;
										if (!isclockwise) {
											maxArc = -maxArc;
										}
										totalAngle += maxArc;
										if (Math.abs(totalAngle) > 360) {
											// Java's remainder keeps the sign, so 370 becomes 10
											// and -370 becomes -10.
											totalAngle = totalAngle % 360;
										}
										matrix.postRotate((float) maxArc, mid.x,
												mid.y);
									}
								}
								float scale = newDist / oldDist;
								// While stop is set, a growing move leaves before setImageMatrix
								// and before start, mid and oldDist are updated, so the spacing
								// baseline stays put.
								if (scale < 1) {
									stop = false;
								} else if (scale > 1 && stop == true) {
									break;
								}
								matrix.postScale(scale, scale, mid.x, mid.y);
								view.setImageMatrix(matrix);
								
								// New baselines make the next move's angle and scale relative to
								// this one.
								start.set(event.getX(0), event.getY(0));
								start2.set(event.getX(1), event.getY(1));
								mid.set((start.x + start2.x) / 2,
										(start.y + start2.y) / 2);
								oldDist = newDist;
							}
						}
					}
					break;
				}
			}
		}

		// Returning true on ACTION_DOWN is what keeps the rest of the gesture coming to this
		// listener.
		return true;
	}

	/**
	 * 
	 * 获取两点之间的距离
	 */
	private float spacing(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1, so at least two pointers must be down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * True when pointer 0 or 1 has moved more than 5 px in increasing x or y since start/start2.
	 * The differences are signed, so moves toward smaller x and y do not count by themselves.
	 */
	private boolean isScale(MotionEvent event) {
		boolean firstScale;
		if ((event.getX(0) - start.x) > 5 || (event.getY(0) - start.y) > 5) {
			firstScale = true;
		} else {
			firstScale = false;
		}
		boolean secondScale;
		if ((event.getX(1) - start2.x) > 5 || (event.getY(1) - start2.y) > 5) {
			secondScale = true;
		} else {
			secondScale = false;
		}
		return firstScale || secondScale;
	}

	/**
	 * 
	 * @param imgView
	 *            图片视图
	 * @return 由图片视图各个顶点所构造出的矩形
	 */
	public ImageState getImageState(Matrix matrix, ImageView imgView) {
		// Reads the matrix as x' = v0*x + v1*y + v2 and y' = v3*x + v4*y + v5 and maps the
		// drawable origin and its (width, height) corner. A 200 x 100 drawable scaled by 2 and
		// moved by (10, 20) gives left 10, top 20, right 410, bottom 220.
		float[] values = new float[9];
		Rect mRect = imgView.getDrawable().getBounds();
		matrix.getValues(values);
		// 图片4个顶点的坐标
		ImageState rectF = new ImageState();
		// 图片左上角的x坐标
		rectF.left = values[2];
		// 图片左上角的y坐标
		rectF.top = values[5];
		// 图片右下角的x坐标
		rectF.right = values[2] + mRect.width() * values[0]
				+ mRect.height() * values[1];
		// 图片右下角的y坐标
		rectF.bottom = values[5] + mRect.width() * values[3]
				+ mRect.height() * values[4];
		return rectF;
	}

	/**
	 * Keeps dir as it is; used when the rotation snaps back to a whole turn.
	 */
	public void stay() {
		switch (dir) {
		case NORTH:
			dir = Direction.NORTH;
			break;
		case EAST:
			dir = Direction.EAST;
			break;
		case SOUTH:
			dir = Direction.SOUTH;
			break;
		case WEST:
			dir = Direction.WEST;
			break;
		}
	}

	/**
	 * One quarter turn in the positive rotation direction.
	 */
	public void next() {
		switch (dir) {
		case NORTH:
			dir = Direction.EAST;
			break;
		case EAST:
			dir = Direction.SOUTH;
			break;
		case SOUTH:
			dir = Direction.WEST;
			break;
		case WEST:
			dir = Direction.NORTH;
			break;
		}
	}

	/**
	 * One quarter turn in the negative direction, the inverse of next().
	 */
	public void previous() {
		switch (dir) {
		case NORTH:
			dir = Direction.WEST;
			break;
		case EAST:
			dir = Direction.NORTH;
			break;
		case SOUTH:
			dir = Direction.EAST;
			break;
		case WEST:
			dir = Direction.SOUTH;
			break;
		}
	}

	/**
	 * Half turn; previous2 makes the same change, since two quarter turns either way meet.
	 */
	public void next2() {
		switch (dir) {
		case NORTH:
			dir = Direction.SOUTH;
			break;
		case EAST:
			dir = Direction.WEST;
			break;
		case SOUTH:
			dir = Direction.NORTH;
			break;
		case WEST:
			dir = Direction.EAST;
			break;
		}
	}

	public void previous2() {
		switch (dir) {
		case NORTH:
			dir = Direction.SOUTH;
			break;
		case EAST:
			dir = Direction.WEST;
			break;
		case SOUTH:
			dir = Direction.NORTH;
			break;
		case WEST:
			dir = Direction.EAST;
			break;
		}
	}

	/**
	 * Three quarter turns forward give the same result as previous(); previous3 likewise matches
	 * next().
	 */
	public void next3() {
		switch (dir) {
		case NORTH:
			dir = Direction.WEST;
			break;
		case EAST:
			dir = Direction.NORTH;
			break;
		case SOUTH:
			dir = Direction.EAST;
			break;
		case WEST:
			dir = Direction.SOUTH;
			break;
		}
	}

	public void previous3() {
		switch (dir) {
		case NORTH:
			dir = Direction.EAST;
			break;
		case EAST:
			dir = Direction.SOUTH;
			break;
		case SOUTH:
			dir = Direction.WEST;
			break;
		case WEST:
			dir = Direction.NORTH;
			break;
		}
	}

	/**
	 * Called after switching images. The matrix is not cleared here, since the next ACTION_DOWN
	 * copies it from the view again. dir returns to NORTH because the new image is shown unrotated
	 * with FIT_CENTER.
	 */
	public void resetStates() {
		stop = false;
		mode = NONE;
		start = new PointF();
		start2 = new PointF();
		isclockwise = false;
		totalAngle = 0;
		dir = Direction.NORTH;
	}
}
