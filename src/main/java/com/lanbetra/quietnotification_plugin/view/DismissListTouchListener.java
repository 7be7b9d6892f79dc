/*
 * Turns horizontal swipes on ListView rows into slide-out dismissals. onTouch routes each gesture:
 * the down event hit-tests the visible rows and records the touched row, its inner rl_item_layout
 * view and its adapter position. Move events drag that inner view, with resistance past a third of
 * the width and only a small nudge to the right. The up event either slides the row off and queues
 * a dismissal or springs it back. Queued positions reach DismissCallbacks once a timing animation
 * ends, and removeListAnimate slides every visible row out in a staggered cascade. The down, move
 * and up handlers share the gesture fields, most of which handleUpEvent resets at its end.
 */
package com.lanbetra.quietnotification_plugin.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.util.DensityUtil;
import com.lanbetra.quietnotification_plugin.util.Logger;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DismissListTouchListener implements View.OnTouchListener {
    public static final String TAG = "DismissListTouchListener";
    private long mAnimationTime;
    private DismissCallbacks mCallbacks;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
    //手按下X坐标
    private float mDownX;
    //手按下Y坐标
    private float mDownY;
    //自身是否处于无效状态
    private boolean mPaused;
    //item是否处于滑动状态
    private boolean mSwiping;
    //view的滑动最小距离 当手移动的距离大于该值 不在响应listview 的touch事件
    private int mSlop;
    private ListView mListView;
    /**
     * Horizontal threshold set from DELTAX_MAX in the constructor; callers can read or change it
     * through getDeltaXMax and setDeltaXMax.
     */
    private float mDeltaXMax;
    //垂直方向最大滑动距离 无效
    private float mDeltaYMax;
    //按下的位置
    private int mDownPosition;
    /**
     * Whole row under the finger, as found by the hit test in handleDownEvent.
     */
    private View mDownChildView;
    /**
     * The row's inner R.id.rl_item_layout view; this, not the row itself, is what moves during a
     * drag and is animated out or back on release.
     */
    private View mDownMoveView;
    /**
     * Rows that have slid out and are waiting for performDismiss's timing animator to end;
     * PendingDismissData.compareTo orders them before they are reported.
     */
    private List<PendingDismissData> mPendingDismisses = new ArrayList();
    //手指向左滑动时 上一次的x坐标
    private float lastX = 0;
    //手指向左滑动时 实际滑动的距离
    float translateX = 0;
    //控制 是否左滑删除item
    private boolean isLeftSwipeOut = true;

    // 用来控制 是否触摸侧滑 ... 设置true ：可以侧滑， false : 不可以侧滑
    private boolean isAllowTouchRemove = true;

    /**
     * Absolute horizontal and vertical movement summed over all move events since the last down,
     * plus the previous pointer position; onTouch compares the two sums so that a mostly vertical
     * drag never moves the row.
     */
    private float xDistance, yDistance, xLast, yLast;


    /**
     * Positions listed here use the same header-adjusted numbering as mDownPosition; they still
     * claim the touch on down, but the move and up handlers return early for them, so they are
     * never dragged or dismissed.
     */
    public void setUnRemovePositions(int[] pos) {
        mUnRemovePosition = pos;
    }

    //不允许删除的位置
    private int[] mUnRemovePosition = null;

    public float getDeltaXMax() {
        return mDeltaXMax;
    }

    public void setDeltaXMax(float deltaXMax) {
        mDeltaXMax = deltaXMax;
    }

    public boolean isLeftSwipeOut() {
        return isLeftSwipeOut;
    }

    public void setLeftSwipeOut(boolean leftSwipeOut) {
        isLeftSwipeOut = leftSwipeOut;
    }

    /**
     * When false, onTouch hands every event straight to the touched view and skips all swipe
     * handling.
     */
    public void setAllowToucheRemove(boolean isTouchRemove) {
        isAllowTouchRemove = isTouchRemove;
    }

    public static final float ALPHA_RATIO = 1.2f;
    /**
     * Vertical drift limit in dp; a release whose vertical offset reaches mDeltaYMax is not
     * treated as a dismiss.
     */
    private static final int DELTAY_MAX = 70;
    /**
     * Integer arithmetic: 70 * 3 / 2 gives 105.
     */
    private static final int DELTAX_MAX = DELTAY_MAX * 3 / 2;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     * @param listView   The list view whose items should be dismissable.
     * @param callbacks  The callback to trigger when the user has indicated that she would like to
     *                   dismiss one or more list items.
     */
    public DismissListTouchListener(ListView listView, DismissCallbacks callbacks) {
        // The animation time comes from the application context's resources, while the touch slop
        // comes from the list's own context.
        Context context = listView.getContext().getApplicationContext();
        ViewConfiguration viewConfig = ViewConfiguration.get(listView.getContext());
        mSlop = viewConfig.getScaledTouchSlop();
        mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
        // Both limits store the result of DensityUtil.dip2px applied to the dp constants, and they
        // are compared against raw pixel offsets.
        mDeltaYMax = DensityUtil.dip2px(context, DELTAY_MAX);
        mDeltaXMax = DensityUtil.dip2px(context, DELTAX_MAX);
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        // Pausing stops only the down and move handling; up and cancel events still run their
        // handlers.
        mPaused = !enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean isIntercept = false;
        // The width is read lazily because the list may not be laid out yet when the listener is
        // built; a value below 2 means unknown, and the field starts at 1.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }
        //是否允许触摸侧滑
        if(!isAllowTouchRemove) {
            // With swiping turned off, the event still reaches the view's own handling so taps
            // keep working; true keeps the framework from handing it to the view a second time.
            view.onTouchEvent(motionEvent);
            return true;
        }
        // Only the down branch can return true; up, cancel and move all end at return false, so
        // the framework also passes those events to the view's own onTouchEvent.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //重置上一次滑动记录的左右上下 距离
                xDistance = yDistance = 0f;
                xLast = motionEvent.getX();
                yLast = motionEvent.getY();
                //本来的touch事件 可能侧滑事件会延迟 先responsd 一下
                view.onTouchEvent(motionEvent);
                //判断touch事件是否继续执行 还是触发侧滑
                isIntercept = handleDownEvent(view, motionEvent);
                break;
            }

            // A cancelled gesture slides the row back and ends swiping, so the next gesture starts
            // fresh.
            case MotionEvent.ACTION_CANCEL: {
                cancelSingleItemAnimate(mDownMoveView);
                mDownMoveView = null;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Chooses between sliding the row out and springing it back, then clears the
                // gesture state.
                handleUpEvent(view, motionEvent);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!mPaused) {
                    final float curX = motionEvent.getX();
                    final float curY = motionEvent.getY();
                    // Summing absolute steps rather than net offsets means back-and-forth jitter
                    // counts toward both axes.
                    xDistance += Math.abs(curX - xLast);
                    yDistance += Math.abs(curY - yLast);
                    xLast = curX;
                    yLast = curY;

                    // 避免上下拖动情况 控件停留在拖动状态
                    if (xDistance < yDistance) {
                        // For example, 30 px sideways against 45 px down skips handleMoveEvent, so
                        // the row does not follow.
                        break;
                    }
                    // Its return value is not used here.
                    handleMoveEvent(view, motionEvent);
                }
                break;
            }
        }
        return isIntercept;
    }


    /**
     * Returns true to claim the gesture when the touch lands on a visible row that the callbacks
     * accept; this value becomes onTouch's result for the down event.
     */
    private boolean handleDownEvent(View view, MotionEvent motionEvent) {
        if (mPaused) {
            return false;
        }
        // The offsets are cleared first, so a rejected touch leaves mDownX and mDownY at 0 for the
        // later handlers.
        translateX = 0;
        lastX = 0;
        mDownY = 0;
        //手按下时 x 和y 的坐标 和 item view的坐标 比较，判断是否要处理此次touch事件
        mDownX = 0;
        Rect frame = new Rect();
        int childCount = mListView.getChildCount();
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // getHitRect works in the list's coordinate space, so the raw screen point is shifted by
        // the list's on-screen origin before the hit test.
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        View child = null;
        boolean isTouchValid = false;
        for (int i = 0; i < childCount; i++) {
            child = mListView.getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                isTouchValid = true;
                break;
            }
        }
        // If nothing was hit, child still refers to the last row checked, so this flag decides,
        // not a null check.
        if (!isTouchValid) {
            return false;
        }
        // This is asked before any per-row check, so the callback can veto all swipes at once.
        if (!mCallbacks.isTouchValidNow()) {
            return false;
        }

        if (child != null) {
            mDownX = motionEvent.getRawX();
            mDownY = motionEvent.getRawY();

            // Header rows are subtracted so the position matches the callback's data indices;
            // touching a header gives a negative value, which removeSingleItemAnimate later
            // ignores.
            mDownPosition = mListView.getPositionForView(child) - mListView.getHeaderViewsCount();
            if (!mCallbacks.canDismiss(mDownPosition)) {
                return false;
            }

            //down view 为被按下的条目视图
            mDownChildView = child;

            //uodown moving view 为条目里面的相对布局
            mDownMoveView = child.findViewById(R.id.rl_item_layout);


            //不支持删除的position
            if (null != mUnRemovePosition && mUnRemovePosition.length > 0) {
                // Unremovable rows still return true and claim the gesture; the move and up
                // handlers then do nothing for them.
                for (int pos : mUnRemovePosition) {
                    if (mDownPosition == pos) {
                        return true;
                    }
                }
            }

            lastX = 0;
            return true;
        }
        return false;
    }

    /**
     * Measures the release point against the down point, both in raw screen coordinates.
     */
    private void handleUpEvent(final View view, MotionEvent motionEvent) {
        //不支持删除的position
        if (null != mUnRemovePosition && mUnRemovePosition.length > 0) {
            for (int pos : mUnRemovePosition) {
                if (mDownPosition == pos) {
                    // This returns before the reset at the end of the method, so the down fields
                    // keep their values until the next down event overwrites them.
                    return;
                }
            }
        }


        float deltaX = motionEvent.getRawX() - mDownX;
        float deltaY = motionEvent.getRawY() - mDownY;

        // With a list 1080 px wide, the release must be more than 405 px (1080 * 3 / 8) left of
        // the down point and less than mDeltaYMax off vertically.
        boolean isRemove = false;

        // A left swipe that the lock callback refuses on move is not removed on release either.
        if (isLeftSwipe(deltaX) && isInDeltaY(deltaY) && (mCallbacks == null || mCallbacks.canLock(-1))) {
            Logger.d(TAG, Math.abs(deltaY) + "," + Math.abs(deltaX));
            isRemove = true;
        }
        // The fields are copied before they are cleared below, because the animation end listeners
        // run later and must still see this row.
        final View downView = mDownMoveView;

        final int downPosition = mDownPosition;
        //判断是否允许删除
        if (isRemove) {
            removeSingleItemAnimate(downView, downPosition);
        } else {
            cancelSingleItemAnimate(downView);
        }
        //刷新数据
        translateX = 0;
        lastX = 0;
        mDownMoveView = null;
        mDownChildView = null;
        mDownX = 0;
        mDownY = 0;
        // INVALID_POSITION is -1, which also fails removeSingleItemAnimate's dismissPosition >= 0
        // guard.
        mDownPosition = AdapterView.INVALID_POSITION;
        mSwiping = false;
    }

    //是否是水平方向滑动
    private boolean isInDeltaY(float deltaY) {
        return Math.abs(deltaY) < mDeltaYMax;
    }

    //判断右滑 是否大于 3/8屏幕宽
    @SuppressWarnings("unused")
    private boolean isRightSwipe(float deltaX) {
        return deltaX > 0 &&  Math.abs(deltaX) > mViewWidth * 3 / 8;
    }
    //判断左滑 是否大于 3/8屏幕宽
    private boolean isLeftSwipe(float deltaX) {
        // mViewWidth * 3 / 8 is integer arithmetic, so the limit is rounded down before the float
        // comparison.
        return deltaX < 0 &&  Math.abs(deltaX) > mViewWidth * 3 / 8;
    }

    //判断水平方向的滑动距离是否超过屏幕的 1/3 屏宽
    private boolean isLargeThanWidth(float deltaX) {
        return deltaX > mViewWidth / 3;
    }

    /**
     * Drags the inner row view with the pointer; it returns true when the row was not moved and
     * false while swiping, and onTouch does not use the result.
     */
    private boolean handleMoveEvent(View view, MotionEvent motionEvent) {
        //不支持删除的position
        if (null != mUnRemovePosition && mUnRemovePosition.length > 0) {
            for (int pos : mUnRemovePosition) {
                if (mDownPosition == pos) {
                    return true;
                }
            }
        }

        float deltaX = motionEvent.getRawX() - mDownX;
        // Once past the slop, every further move sends the cancel and the disallow request again,
        // not just the first one.
        if (Math.abs(deltaX) > mSlop) {
            mSwiping = true;
            // Stops the list's parents from intercepting the rest of the gesture.
            mListView.requestDisallowInterceptTouchEvent(true);

            // Cancel ListView's touch (un-highlighting the item)
            MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            mListView.onTouchEvent(cancelEvent);
            // The copy made by obtain must be recycled; the original event still belongs to the
            // framework.
            cancelEvent.recycle();
        }

        if (mSwiping) {
            if (deltaX < 0) {
                //有锁control and left swipe
                if (mCallbacks != null && !mCallbacks.canLock(-1)) {
                    // A refused lock leaves the row where it was and skips the lastX update.
                    return true;
                }
                //岛模式
                if (-deltaX > mViewWidth / 3) {
                    // Past a third of the width the row follows with resistance: each pointer step
                    // is scaled by width / (-deltaX)^1.5. With width 1080, deltaX -400 and lastX
                    // -390, the step of -10 becomes -10 * 1080 / (20 * 400) = -1.35 px.
                    float tempDeltaX = (deltaX - lastX) * mViewWidth
                            / ((float) Math.sqrt(-deltaX) * -deltaX);
                    if (translateX == 0) {
                        // On the first crossing, the damped position starts at the one-third mark,
                        // for example -360 for 1080 px, so the row does not jump.
                        translateX = -mViewWidth / 3;
                    }
                    translateX += tempDeltaX;

                } else {
                    // Zero means not damped; setTranslationX then uses deltaX directly.
                    translateX = 0;
                }
            }
            // Records this offset so the next damped step can be measured from it.
            lastX = deltaX;
            if (isLeftDirection(deltaX)) {
                setTranslationX(deltaX);
            } else if (isRightDirection(deltaX)) {
                // A right drag only nudges the row by at most mViewWidth / 40 pixels (integer
                // division), for example 27 for 1080.
                deltaX = clamp(0, deltaX, mViewWidth / 40);
                setTranslationX(deltaX);
            }
            return false;
        }
        return true;
    }

    /**
     * Limits val to [min, max]; when min exceeds max, min wins.
     */
    public static float clamp(float min, float val, float max) {
        return Math.max(min, Math.min(max, val));
    }

    private boolean isRightDirection(float deltaX) {
        return deltaX > 0;
    }

    private boolean isLeftDirection(float deltaX) {
        return deltaX < 0;
    }

    /**
     * Moves only the inner view; the damped translateX takes priority whenever it is non-zero.
     */
    private void setTranslationX(float deltaX) {
        if (mDownMoveView != null) {
            //岛模式
            ViewHelper.setTranslationX(mDownMoveView, translateX != 0 ? translateX : deltaX);
        }
    }

    private void setAlpha(float deltaX) {
        if (mDownChildView != null) {
            float finalTranX = Math.abs(deltaX);
            float alpha = 1f - ALPHA_RATIO * finalTranX / mViewWidth;
            ViewHelper.setAlpha(mDownChildView, alpha);
        }
    }

    /**
     * 恢复初始状态
     * @param dismissView   The view.
     */
    public void performCancel(final View dismissView) {
        // Public counterpart of cancelSingleItemAnimate for any given view; the end listener sets
        // the final values again so the view is left at exactly zero offset and full opacity.
        if (dismissView != null) {
            ViewPropertyAnimator.animate(dismissView)
                    .translationX(0)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewHelper.setAlpha(dismissView, 1f);
                            ViewHelper.setTranslationX(dismissView, 0);
                        }
                    });
        }
    }

    /**
     * Slide the list item out and fade it, then dismiss it when the animation has completed.
     * @param dismissView       The view to be dismissed.
     * @param dismissPosition   The position of the view to be dismissed.
     */
    public void confirmDismiss(final View dismissView, final int dismissPosition) {
        if (dismissView != null) {
            // Slides the view a full width out, in the direction chosen by isLeftSwipeOut, while
            // fading it; performDismiss queues the position only when that animation ends.
            ViewPropertyAnimator.animate(dismissView)
                    .translationX(isLeftSwipeOut() ? -mViewWidth : mViewWidth)
                    .alpha(0)
                    .setDuration(mAnimationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            performDismiss(dismissView, dismissPosition);
                        }
                    });
        }
    }

    //删除单个item  被移出的方法
    public void removeSingleItemAnimate(final View dismissView, final int dismissPosition) {
        // A negative position covers INVALID_POSITION and header rows; the width must be known
        // here because it sets the slide distance.
        if (dismissView != null && dismissPosition >= 0) {
            if (mViewWidth < 2) {
                mViewWidth = mListView.getWidth();
            }
            //执行本地的 删除动画
            confirmDismiss(dismissView, dismissPosition);
        }
    }

    //执行取消动画
    private void cancelSingleItemAnimate(final View downView) {
        if (downView != null) {
            // Animates the current mDownMoveView field, which still matches downView because this
            // runs before the field is cleared; the end listener uses the captured downView
            // because the field is null by then.
            ViewPropertyAnimator.animate(mDownMoveView)
                    .translationX(0)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewHelper.setTranslationX(downView, 0);
                            ViewHelper.setAlpha(downView, 1);
                        }
                    });
        }
    }

    //移除整个列表
    public void removeListAnimate(boolean isAnimate) {
        // Without animation, the callback is told at once that removal is finished.
        if (!isAnimate) {
            if (mCallbacks != null) {
                mCallbacks.onRemoveFinish();
            }
            return;
        }

        if (mListView != null) {
            if (mViewWidth < 2) {
                mViewWidth = mListView.getWidth();
            }
            final int childCount = mListView.getChildCount();

            final ArrayList<View> childList = new ArrayList<View>();
            View child;
            for (int i = 0; i < childCount; i++) {
                int pos = i;
                if (pos < 0) {
                    pos = 0;
                }
                child = mListView.getChildAt(pos);
                childList.add(child);
                if (child != null) {
                    // Rows other than the last start (pos + 1) quarters of mAnimationTime in; the
                    // last row starts at pos quarters, the same moment as the row before it. With
                    // 3 rows and a 200 ms time, the delays are 50, 100 and 100 ms, so the last
                    // row's end listener fires after every row has finished.
                    if (i < childCount - 1) {
                        ViewPropertyAnimator.animate(child)
                                .translationX(-mViewWidth)
                                .alpha(1).setStartDelay((pos + 1) * mAnimationTime / 4L)
                                .setDuration(mAnimationTime);
                    } else {
                        ViewPropertyAnimator.animate(child)
                                .translationX(-mViewWidth)
                                .setStartDelay(pos * mAnimationTime / 4L)
                                .setDuration(mAnimationTime)
                                .alpha(1)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (mCallbacks != null) {
                                            mCallbacks.onRemoveFinish();
                                        }
                                        // Offsets are reset only after onRemoveFinish has run, so
                                        // the rows stay off screen until the callback has handled
                                        // the removal.
                                        for (View v : childList) {
                                            ViewHelper.setTranslationX(v, 0);
                                        }
                                        childList.clear();
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Queues the dismissed view and, when the animation ends, reports all pending positions
     * (sorted by descending position) to the callback and restores the views.
     * <p>
     * dismissView 条目的视图（点中侧滑删除的那条条目）
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        // The animator runs from the row height down to 1 over mAnimationTime, but its update
        // listener only logs, so it serves as a delay before the positions are reported.
        final int originalHeight = dismissView.getHeight();
        dismissView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Descending sort, for example positions 2 and 5 become [5, 2], so removing in
                // array order never shifts a position still waiting to be removed.
                Collections.sort(mPendingDismisses);
                int position;
                int[] dismissPositions = new int[mPendingDismisses.size()];
                for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                    position = mPendingDismisses.get(i).position;
                    dismissPositions[i] = position;
                }
                // Whichever timer ends first reports every queued position; when two dismissals
                // overlap, the later timer finds the list already cleared and reports an empty
                // array.
                mCallbacks.onDismiss(mListView, dismissPositions);
                for (PendingDismissData pendingDismiss : mPendingDismisses) {
                    Log.i("TAG", "TOUCH::onAnimationEnd " + mPendingDismisses.size());
                    // Row views are restored after the callback, with alpha, offset and height
                    // reset, so a view the list reuses for another item does not stay hidden.
                    if (pendingDismiss.view != null) {
                        ViewHelper.setAlpha(pendingDismiss.view, 1f);
                        ViewHelper.setTranslationX(pendingDismiss.view, 0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                }
                mPendingDismisses.clear();
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Log.i("TAG", "TOUCH::onAnimationUpdate ");
            }
        });
        // The entry is queued before start so the end listener always finds it.
        mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
        animator.start();
    }

    /**
     * Pairs a dismissed position with its view; compareTo orders entries by descending position.
     */
    class PendingDismissData implements Comparable<PendingDismissData> {
        public int position;

        public PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Sort by descending position
            return other.position - position;
        }

        public View view;
    }

    /*
       判断当前可不可以点击事件生效
    */
    public interface DismissCallbacks {
        //viewGroup 中某一条目是否可以touch 触摸
        boolean canDismiss(int position);

        //dismiss监听
        void onDismiss(ListView listView, int[] dismissedPositions);

        //是否侧滑
        boolean canLock(int position);

        //handle 的state 是否处于停用状态  无效
        boolean isTouchValidNow();

        //移除监听
        void onRemoveFinish();
    }
}
