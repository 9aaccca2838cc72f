/*
 * Base for interstitial ad helpers that run a caller's action around showing an ad. show stores
 * the action, and the subclass's getAdState value decides when it runs: before the ad, after
 * showAd returns, when the ad finishes, or when it is dismissed. Each of these points also calls
 * AdManager.onInterstitialDone. Static fields let a broadcast receiver record the current audio
 * item when playback pauses while an item is awaited.
 */
package com.mivorio.dev627090.app652671;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
  /**
   * Set by show; runPendingAction clears it after running it, so a later hook finds null and does
   * nothing.
   */
  private Runnable pendingAction;
  static boolean paused;
  static AudioItem currentItem;
  static boolean awaitingItem;
  static Context context;
  boolean enabled = true;

  protected abstract int getAdState();

  protected abstract boolean canShow(Activity paramActivity);

  /**
   * The null check means repeated calls keep a single shared receiver for the playback-state
   * broadcast.
   */
  static void registerAudioReceiver(Context context)
  {
    if (audioReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioReceiver, localIntentFilter);
    }
  }

  /**
   * If unregisterReceiver throws IllegalArgumentException, the trace is printed and the field is
   * still cleared, so registerAudioReceiver can register again.
   */
  static void unregisterAudioReceiver(Context context)
  {
    if (audioReceiver != null)
    {
      try
      {
        context.unregisterReceiver(audioReceiver);
      }
      catch (IllegalArgumentException localIllegalArgumentException)
      {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(localIllegalArgumentException.getMessage());
        localIllegalArgumentException.printStackTrace();
      }
      audioReceiver = null;
    }
  }

  private void runPendingAction()
  {
    if (pendingAction != null)
    {
      pendingAction.run();
      pendingAction = null;
    }
  }

  public final boolean show(Activity activity, Runnable paramRunnable)
  {
    pendingAction = paramRunnable;
    // With RUN_BEFORE_SHOW the action runs and completion is signalled before the ad appears.
    if (getAdState() == ActionTiming.RUN_BEFORE_SHOW)
    {
      runPendingAction();
      AdManager.onInterstitialDone();
    }
    boolean bool = showAd(activity);
    // A failed show runs the action right away whatever the timing. For example, with
    // RUN_ON_DISMISS and showAd returning false, the action runs here and not in onAdDismissed.
    // RUN_AFTER_SHOW runs it here once showAd returns.
    if ((!bool) || (getAdState() == ActionTiming.RUN_AFTER_SHOW))
    {
      runPendingAction();
      AdManager.onInterstitialDone();
    }
    return bool;
  }

  protected abstract boolean showAd(Activity paramActivity);

  protected abstract boolean isReady();

  protected void onShown(Activity paramActivity)
  {
  }

  protected final void onAdFinished()
  {
    // RUN_ON_DISMISS also runs the action on finish, so whichever of finish or dismiss comes first
    // runs it and the other finds it already null.
    if ((getAdState() == ActionTiming.RUN_ON_FINISH) || (getAdState() == ActionTiming.RUN_ON_DISMISS))
      runPendingAction();
    AdManager.onInterstitialDone();
  }

  protected final void onAdDismissed()
  {
    // Only RUN_ON_DISMISS runs the action here; completion is signalled for every timing.
    if (getAdState() == ActionTiming.RUN_ON_DISMISS)
      runPendingAction();
    AdManager.onInterstitialDone();
  }

  private static AudioServiceReceiver audioReceiver;

  // Remembers the current item when playback gets paused while an item is awaited.
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // Intents with another action, a missing state extra, or a name that is not a PlaybackState
      // constant are ignored.
      if ((paramIntent != null) && ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(paramIntent.getAction())))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
        if (str == null)
          return;
        AudioService.PlaybackState localPlaybackState;
        try
        {
          localPlaybackState = AudioService.PlaybackState.valueOf(str);
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          return;
        }
        switch (localPlaybackState)
        {
        default:
          return;
        case Paused:
          // The item is stored only while awaitingItem is set, and the flag is then cleared, so
          // later pauses leave currentItem unchanged.
          if (InterstitialHelperBase.awaitingItem)
          {
            InterstitialHelperBase.currentItem = ((AudioItem)paramIntent.getParcelableExtra("com.mivorio.dev627090.app652671.extra.CURRENT_ITEM"));
            InterstitialHelperBase.awaitingItem = false;
            return;
          }
          break;
        }
      }
    }
  }
}
