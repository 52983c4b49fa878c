package de.renritia.widget.scrollable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Tracks the vertical scroll position of a {@link Scrollable} list and reports it, with the
 * direction of the last gesture, to its {@link ScrollViewCallbacks}. ListView and
 * StickyListHeadersListView hand their touch, scroll and state events to it.
 */
public class ScrollDelegate {

	public enum ScrollState {
		STOP, UP, DOWN
	}

	private final Scrollable scrollable;
	private final AbsListView.OnScrollListener internalListener;
	private AbsListView.OnScrollListener scrollListener;
	private ScrollViewCallbacks callbacks;
	private ViewGroup touchInterceptionViewGroup;

	// Heights of the list children seen so far, by adapter position
	private SparseIntArray childHeights = new SparseIntArray();
	private int prevScrollY;
	private int scrollY;
	private ScrollState scrollState = ScrollState.STOP;
	private boolean firstScroll;
	private boolean dragging;
	private float prevTouchY;

	public ScrollDelegate(Scrollable scrollable) {
		this.scrollable = scrollable;
		internalListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, state);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				onScrollChanged();
			}
		};
		// The view's own field is still null here, so the view hands this listener to its super
		// class (see registerScrollListener).
		scrollable.setOnScrollListener(internalListener);
	}

	/**
	 * Keeps the app's listener, which the internal one calls on. Only the internal listener is
	 * registered with the list itself.
	 *
	 * @return true if the listener is to be set on the list
	 */
	public boolean registerScrollListener(AbsListView.OnScrollListener listener) {
		if (listener == internalListener) {
			return true;
		}
		scrollListener = listener;
		return false;
	}

	public void setCallbacks(ScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
		this.touchInterceptionViewGroup = viewGroup;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void handleInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			firstScroll = true;
			dragging = true;
			prevTouchY = event.getY();
			if (callbacks != null) {
				callbacks.onDownMotionEvent();
			}
		}
	}

	/**
	 * @return false when the event went to the touch interception view group instead of the list
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				firstScroll = false;
				dragging = false;
				if (callbacks != null) {
					callbacks.onUpOrCancelMotionEvent(scrollState);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float diffY = event.getY() - prevTouchY;
				prevTouchY = event.getY();
				// Pulled down at the top of the list: the parent takes the gesture
				if (touchInterceptionViewGroup != null && scrollY == 0 && diffY > 0) {
					MotionEvent parentEvent = MotionEvent.obtain(event);
					touchInterceptionViewGroup.dispatchTouchEvent(parentEvent);
					parentEvent.recycle();
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void onScrollChanged() {
		if (callbacks == null || scrollable.getListChildCount() == 0) {
			return;
		}
		int firstVisiblePosition = scrollable.getFirstVisiblePosition();
		for (int i = 0; i < scrollable.getListChildCount(); i++) {
			View child = scrollable.getListChildAt(i);
			if (child != null) {
				childHeights.put(firstVisiblePosition + i, child.getHeight());
			}
		}
		View firstChild = scrollable.getListChildAt(0);
		if (firstChild == null) {
			return;
		}
		// Heights of the rows above the first visible one, as far as they were seen
		int skipped = 0;
		for (int position = 0; position < firstVisiblePosition; position++) {
			skipped += childHeights.get(position, firstChild.getHeight());
		}
		scrollY = skipped - firstChild.getTop();

		callbacks.onScrollChanged(scrollY, firstScroll, dragging);
		if (firstScroll) {
			firstScroll = false;
		}

		if (scrollY > prevScrollY) {
			scrollState = ScrollState.UP;
		} else if (scrollY < prevScrollY) {
			scrollState = ScrollState.DOWN;
		} else {
			scrollState = ScrollState.STOP;
		}
		prevScrollY = scrollY;
	}

	public Parcelable saveState(Parcelable superState) {
		SavedState state = new SavedState(superState);
		state.prevScrollY = prevScrollY;
		state.scrollY = scrollY;
		state.childHeights = childHeights;
		return state;
	}

	public Parcelable restoreState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			return state;
		}
		SavedState saved = (SavedState) state;
		prevScrollY = saved.prevScrollY;
		scrollY = saved.scrollY;
		childHeights = saved.childHeights;
		return saved.superState;
	}

	static class SavedState implements Parcelable {
		Parcelable superState;
		int prevScrollY;
		int scrollY;
		SparseIntArray childHeights = new SparseIntArray();

		SavedState(Parcelable superState) {
			this.superState = superState;
		}

		SavedState(Parcel in) {
			superState = in.readParcelable(ScrollDelegate.class.getClassLoader());
			prevScrollY = in.readInt();
			scrollY = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				childHeights.put(in.readInt(), in.readInt());
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeParcelable(superState, flags);
			out.writeInt(prevScrollY);
			out.writeInt(scrollY);
			out.writeInt(childHeights.size());
			for (int i = 0; i < childHeights.size(); i++) {
				out.writeInt(childHeights.keyAt(i));
				out.writeInt(childHeights.valueAt(i));
			}
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
