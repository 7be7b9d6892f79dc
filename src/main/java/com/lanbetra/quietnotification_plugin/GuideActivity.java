/*
 * Plays an introductory animation and then lets the user open the system screen for notification
 * listener access. onCreate finds the views and registers one-shot layout listeners that measure
 * the animated rows. A tip text fades in, and its end starts the icon fades, a counter updated
 * through UIHandler, and an AnimatorSet that slides and fades the rows; that set's end slides in
 * the access button. Tapping the button opens the settings screen and, 500 ms later,
 * AccessTipActivity on top of it. On return, if access is now enabled, the activity moves on to
 * AppSettingActivity and finishes.
 */
package com.lanbetra.quietnotification_plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.util.SystemUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.lang.ref.WeakReference;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent action for the system screen where the user grants notification listener access;
     * onClick starts it for a result.
     */
    public static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private static final String TAG = GuideActivity.class.getSimpleName();

    private static final long ANIM_DURING_TIME_1000 = 1000l;
    private static final long ANIM_DURING_TIME_300 = 300l;
    private static final long ANIM_DURING_TIME_500 = 500l;

    /**
     * Passed with the settings intent; onActivityResult does not compare the returned code against
     * it.
     */
    private static final int REQUEST_CODE_ACCESS_APPLY = 100;

    /**
     * UIHandler reaches this activity only through a weak reference, so delayed messages still
     * queued after the activity is gone do not keep it reachable.
     */
    private UIHandler mHandler = new UIHandler(this);

    private static final int MSG_ID_SHOW_FLOAT_WINDOW = 1;
    private static final int MSG_ID_INTENT_TO_APP = 2;
    private static final int MSG_ID_UPDATE_NUM = 3;  //更新通知数量

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the activity, the main thread. Messages are ignored once the activity has been
     * collected or is finishing, so a tip launch still pending when the user leaves does nothing.
     */
    private static class UIHandler extends Handler {
        private WeakReference<Activity> mWr = null;

        public UIHandler(Activity activity) {
            mWr = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuideActivity activity = (GuideActivity) mWr.get();
            if (activity != null && !activity.isFinishing()) {

                switch (msg.what) {
                    case MSG_ID_SHOW_FLOAT_WINDOW:
                        //启动权限跳转页
                        Intent intent = new Intent(activity, AccessTipActivity.class);
                        activity.startActivity(intent);
                        break;
                    // arg1 carries the count that showIconAnim put in the message; concatenating
                    // it with "" turns it into text.
                    case MSG_ID_UPDATE_NUM:
                        activity.mNotificationNumTv.setText("" + msg.arg1);
                        break;
                }
                // Reached only while the activity is alive; otherwise the message is dropped
                // without calling the base handler.
                super.handleMessage(msg);
            }
        }
    }

    // 多线程操作
    private final static byte[] sLock = new byte[0];
    private boolean mIsRunning = true;
    private RelativeLayout mAnimRl1;
    private RelativeLayout mAnimRl2;
    private RelativeLayout mAnimRl3;

    private TextView mAccessTv;
    private TextView mNotificaitonNameTv;
    private TextView mNotificaitonSummaryTv;
    private TextView mNotificationNumTv; //通知栏消息数量

    private ImageView mNotificationIconIv1;
    private ImageView mNotificationIconIv2;
    private ImageView mNotificationIconIv3;

    private int[] mFromLocation1 = new int[2];
    private int[] mFromLocation2 = new int[2];
    private int[] mFromLocation3 = new int[2];
    private int[] mFromLocation4 = new int[2];

    /**
     * Vertical offsets in pixels, derived from each view's measured height after layout. They stay
     * 0f until the listeners run and are read only when showNotificationAnim builds its animators,
     * which happens at the end of the tip fade.
     */
    private float mTranslateYDelta1;
    private float mTranslateYDelta2;
    private float mTranslateYDelta3;
    private float mTranslateYDelta4;
    private AnimatorSet mAnimatorSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
        LogEvent("qn_introduction", "qn_introduction", "activity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (sLock) {
            mIsRunning = false;
        }
    }

    private void initView() {
        findViewById(R.id.apply_access_tv).setOnClickListener(this);
        setTitleText(getString(R.string.app_name));
        showBackButton();
        hideRightButton();
        mNotificaitonNameTv = (TextView) findViewById(R.id.tv_notification_name);
        mNotificaitonSummaryTv = (TextView) findViewById(R.id.tv_guide_summary);
        mNotificationNumTv = (TextView) findViewById(R.id.tv_guide_num);
        mAccessTv = (TextView) findViewById(R.id.apply_access_tv);

        mNotificationIconIv1 = (ImageView) findViewById(R.id.iv_guide_icon_1);
        mNotificationIconIv2 = (ImageView) findViewById(R.id.iv_guide_icon_2);
        mNotificationIconIv3 = (ImageView) findViewById(R.id.iv_guide_icon_3);

        mAnimRl1 = (RelativeLayout) findViewById(R.id.rl_anim_item_3);
        mAnimRl2 = (RelativeLayout) findViewById(R.id.rl_anim_item_4);
        mAnimRl3 = (RelativeLayout) findViewById(R.id.rl_anim_item_5);

        // Each call only registers a listener; the first layout pass comes after onCreate returns.
        // playAnim below merely schedules animations, so the deltas are not needed yet.
        initViewsLocation(mNotificaitonNameTv);
        initViewsLocation(mAnimRl1);
        initViewsLocation(mAnimRl2);
        initViewsLocation(mAnimRl3);

        initViewsLocation(mAccessTv);
        playAnim();
    }

    /**
     * Coordinates are relative to the window: x at index 0, y at index 1.
     */
    public static int[] getViewLocation(View target) {
        int[] tmp = new int[2];
        target.getLocationInWindow(tmp);
        return tmp;
    }

    /**
     * The listener fires after the view is laid out, branches on which view it belongs to, stores
     * that view's position and translation delta, and then removes itself.
     */
    private void initViewsLocation(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] tmp = getViewLocation(view);
                view.getWidth();

                if (view == mNotificaitonNameTv) {
                    mFromLocation1 = tmp;
                    // Integer division comes first: a height of 100 gives 100 / 3 = 33, times 2 =
                    // 66 px downward.
                    mTranslateYDelta1 = view.getHeight() / 3 * 2;
                } else if (view == mAnimRl1) {
                    mFromLocation2 = tmp;
                    // A negative value moves the view up: a height of 100 gives -300 / 4 = -75 px.
                    mTranslateYDelta2 = -view.getHeight() * 3 / 4;
                } else if (view == mAnimRl2) {
                    mFromLocation3 = tmp;
                    // One row slot upward, the row's own height plus the top margin dimension: a
                    // height of 100 with a margin of 10 gives -110 px.
                    mTranslateYDelta3 = -view.getHeight() - getResources().getDimension(R.dimen.anim_item_margin_top);
                } else if (view == mAnimRl3) {
                    mFromLocation4 = tmp;
                    mTranslateYDelta4 = -view.getHeight() - getResources().getDimension(R.dimen.anim_item_margin_top);
                }

                // removeOnGlobalLayoutListener exists only from API 16, which the ">
                // ICE_CREAM_SANDWICH_MR1" test selects; older systems use the deprecated name.
                // Removing the listener makes the measurement run once, so a later relayout does
                // not change the deltas.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void playAnim() {
        showTextAppearAnim();
    }

    /**
     * 显示提示文字，结束后开始图标和通知动画
     */
    private void showTextAppearAnim() {
        final TextView tipTv = (TextView) findViewById(R.id.tv_guide_tip);
        // After a 500 ms delay, fades the tip from transparent to opaque over 1000 ms, so its end,
        // and everything chained from it, comes about 1500 ms after the animation starts.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setStartOffset(ANIM_DURING_TIME_500);
        alphaAnimation.setDuration(ANIM_DURING_TIME_1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tipTv.setVisibility(View.VISIBLE);
                // The three counter messages with no delay arrive in order, leaving the counter at
                // "1". Icons 2 and 3 then set it to "2" at 900 ms and "3" at 1500 ms, the same
                // offsets at which the AnimatorSet moves rows two and three.
                showIconAnim(mNotificationNumTv, ANIM_DURING_TIME_300, 0, 0);
                showIconAnim(mNotificaitonSummaryTv, ANIM_DURING_TIME_300, 0, 0);
                showIconAnim(mNotificationIconIv1, ANIM_DURING_TIME_300, 0, 1);
                showIconAnim(mNotificationIconIv2, ANIM_DURING_TIME_300, 900L, 2);
                showIconAnim(mNotificationIconIv3, ANIM_DURING_TIME_300, 1500L, 3);
                showNotificationAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tipTv.startAnimation(alphaAnimation);
    }

    /**
     * Slides the access button in with the anim_bottom_in resource, its duration overridden to
     * 1000 ms. Called from the AnimatorSet end listener, so the button arrives last and is made
     * VISIBLE only when the slide ends.
     */
    private void showBottomBtnIn() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bottom_in);
        animation.setDuration(ANIM_DURING_TIME_1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAccessTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mAccessTv.startAnimation(animation);
    }

    /**
     * 显示通知图标动画
     */
    private void showIconAnim(final View view, long duringTime, long delayTime, final int count) {
        // Fades the view in over duringTime after delayTime. It also posts MSG_ID_UPDATE_NUM with
        // the same delay, so the counter switches to count just as this fade begins, whichever
        // view is being faded.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(duringTime);
        alphaAnimation.setStartOffset(delayTime);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_ID_UPDATE_NUM;
        msg.arg1 = count;
        mHandler.sendMessageDelayed(msg, delayTime);
    }

    /**
     * animator1 plays at once, and animators 2 to 4 start when it ends. Animators 5 to 7 use
     * after(long), which starts them that many milliseconds after the set starts, not after
     * another animator. Animators without setDuration keep the library's default length.
     */
    private void showNotificationAnim() {
        mAnimatorSet = new AnimatorSet();
        ObjectAnimator animator1 = createMoveAnim(mNotificaitonNameTv, 0f, mTranslateYDelta1);
        ObjectAnimator animator2 = createMoveAnim(mAnimRl1, 0f, mTranslateYDelta2);
        ObjectAnimator animator3 = createTranslateAnim(mAnimRl2, 0f, ANIM_DURING_TIME_300, mTranslateYDelta3);
        ObjectAnimator animator4 = createTranslateAnim(mAnimRl3, 0f, ANIM_DURING_TIME_300, mTranslateYDelta4);

        // Worked example with mTranslateYDelta2 = -75 and mTranslateYDelta4 = -110: mAnimRl2 moves
        // from -110 to -185 while fading out; animator6 carries mAnimRl3 from -110 to -220;
        // animator7 then moves it from -220 to -295 while fading.
        ObjectAnimator animator5 = createMoveAnim(mAnimRl2, mTranslateYDelta4, mTranslateYDelta2 + mTranslateYDelta4);
        ObjectAnimator animator6 = createTranslateAnim(mAnimRl3, mTranslateYDelta4, ANIM_DURING_TIME_300, 2 * mTranslateYDelta4);
        ObjectAnimator animator7 = createMoveAnim(mAnimRl3, 2 * mTranslateYDelta4, mTranslateYDelta2 + 2 * mTranslateYDelta4);
        mAnimatorSet.play(animator1);
        mAnimatorSet.play(animator2).after(animator1);
        mAnimatorSet.play(animator3).after(animator1);
        mAnimatorSet.play(animator4).after(animator1);
        mAnimatorSet.play(animator5).after(900);
        mAnimatorSet.play(animator6).after(900);
        mAnimatorSet.play(animator7).after(1500);

        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showBottomBtnIn();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimatorSet.start();
    }

    /**
     * Moves the view to translateDelta while fading alpha from 1 to 0, both at constant speed; y
     * and translateDelta are absolute translationY values, not offsets from where the view
     * currently sits.
     */
    private ObjectAnimator createMoveAnim(View view, float y, float translateDelta) {
        PropertyValuesHolder holderAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY", y, translateDelta);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holderY, holderAlpha);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Translation only, with an explicit duration and the default interpolator. The values are
     * absolute translationY positions, so y must match where the previous animation left the view,
     * or the view jumps.
     */
    public static ObjectAnimator createTranslateAnim(View view, float y, long duration, float translateDelta) {
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY", y, translateDelta);
        return ObjectAnimator.ofPropertyValuesHolder(view, holderY).setDuration(duration);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_access_tv:   //立即认证
                // Opened for a result so that onActivityResult runs when the user returns. The
                // delayed message then shows AccessTipActivity over the settings screen, unless
                // this activity is finishing by then.
                startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_CODE_ACCESS_APPLY);
                mHandler.sendEmptyMessageDelayed(MSG_ID_SHOW_FLOAT_WINDOW, ANIM_DURING_TIME_500);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are not checked; the outcome depends only on whether
        // notification listener access is now enabled. If it is not, the guide stays open for
        // another try.
        if (SystemUtil.isNotificationPermissionEnabled(getApplicationContext())) {
            mIsRunning = false;
            //跳转特权页
            Intent intent = new Intent(this, AppSettingActivity.class);
            startActivity(intent);
            // Finishing after the launch means back does not return to the guide.
            finish();
        }
    }
}
