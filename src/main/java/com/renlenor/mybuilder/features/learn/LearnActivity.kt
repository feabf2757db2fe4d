/*
 * Reads the lesson from the launching intent and publishes it through the activity-scoped
 * LearnViewModel. On a first creation it then shows CongratsFragment for the quiz or, if there is
 * none, for the award.
 */
package com.renlenor.mybuilder.features.learn

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.renlenor.mybuilder.features.learn.models.Award
import com.renlenor.mybuilder.features.learn.models.Lesson
import com.renlenor.mybuilder.features.learn.models.Quiz

/** Hosts the learn flow for the lesson in "extra:lesson"; with an answered quiz or an award it shows the result. */
class LearnActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lesson = intent.getParcelableExtra<Lesson>("extra:lesson") ?: return
        ViewModelProviders.of(this).get(LearnViewModel::class.java).selectedLesson.value = lesson
        // After recreation the fragment manager restores the fragment itself, so adding another
        // here would stack a second copy; the lesson above is still republished.
        if (savedInstanceState != null) return
        val quiz = intent.getParcelableExtra<Quiz>("extra:quiz")
        val award = intent.getParcelableExtra<Award>("extra:award")
        // A quiz wins when both extras are present.
        val fragment = when {
            quiz != null -> CongratsFragment.newInstance(lesson, quiz)
            award != null -> CongratsFragment.newInstance(lesson, award)
            else -> return
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }
}
