/*
 * A list row whose inner container can be swiped left to reveal a delete button. onTouchEvent
 * drags the container by changing its margins; on release, resetViewState animates it either back
 * to 0 or to the open offset and then fixes the final margins in a delayed runnable. The flags
 * isFlinged, underAnimation and deleteModeIsActive are shared between the touch code, the
 * animation listener and that runnable. Pressing and releasing on the delete button collapses the
 * row and then calls the listener registered with addOnDeleteButtonTouchListener.
 */
package ru.zendavex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.chance.dating.R;

import ru.zendavex.adapter.ChatUsersListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.MessagesFragment;

public class FlingListItemView extends RelativeLayout {

	/**
	 * Both thresholds are static pixel sizes read once, when the class loads, so the application
	 * instance must already exist by then.
	 */
	private static float FLING_TRESHOLD = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.fling_treshold);
	private static float DELETE_BUTTON_TRESHOLD = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_row_height);
	private static final int ANIM_DURATION = 300;
	/**
	 * NaN means no gesture has started, so ACTION_MOVE does nothing until an ACTION_DOWN inside
	 * the row sets these values.
	 */
	private float historicX = Float.NaN, historicY = Float.NaN;
	private Context mContext;
	public boolean isFlinged = false;
	public boolean underAnimation = false;
	private float currentDelta;
	public boolean deleteModeIsActive = false;
	public int position = -1;
	private OnDeleteButtonTouch onDeleteButtonTouchListener;

	public FlingListItemView(Context context, AttributeSet attrs,
							 int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}
	private boolean deleteButtonTouchedDown = false;

	public FlingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public FlingListItemView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// While an animation runs, touches are not processed. An already swiped row keeps
		// consuming them.
		if(underAnimation){
			return isFlinged;
		}

		View container = findViewById(R.id.flinge_container);

		boolean res = false;

		int left = getOnScreenLeft(this), top = getOnScreenTop(this);
		int right = left + getWidth(), bottom = top + getHeight();

		// Touches count only when delete mode is off and x lies inside the row; once the row is
		// swiped, y may leave the row vertically.
		if(!deleteModeIsActive
				&& (event.getRawX() > left && event.getRawX() < right )
				&& (isFlinged || (event.getRawY() > top && event.getRawY() < bottom))){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					historicX = event.getRawX();
					historicY = event.getRawY();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if(!Float.isNaN(historicX)){
						// Example: FLING_TRESHOLD 20, down at 300, move to 270. The gap of 30
						// exceeds 20, so the drag starts and historicX is rebased to 271, making
						// the first offset 1 instead of a jump of 30.
						if(event.getRawX() < historicX
								&& (isFlinged
								|| (historicX - event.getRawX() > FLING_TRESHOLD))){
							res = true;
							if(!isFlinged) {
								historicX = event.getRawX() + 1;
							}
							currentDelta = historicX - event.getRawX();
							// Both margins move by the same amount so the container shifts left
							// without changing width.
							params.rightMargin = (int) currentDelta;
							params.leftMargin = (int) currentDelta * -1;
							container.setLayoutParams(params);
						}else{
							res = isFlinged;
						}
					}else{
						res = isFlinged;
					}
					break;
				}
				// UP, CANCEL and every other action end the drag. Delete mode opens when the
				// finger ended more than half the button width left of the start; with a width of
				// 72, a 40 px drag opens it. A NaN start makes the comparison false.
				default: {
					if(historicX - event.getRawX() > DELETE_BUTTON_TRESHOLD/2){
						deleteModeIsActive = true;
					}
					resetViewState(container,false, false, false);
				}
			}
		}

		isFlinged = res || deleteModeIsActive;

		// The delete action needs DOWN and then UP inside the button; moving outside it clears the
		// pending press.
		if(deleteModeIsActive){
			View deleteButton = findViewById(R.id.delete_user_button);
			left = getOnScreenLeft(deleteButton);
			top = getOnScreenTop(deleteButton);
			right = left + deleteButton.getWidth();
			bottom = top + deleteButton.getHeight();
			if ((event.getRawX() > left && event.getRawX() < right )
					&& (event.getRawY() > top && event.getRawY() < bottom)){
				if(event.getAction() == MotionEvent.ACTION_DOWN && !deleteButtonTouchedDown){
					deleteButtonTouchedDown = true;
				}else if(deleteButtonTouchedDown && event.getAction() == MotionEvent.ACTION_UP){
					resetViewState(container,true, false, true);
				}
			}else{
				deleteButtonTouchedDown = false;
			}
		}

		return res;
	}

	public void resetViewState(final View v, final boolean disableDeleteMode,
							   final boolean immediate, final boolean deleteItemAfterAnim) {

		// A non-immediate call made while an animation runs is dropped. An immediate call always
		// proceeds.
		if(!immediate && underAnimation){
			return;
		}

		historicX = Float.NaN;
		historicY = Float.NaN;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		// The old offset is read before the margins are zeroed, so the translation starts where
		// the drag left the container.
		float fromValue = (float) params.leftMargin;
		params.leftMargin = 0;
		params.rightMargin = 0;
		v.setLayoutParams(params);

		long adelay = ANIM_DURATION;
		if(immediate){
			isFlinged = false;
			deleteModeIsActive = false;
			underAnimation = false;
		}else {

			float dx2 = 0;
			// Closing delete mode animates from the fully open offset back to 0. Otherwise the
			// target is the open offset when delete mode is on, or 0.
			if (disableDeleteMode) {
				fromValue = -DELETE_BUTTON_TRESHOLD;
			} else if (deleteModeIsActive) {
				dx2 = -DELETE_BUTTON_TRESHOLD;
			} else {
				dx2 = 0;
			}
			Animation anim = new TranslateAnimation(fromValue, dx2, 0, 0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					underAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					underAnimation = false;
				}
			});
			v.clearAnimation();
			anim.setDuration(adelay);
			// Fill-after keeps the translated position on screen until the delayed runnable
			// replaces it with real margins.
			anim.setFillAfter(true);

			v.startAnimation(anim);

			if(deleteItemAfterAnim) {
				// The row height shrinks linearly over the same duration: with initialHeight 100,
				// it is 75 at time 0.25 and exactly 0 at time 1.
				final int initialHeight = getHeight();
				// collapse the row height to zero
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						ViewGroup.LayoutParams params = FlingListItemView.this.getLayoutParams();
						if (interpolatedTime == 1) {
							params.height = 0;
						} else {
							params.height = initialHeight - (int) (initialHeight * interpolatedTime);
						}
						FlingListItemView.this.requestLayout();
					}
					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};
				a.setDuration(adelay);
				a.setFillAfter(true);
				startAnimation(a);
			}
		}

		// The runnable runs after the animation length, or at once if immediate. It clears
		// underAnimation even if the listener never fired.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				underAnimation = false;
				MessagesFragment.MessagesAdapter adapter = null;
				ChatUsersListAdapter messagesAdapter = null;
				// The adapter of a ListView parent is cast to MessagesFragment.MessagesAdapter.
				// Its wrapped adapter records which position shows delete mode, with -1 for none.
				if(getParent() != null && getParent() instanceof ListView){
					adapter = ((MessagesFragment.MessagesAdapter) ((ListView)getParent()).getAdapter());
					messagesAdapter = adapter.getWrappedAdapter();
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = 0;
				if(disableDeleteMode){
					if(messagesAdapter != null){
						messagesAdapter.activeDeleteModePosition = -1;
					}
					deleteModeIsActive = false;
					isFlinged = false;
				}else{
					if (deleteModeIsActive) {
						if(messagesAdapter != null) {
							messagesAdapter.activeDeleteModePosition = position;
						}
						// An open row keeps margins offset by the full button width so the button
						// stays revealed.
						params.leftMargin = (int) (-DELETE_BUTTON_TRESHOLD);
						params.rightMargin = (int) (DELETE_BUTTON_TRESHOLD);
					} else {
						isFlinged = false;
					}
				}
				v.clearAnimation();
				v.setLayoutParams(params);
				invalidate();
				requestLayout();
				// The listener fires once and is then cleared, so it has to be registered again
				// before the next delete.
				if(deleteItemAfterAnim && onDeleteButtonTouchListener != null){
					onDeleteButtonTouchListener.onDeleteButtonTouch(position);
					deleteButtonTouchedDown = false;
					onDeleteButtonTouchListener = null;
				}
			}
		}, immediate ? 0 : adelay);

	}

	private void initView() {

	}

	public interface OnDeleteButtonTouch{
		public void onDeleteButtonTouch(int position);
	}

	/**
	 * The position given here is passed to the callback and stored in the adapter as the row in
	 * delete mode.
	 */
	public void addOnDeleteButtonTouchListener(int position, OnDeleteButtonTouch onDeleteButtonTouch){
		this.position = position;
		onDeleteButtonTouchListener = onDeleteButtonTouch;
	}

	/**
	 * Sums getLeft up the parent chain until a view's parent is the root view; a null view gives
	 * 0.
	 */
	private int getOnScreenLeft(View view){
		int res = 0;
		if(view == null){
			return res;
		}
		if(view.getParent() == view.getRootView()){
			res = view.getLeft();
		}else{
			res += view.getLeft() + getOnScreenLeft((View)view.getParent());
		}
		return res;
	}

	private int getOnScreenTop(View view){
		int res = 0;
		if(view == null){
			return res;
		}
		if(view.getParent() == view.getRootView()){
			res = view.getTop();
		}else{
			res += view.getTop() + getOnScreenTop((View)view.getParent());
		}
		return res;
	}

}
