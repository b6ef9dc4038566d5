package com.brilalia.cuotibang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;

import com.brilalia.cuotibang.R;

/**
 * A round button: a filled circle in the color attribute, with an optional shadow and the
 * drawable attribute centered on it. listenTo(list) slides it out below while the list scrolls
 * down and back in when it scrolls up.
 */
public class FloatingActionButton extends View {

	private static final int DEFAULT_DIAMETER_DP = 56;
	private static final int SLIDE_DURATION = 200;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int color;
	private final Drawable drawable;
	private final float shadowRadius;
	private final float shadowDx;
	private final float shadowDy;
	private boolean hidden;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
		color = a.getColor(R.styleable.FloatingActionButton_color, Color.WHITE);
		drawable = a.getDrawable(R.styleable.FloatingActionButton_drawable);
		shadowRadius = readSize(a, R.styleable.FloatingActionButton_shadowRadius);
		shadowDx = readSize(a, R.styleable.FloatingActionButton_shadowDx);
		shadowDy = readSize(a, R.styleable.FloatingActionButton_shadowDy);
		int shadowColor = a.getColor(R.styleable.FloatingActionButton_shadowColor, Color.argb(100, 0, 0, 0));
		a.recycle();

		paint.setStyle(Paint.Style.FILL);
		if (shadowRadius > 0) {
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
			// Shadow layers on shapes are drawn only in software.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		setClickable(true);
	}

	/** Shadow sizes may be given as dimensions or as plain floats (taken as px). */
	private static float readSize(TypedArray a, int index) {
		TypedValue value = a.peekValue(index);
		if (value == null) {
			return 0;
		}
		if (value.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimension(index, 0);
		}
		return a.getFloat(index, 0);
	}

	/** Room the shadow needs on each side of the circle. */
	private float shadowExtent() {
		return shadowRadius + Math.max(Math.abs(shadowDx), Math.abs(shadowDy));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (DEFAULT_DIAMETER_DP * density + 2 * shadowExtent());
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - shadowExtent();
		if (radius <= 0) {
			return;
		}
		paint.setColor(isPressed() ? darker(color) : color);
		canvas.drawCircle(cx, cy, radius, paint);
		if (drawable != null) {
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) radius;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) radius;
			int left = (int) (cx - w / 2f);
			int top = (int) (cy - h / 2f);
			drawable.setBounds(left, top, left + w, top + h);
			drawable.draw(canvas);
		}
	}

	private static int darker(int c) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		hsv[2] *= 0.85f;
		return Color.HSVToColor(Color.alpha(c), hsv);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraw in the pressed / normal color.
		invalidate();
	}

	/** Follows the list's scrolling: hidden while it scrolls down, shown when it scrolls up. */
	public void listenTo(AbsListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstItem;
			private int lastTop;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View first = view.getChildAt(0);
				int top = first == null ? 0 : first.getTop();
				if (firstVisibleItem > lastFirstItem || (firstVisibleItem == lastFirstItem && top < lastTop)) {
					setHidden(true);
				} else if (firstVisibleItem < lastFirstItem || top > lastTop) {
					setHidden(false);
				}
				lastFirstItem = firstVisibleItem;
				lastTop = top;
			}
		});
	}

	private void setHidden(boolean hide) {
		if (hidden == hide) {
			return;
		}
		hidden = hide;
		float offset = 0;
		if (hide) {
			// Far enough to leave the parent's bottom edge.
			offset = ((View) getParent()).getHeight() - getTop();
		}
		animate().translationY(offset).setDuration(SLIDE_DURATION);
	}
}
