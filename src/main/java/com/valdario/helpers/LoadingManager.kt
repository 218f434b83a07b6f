/*
 * Puts a full-screen loading overlay over an activity's content view and counts down for maxTime,
 * writing a percentage into a text view every 100 ms. When the countdown ends, it shows an
 * app-open ad first if one is available, then removes the overlay and calls loadingFinished on
 * each registered listener. initStartInterstitial must run before onPause, onResume or onStop,
 * because they use the lateinit fields it sets. onPause cancels the countdown and onResume
 * restarts it from zero, while onStop removes the overlay and notifies the listeners directly.
 */
package com.valdario.helpers

import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valdario.LiveWallpaperApplication
import com.valdario.R

class LoadingManager {

    fun initStartInterstitial(newActivity: Activity) {
        activity = newActivity
        loadingScreen = View.inflate(activity, R.layout.loading, null)
        // Consume clicks so the views underneath the loading screen can't be touched
        loadingScreen.setOnClickListener {  }
        isPaused = false
        rootView = activity.window.decorView.findViewById(android.R.id.content)
        rootView.addView(loadingScreen)
        // Looked up after addView, so the overlay's own progress view is already in the activity's
        // view hierarchy when findViewById runs.
        progressTv = activity.findViewById(R.id.progres)
        maxTime = 10000

        timer = object : CountDownTimer(maxTime, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // The elapsed share of maxTime as a whole percent: with 2500 ms left of 10000, it
                // is 7500 / 10000 * 100 = 75, shown as "75/100%".
                var value = (((maxTime - millisUntilFinished).toFloat() / maxTime) * 100).toInt()
                // Show full progress on the last tick, which may not land exactly on the end
                if (millisUntilFinished < 500) value = 100
                progressTv.text = "${value}/100%"
            }

            override fun onFinish() {
                // With an ad ready, the overlay stays up until the ad call runs this callback;
                // otherwise it is taken down at once.
                if (LiveWallpaperApplication.appOpenManager.isAdAvailable()) {
                    LiveWallpaperApplication.appOpenManager.showAdIfAvailable(
                        activity,
                        activity.getString(R.string.admob_app_id)
                    ) {
                        rootView.removeView(loadingScreen)
                        for (listener in loadingScreenListeners) {
                            listener.loadingFinished()
                        }
                    }
                } else {
                    rootView.removeView(loadingScreen)
                    for (listener in loadingScreenListeners) {
                        listener.loadingFinished()
                    }
                }
            }
        }
        timer.start()
    }

    fun addLoadingScreenListener(listener: LoadingScreenListener) {
        loadingScreenListeners.add(listener)
    }

    fun onStop() {
        rootView.removeView(loadingScreen)
        for (listener in loadingScreenListeners) {
            listener.loadingFinished()
        }
    }

    fun onPause() {
        isPaused = true
        // A cancelled CountDownTimer never calls onFinish, so onResume starts it again.
        timer.cancel()
    }

    fun onResume() {
        // Counts again from the start, unless onStop has already taken the overlay away.
        if (isPaused && loadingScreen.parent != null) timer.start()
        isPaused = false
    }

    private val loadingScreenListeners = mutableListOf<LoadingScreenListener>()

    private lateinit var loadingScreen: View
    private lateinit var rootView: ViewGroup
    private lateinit var progressTv: TextView
    private lateinit var activity: Activity

    private var isPaused = false
    private lateinit var timer: CountDownTimer

    /**
     * onTick reads this on every tick, but the countdown's length is fixed when
     * initStartInterstitial builds the timer.
     */
    var maxTime: Long = 0

    interface LoadingScreenListener {
        fun loadingFinished()
    }
}
