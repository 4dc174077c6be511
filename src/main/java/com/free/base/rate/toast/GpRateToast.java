package com.free.base.rate.toast;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.free.base.R;

public class GpRateToast extends Toast {

  private final Context context;
  private ValueAnimator animator;
  private final View toastView;
  private final ViewGroup translationLayout;
  Interpolator interpolator;

  public GpRateToast(Context context) {
    super(context);

    this.context = context;

    toastView = LayoutInflater.from(context).inflate(R.layout.rate_gp_tip_toast_layout, null);
    translationLayout = toastView.findViewById(R.id.rate_translation_layout);

    interpolator = new AccelerateDecelerateInterpolator();

    setGravity(Gravity.FILL, 0, 0);
    setDuration(Toast.LENGTH_LONG);
  }

  /**
   * The Handler binds to the calling thread's Looper, so this must be called on a Looper thread
   * such as the main thread; a null context posts nothing.
   */
  private static void showAfterDelay(final Context context) {
    if (context == null) {
      return;
    }
    Handler handler = new Handler();
    final long delayMillis = 1200L;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        new GpRateToast(context).show();
      }
    }, delayMillis);
  }

  public static void openRatePage(Context context, String packageName) {
    boolean googlePlayFound = openInPlayStore(context, packageName);
    if (googlePlayFound) {
      showAfterDelay(context);
      return;
    }
    // Reached only when the explicit Play Store activity could not be started, so no toast is
    // shown on this path.
    openMarket(context, packageName);
  }

  /**
   * Catches every Exception from startActivity, not only ActivityNotFoundException, and reports it
   * as false.
   */
  public static boolean startIntentSafely(Context context, Intent intent) {
    try {
      context.startActivity(intent);
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  public static void openMarket(Context context, String packageName) {
    try {
      Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
      urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!startIntentSafely(context, urlIntent)) {
        // no market app handled the intent, fall back to the web page
        throw new ActivityNotFoundException();
      }
    } catch (ActivityNotFoundException anfe) {
      Intent urlIntent =
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse(
                  "https://play.google.com/store/apps/details?id=" + packageName
              )
          );
      urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startIntentSafely(context, urlIntent);
    }
  }

  public static boolean openInPlayStore(Context context, String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Pinning the component means only the Play Store app can answer; if it is absent or disabled
    // the start fails and false is returned.
    intent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
    intent.setData(Uri.parse("market://details?id=" + packageName));
    return startIntentSafely(context, intent);
  }

  public void applyView() {
    super.setView(toastView);
  }

  public void startAnimation() {

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    int height = wm.getDefaultDisplay().getHeight();
    // For a 1920 px tall display this is 960 + 480 - 480 = 960, the distance the layout rises by
    // the end of each run.
    final int transHeight = height / 2 + height / 4 - height / 4;
    // Cancelling a running animator first stops two update listeners from writing to the same
    // layout.
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    animator = ValueAnimator.ofFloat(0f, 1.0f);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        // first quarter: fade in and shrink; last quarter: fade out; after the first quarter: move up
        float alpha = 1f;
        float scale = 1f;
        // Example: at fraction 0.1, scale is 1.5 - 0.2 = 1.3 and alpha 0.4; at 0.25 both reach 1.
        if (fraction <= 0.25) {
          scale = 1.5f - fraction * 2;
          alpha = fraction * 4.0f;
        }
        if (fraction >= 0.75) {
          alpha = (1 - fraction) * 4.0f;
        }

        float translationY;
        if (fraction < 0.25f) {
          translationY = interpolator.getInterpolation(0f);
        } else {
          float q = (fraction - (0.25f));
          // Remaps 0.25..1 onto 0..1: at fraction 0.625, q is 0.375 and the input 0.5, whose eased
          // value 0.5 lifts the layout 480 px in the 1920 px example.
          float translationFraction = q / (1f - 0.25f);
          translationY = interpolator.getInterpolation(translationFraction);
        }
        int translationOffset = (int) (translationY * transHeight);
        translationLayout.setAlpha(alpha);
        translationLayout.setScaleX(scale);
        translationLayout.setScaleY(scale);
        translationLayout.setTranslationY(-translationOffset);
      }
    });
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        animator.cancel();
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    // One repeat with RESTART plays the 1500 ms sequence twice, about 3 seconds in all.
    animator.setDuration(1500);
    animator.setRepeatCount(1);
    animator.setRepeatMode(ValueAnimator.RESTART);
    // Linear timing keeps the fraction proportional to elapsed time, so the quarter thresholds
    // fall at fixed times; easing applies only to the translation.
    animator.setInterpolator(new LinearInterpolator());

    animator.start();
  }

  @Override
  public void cancel() {
    if (animator != null) {
      animator.cancel();
    }
    animator = null;
    super.cancel();
  }

  @Override
  public void show() {
    // Toast.show needs a view, so it is set first.
    applyView();
    super.show();
    startAnimation();
  }
}
