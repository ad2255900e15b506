/*
 * Base for interstitial ad helpers. Subclasses report a callback mode through currentState and do
 * the loading. The base runs a caller's action at the point that mode picks: before showing, right
 * after showing, on dismiss or on close. After that it moves AdManager to the next interstitial
 * network. A static AudioServiceReceiver, registered at most once, watches playback broadcasts and
 * keeps the current audio item when playback pauses while awaitingAudioState is set.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean interstitialEnabled = true;
	static boolean interstitialShown;
	/**
	 * Held from showWithCallback until one of the mode's points runs it.
	 */
	private Runnable pendingAction;
	static AudioItem currentAudioItem;
	static boolean awaitingAudioState;
	static Context appContext;
	
	protected abstract int currentState();
	protected abstract boolean loadAd(Activity activity);
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean isLoaded();
	
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
				// The state extra must name a PlaybackState constant; valueOf throws on any other
				// value, including null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
					    // Only the first pause after awaitingAudioState is set records the item,
					    // because the flag is cleared here.
					    if (awaitingAudioState)
					    {
					        currentAudioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev674155.app695224.extra.CURRENT_ITEM");
					        awaitingAudioState = false;
					    }
					break;
				}
			}
		}
	}

	private static AudioServiceReceiver audioReceiver;
	
	static void registerAudioReceiver(Context context)
	{	    
	    // The receiver lives in a static field, so repeated calls register it only once.
	    if (audioReceiver == null)
	    {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
	    }
	}
	
	static void unregisterAudioReceiver(Context context)
	{	
	    if (audioReceiver != null)
	    {
	        try
	        {
	            context.unregisterReceiver(audioReceiver);
	        }
	        catch (IllegalArgumentException iae)
	        {
    	        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
    	        iae.printStackTrace();
	        }
	        // Cleared even when unregistering fails, so the next registerAudioReceiver call
	        // creates a new receiver.
	        audioReceiver = null;
	    }
	}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so later callbacks in the same cycle do not repeat the
			// action.
			pendingAction = null;
		}
	}
	
	public final boolean showWithCallback(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		// In BEFORE_SHOW mode the action runs before the ad loads, so the later runPendingAction
		// call finds nothing to run.
		if (currentState() == CallbackMode.BEFORE_SHOW) {
			runPendingAction();
			AdManager.selectNextInterstitialNetwork2();
		}
		
		// loadAd reports whether an ad was attempted; false makes the action run at once.
		boolean attempted = loadAd(activity);
		// nothing shown, or the action runs right after showing
		if (!attempted || currentState() == CallbackMode.AFTER_SHOW) {
			runPendingAction();
			AdManager.selectNextInterstitialNetwork2();
		}
		return attempted;
	}
	
	protected void onPaused(Activity activity) {
	}

	void onActivityDestroyed(Activity activity) {
	}

	/**
	 * Set while playback stopped by an ad waits to be restarted; cleared when the activity starts again.
	 */
	static boolean restartPending;

	static void onActivityStarted(Activity activity) {
		restartPending = false;
	}

	protected final void onDismissed() {
		if (currentState() == CallbackMode.ON_DISMISS) {
			runPendingAction();
		}
		AdManager.selectNextInterstitialNetwork2();
	}
	
	protected final void onClosed() {
		// ON_DISMISS actions also run on close, while ON_CLOSE actions run only here.
		if (currentState() == CallbackMode.ON_CLOSE || currentState() == CallbackMode.ON_DISMISS) {
			runPendingAction();
		}
		AdManager.selectNextInterstitialNetwork2();
	}
}
