package velnoVik.nudnik.full.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import java.util.ArrayList;

/**
 * This layout is a "3D" like carousel which shows a "fake" rotation for the
 * items. This animation is proportional to the distance between the current
 * view and the center view.
 */
public class CarouselLayout extends ViewGroup {

	/**
	 * Target animation time per item. When this time is elapsed the snapping
	 * is forced
	 */
	private int AnimDuration = 300;

	/**
	 * Does the carousel move vertically instead of horizontally
	 */
	private boolean verticalMovement = false;

	private float zoomIndex = 0f;

	/**
	 * How many pixel should be displayed between a view and the next one
	 */
	private int mSpaceBetweenViews = 30;

	/**
	 * Should rotate
	 */
	private boolean mRotationEnabled = false;

	/**
	 * The slope of the rotation. The higher is the value the bigger is the
	 * rotation
	 */
	private int mRotation;

	/**
	 * Should translate
	 */
	private boolean mTranslatateEnbabled = false;

	/**
	 * The translation in pixel. The higher is the value the bigger is the
	 * x-translation
	 */
	private int mTranslate;

	/**
	 * Amount of how much the item should be scaled.
	 */
	private static final float SCALE_RATIO = .9f;

	/**
	 * How many item should be visible at the same time
	 */
	private int mHowManyViews = 5;

	/**
	 * How much is the size of the children related to his parent (from 0 to
	 * 1)
	 */
	private float mChildSizeRatio = SCALE_RATIO;

	/**
	 * Children's measured width
	 */
	private int mChildrenWidth;

	/**
	 * Children's measured height
	 */
	private int mChildrenHeight;

	/**
	 * position of the middle point of the children's measured width. This value
	 * is the mChildrenWidth / 2
	 */
	private int mChildrenWidthMiddle;

	/*
	 * position of the middle point of the children's measured height. This
	 * value is the mChildrenHeight / 2
	 */
	private int mChildrenHeightMiddle;

	/**
	 * The adapter that provide which view to show.
	 */
	private CarouselAdapter mAdapter = null;

	/**
	 * Position of the current item. This value is valid only in the final
	 * state.
	 */
	private int mCurrentItem = 0;

	/**
	 * Position of the view showed in the center. This value is valid only in
	 * the final state.
	 */
	private int mCenterView = 0;

	/**
	 * Position in pixel of the middle of the screen
	 */
	private int mWidthCenter, mHeightCenter;

	/**
	 * The old item to recycle
	 */
	private Collector mCollector = new Collector();

	/**
	 * The matrix used for rotation and translation
	 */
	private Matrix mMatrix = new Matrix();

	/**
	 * Is this view moving at the moment
	 */
	private boolean mIsAnimating = false;

	private int mItemtoReach = 0;

	private long mStartTime, mCurTime;

	private float mGap;

	private int mMaxChildUnderCenter;

	/**
	 * This animation shows, in the middle, a linear movement and a shrinking of
	 * the view which will snaps. It's also responsible to show the view which
	 * should be shown and recycle the ones which should be hidden.
	 */
	private Runnable animationTask = new Runnable() {

		private int SpecAnimDuration;

		public void run() {

			// Total duration of this animation used to calculate the step of
			// the animation
			SpecAnimDuration = Math.abs(mItemtoReach - mCurrentItem)
					* AnimDuration;

			mCurTime = SystemClock.uptimeMillis();

			long totalSlidingTime = mCurTime - mStartTime;

			if (totalSlidingTime > SpecAnimDuration) {
				// Step of the animation is finished so
				// we fix the flag state and we add yet the
				// last view which is been shown

				if (mItemtoReach > mCurrentItem) {
					// Both fill methods compute the index to load from the old mCurrentItem, so
					// they must run before mCurrentItem is moved to the target.
					fillBottom();
				} else {
					fillTop();
				}

				mCurrentItem = mItemtoReach;
				mGap = 0;
				mIsAnimating = false;
				mCenterView = mCurrentItem;

				// Children before the center are recycled once this limit is reached, so the
				// center's child index stays capped at mMaxChildUnderCenter.
				if (mCurrentItem >= mMaxChildUnderCenter) {
					mCenterView = mMaxChildUnderCenter;
				}

				// Drops any queued run so a pending post cannot restart the finished animation.
				removeCallbacks(animationTask);

			} else {

				// Still in the sliding animation so we
				// get the percentage of how much
				// the view moved the and how much a view should rotate and
				// translate
				float percent = (float) totalSlidingTime / SpecAnimDuration;

				// The sign follows the direction: stepping from item 4 to 5 halfway through gives
				// -0.5, stepping back to 3 gives +0.5.
				mGap = (mCurrentItem - mItemtoReach) * percent;

				// Only this branch reposts, so the frame loop stops on its own once the time is
				// up.
				post(this);
			}
			// On the last frame mGap is 0, so the children snap to their resting positions.
			childrenLayout(mGap);
			invalidate();
		}

	};

	/**
	 * This Gesture receive and process the fling and single tap events
	 */
	private GestureDetector mGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				/**
				 * Accept the fling gesture and start the sliding animation.
				 */

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					boolean flingHandled;
					// Flings are refused during an animation, so each accepted fling moves exactly
					// one item.
					if (!mIsAnimating && mAdapter != null) {
						if (verticalMovement) {
							flingHandled = doVerticalMovement(e1, e2,
									velocityX, velocityY);
						} else {
							flingHandled = doHorizontalMovement(e1, e2,
									velocityX, velocityY);
						}

					} else {
						flingHandled = false;
					}
					return flingHandled;
				}

				public boolean onSingleTapUp(MotionEvent e) {
					if (mAdapter != null) {
						mAdapter.startActivity(mCurrentItem);
					}
					return true;
				}

				private boolean doHorizontalMovement(MotionEvent e1,
						MotionEvent e2, float velocityX, float velocityY) {
					boolean handled;
					int dX = (int) (e2.getX() - e1.getX());
					// The swipe must cover more than MAJOR_MOVE pixels along the axis and be
					// faster along it than across it.
					if (Math.abs(dX) > MAJOR_MOVE
							&& Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX > 0) {
							// A positive velocity, to the right or downward, moves to the previous
							// item.
							handled = doPositiveMovement();
						} else {
							handled = doNegativeMovement();
						}
					} else {
						handled = false;
					}
					return handled;
				}

				private boolean doVerticalMovement(MotionEvent e1,
						MotionEvent e2, float velocityX, float velocityY) {
					boolean handled;
					int dY = (int) (e2.getY() - e1.getY());
					if (Math.abs(dY) > MAJOR_MOVE
							&& Math.abs(velocityX) < Math.abs(velocityY)) {
						if (velocityY > 0) {
							handled = doPositiveMovement();
						} else {
							handled = doNegativeMovement();
						}
					} else {
						handled = false;
					}
					return handled;
				}

				// check if it position isn't out of bounds and indicate
				// accepted or
				// refused the movement
				private boolean doPositiveMovement() {
					boolean accepted;
					// Item 0 is the lower bound; a fling past it is refused and nothing is posted.
					if (mCurrentItem > 0) {
						mItemtoReach = mCurrentItem - 1;
						mStartTime = SystemClock.uptimeMillis();
						mIsAnimating = true;
						post(animationTask);
						accepted = true;
					} else {
						accepted = false;
					}
					return accepted;
				}

				// check if it position isn't out of bounds and indicate
				// accepted or
				// refused the movement
				private boolean doNegativeMovement() {
					boolean accepted;
					// The last adapter item is the upper bound.
					if (mCurrentItem < mAdapter.getCount() - 1) {
						mItemtoReach = mCurrentItem + 1;
						mStartTime = SystemClock.uptimeMillis();
						mIsAnimating = true;
						post(animationTask);
						accepted = true;
					} else {
						accepted = false;
					}
					return accepted;
				}
			});

	public CarouselLayout(Context context) {
		super(context);
		initSlidingAnimation();
	}

	public CarouselLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSlidingAnimation();
	}

	public CarouselLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSlidingAnimation();
	}

	public boolean gotoPosition(int position) {
		boolean ok;
		// Only positions above 0 start an animation, and its length grows with the distance from
		// the current item.
		if (position > 0) {
			mItemtoReach = position;
			mStartTime = SystemClock.uptimeMillis();
			mIsAnimating = true;
			post(animationTask);
			ok = true;
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Set how many pixel should be between the 2 views
	 * 
	 * @param spaceInPixel
	 */
	public void setSpaceBetweenViews(int spaceInPixel) {
		mSpaceBetweenViews = spaceInPixel;
	}

	/**
	 * Set the amount of rotation for each item
	 * 
	 * @param rotation
	 */
	public void setRotation(int rotation) {

		mRotationEnabled = true;
		mRotation = rotation;
	}

	public void disableRotation() {
		mRotationEnabled = false;
	}

	/**
	 * Set the amount of translation for each item i pixels
	 * 
	 * @param translate
	 */
	public void setTranslate(int translate) {

		mTranslatateEnbabled = true;
		mTranslate = translate;
	}

	public void disableTranslate() {
		mTranslatateEnbabled = false;
	}

	/**
	 * Set how many views must visible at the same time. Odd numbers are
	 * refused
	 * 
	 * @param howMany
	 */
	public boolean setHowManyViews(int howMany) {
		boolean accepted;
		// Only even counts are stored; odd values leave the previous count in place.
		if (howMany % 2 != 0) {
			accepted = false;
		} else {
			mHowManyViews = howMany;
			accepted = true;
		}
		return accepted;
	}

	/**
	 * How much the children must be the height of the parent. The value is from
	 * 0 to 1, normally you would like to have this value to 0.9f to see the
	 * child-effect
	 * 
	 * @param parentPerCent
	 */
	public boolean setChildSizeRation(float parentPerCent) {
		boolean accepted;
		// The range 0 to 1 is inclusive; anything outside is refused without changing the ratio.
		if (parentPerCent > 1 || parentPerCent < 0) {
			accepted = false;
		} else {
			mChildSizeRatio = parentPerCent;
			accepted = true;
		}
		return accepted;
	}

	/**
	 * Set the adapter used to obtain the new views to show
	 * 
	 * @param adapter
	 */
	public void setAdapter(CarouselAdapter adapter) {

		if (adapter != null) {

			mAdapter = adapter;
			// The previous adapter's views go; only the new adapter's items are shown.
			removeAllViews();

			// A new adapter always restarts at the first item.
			mCurrentItem = 0;
			mCenterView = 0;

			if (mHowManyViews % 2 == 0) {
				mMaxChildUnderCenter = mHowManyViews / 2;
			} else {
				mMaxChildUnderCenter = mHowManyViews / 2;
			}

			// After these assignments both limits equal the adapter count, so the loop below adds
			// every item, indices 0 to count - 1; an empty adapter adds no children.
			mMaxChildUnderCenter = mAdapter.getCount();

			mHowManyViews = mAdapter.getCount();

			for (int i = 0; i <= mMaxChildUnderCenter
					&& i <= mAdapter.getCount() - 1; i++) {
				View v = adapter.getView(i, null, this);
				addView(v);
			}

			childrenLayout(0);
			invalidate();

		}

	}

	public void setVerticalMovement(boolean verticalMovement) {
		this.verticalMovement = verticalMovement;
	}

	public boolean isVerticalMovement() {
		return verticalMovement;
	}

	public void setZoomIndex(float zoomIndex) {
		this.zoomIndex = zoomIndex;
	}

	public float getZoomIndex() {
		return zoomIndex;
	}

	// Provide the new View at the start of the layout
	private void fillTop() {

		View v;

		// Recycle the last view when the center view is below the limit and
		// there are more children than needed
		if (mCenterView < mMaxChildUnderCenter
				&& getChildCount() > mMaxChildUnderCenter + 1) {
			v = getChildAt(getChildCount() - 1);
			detachViewFromParent(v);
			mCollector.collect(v);
		}

		int front = 0;

		// With mCurrentItem 5 and mMaxChildUnderCenter 2 this requests item 2; a negative index
		// means nothing lies before the first child.
		int indexToRequest = mCurrentItem - (mMaxChildUnderCenter + 1);

		if (indexToRequest >= 0) {

			Log.v("CarouselLayoutTest", "Fill top with " + indexToRequest);

			v = mCollector.retrieve();

			View view = mAdapter.getView(indexToRequest, v, this);
			// attachViewToParent does not trigger a layout request, so a recycled view must be
			// measured here; a fresh view goes through addView instead.
			if (v != null) {
				attachViewToParent(view, front, generateDefaultLayoutParams());
				view.measure(mChildrenWidth, mChildrenHeight);
			} else {
				addView(view, front);
			}

		}
	}

	// Provide the new View at the end of the layout
	private void fillBottom() {

		// Recycle the first view when the center view has reached the limit
		View v;
		if (mCenterView >= mMaxChildUnderCenter) {
			v = getChildAt(0);
			detachViewFromParent(v);
			mCollector.collect(v);
		}

		// An index of -1 makes the view go after the last child.
		int end = -1;

		int indexToRequest = mCurrentItem + (mMaxChildUnderCenter + 1);

		if (indexToRequest < mAdapter.getCount()) {

			v = mCollector.retrieve();

			View view = mAdapter.getView(indexToRequest, v, this);
			if (v != null) {
				attachViewToParent(view, end, generateDefaultLayoutParams());
				view.measure(mChildrenWidth, mChildrenHeight);
			} else {
				addView(view, end);
			}

		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return new ViewGroup.LayoutParams(p);
	}

	private void initSlidingAnimation() {

		// Without this the framework never calls getChildStaticTransformation, and no scale or
		// rotation is applied.
		setStaticTransformationsEnabled(true);
		// Without this getChildDrawingOrder is never asked, and children draw by index.
		setChildrenDrawingOrderEnabled(true);

		setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Consuming every event lets the detector see the down event, which it needs
				// before it can report a fling.
				return true;
			}
		});

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w, h;

		int count = getChildCount();

		w = MeasureSpec.getSize(widthMeasureSpec);
		h = MeasureSpec.getSize(heightMeasureSpec);

		mWidthCenter = w / 2;
		mHeightCenter = h / 2;

		// With a 480 px wide parent and the default ratio of 0.9 the children are 432 px wide.
		mChildrenWidth = (int) (w * mChildSizeRatio);
		mChildrenHeight = (int) (h * mChildSizeRatio);

		mChildrenWidthMiddle = mChildrenWidth / 2;
		mChildrenHeightMiddle = mChildrenHeight / 2;

		// Measure the childviews
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			measureChild(child, mChildrenWidth, mChildrenHeight);
		}

		setMeasuredDimension(w, h);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		childrenLayout(0);
	}

	/**
	 * Set the correct position to all the item during a snapping. When gap is 0
	 * the layout become static, otherwise it is used to calculate the
	 * proportional animation with the distance
	 * 
	 * @param gap
	 *            current position where should be the layout
	 */
	private void childrenLayout(float gap) {

		int childCenterTop, childCenterLeft;
		float currentChildNumber;
		View child;
		childCenterLeft = mWidthCenter - mChildrenWidth / 2;
		childCenterTop = mHeightCenter - mChildrenHeight / 2;
		int count = getChildCount();

		// Layout all the views. The distance between each view is proportionate
		// to the
		// distance from the center view
		for (int i = 0; i < count; i++) {

			child = getChildAt(i);
			currentChildNumber = i;

			// distance from the middle
			float pointDistance = mCenterView - currentChildNumber - gap;

			if (verticalMovement) {
				doVerticalLayout(gap, childCenterLeft, childCenterTop, i,
						child, pointDistance);
			} else {
				doHorizontalLayout(gap, childCenterLeft, childCenterTop, i,
						child, pointDistance);
			}
		}
	}

	private void doHorizontalLayout(float gap, int childCenterLeft,
			int childCenterTop, int currentChildNumber, View child,
			float pointDistance) {
		int childCenterRight;
		int childCenterBottom;
		int childCenterTopUnchanged = childCenterTop;
		childCenterLeft -= mSpaceBetweenViews * pointDistance;
		childCenterRight = childCenterLeft + mChildrenWidth;
		childCenterBottom = childCenterTop + mChildrenHeight;
		float zoomMetraged = gap * zoomIndex;
		// The division by 4 is integer and happens first: a 400 px tall child with zoomIndex 0.5
		// is trimmed 50 px at top and bottom.
		int zoomMomentum = (int) ((mChildrenHeight / 4) * zoomIndex);
		// Zero whenever the carousel is at rest or zoomIndex is 0; then every side child gets the
		// full trim and the center none.
		if (zoomMetraged == 0) {
			if (mCenterView != currentChildNumber) {

				showModifiedChildView(child, childCenterTopUnchanged,
						childCenterLeft, childCenterRight, childCenterBottom,
						zoomMomentum);
			} else {
				child.layout(childCenterLeft, childCenterTopUnchanged,
						childCenterRight, childCenterBottom);
			}

		} else {
			if (mCenterView == currentChildNumber) {
				zoomoutChildView(child, childCenterTopUnchanged, childCenterLeft,
						childCenterRight, childCenterBottom, zoomMetraged,
						zoomMomentum);

			} else {
				// Only the neighbour that is the animation target grows back; other side children
				// keep the full trim.
				if (zoomMetraged > 0
						&& currentChildNumber == mCenterView - 1
						&& currentChildNumber == mItemtoReach) {
					zoominChildView(child, childCenterTopUnchanged
							+ zoomMomentum, childCenterLeft, childCenterRight,
							childCenterBottom - zoomMomentum, -zoomMetraged,
							zoomMomentum);
				} else if (zoomMetraged < 0
						&& currentChildNumber == mCenterView + 1
						&& currentChildNumber == mItemtoReach) {
					zoominChildView(child, childCenterTopUnchanged
							+ zoomMomentum, childCenterLeft, childCenterRight,
							childCenterBottom - zoomMomentum, -zoomMetraged,
							zoomMomentum);
				} else {
					showModifiedChildView(child, childCenterTopUnchanged,
							childCenterLeft, childCenterRight,
							childCenterBottom, zoomMomentum);
				}
			}
		}

	}

	private void doVerticalLayout(float gap, int childCenterLeft,
			int childCenterTop, int currentChildNumber, View child,
			float pointDistance) {
		int childCenterRight;
		int childCenterBottom;
		childCenterTop = (int) (childCenterTop - mSpaceBetweenViews
				* pointDistance);
		int childCenterLeftUnchanged = childCenterLeft;
		childCenterRight = childCenterLeft + mChildrenWidth;
		childCenterBottom = childCenterTop + mChildrenHeight;
		float zoomMetraged = gap * zoomIndex;
		int zoomMomentum = (int) ((mChildrenHeight / 4) * zoomIndex);
		if (zoomMetraged == 0) {
			if (mCenterView != currentChildNumber) {
				showModifiedChildView(child, childCenterTop,
						childCenterLeftUnchanged, childCenterRight,
						childCenterBottom, zoomMomentum);

			} else {
				child.layout(childCenterLeftUnchanged, childCenterTop,
						childCenterRight, childCenterBottom);
			}

		} else {

			if (mCenterView == currentChildNumber) {
				zoomoutChildView(child, childCenterTop,
						childCenterLeftUnchanged, childCenterRight,
						childCenterBottom, zoomMetraged, zoomMomentum);

			} else {
				if (zoomMetraged > 0
						&& currentChildNumber == mCenterView - 1) {
					zoominChildView(child, childCenterTop + zoomMomentum,
							childCenterLeftUnchanged, childCenterRight,
							childCenterBottom - zoomMomentum, -zoomMetraged,
							zoomMomentum);
				} else if (zoomMetraged < 0
						&& currentChildNumber == mCenterView + 1) {
					zoominChildView(child, childCenterTop + zoomMomentum,
							childCenterLeftUnchanged, childCenterRight,
							childCenterBottom - zoomMomentum, -zoomMetraged,
							zoomMomentum);
				} else {

					showModifiedChildView(child, childCenterTop,
							childCenterLeftUnchanged, childCenterRight,
							childCenterBottom, zoomMomentum);
				}
			}

		}

	}

	private void showModifiedChildView(View child, int childCenterTopUnchanged,
			int childCenterLeft, int childCenterRight, int childCenterBottom,
			int zoomMomentum) {
		child.layout(childCenterLeft, childCenterTopUnchanged + zoomMomentum,
				childCenterRight, childCenterBottom - zoomMomentum);
	}

	private void zoominChildView(View child, int childCenterTop,
			int childCenterLeft, int childCenterRight, int childCenterBottom,
			float zoomMetraged, int zoomMomentum) {
		// Both branches pass a trim that is zero or below, which gives back part of the trim the
		// caller already applied: momentum 50 and magnitude 0.4 leave a net 30 px.
		if (zoomMetraged < 0) {
			showModifiedChildView(child, childCenterTop, childCenterLeft,
					childCenterRight, childCenterBottom,
					(int) (zoomMomentum * zoomMetraged));
		} else {
			showModifiedChildView(child, childCenterTop, childCenterLeft,
					childCenterRight, childCenterBottom,
					(int) (-zoomMomentum * zoomMetraged));
		}
	}

	private void zoomoutChildView(View child, int childCenterTop,
			int childCenterLeft, int childCenterRight, int childCenterBottom,
			float zoomMetraged, int zoomMomentum) {
		// Both branches trim by momentum times the magnitude, so the center view shrinks as it
		// leaves the middle.
		if (zoomMetraged > 0) {

			showModifiedChildView(child, childCenterTop, childCenterLeft,
					childCenterRight, childCenterBottom,
					(int) (zoomMomentum * zoomMetraged));
			// Zoom Out
		} else {
			showModifiedChildView(child, childCenterTop, childCenterLeft,
					childCenterRight, childCenterBottom,
					(int) (-zoomMomentum * zoomMetraged));
		}
	}

	/**
	 * Set the views in the correct order: the view in the center is drawn
	 * last.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int centerPosition;
		centerPosition = mCenterView;
		// The child that is drawn as the center changes once the slide passes halfway.
		if (mGap > 0.5f) {
			centerPosition--;
		} else if (mGap < -0.5f) {
			centerPosition++;
		}
		// With 5 children and center 2 the drawing sequence is 0, 1, 4, 3, 2: the left side near
		// to far, the right side far to near, the center last.
		return i < centerPosition ? i
				: i > centerPosition ? childCount - 1 + centerPosition - i
						: childCount - 1;
	}

	/**
	 * Calculate the transformation required the current position using the
	 * translate and rotation values
	 */
	@Override
	protected boolean getChildStaticTransformation(View child,
			Transformation transformation) {

		// The position of the centered child, used to compute the distance
		// from the center
		int middlePointY = mHeightCenter - mChildrenHeightMiddle;
		int middlePointX = mWidthCenter - mChildrenWidth / 2;

		float offsetFromCenter;

		if (verticalMovement) {
			middlePointY = -child.getTop() + middlePointY;
			// The offset is measured in spacing units: a child 60 px from the middle at 30 px
			// spacing gives 2.
			offsetFromCenter = (float) middlePointY / mSpaceBetweenViews;
		} else {
			middlePointX = -child.getLeft() + middlePointX;
			offsetFromCenter = (float) middlePointX / mSpaceBetweenViews;
		}

		// The parent hands every child the same transformation, so the centered child gets it
		// cleared, as the identity, and the others build theirs on it.
		transformation.clear();
		if (offsetFromCenter != 0) {

			// Each step away shrinks by SCALE_RATIO again: 2 steps give 0.9 squared, 0.81.
			float scale = (float) Math.pow(SCALE_RATIO,
					Math.abs(offsetFromCenter));

			transformation.setTransformationType(Transformation.TYPE_MATRIX);

			Matrix temp = transformation.getMatrix();

			temp.setScale(scale, scale);

			if (mTranslatateEnbabled)
				temp.postTranslate(mTranslate * Math.abs(offsetFromCenter), 0);

			// Children on one side scale around their top center, on the other around their bottom
			// center.
			if (offsetFromCenter > 0) {
				temp.preTranslate(-mChildrenWidthMiddle, 0);
				temp.postTranslate(mChildrenWidthMiddle, 0);
			} else {
				temp.preTranslate(-mChildrenWidthMiddle, -mChildrenHeight);
				temp.postTranslate(mChildrenWidthMiddle, mChildrenHeight);
			}

			mMatrix.reset();

			if (mRotationEnabled)
				mMatrix.setRotate(mRotation * offsetFromCenter);

			// The rotation pivots on the child's own center.
			mMatrix.preTranslate(-mChildrenWidthMiddle, -mChildrenHeightMiddle);
			mMatrix.postTranslate(mChildrenWidthMiddle, mChildrenHeightMiddle);

			// The product applies mMatrix, the rotation, first and then the scale and translation.
			temp.setConcat(temp, mMatrix);

		}

		return true;
	}

	/**
	 * Support class to collect old item views to recycle.
	 */
	private class Collector {

		ArrayList<View> mOldViews = new ArrayList<View>();

		public void collect(View v) {
			mOldViews.add(v);
		}

		/**
		 * Views come back first in, first out; null tells callers to let the adapter build a new
		 * view.
		 */
		public View retrieve() {
			View v;
			if (mOldViews.size() == 0) {
				v = null;
			} else {
				v = mOldViews.remove(0);
			}
			return v;
		}
	}

	public int getAnimDuration() {
		return AnimDuration;
	}

	public void setAnimDuration(int animDuration) {
		AnimDuration = animDuration;
	}

	/**
	 * Minimum swipe distance, in pixels, for a fling to count.
	 */
	private static final int MAJOR_MOVE = 10;

}
