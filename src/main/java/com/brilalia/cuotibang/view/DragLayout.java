package com.brilalia.cuotibang.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Side menu layout. Child 0 is the left menu, sized to the left 60% of the width; child 1 is
 * the main part drawn over it. Dragging the main part to the right, or open(), slides it aside
 * by 60% of the width and shows the menu; dragging it back, tapping it while open, or close()
 * covers the menu again.
 */
public class DragLayout extends FrameLayout {

	/** Share of the width the main part moves aside when open. */
	private static final float RANGE_RATIO = 0.6f;
	private static final int SETTLE_DURATION = 250;
	private static final int FRAME_DELAY = 16;

	public interface DragListener {
		/** The menu has finished opening. */
		void onOpen();

		/** The menu has finished closing. */
		void onClose();

		/** The main part moved; percent is 0 when closed and 1 when fully open. */
		void onDrag(float percent);
	}

	private DragListener dragListener;
	private final Scroller scroller;
	private final Handler handler = new Handler();
	private final int touchSlop;

	/** Distance the main part moves when open, in px (0 before the first layout). */
	private int range;
	/** Current offset of the main part. */
	private int mainLeft;
	/** Settled state: true once fully open, false once fully closed. */
	private boolean open;
	private boolean settleToOpen;

	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	private final Runnable settleStep = new Runnable() {

		@Override
		public void run() {
			scroller.computeScrollOffset();
			moveMainTo(scroller.getCurrX());
			if (scroller.isFinished()) {
				settled(settleToOpen);
			} else {
				handler.postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void open() {
		settle(true);
	}

	public void close() {
		settle(false);
	}

	private View menuView() {
		return getChildAt(0);
	}

	private View mainView() {
		return getChildAt(1);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The closed menu must not take touches that fall through the main part.
		menuView().setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The menu fills the strip the open main part uncovers.
		int menuWidth = (int) ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) * RANGE_RATIO);
		int menuHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		menuView().measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		range = (int) (w * RANGE_RATIO);
		mainLeft = open ? range : 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View main = mainView();
		main.layout(main.getLeft() + mainLeft, main.getTop(), main.getRight() + mainLeft, main.getBottom());
	}

	/** Moves the main part to the given offset (clamped to 0..range) and reports it. */
	private void moveMainTo(int left) {
		left = Math.max(0, Math.min(range, left));
		if (left == mainLeft) {
			return;
		}
		mainView().offsetLeftAndRight(left - mainLeft);
		mainLeft = left;
		menuView().setVisibility(mainLeft > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
		if (dragListener != null) {
			dragListener.onDrag(mainLeft / (float) range);
		}
	}

	/** Animates the main part to the open or closed position. */
	private void settle(boolean toOpen) {
		handler.removeCallbacks(settleStep);
		scroller.forceFinished(true);
		settleToOpen = toOpen;
		int target = toOpen ? range : 0;
		if (range == 0) {
			// Not laid out yet: take the state now, onSizeChanged places the main part.
			if (dragListener != null) {
				dragListener.onDrag(toOpen ? 1 : 0);
			}
			settled(toOpen);
			return;
		}
		if (mainLeft == target) {
			settled(toOpen);
			return;
		}
		scroller.startScroll(mainLeft, 0, target - mainLeft, 0, SETTLE_DURATION);
		handler.postDelayed(settleStep, FRAME_DELAY);
	}

	private void settled(boolean nowOpen) {
		menuView().setVisibility(nowOpen || mainLeft > 0 ? View.VISIBLE : View.INVISIBLE);
		if (open == nowOpen) {
			return;
		}
		open = nowOpen;
		if (dragListener != null) {
			if (nowOpen) {
				dragListener.onOpen();
			} else {
				dragListener.onClose();
			}
		}
	}

	private boolean isSettling() {
		return !scroller.isFinished();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			lastX = x;
			dragging = false;
			if (isSettling()) {
				// Catch the moving main part.
				handler.removeCallbacks(settleStep);
				scroller.forceFinished(true);
				dragging = true;
				return true;
			}
			// While open the main part only slides back or closes on a tap.
			return mainLeft > 0 && x >= mainLeft;
		case MotionEvent.ACTION_MOVE:
			if (startsDrag(x, y)) {
				dragging = true;
				lastX = x;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/** True for a sideways move that can move the main part and that no child scrolls itself. */
	private boolean startsDrag(float x, float y) {
		float dx = x - downX;
		float dy = y - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		if (dx < 0) {
			return mainLeft > 0;
		}
		if (mainLeft >= range) {
			return false;
		}
		View main = mainView();
		return !canScrollBack(main, (int) downX - main.getLeft(), (int) downY - main.getTop());
	}

	/**
	 * Whether a view under the point (in v's coordinates) would itself scroll to earlier content
	 * on a rightward drag, e.g. the ViewPager past its first page.
	 */
	private static boolean canScrollBack(View v, int x, int y) {
		if (v instanceof ViewPager) {
			if (((ViewPager) v).getCurrentItem() > 0) {
				return true;
			}
		} else if (v.canScrollHorizontally(-1)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				int cx = x + v.getScrollX() - child.getLeft();
				int cy = y + v.getScrollY() - child.getTop();
				if (child.getVisibility() == View.VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0
						&& cy < child.getHeight() && canScrollBack(child, cx, cy)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch, or when intercepted above.
			if (!dragging) {
				downX = x;
				downY = y;
				lastX = x;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && startsDrag(x, y)) {
				dragging = true;
				lastX = x;
			}
			if (dragging) {
				int dx = (int) (x - lastX);
				moveMainTo(mainLeft + dx);
				lastX += dx;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				settle(mainLeft > range / 2);
			} else if (mainLeft > 0 && downX >= mainLeft) {
				close();
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(mainLeft > range / 2);
			}
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}
}
