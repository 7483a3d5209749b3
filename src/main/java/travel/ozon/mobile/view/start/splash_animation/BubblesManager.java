/*
 * Holds the bubbles, their shared fill paint and the three radii they animate between, all derived
 * from a 16 dp rest radius. animateRotation turns every bubble about the view centre by one angle
 * inside a single AnimatorSet, and reports once when the whole set ends.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.UpdateListener;

class BubblesManager extends BaseManager
{
    private final Paint mPaintBubble = new Paint();
    private final int mBubblesBounceDelta;
    private final int mBubbleFirstLookRadiusDelta;
    private final int mBubbleRadius;
    private final List<Bubble> mBubbles = new ArrayList<>();


    BubblesManager(SplashAnimationView splashAnimationView)
    {
        super(splashAnimationView);
        mBubbleFirstLookRadiusDelta = CommonUtils.dpToPx(getContext(), 16);
        mBubbleRadius = CommonUtils.dpToPx(getContext(), 16);
        mBubblesBounceDelta = CommonUtils.dpToPx(getContext(), 4);

        mPaintBubble.setAntiAlias(true);
        mPaintBubble.setColor(getResources().getColor(R.color.segments_bubble_bg));
        mPaintBubble.setStyle(Paint.Style.FILL);
    }


    int getBubbleFirstLookRadius()
    {
        // 16 dp minus 16 dp, so a new bubble starts at radius zero.
        return mBubbleRadius - mBubbleFirstLookRadiusDelta;
    }


    int getBubbleBounceRadius()
    {
        // Peak radius of the appearance bounce: 16 dp plus 4 dp, which is 20 dp.
        return mBubbleRadius + mBubblesBounceDelta;
    }


    int getBubbleRadius()
    {
        return mBubbleRadius;
    }


    Paint getPaintBubble()
    {
        return mPaintBubble;
    }


    List<Bubble> getBubbles()
    {
        // Returns the live list, so changes made through it affect drawing and rotation.
        return mBubbles;
    }


    Bubble add(Bubble bubble)
    {
        mBubbles.add(bubble);
        return bubble;
    }


    Animator animateRotation(long duration, float angle, SplashAnimationView.AnimationEndListener animationEndListener)
    {
        AnimatorSet motherAnimatorSet = new AnimatorSet();
        List<Animator> bubbleAnimators = new ArrayList<>(mBubbles.size());
        for (int i = 0; i < mBubbles.size(); i++)
        {
            // Only the last bubble's listener invalidates the view, giving one redraw per frame
            // instead of one per bubble. Each rotation starts from that bubble's position at this
            // moment.
            bubbleAnimators.add(mBubbles.get(i).prepareForRotationAnimation(duration, angle, i == mBubbles.size() - 1).getAnimator());
        }
        motherAnimatorSet.playTogether(bubbleAnimators);
        motherAnimatorSet.addListener(new UpdateListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // animationEndListener must be non-null; a cancelled set does not report.
                if (!isCancelled()) animationEndListener.onAnimationEnd();
            }
        });
        motherAnimatorSet.start();
        // Returned so the caller can hold or cancel the running set.
        return motherAnimatorSet;
    }


    void stopAnimators()
    {
        for (Bubble bubble : mBubbles) bubble.stopAnimators();
    }


    void draw(Canvas canvas)
    {
        for (Bubble bubble : mBubbles) bubble.draw(canvas);
    }
}
