/*
 * Shows a full-screen overlay with a bottom progress bar, drives the bar from a 10-second
 * countdown and tells a listener when loading ends. initLoadingScreen must run before showLoading,
 * because it creates the timer that showLoading starts. showLoading must run before any tick or
 * hideLoading, because those use its lateinit views. onPause drops the timer, and onResume
 * rebuilds it from the remaining time.
 */
package com.cyrafen.helpers

import android.app.Activity
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.cyrafen.R

class LoadingManager {

    private var listener: LoadingManagerListener? = null

    /**
     * Set when the countdown finishes or is sped up, which stops onResume from restarting it.
     */
    private var isTimerFinished = false
    private var isPaused = false
    private var isFinishTimerASAP = false

    private lateinit var progressBar: ProgressBar

    private var timer: CountDownTimer? = null

    private var maxTime = 0L
    private lateinit var relativeLayout: RelativeLayout
    private var millsLeft = 0L

    interface LoadingManagerListener {
        fun onLoadingFinish()
    }

    fun initLoadingScreen(activity: Activity, loadingManagerListener: LoadingManagerListener){

        listener = loadingManagerListener
        isFinishTimerASAP = false
        maxTime = 10000L

        initTimer()
    }

    /**
     * Creates the countdown with 100 ms ticks but does not start it. maxTime is left unchanged, so
     * progress after a resume is still measured against the original total.
     */
    private fun initTimer(startTime: Long = maxTime) {
        millsLeft = startTime

        timer = object : CountDownTimer(startTime , 100) {

            override fun onTick(millisUntilFinished: Long) {
                millsLeft = millisUntilFinished

                // Example: with maxTime 10000 and 5500 ms left, 4500 ms have elapsed, which is
                // more than 4000. The bar jumps to 100, the timer stops and the listener runs
                // after a 500 ms delay.
                if (isFinishTimerASAP && (maxTime - millsLeft) > 4000){
                    Log.d("LoadingManager", "onTick speedUp")
                    progressBar.progress = 100
                    timer?.cancel()
                    isTimerFinished = true
                    finishWithLatency()

                }else {
                    // Example: with 7500 ms left, 2500 / 10000 * 100 gives 25 percent.
                    val progress = ((maxTime - millsLeft).toFloat() / maxTime * 100).toInt()
                    progressBar.progress = progress
                }
            }

            // A natural finish calls the listener at once, without the 500 ms delay used after a
            // speed-up.
            override fun onFinish() {

                isTimerFinished = true
                progressBar.progress = 100
                onLoadingFinish()

                Log.d("LoadingManager", "onFinish")
            }
        }
    }

    private fun onLoadingFinish() {
        listener?.onLoadingFinish()
    }

    private fun finishWithLatency(){
        // Posts to the main looper, so the listener runs about 500 ms after the bar is filled.
        Handler(Looper.getMainLooper()).postDelayed({
            onLoadingFinish()
        }, 500)
    }

    private fun startTimer(){
        isPaused = false
        timer?.start()
    }

    /**
     * isPaused is set only when a timer existed, so onResume does nothing if no timer was built.
     */
    fun onPause(){
        if (timer != null){
            timer!!.cancel()
            timer = null
            isPaused = true
        }
    }

    fun onResume(){

        if (!isTimerFinished && isPaused){
            initTimer(millsLeft)
            startTimer()
        }
    }

    fun showLoading(activity: Activity){

        relativeLayout = RelativeLayout(activity)
        val relativeLayoutParm = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        relativeLayout.layoutParams = relativeLayoutParm
        relativeLayout.setOnClickListener(null)
        relativeLayout.setOnTouchListener(null)

        val loadingScreen = ImageView(activity)
        val loadingScreenParm = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        loadingScreen.layoutParams = loadingScreenParm
        loadingScreen.scaleType = ImageView.ScaleType.FIT_XY
        loadingScreen.setOnClickListener(null)
        loadingScreen.setOnTouchListener(null)

        progressBar = ProgressBar(activity, null, R.attr.progressBarStyle)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.setMargins(0,0,0,50)
        progressBar.layoutParams = params
        progressBar.setPadding(30,0,30,0)
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = 0
        progressBar.progressDrawable = ContextCompat.getDrawable(activity, R.drawable.loading_style_horizontal)
        progressBar.setOnClickListener(null)
        progressBar.setOnTouchListener(null)

        relativeLayout.addView(loadingScreen)
        relativeLayout.addView(progressBar)

        // Attaches the overlay to the first child of the content view, which must be a ViewGroup
        // or the cast throws.
        val parentView = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup

        parentView.addView(relativeLayout)

        // Uses the splash image when a drawable named loading_splash resolves, and otherwise a
        // solid color.
        val id = activity.resources.getIdentifier("loading_splash", "drawable", activity.packageName)
        if (id != 0){
            loadingScreen.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.loading_splash))
        }else{
            loadingScreen.setBackgroundColor(ContextCompat.getColor(activity, R.color.loader_screen_color))

        }
        startTimer()
    }

    /**
     * Cancels the countdown without calling the listener and hides the overlay. isTimerFinished is
     * left unchanged.
     */
    fun hideLoading(){
        timer?.cancel()
        timer = null
        progressBar.progress = 100
        relativeLayout.setOnClickListener(null)
        relativeLayout.setOnTouchListener(null)
        relativeLayout.visibility = View.GONE
    }

    fun speedUpLoading(){
        isFinishTimerASAP = true
    }
}
