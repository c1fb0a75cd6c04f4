/*
 * Shows a quiz over the lock screen that closes once three questions in a row are answered
 * correctly, or at once through the emergency button. onCreate sets the lock-screen window flags,
 * inflates and binds the views, then loads the first question. Each answer disables the buttons,
 * updates the streak and posts either the next question or finish on a main-thread handler, which
 * onDestroy clears. A wrong answer resets the streak and shows the explanation.
 */
package com.quavifen.app.lockscreen

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.quavifen.app.R
import com.quavifen.app.alarm.VibratorSupport

class LockScreenActivity : AppCompatActivity() {

    /**
     * Carries the delayed next-question and finish callbacks on the UI thread, so onDestroy can
     * cancel them all together.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvCategory: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var tvFeedback: TextView
    private lateinit var tvStreakCount: TextView
    private lateinit var optionButtons: List<Button>
    private lateinit var btnEmergency: TextView
    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View

    private var currentQuestion: QuizQuestion? = null
    private var currentStreak = 0
    /**
     * The three streak dots in updateStreakUI match this value of 3.
     */
    private val requiredStreak = 3
    /**
     * Option texts paired with whether each is correct, in shuffled order, where index i matches
     * optionButtons[i].
     */
    private var shuffledOptions: List<Pair<String, Boolean>> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Make activity appear above lock screen
        setupLockScreenFlags()

        setContentView(R.layout.activity_lockscreen)
        initViews()
        loadNextQuestion()
    }

    private fun setupLockScreenFlags() {
        // From API 27 the activity methods replace the deprecated window flags, and
        // requestDismissKeyguard asks the system to drop the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keep the screen on while the quiz is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initViews() {
        tvCategory = findViewById(R.id.tv_question_category)
        tvQuestion = findViewById(R.id.tv_question_text)
        tvFeedback = findViewById(R.id.tv_feedback)
        tvStreakCount = findViewById(R.id.tv_streak_count)

        dot1 = findViewById(R.id.dot_streak_1)
        dot2 = findViewById(R.id.dot_streak_2)
        dot3 = findViewById(R.id.dot_streak_3)

        optionButtons = listOf(
            findViewById(R.id.btn_option_1),
            findViewById(R.id.btn_option_2),
            findViewById(R.id.btn_option_3),
            findViewById(R.id.btn_option_4)
        )

        optionButtons.forEachIndexed { index, button ->
            button.setOnClickListener { onOptionSelected(index) }
        }

        btnEmergency = findViewById(R.id.btn_emergency_unlock)
        btnEmergency.setOnClickListener {
            finish()
        }
        updateStreakUI()
    }

    private fun loadNextQuestion() {
        // first() throws if the repository returns an empty list.
        val questions = QuizRepository.getRandomQuestions(1)
        val question = questions.first()
        currentQuestion = question

        tvCategory.text = "[${question.category}]"
        tvQuestion.text = question.question
        tvFeedback.text = ""

        // Each text is paired with whether its original index equals correctIndex before the
        // shuffle, so correctness survives the reorder. For example, with options A, B, C, D and
        // correctIndex 2, C stays marked true wherever it lands.
        shuffledOptions = question.options
            .mapIndexed { index, text -> Pair(text, index == question.correctIndex) }
            .shuffled()

        // Fills exactly four buttons and resets their look and enabled state from the last answer,
        // so each question needs at least four options.
        for (i in 0..3) {
            val button = optionButtons[i]
            button.text = "${i + 1}. ${shuffledOptions[i].first}"
            button.isEnabled = true
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_quiz_btn)
            button.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        }
    }

    private fun onOptionSelected(selectedIndex: Int) {
        if (selectedIndex >= shuffledOptions.size) return
        // Disabling every button stops further taps until the posted loadNextQuestion enables them
        // again.
        optionButtons.forEach { it.isEnabled = false }

        val isCorrect = shuffledOptions[selectedIndex].second
        val clickedBtn = optionButtons[selectedIndex]

        if (isCorrect) {
            currentStreak++
            clickedBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_green))
            vibrateSuccess()
            updateStreakUI()

            // Reaching the required streak finishes the screen after 900 ms instead of loading
            // another question.
            if (currentStreak >= requiredStreak) {
                tvFeedback.setTextColor(ContextCompat.getColor(this, R.color.gold_light))
                tvFeedback.text = "★ 3문제 연속 정답 달성! 마음챙김과 함께 잠금 해제 ★"
                handler.postDelayed({ finish() }, 900)
            } else {
                tvFeedback.setTextColor(ContextCompat.getColor(this, R.color.accent_green))
                tvFeedback.text = "✓ 정답입니다! ($currentStreak/$requiredStreak 정답 달성)"
                handler.postDelayed({ loadNextQuestion() }, 800)
            }
        } else {
            // The whole streak is cleared, so 2 of 3 falls back to 0, and the explanation stays on
            // screen for 1800 ms before the next question.
            currentStreak = 0
            clickedBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.error_red))
            vibrateFailure()
            updateStreakUI()

            tvFeedback.setTextColor(ContextCompat.getColor(this, R.color.error_red))
            val explanation = currentQuestion?.explanation ?: ""
            tvFeedback.text = "✗ 오답입니다! (연속 정답 0으로 초기화됨)\n해설: $explanation"

            handler.postDelayed({ loadNextQuestion() }, 1800)
        }
    }

    /**
     * Dot k is active when the streak is at least k, so a streak of 2 lights the first two dots.
     */
    private fun updateStreakUI() {
        tvStreakCount.text = "$currentStreak / $requiredStreak"
        dot1.background = ContextCompat.getDrawable(this,
            if (currentStreak >= 1) R.drawable.dot_active else R.drawable.dot_inactive)
        dot2.background = ContextCompat.getDrawable(this,
            if (currentStreak >= 2) R.drawable.dot_active else R.drawable.dot_inactive)
        dot3.background = ContextCompat.getDrawable(this,
            if (currentStreak >= 3) R.drawable.dot_active else R.drawable.dot_inactive)
    }

    private fun vibrateSuccess() {
        VibratorSupport.vibrateOneShot(this, 100L)
    }

    private fun vibrateFailure() {
        // The pattern waits 0 ms, vibrates for 100 ms, pauses for 100 ms, then vibrates for 150
        // ms, and plays once.
        VibratorSupport.vibrateWaveform(this, longArrayOf(0, 100, 100, 150))
    }

    override fun onDestroy() {
        // A pending next question or finish must not act on a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
