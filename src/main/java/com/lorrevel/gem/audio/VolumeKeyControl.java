/*
 * Sends hardware volume keys for every activity of the app to the music stream, and handles them
 * before an input method can consume them. install registers lifecycle callbacks once. On create,
 * start and resume, each activity's volume control stream is set to music. If its content frame
 * has children but is not yet attached to a window, those children are moved into a FrameLayout
 * subclass whose pre-IME key dispatch adjusts the volume itself. The static installed flag, read
 * and written under the class lock, stops a second install from registering the callbacks again.
 */
package com.lorrevel.gem.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public final class VolumeKeyControl {
  private static final String TAG = "VolumeKeyControl";

  private static boolean installed;

  private VolumeKeyControl() {}

  /**
   * The method is synchronized so that concurrent callers see the installed flag consistently. A
   * null application returns before the flag is set, so a later call with a real application can
   * still install.
   */
  public static synchronized void install(Application application) {
    if (installed || application == null) {
      return;
    }
    installed = true;
    application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    Log.i(TAG, "installed");
  }

  /**
   * This runs on three lifecycle callbacks, so both steps must tolerate repeated calls. The stream
   * is only written when it differs, and the wrapper step returns early once a container exists.
   */
  private static void applyToActivity(Activity activity, String reason) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    ensureStreamMusic(activity);
    attachPreImeContainer(activity, reason);
  }

  private static void ensureStreamMusic(Activity activity) {
    if (activity.getVolumeControlStream() != AudioManager.STREAM_MUSIC) {
      activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
  }

  private static void attachPreImeContainer(Activity activity, String reason) {
    Window window = activity.getWindow();
    if (window == null) {
      return;
    }

    // The content frame holds the views set through setContentView. If it is missing or still
    // empty, nothing is wrapped now, and a later lifecycle callback for the same activity tries
    // again.
    View content = window.findViewById(android.R.id.content);
    if (!(content instanceof ViewGroup)) {
      return;
    }
    ViewGroup parent = (ViewGroup) content;
    int childCount = parent.getChildCount();
    if (childCount == 0) {
      return;
    }
    // A container added on an earlier callback is already present, so a second wrapper is never
    // added.
    for (int i = 0; i < childCount; i++) {
      if (parent.getChildAt(i) instanceof PreImeVolumeContainer) {
        return;
      }
    }

    // Only wrap content that has not been attached to a window yet.
    if (parent.isAttachedToWindow()) {
      return;
    }

    // Focus is captured before the children are removed, since removing them can drop it, and it
    // is requested again after they are re-added.
    View currentFocus = parent.findFocus();
    PreImeVolumeContainer preImeContainer = new PreImeVolumeContainer(activity);

    // Children and their layout params are copied out before removeAllViews empties the parent.
    // Re-adding each child with its own params keeps its size and placement; a child without
    // params gets the container's defaults.
    View[] children = new View[childCount];
    ViewGroup.LayoutParams[] childParams = new ViewGroup.LayoutParams[childCount];
    for (int i = 0; i < childCount; i++) {
      children[i] = parent.getChildAt(i);
      childParams[i] = children[i].getLayoutParams();
    }

    parent.removeAllViews();
    for (int i = 0; i < childCount; i++) {
      ViewGroup.LayoutParams params = childParams[i];
      if (params != null) {
        preImeContainer.addView(children[i], params);
      } else {
        preImeContainer.addView(children[i]);
      }
    }
    // The container fills the whole content frame, so every key event meant for the former
    // children passes through its pre-IME dispatch.
    parent.addView(preImeContainer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    if (currentFocus != null) {
      currentFocus.requestFocus();
    }

    Log.i(TAG,
        "attached PreImeVolumeContainer on " + reason
            + " activity=" + activity.getClass().getName()
            + " children=" + childCount
            + " focused=" + (currentFocus != null ? currentFocus.getClass().getName() : "null"));
  }

  /**
   * At onActivityCreated the content view is often not set yet, so the start and resume calls act
   * as retries. The attached-to-window check still limits wrapping to before the window shows.
   * Pause, stop, save-state and destroy do nothing.
   */
  private static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      applyToActivity(activity, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
      applyToActivity(activity, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
      applyToActivity(activity, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }

  /**
   * dispatchKeyEventPreIme runs before the focused view's input method sees the key. Returning
   * true for a handled volume key keeps a soft keyboard from taking it. Other keys, and volume
   * keys that could not be handled, continue down the normal chain.
   */
  private static final class PreImeVolumeContainer extends FrameLayout {
    private final Activity activity;

    PreImeVolumeContainer(Activity activity) {
      super(activity);
      this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
      if (event != null && isVolumeKey(event.getKeyCode())) {
        if (handleVolumeKeyPreIme(activity, event)) {
          return true;
        }
      }
      return super.dispatchKeyEventPreIme(event);
    }
  }

  /**
   * Returns true when the event is consumed. For example, a VOLUME_UP down event that is not
   * canceled becomes ADJUST_RAISE on the activity's stream, with the system volume UI shown. A
   * failed AudioManager lookup or volume adjustment returns false, so default key handling still
   * runs.
   */
  private static boolean handleVolumeKeyPreIme(Activity activity, KeyEvent event) {
    ensureStreamMusic(activity);
    AudioManager audioManager;
    try {
      audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    } catch (Exception e) {
      Log.w(TAG, "preIme AudioManager unavailable: " + e.getMessage());
      return false;
    }
    if (audioManager == null) {
      return false;
    }

    int action = event.getAction();
    int keyCode = event.getKeyCode();
    if (action == KeyEvent.ACTION_DOWN) {
      // A canceled down event is swallowed without changing the volume.
      if (event.isCanceled()) {
        return true;
      }
      int direction;
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        direction = AudioManager.ADJUST_RAISE;
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        direction = AudioManager.ADJUST_LOWER;
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
        // Mute only toggles on the first down event of a press; auto-repeats are consumed so that
        // holding the key does not flip mute back and forth. Up and down keys, by contrast, step
        // the volume once per repeat.
        if (event.getRepeatCount() > 0) {
          return true;
        }
        direction = AudioManager.ADJUST_TOGGLE_MUTE;
      } else {
        return false;
      }

      // A fallback in case the stream is left at the default value after ensureStreamMusic, so the
      // call never adjusts an unspecified stream.
      int streamType = activity.getVolumeControlStream();
      if (streamType == AudioManager.USE_DEFAULT_STREAM_TYPE) {
        streamType = AudioManager.STREAM_MUSIC;
      }
      try {
        audioManager.adjustSuggestedStreamVolume(direction, streamType, AudioManager.FLAG_SHOW_UI);
        logVolumeKey("preIme adjust volume", activity, event);
      } catch (Exception e) {
        Log.w(TAG, "preIme adjustSuggestedStreamVolume failed: " + e.getMessage());
        return false;
      }
      return true;
    }

    // Up events for all three keys are consumed, so no view or input method receives a release
    // whose press was handled here.
    if (action == KeyEvent.ACTION_UP) {
      logVolumeKey("preIme consume volume up", activity, event);
      return true;
    }
    return false;
  }

  /**
   * Only the first event of a press is logged, so held keys do not flood the log. audioMode stays
   * at -1 when the AudioManager is unavailable.
   */
  private static void logVolumeKey(String label, Activity activity, KeyEvent event) {
    if (event.getRepeatCount() != 0) {
      return;
    }
    int audioMode = -1;
    try {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        audioMode = am.getMode();
      }
    } catch (Exception ignored) {
    }
    Log.i(TAG, label
        + ": keyCode=" + event.getKeyCode()
        + " action=" + event.getAction()
        + " deviceId=" + event.getDeviceId()
        + " source=0x" + Integer.toHexString(event.getSource())
        + " stream=" + activity.getVolumeControlStream()
        + " audioMode=" + audioMode
        + " hasFocus=" + activity.hasWindowFocus());
  }

  private static boolean isVolumeKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
  }
}
