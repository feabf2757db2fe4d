/*
 * Parcelable data for lessons, their awards and promo rewards, and quizzes whose answers record
 * both correctness and the user's choice; @Parcelize generates the parceling, so they travel as
 * intent extras.
 */
package com.renlenor.mybuilder.features.learn.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Lesson(val uuid: String, val title: String, val award: Award?) : Parcelable

@Parcelize
class Award(val title: String, val image_url: String, val reward: Reward?) : Parcelable

/** A promo reward: [percentage] is a fraction, 0.15 for 15% off. */
@Parcelize
class Reward(val percentage: Double, val promo_code: String, val description: String) : Parcelable

@Parcelize
class Quiz(val quiz_questions: List<QuizQuestion>) : Parcelable

@Parcelize
class QuizQuestion(val quiz_answers: List<QuizAnswer>) : Parcelable

@Parcelize
class QuizAnswer(val correct: Boolean, val user_selected: Boolean) : Parcelable
