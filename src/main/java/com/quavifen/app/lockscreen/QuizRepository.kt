/*
 * Holds a fixed, in-memory bank of eight Korean multiple-choice questions on meditation and
 * doctrine terms, and hands out random subsets of it. The list is built once, when the object is
 * first accessed, and is never changed. Every call to getRandomQuestions draws from those same
 * eight items.
 */
package com.quavifen.app.lockscreen

// ─── 퀴즈 저장소 ──────────────────────────────────────────────────────────────
object QuizRepository {
    /**
     * Each entry here has four options and a zero-based correctIndex between 1 and 3. A new entry
     * must keep correctIndex inside its own options list.
     */
    private val questions = listOf(
        QuizQuestion(
            category = "사성제 (Cattāri Ariyasaccāni)",
            question = "사성제 중 '괴로움의 소멸에 이르는 길'을 뜻하는 진리는 무엇인가?",
            options = listOf("고성제 (Dukkha)", "집성제 (Samudaya)", "멸성제 (Nirodha)", "도성제 (Magga)"),
            correctIndex = 3,
            explanation = "도성제(Magga Sacca)는 괴로움의 소멸로 인도하는 팔정도(八正道)를 의미합니다."
        ),
        QuizQuestion(
            category = "위빠사나 (Vipassanā)",
            question = "위빠사나(Vipassanā)의 어원적 의미로 가장 정확한 것은?",
            options = listOf("마음을 하나로 집중함", "사물을 있는 그대로 특별하게 통찰함", "호흡을 억제하여 멈춤", "주문을 반복하여 외움"),
            correctIndex = 1,
            explanation = "Vi(특별하게, 분리하여) + passanā(보다)로, 현상의 무상·고·무아를 통찰하는 수행입니다."
        ),
        QuizQuestion(
            category = "아나빠나사띠 (Ānāpānasati)",
            question = "대념처경에서 들숨과 날숨을 알아차릴 때 가장 권장하는 마음가짐은?",
            options = listOf("숨의 길이를 억지로 늘린다", "숨을 참아 단전에 가둔다", "길면 긴 줄 알고 짧으면 짧은 줄 안다", "숨을 깊게 통제한다"),
            correctIndex = 2,
            explanation = "호흡을 조작하거나 통제하지 않고, 있는 그대로의 자연스러운 호흡을 알아차립니다."
        ),
        QuizQuestion(
            category = "오온 (Pañcakkhandha)",
            question = "오온 중 대상을 접촉하여 일어나는 즐겁거나 괴로운 '느낌'을 뜻하는 요소는?",
            options = listOf("색 (Rūpa)", "수 (Vedanā)", "상 (Saññā)", "행 (Saṅkhāra)"),
            correctIndex = 1,
            explanation = "수(Vedanā)는 감각접촉으로 발생하는 즐거움, 괴로움, 즐겁지도 괴롭지도 않음의 느낌입니다."
        ),
        QuizQuestion(
            category = "팔정도 (Aṭṭhaṅgika Magga)",
            question = "팔정도 중 신(身)·수(受)·심(心)·법(法) 사념처를 확립하는 단계는?",
            options = listOf("정견 (Sammā-diṭṭhi)", "정정진 (Sammā-vāyāma)", "정념 (Sammā-sati)", "정정 (Sammā-samādhi)"),
            correctIndex = 2,
            explanation = "정념(Sammā-sati, 바른 마음챙김)은 네 가지 마음챙김의 확립(Satipaṭṭhāna)을 뜻합니다."
        ),
        QuizQuestion(
            category = "삼법인 (Tilakkhaṇa)",
            question = "조건 지어진 모든 현상의 3가지 보편적 특성에 해당하지 않는 것은?",
            options = listOf("무상 (Anicca)", "고 (Dukkha)", "무아 (Anattā)", "상주 (Nicca)"),
            correctIndex = 3,
            explanation = "삼법인은 제행무상(Anicca), 제행개고(Dukkha), 제법무아(Anattā)입니다. 상주(Nicca)는 영원하다는 전도된 견해입니다."
        ),
        QuizQuestion(
            category = "마하시 사야도 위빠사나",
            question = "마하시 사야도 전통에서 좌선 시 일차적 알아차림(Primary Object)으로 삼는 것은?",
            options = listOf("정수리의 맥박", "배의 일어남과 사라짐", "코끝의 바람", "단전의 온기"),
            correctIndex = 1,
            explanation = "마하시 전통은 복부의 풍대(Vāyo-dhātu) 작용인 '일어남(Rising)'과 '사라짐(Falling)'을 관찰합니다."
        ),
        QuizQuestion(
            category = "오개 (Nīvaraṇa, 5가지 장애)",
            question = "수행 중 졸음과 혼침에 빠지는 장애를 뜻하는 팔리어는?",
            options = listOf("까마찬다 (Kāmacchanda)", "뱌파다 (Byāpāda)", "티나밋다 (Thīna-middha)", "우땃차꿋꿋짜 (Uddhacca-kukkucca)"),
            correctIndex = 2,
            explanation = "티나(Thīna, 마음의 무기력)와 밋다(Middha, 심소의 혼침)는 나태와 졸음의 장애입니다."
        )
    )

    /**
     * With the default count of 10 and only eight questions, all eight come back in random order.
     * A count of 0 gives an empty list, and a negative count makes take throw
     * IllegalArgumentException.
     */
    fun getRandomQuestions(count: Int = 10): List<QuizQuestion> {
        // shuffled() returns a new list, so the stored order is untouched and each call gets its
        // own order. take() then keeps at most count items from the front.
        return questions.shuffled().take(count)
    }
}
