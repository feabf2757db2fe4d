package com.renlenor.mybuilder.features.learn

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renlenor.mybuilder.features.learn.models.Lesson
import java.io.File

class LearnViewModel : ViewModel() {
    var lessonToReport: Lesson? = null
    var isRetaking = false
    var retakeQuizAnswers = 0
    val selectedLesson = MutableLiveData<Lesson>()

    /** Adds the lesson to report to the uuids of done lessons in the app's progress file. */
    fun saveUserProgressToFile(activity: Activity) {
        val lesson = lessonToReport ?: return
        val file = File(activity.filesDir, "user_progress.txt")
        if (!file.exists() || lesson.uuid !in file.readLines()) file.appendText(lesson.uuid + "\n")
    }
}
