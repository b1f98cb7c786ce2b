/*
 * Shows a full-screen splash image picked by the launch activity's orientation and plays a short
 * zoom on it. It then opens the game screen through an implicit action limited to this app's
 * package, and closes itself. Each exit from onCreate posts the same runnable to a main-thread
 * handler, so startGame runs after the current callback returns rather than inside it. The exits
 * are a missing image, an exception, or the animation ending.
 */
package com.privetec.sdk.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import com.privetec.sdk.R
import com.privetec.sdk.core.utils.DeviceUtils
import com.privetec.sdk.core.utils.getDrawable
import com.privetec.sdk.core.utils.startSafeActivity

/**
 * 启动页面，展示启动图片后跳转到游戏页面
 */
class ComboSDKSplashActivity : Activity() {

    /**
     * Bound to the main looper, so posted work runs on the UI thread once the current callback has
     * finished.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept as a single field so that all three exit paths post the same runnable.
     */
    private val startGameRunnable = Runnable { startGame() }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        // Called before the try, so that a failed lookup below still leaves a created activity.
        super.onCreate(savedInstanceState)
        // Any exception from the lookup, the layout or the view setup falls through to the catch,
        // which goes straight on to the game.
        try {
            // 获取启动图片,获取不到,直接跳转到游戏
            val prefix = if (DeviceUtils.isLaunchActivityPortrait(this)) {
                "${IMAGE_PREFIX}_port"
            } else {
                IMAGE_PREFIX
            }
            // In portrait the lookup name gets "_port" appended, for example
            // "combo_channel_splash_port". A null result skips the animation entirely.
            val splashDrawable = getDrawable(prefix, this)
            setContentView(R.layout.combo_activity_splash)
            val splashView = findViewById<ImageView>(R.id.combo_splash_view)
            splashView.background = splashDrawable
            if (splashDrawable == null) {
                // 直接跳转
                handler.post(startGameRunnable)
            } else {
                // 执行扩展动画
                val scaleAnimation = ScaleAnimation(
                    1f, 1.1f,
                    1f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                // The zoom goes from 1.0 to 1.1 about the view's centre. It waits 500 ms, then
                // runs for 1500 ms, so the game opens about 2 s after the animation starts.
                scaleAnimation.startOffset = 500
                // Holds the view at 1.1 scale after the animation ends, so it does not snap back
                // before the activity finishes.
                scaleAnimation.fillAfter = true
                scaleAnimation.duration = DURATION_TIME_MS
                splashView.startAnimation(scaleAnimation)
                scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        handler.post(startGameRunnable)
                    }
                })
            }
        } catch (e: Exception) {
            // 出现异常，直接跳转
            handler.post(startGameRunnable)
        }
    }

    /**
     * 跳转到游戏页面
     */
    private fun startGame() {
        // Matched by action only and restricted to this package. The target activity must
        // therefore declare GAME_MAIN_ACTION in its intent filter within this same app.
        val gameIntent = Intent()
        gameIntent.action = GAME_MAIN_ACTION
        gameIntent.setPackage(packageName)
        startSafeActivity(this, gameIntent)
        // Called after starting the next activity so the fade replaces the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish()
    }

    companion object {

        private const val TAG = "ComboSDKSplashActivity"

        /**
         * 启动图片文件名前缀
         */
        private const val IMAGE_PREFIX = "combo_channel_splash"

        /**
         * 动画时长
         */
        private const val DURATION_TIME_MS = 1500L

        /**
         * 启动页面之后跳转的游戏页面 Action
         */
        private const val GAME_MAIN_ACTION = "combo.game.MAIN_ACTIVITY"

    }


}
