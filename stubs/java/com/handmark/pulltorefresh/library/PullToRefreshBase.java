// Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical LinearLayout around a
// scrolling view; a vertical drag past its top or bottom edge starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls are allowed: down at the top (start), up at the bottom (end) or both. */
	public enum Mode {
		/**
		 * handmark's Mode also has DISABLED and MANUAL_REFRESH_ONLY; this stub offers only these
		 * three pull modes.
		 */
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Vertical drag in pixels, from the DOWN point, that makes a pull. */
	static final int PULL_THRESHOLD = 40;

	/** "正在刷新..." (placed by the subclass) and "正在加载..." (below the view); GONE when idle. */
	final TextView header, footer;
	private final T view;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> listener;
	private boolean refreshing, headerShown;
	private float startY;
	/** 1 pulling down at the top, -1 pulling up at the bottom, 0 none. */
	private int pull;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = indicator(context, "正在刷新...");
		footer = indicator(context, "正在加载...");
		view = createRefreshableView(context, attrs);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView indicator(Context context, String text) {
		TextView t = new TextView(context);
		t.setText(text);
		t.setGravity(android.view.Gravity.CENTER);
		t.setPadding(0, 20, 0, 20);
		t.setVisibility(GONE);
		return t;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** The view is scrolled to its very top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** The view is scrolled to its very bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return view;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	/** True while a pull down refreshes (header shown); false for a pull up or when idle. */
	public final boolean isHeaderShown() {
		return headerShown;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		headerShown = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	// The scrolling view asks its parents not to intercept once it scrolls; the pull must still
	// see the drag, so the request only goes on to this widget's own parents.
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(disallow);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	// Gets the rest of a gesture once intercepted, or all of it when no child took the DOWN.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	// A drag beyond PULL_THRESHOLD in an allowed direction at the matching edge is taken from the
	// child; the refresh starts when the finger is lifted (UP), not while dragging.
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - startY;
			if (pull == 0 && !refreshing) {
				if (dy > PULL_THRESHOLD && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
					pull = 1;
				} else if (dy < -PULL_THRESHOLD && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
					pull = -1;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pull != 0 && !refreshing) {
				startRefresh(pull > 0);
			}
			pull = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			pull = 0;
			break;
		}
		return pull != 0;
	}

	private void startRefresh(boolean fromTop) {
		refreshing = true;
		headerShown = fromTop;
		(fromTop ? header : footer).setVisibility(VISIBLE);
		if (listener != null) {
			listener.onRefresh(this);
		}
	}
}
