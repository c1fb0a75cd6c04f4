package com.quavifen.app.lockscreen

// ─── 퀴즈 데이터 모델 ──────────────────────────────────────────────────────────
data class QuizQuestion(
    val category: String,
    val question: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String
)
