/*
 * Asks the display to run at a refresh rate that is a whole multiple of a target frame rate.
 * request posts the work to the UI thread. apply first sets a frame-rate hint on the first valid
 * SurfaceView surface. Unless the current mode already fits and no mode has been set before, it
 * then picks the lowest-refresh supported mode with the same resolution that is a multiple of the
 * target, and writes it as the window's preferred mode. The static lockedModeId records that a
 * mode was set by this class.
 */
package com.lorrevel.gem.device;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class DisplayRefreshRate {
  private static final String TAG = "DisplayRefreshRate";
  /**
   * Allowed deviation in Hz when matching a refresh rate, so that rates such as 59.94 still count
   * as 60.
   */
  private static final float TOLERANCE_HZ = 2f;
  private static int lockedModeId;

  private DisplayRefreshRate() {}

  public static void request(final Activity activity, final int targetFps) {
    if (activity == null || targetFps <= 0) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() { apply(activity, targetFps); }
    });
  }

  private static void apply(Activity activity, int targetFps) {
    try {
      setSurfaceFrameRate(activity, targetFps);
      Window window = activity.getWindow();
      Display display = activity.getWindowManager().getDefaultDisplay();
      if (window == null || display == null) return;

      Display.Mode current = display.getMode();
      Display.Mode[] modes = display.getSupportedModes();
      // Example: current mode 120 Hz and target 60, with nothing locked yet, means no change is
      // made. Once a mode has been locked, the current mode may only reflect that earlier request,
      // so the search runs again for each new target.
      if (lockedModeId == 0 && isMultipleOf(current.getRefreshRate(), targetFps)) {
        return;
      }

      Display.Mode best = null;
      for (Display.Mode mode : modes) {
        if (mode.getPhysicalWidth() != current.getPhysicalWidth() ||
            mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
        if (!isMultipleOf(mode.getRefreshRate(), targetFps)) continue;
        // Among the matches, the lowest refresh wins. For target 30 with 60, 90 and 120 Hz modes
        // at the same resolution, all three match and 60 Hz is picked.
        if (best == null || mode.getRefreshRate() < best.getRefreshRate()) best = mode;
      }

      int modeId = best != null ? best.getModeId() : 0;
      float refresh = best != null ? best.getRefreshRate() : 0f;
      Log.i(TAG, "target=" + targetFps + " current=" + current.getRefreshRate() +
          " modes=" + describe(modes) + " pick=" + (best != null ? refresh : "default"));
      if (best == null) return;

      WindowManager.LayoutParams params = window.getAttributes();
      // Window attributes are written, and the lock recorded, only when the mode id or rate
      // actually changes.
      if (params.preferredDisplayModeId != modeId ||
          params.preferredRefreshRate != refresh) {
        params.preferredDisplayModeId = modeId;
        params.preferredRefreshRate = refresh;
        window.setAttributes(params);
        lockedModeId = modeId;
      }
    } catch (Exception e) {
      Log.w(TAG, "request refresh rate failed", e);
    }
  }

  /**
   * Example: refresh 59.94 with target 60 rounds to a multiple of 1, and the 0.06 difference is
   * within 2, so it matches. Refresh 90 with target 60 rounds to 2, and 90 is 30 away from 120, so
   * it does not match. Math.max keeps the multiple at least 1 when refresh / target rounds to 0.
   */
  private static boolean isMultipleOf(float refresh, int target) {
    if (refresh < target - TOLERANCE_HZ) return false;
    int multiple = Math.max(1, Math.round(refresh / target));
    return Math.abs(refresh - multiple * target) <= TOLERANCE_HZ;
  }

  private static void setSurfaceFrameRate(Activity activity, int fps) {
    // Surface.setFrameRate exists from Android 11; FIXED_SOURCE declares that content is produced
    // at exactly this rate.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    Surface surface = findSurface(activity.getWindow().getDecorView());
    if (surface != null && surface.isValid()) {
      surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
    }
  }

  /**
   * Depth-first search from the decor view; returns the surface of the first SurfaceView whose
   * surface is valid, or null.
   */
  private static Surface findSurface(View view) {
    if (view instanceof SurfaceView) {
      SurfaceHolder holder = ((SurfaceView) view).getHolder();
      Surface surface = holder == null ? null : holder.getSurface();
      if (surface != null && surface.isValid()) return surface;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        Surface surface = findSurface(group.getChildAt(i));
        if (surface != null) return surface;
      }
    }
    return null;
  }

  private static String describe(Display.Mode[] modes) {
    StringBuilder sb = new StringBuilder("[");
    for (Display.Mode mode : modes) {
      if (sb.length() > 1) sb.append(", ");
      sb.append(mode.getModeId()).append(':')
          .append(mode.getPhysicalWidth()).append('x')
          .append(mode.getPhysicalHeight()).append('@')
          .append(mode.getRefreshRate());
    }
    return sb.append(']').toString();
  }
}
