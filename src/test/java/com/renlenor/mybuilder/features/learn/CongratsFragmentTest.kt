/*
 * Starts LearnActivity under Robolectric with lesson, quiz and award extras, then checks what
 * CongratsFragment shows and does after a pass, a fail, an award without a quiz, promo rewards and
 * retakes. Helpers build quizzes with a chosen count of right answers, and awards whose image is a
 * real PNG in filesDir. For retakes, start seeds LearnViewModel between create and the rest of the
 * lifecycle. Picasso loads finish off the main thread, so idleUntil alternates real sleeps with
 * main-looper idling before the assertions read views, the clipboard, started intents and the
 * progress file.
 */
package com.renlenor.mybuilder.features.learn

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.renlenor.mybuilder.R
import com.renlenor.mybuilder.data.managers.ThemeManager
import com.renlenor.mybuilder.features.learn.models.Award
import com.renlenor.mybuilder.features.learn.models.Lesson
import com.renlenor.mybuilder.features.learn.models.Quiz
import com.renlenor.mybuilder.features.learn.models.QuizAnswer
import com.renlenor.mybuilder.features.learn.models.QuizQuestion
import com.renlenor.mybuilder.features.learn.models.Reward
import com.renlenor.mybuilder.features.profile.awards.AwardsActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CongratsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accent = Color.parseColor(ThemeManager.ACCENT_COLOR())

    /**
     * Each question has the correct answer first and one wrong answer. The first [right] questions
     * select the correct one and the rest the wrong one, so quiz(3, 1) gets question 0 right and
     * questions 1 and 2 wrong.
     */
    private fun quiz(questions: Int, right: Int) =
        Quiz(List(questions) { QuizQuestion(listOf(QuizAnswer(true, it < right), QuizAnswer(false, it >= right))) })

    private fun award(reward: Reward? = null, image: String = "file://" + File(app.filesDir, "award.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }) = Award("Gold Hammer", image, reward)

    /** Starts LearnActivity as the launcher would, the quiz screens having set [retakeAnswers] when retaking. */
    private fun start(lesson: Lesson, quiz: Quiz? = null, award: Award? = null, retakeAnswers: Int? = null): ActivityController<LearnActivity> {
        // Sets up Picasso's content provider, which Picasso takes its context from, before the
        // fragment starts an image load.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val intent = Intent(app, LearnActivity::class.java)
            .putExtra("extra:lesson", lesson).putExtra("extra:quiz", quiz).putExtra("extra:award", award)
        // Only create() runs here. The retake values are therefore set before start(), resume()
        // and visible() run the rest of the lifecycle, in which the retake test expects them to be
        // read.
        val controller = Robolectric.buildActivity(LearnActivity::class.java, intent).create()
        // The activity is the ViewModel store, so this is the same LearnViewModel whose
        // selectedLesson LearnActivity set.
        if (retakeAnswers != null) ViewModelProviders.of(controller.get()).get(LearnViewModel::class.java).apply {
            isRetaking = true
            retakeQuizAnswers = retakeAnswers
        }
        return controller.start().resume().visible()
    }

    /**
     * Runs at most 50 rounds and returns early once [done] holds; otherwise it gives up quietly
     * and leaves the verdict to the caller's assertion.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(50) {
            if (done()) return
            // The real sleep gives Picasso's background threads time; idleFor then advances the
            // main looper's clock and runs the callbacks they posted.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
    }

    /**
     * The !! makes a missing id fail at the lookup itself.
     */
    private fun <T : View> ActivityController<LearnActivity>.view(id: Int) = get().findViewById<T>(id)!!
    private fun ActivityController<LearnActivity>.text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun startShowsTheResultForTheLessonAndQuiz() {
        // Both answers are right, so the score reads 2/2.
        val screen = start(Lesson("l1", "Framing", null), quiz(2, 2))
        assertTrue(screen.get().supportFragmentManager.findFragmentById(android.R.id.content) is CongratsFragment)
        assertEquals("2/2", screen.text(R.id.tvScore))
    }

    @Test
    fun quizPassedCongratulatesPlaysTheSoundAndEnablesShareOnceTheAwardLoads() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every player created, so players.single() also proves that exactly one sound
        // was made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // ShadowMediaPlayer needs media info for a data source before it can prepare it: this
        // gives the congratulations sound a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.congratulations}"),
            ShadowMediaPlayer.MediaInfo(500, 0))
        val screen = start(Lesson("l1", "Framing", award()), quiz(2, 2))
        assertEquals("Congratulations!", screen.text(R.id.tvCongratulationsLabel))
        assertEquals(accent, screen.view<TextView>(R.id.tvCongratulationsLabel).currentTextColor)
        assertEquals("You passed the Framing quiz and earned Gold Hammer.", screen.text(R.id.tvQuizHint))
        assertEquals("Gold Hammer", screen.text(R.id.tvAwardName))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(View.GONE, screen.view<View>(R.id.cvPromo).visibility)
        // Share starts disabled and is enabled only once the award image has loaded, which happens
        // asynchronously.
        assertFalse(screen.view<View>(R.id.bShare).isEnabled)
        idleUntil { screen.view<View>(R.id.bShare).isEnabled }
        assertTrue(screen.view<View>(R.id.bShare).isEnabled)
    }

    @Test
    fun quizFailedShowsTheMissedCountAndOffersRetry() {
        // With one right answer out of three, the expected hint asks for two more.
        val screen = start(Lesson("l1", "Framing", null), quiz(3, 1))
        assertEquals("Your score", screen.text(R.id.tvCongratulationsLabel))
        assertEquals("Answer 2 more right to pass.", screen.text(R.id.tvQuizHint))
        assertEquals("1/3", screen.text(R.id.tvScore))
        // createdFromResId tells which drawable resource the outcome image came from.
        assertEquals(R.drawable.ic_quiz_fail, shadowOf(screen.view<ImageView>(R.id.ivQuizOutcome).drawable).createdFromResId)
        assertEquals(View.GONE, screen.view<View>(R.id.bShare).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.stars).visibility)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.llRetryContainer).visibility)
    }

    @Test
    fun lessonAwardWithoutQuizCongratulatesWithoutScore() {
        // No quiz extra is given, so LearnActivity takes the award branch.
        val screen = start(Lesson("l1", "Framing", null), award = award())
        assertEquals("Congratulations!", screen.text(R.id.tvCongratulationsLabel))
        assertEquals("You completed Framing.", screen.text(R.id.tvQuizHint))
        assertEquals(View.GONE, screen.view<View>(R.id.tvScore).visibility)
    }

    /**
     * The tint sits on the first layer of the reward image's LayerDrawable.
     */
    private fun ActivityController<LearnActivity>.rewardTint() =
        (view<ImageView>(R.id.ivReward).drawable as LayerDrawable).getDrawable(0).colorFilter

    @Test
    fun promoAfterPassShowsAndCopiesTheCode() {
        // The fraction 0.29 is expected as "29% off", and a pass reveals the code.
        val screen = start(Lesson("l1", "Framing", award(Reward(0.29, "SAVE29", "on tools"))), quiz(1, 1))
        assertEquals("29% off", screen.text(R.id.tvPercentage))
        assertEquals("Code SAVE29: on tools", screen.text(R.id.tvRewardDescription))
        assertEquals(PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), screen.rewardTint())
        // Tapping tvShop is expected to copy the promo code to the clipboard.
        screen.view<View>(R.id.tvShop).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SAVE29", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun promoAfterFailLeavesTheCodeOut() {
        // With no right answers the quiz fails, and 0.155 is expected to show as 15%.
        val screen = start(Lesson("l1", "Framing", award(Reward(0.155, "SAVE15", "on tools"))), quiz(2, 0))
        assertEquals("15% off", screen.text(R.id.tvPercentage))
        assertEquals("Pass the quiz for the code: on tools", screen.text(R.id.tvRewardDescription))
        // INVISIBLE, not GONE, so the hidden shop link keeps its layout space.
        assertEquals(View.INVISIBLE, screen.view<View>(R.id.tvShop).visibility)
        // A fail tints the reward grey instead of the accent colour.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#929292"), PorterDuff.Mode.SRC_ATOP), screen.rewardTint())
    }

    @Test
    fun retakeScoresFromTheViewModelOverridesRetryAndShareAndSavesNothing() {
        // The quiz has no right answers, so the 3/3 score can only come from the retake count set
        // in the ViewModel.
        val screen = start(Lesson("l1", "Framing", award()), quiz(3, 0), retakeAnswers = 3)
        assertEquals("3/3", screen.text(R.id.tvScore))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.llRetakeContainer).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.llRetryContainer).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.bShare).visibility)
        // Pausing is what saves progress, as the last test shows, so this checks that a retake
        // writes no file.
        screen.pause()
        assertFalse(File(app.filesDir, "user_progress.txt").exists())
    }

    @Test
    fun shareSendsTheAwardJpegThroughTheFileProvider() {
        // The lesson uuid l1 names the cached JPEG below.
        val screen = start(Lesson("l1", "Framing", award()), quiz(1, 1))
        idleUntil { screen.view<View>(R.id.bShare).isEnabled }
        screen.view<View>(R.id.bShare).performClick()
        assertTrue(File(app.cacheDir, "images/award_lessonl1.jpg").length() > 0)
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does.
        val send = shadowOf(screen.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared URI must carry the app's FileProvider authority.
        assertEquals(app.getString(R.string.fileprovider), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun awardImageThatFailsToLoadLeavesShareDisabled() {
        // The award arrives only as an extra, and its file is absent, so the load fails.
        val screen = start(Lesson("l1", "Framing", null), quiz(1, 1), award(image = "file:///missing.png"))
        // The condition never holds, so every round runs before the check.
        idleUntil { false }
        assertFalse(screen.view<View>(R.id.bShare).isEnabled)
    }

    @Test
    fun leavingBeforeTheAwardLoadsDoesNotCrash() {
        val screen = start(Lesson("l1", "Framing", award()), quiz(1, 1))
        // The view is kept so it can still be inspected after the activity is destroyed.
        val image = screen.view<ImageView>(R.id.ivQuizOutcome)
        screen.pause().stop().destroy()
        // The test passes only if the late-finishing load sets the drawable without throwing while
        // the looper idles.
        idleUntil { image.drawable != null }
        assertTrue(image.drawable != null)
    }

    @Test
    fun notNowFinishesWithResultOk() {
        val screen = start(Lesson("l1", "Framing", null), quiz(1, 1))
        // Not now is expected to set RESULT_OK and finish.
        screen.view<View>(R.id.bNotNow).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun retryAndRetakeReopenLearnActivityForTheSameLesson() {
        val screen = start(Lesson("l1", "Framing", null), quiz(1, 0))
        // nextStartedActivity removes each intent as it is read, so every round sees only the
        // intent from its own click.
        for (button in listOf(R.id.bRetry, R.id.bRetake)) {
            screen.view<View>(button).performClick()
            val next = shadowOf(screen.get()).nextStartedActivity
            assertEquals(LearnActivity::class.java.name, next.component!!.className)
            assertEquals("l1", next.getParcelableExtra<Lesson>("extra:lesson")!!.uuid)
        }
        // Checked after both clicks, since the first click already finishes the activity.
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun retakeHintLinkOpensTheAwardWall() {
        val screen = start(Lesson("l1", "Framing", null), quiz(1, 1))
        // The hint must carry exactly one ClickableSpan, and calling its onClick stands in for a
        // tap on the link.
        val hint = screen.view<TextView>(R.id.tvRetakeHint)
        (hint.text as Spanned).getSpans(0, hint.text.length, ClickableSpan::class.java).single().onClick(hint)
        assertEquals(AwardsActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun pauseSavesTheLessonAsDone() {
        start(Lesson("l1", "Framing", null), quiz(1, 1)).pause()
        // A pause after a pass writes the uuid exactly once, giving a single line in the file.
        assertEquals(listOf("l1"), File(app.filesDir, "user_progress.txt").readLines())
    }
}
