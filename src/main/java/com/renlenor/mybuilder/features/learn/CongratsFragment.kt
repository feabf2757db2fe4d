/*
 * Shows the outcome screen after a lesson or its quiz: a score or lesson-complete message, the
 * award image, an optional promo code, and buttons to share, retry, retake or close. A newInstance
 * factory bundles the arguments, onViewCreated reads them and falls back to the lesson's own
 * award, and initUI then fills every view from the quiz answers and the activity-scoped
 * LearnViewModel's retake state. A quiz counts as passed only when the number of correct selected
 * answers equals the number of questions; a failed quiz greys the award, hides sharing and shows
 * the retry row. Sharing lays out a separate view offscreen, draws it into a JPEG in the disk
 * cache and offers it through a FileProvider URI. Progress is saved on pause unless the user is
 * retaking.
 */
package com.renlenor.mybuilder.features.learn

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders

import com.renlenor.mybuilder.R
import com.renlenor.mybuilder.data.managers.LocalizationManager
import com.renlenor.mybuilder.data.managers.ThemeManager
import com.renlenor.mybuilder.data.managers.UserManager
import com.renlenor.mybuilder.extensions.gone
import com.renlenor.mybuilder.extensions.hide
import com.renlenor.mybuilder.extensions.show
import com.renlenor.mybuilder.extensions.withClickableSpan
import com.renlenor.mybuilder.features.drips_campaign.BaseFragment
import com.renlenor.mybuilder.features.learn.models.Award
import com.renlenor.mybuilder.features.learn.models.Lesson
import com.renlenor.mybuilder.features.learn.models.Quiz
import com.renlenor.mybuilder.features.learn.ui.StarAnimationView
import com.renlenor.mybuilder.features.profile.awards.AwardsActivity
import com.renlenor.mybuilder.ui.widgets.AccentedText
import com.renlenor.mybuilder.ui.widgets.TapMaterialButton
import com.renlenor.mybuilder.ui.widgets.ToggleButton
import com.renlenor.mybuilder.ui.widgets.TranslatedText
import com.renlenor.mybuilder.utils.SoundUtil
import com.renlenor.mybuilder.utils.Utils
import com.renlenor.mybuilder.utils.transformation.GrayscaleTransformation
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Reads retake state, retake answers and the selected lesson from the activity-scoped
 * LearnViewModel rather than from its own arguments.
 */
class CongratsFragment : BaseFragment() {

    companion object {
        /**
         * Builds the fragment for a finished quiz; no award is passed, so onViewCreated takes the
         * award from the lesson. Both factories use the same "extra:lesson" key, and the lesson
         * must be present whenever a hint or share label names it.
         */
        fun newInstance(lesson: Lesson, quiz: Quiz): CongratsFragment {
            val frag = CongratsFragment()
            val bundle = Bundle()
            bundle.putParcelable("extra:quiz", quiz)
            bundle.putParcelable("extra:lesson", lesson)
            frag.arguments = bundle
            return frag
        }

        /**
         * Builds the fragment for a lesson finished with an explicit award and no quiz, which
         * sends initUI down the lesson-complete branch and hides the score.
         */
        fun newInstance(lesson: Lesson, award: Award): CongratsFragment {
            val frag = CongratsFragment()
            val bundle = Bundle()
            bundle.putParcelable("extra:award", award)
            bundle.putParcelable("extra:lesson", lesson)
            frag.arguments = bundle
            return frag
        }
    }


    private var mLesson: Lesson? = null
    private var mAward: Award? = null
    private var mQuiz: Quiz? = null

    private lateinit var mSoundUtil: SoundUtil
    private lateinit var learnViewModel: LearnViewModel

    /**
     * Used only when a passed quiz loads its award image: share is enabled once the image is in
     * place, because createAndSaveFile casts ivQuizOutcome's drawable to BitmapDrawable. If the
     * view is already gone when the load finishes, the ?. calls do nothing; errors are only
     * logged.
     */
    val awardCb: Callback = object : Callback {
        override fun onSuccess() {
            this@CongratsFragment.view?.findViewById<TapMaterialButton>(R.id.bShare)?.isEnabled = true
        }

        override fun onError(e: Exception?) {
            if (e != null) {
                e.printStackTrace()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the activity, not the fragment, so lessonToReport and the retake flags are
        // the same instance other users of LearnViewModel in that activity see.
        learnViewModel = ViewModelProviders.of(requireActivity()).get(LearnViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_congrats, container, false)
        // Must exist before initUI runs, because a passed quiz with an award plays the
        // congratulations sound; registering it as an observer ties it to this fragment's
        // lifecycle.
        mSoundUtil = SoundUtil(requireActivity())
        this.lifecycle.addObserver(mSoundUtil)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            mQuiz = it.getParcelable("extra:quiz")
            mLesson = it.getParcelable("extra:lesson")
            mAward = it.getParcelable("extra:award")
            learnViewModel.lessonToReport = mLesson
            // An explicit award wins; with the quiz factory the lesson's award is used, and if
            // neither exists the award stays null and sharing is hidden.
            mAward = mAward ?: mLesson?.award
            initUI()
        }
        updateMenu(view, "")
    }

    /**
     * Order matters: the quiz block sets hasPassedQuiz, which later decides the image, the promo
     * card and share visibility, and the retake block runs after those so it can hide share and
     * retry even on a pass. With no quiz hasPassedQuiz stays true, so a plain lesson completion
     * takes the passed paths.
     */
    private fun initUI() {
        val quiz = mQuiz
        val award = mAward
        val lesson = mLesson

        var hasPassedQuiz = true

        if (quiz != null) {

            // Counts answers that are both correct and selected by the user; for 3 questions where
            // the user picked the correct answer on 2, the result is 2.
            val quizCorrectAnswers = if (learnViewModel.isRetaking)
                learnViewModel.retakeQuizAnswers
            else {
                var quizCorrectAnswers = 0
                for (question in quiz.quiz_questions) {
                    for (answer in question.quiz_answers) {
                        if (answer.correct && answer.user_selected) {
                            quizCorrectAnswers++
                        }
                    }
                }
                quizCorrectAnswers
            }

            // 2 of 3 fails and 3 of 3 passes; a quiz with no questions gives 0 == 0 and passes.
            hasPassedQuiz = quizCorrectAnswers == quiz.quiz_questions.size

            if (hasPassedQuiz) {
                requireView().findViewById<TranslatedText>(R.id.tvCongratulationsLabel)
                        .setTextColor(Color.parseColor(ThemeManager.ACCENT_COLOR()))
                requireView().findViewById<TranslatedText>(R.id.tvCongratulationsLabel)
                        .setText(LocalizationManager.translate(getString(R.string.learn_quiz_congratulations)))
                // With an award the hint fills both LESSON_TITLE and AWARD_TITLE; either branch
                // needs a lesson, since lesson!! throws on null.
                requireView().findViewById<TranslatedText>(R.id.tvQuizHint).text = (
                        if (award != null)
                            LocalizationManager.translate(getString(R.string.learn_quiz_complete_award_label))
                                    .replace("LESSON_TITLE", lesson!!.title)
                                    .replace("AWARD_TITLE", award.title)
                        else LocalizationManager.translate(getString(R.string.learn_quiz_complete_label))
                                .replace("LESSON_TITLE", lesson!!.title)
                        )
            } else {
                requireView().findViewById<TranslatedText>(R.id.tvCongratulationsLabel)
                        .text = (LocalizationManager.translate(getString(R.string.learn_quiz_score_title)))

                // Reports how many were missed: 3 questions with 2 correct puts "1" in place of
                // QUESTION_COUNT.
                requireView().findViewById<TranslatedText>(R.id.tvQuizHint).text = (LocalizationManager.translate(getString(R.string.learn_quiz_retry_label)).replace("QUESTION_COUNT", (quiz.quiz_questions.size - quizCorrectAnswers).toString()))
            }

            // The score string receives correct and total as format arguments, e.g. 2 and 3.
            requireView().findViewById<TextView>(R.id.tvScore).text = (
                    getString(R.string.learn_quiz_score, quizCorrectAnswers, quiz.quiz_questions.size))
        }

        // A lesson finished without a quiz but with an award gets the same accent congratulations,
        // a lesson-complete hint and no score; with no quiz and no award the labels keep their
        // inflated text.
        if (quiz == null && award != null) {
            requireView().findViewById<TranslatedText>(R.id.tvCongratulationsLabel)
                    .setTextColor(Color.parseColor(ThemeManager.ACCENT_COLOR()))
            requireView().findViewById<TranslatedText>(R.id.tvCongratulationsLabel)
                    .setText(LocalizationManager.translate(getString(R.string.learn_quiz_congratulations)))
            requireView().findViewById<TranslatedText>(R.id.tvQuizHint)
                    .setText(LocalizationManager.translate(getString(R.string.learn_lesson_complete_label)).replace("LESSON_TITLE", lesson!!.title))
            requireView().findViewById<TextView>(R.id.tvScore).gone()

        }

        // Share is hidden without an award because getShareLabel and createAndSaveFile both read
        // mAward!!.
        if (award != null) {
            requireView().findViewById<AccentedText>(R.id.tvAwardName).show()
            requireView().findViewById<AccentedText>(R.id.tvAwardName).text = (award.title)
        } else {
            requireView().findViewById<AccentedText>(R.id.tvAwardName).gone()
            requireView().findViewById<TapMaterialButton>(R.id.bShare).gone()
        }

        if (hasPassedQuiz) {

            if (award != null) {
                Picasso.get()
                        .load(award.image_url)
                        .into(requireView().findViewById<ImageView>(R.id.ivQuizOutcome), awardCb)
                // The sound starts right away, not after the image finishes loading.
                mSoundUtil.playSound(R.raw.congratulations, 1f)
            } else {
                requireView().findViewById<ImageView>(R.id.ivQuizOutcome).setImageResource(R.drawable.ic_quiz_complete)
                requireView().findViewById<ImageView>(R.id.ivQuizOutcome).setColorFilter(Color.parseColor(ThemeManager.ACCENT_COLOR()), PorterDuff.Mode.SRC_ATOP)
            }

        } else {
            if (award != null) {
                // No callback here, since share is hidden a few lines later for a failed quiz
                // anyway.
                Picasso.get()
                        .load(award.image_url)
                        .transform(GrayscaleTransformation())
                        .into(requireView().findViewById<ImageView>(R.id.ivQuizOutcome))
            } else {
                requireView().findViewById<ImageView>(R.id.ivQuizOutcome).setImageResource(R.drawable.ic_quiz_fail)
            }

            requireView().findViewById<TapMaterialButton>(R.id.bShare).gone()
            requireView().findViewById<StarAnimationView>(R.id.stars).gone()
            requireView().findViewById<LinearLayout>(R.id.llRetryContainer).show()
        }

        // The promo card appears only when the award carries a reward; a failed quiz still shows
        // the card but without the code.
        val promo = award?.reward
        if (promo != null) {
            requireView().findViewById<CardView>(R.id.cvPromo).show()

            // The percentage is stored as a fraction. For example, 0.15 shows "15% off". toInt
            // truncates, so 0.155 also shows 15. The decimal point moves on the decimal value, so
            // 0.29 shows 29 where 0.29 * 100 would give 28.999999999999996.
            requireView().findViewById<TextView>(R.id.tvPercentage).text = (promo.percentage.toBigDecimal().movePointRight(2).toInt().toString() + "% " + LocalizationManager.translate(getString(R.string.off)))

            if (hasPassedQuiz) {
                requireView().findViewById<AccentedText>(R.id.tvShop).show()
                requireView().findViewById<AccentedText>(R.id.tvShop).setOnClickListener {
                    // Copies the promo code so it can be used in the shop
                    if (hasPassedQuiz) {
                        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("promo_code", promo.promo_code))
                    }
                }

                // Assumes ivReward's drawable is a LayerDrawable; only layer 0 is tinted, accent
                // when passed and grey otherwise.
                val layerDrawable = requireView().findViewById<ImageView>(R.id.ivReward).drawable as LayerDrawable
                layerDrawable.getDrawable(0).setColorFilter(Color.parseColor(ThemeManager.ACCENT_COLOR()), PorterDuff.Mode.SRC_ATOP)

                requireView().findViewById<TextView>(R.id.tvRewardDescription).text =
                        getString(R.string.learn_promo_code_shown, promo.promo_code, promo.description)

            } else {

                // The shop link is hidden and its click listener is never set on this path, so the
                // code cannot be copied.
                requireView().findViewById<AccentedText>(R.id.tvShop).hide()

                val layerDrawable = requireView().findViewById<ImageView>(R.id.ivReward).drawable as LayerDrawable
                layerDrawable.getDrawable(0).setColorFilter(Color.parseColor("#929292"), PorterDuff.Mode.SRC_ATOP)

                requireView().findViewById<TextView>(R.id.tvRewardDescription).text = getString(R.string.learn_promo_code_hidden, promo.description)
            }

        } else {
            requireView().findViewById<CardView>(R.id.cvPromo).gone()
        }

        // Retaking overrides the pass and fail layout: the retake row is shown and both share and
        // retry are hidden regardless of the score.
        if (learnViewModel.isRetaking) {
            requireView().findViewById<LinearLayout>(R.id.llRetakeContainer).show()
            requireView().findViewById<TapMaterialButton>(R.id.bShare).gone()
            requireView().findViewById<LinearLayout>(R.id.llRetryContainer).gone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.llRetakeContainer).gone()
        }

        requireView().findViewById<TapMaterialButton>(R.id.bShare).setOnClickListener {
            // The same name is used for every share of a lesson, so a repeat share overwrites the
            // cached file; a null uuid is concatenated as the text "null".
            val fileName = "award_lesson" + learnViewModel.selectedLesson.value?.uuid

            val photo = File(Utils.getDiskCacheDir(activity, "images"),
                    fileName + ".jpg")

            // Rendering and file writing run synchronously on the click, before the share intent
            // is built.
            createAndSaveFile(photo)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for that authority.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), requireActivity().getString(R.string.fileprovider), photo))
            startActivity(Intent.createChooser(shareIntent, LocalizationManager.translate(getString(R.string.share))))
        }

        requireView().findViewById<ToggleButton>(R.id.bNotNow).setOnClickListener {
            // Closing reports RESULT_OK to whichever activity started this one.
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }

        requireView().findViewById<ToggleButton>(R.id.bNotNow).isSelected = true

        // Retry and retake both restart the same lesson through onRetryClick.
        requireView().findViewById<TapMaterialButton>(R.id.bRetry).setOnClickListener {
            onRetryClick()
        }

        requireView().findViewById<TapMaterialButton>(R.id.bRetake).setOnClickListener {
            onRetryClick()
        }

        val retry = SpannableString(LocalizationManager.translate(getString(R.string.learn_lesson_quiz_retake_hint)))
        val retryLink = LocalizationManager.translate(getString(R.string.learn_lesson_quiz_retake_hint_link))
        // Only the retryLink portion of the hint is made clickable and opens the awards screen;
        // LinkMovementMethod is needed for a ClickableSpan in a TextView to receive taps.
        requireView().findViewById<TranslatedText>(R.id.tvRetakeHint).text = withClickableSpan(retry, retryLink) { onAwardWallClick() }
        requireView().findViewById<TranslatedText>(R.id.tvRetakeHint).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onAwardWallClick() {
        startActivity(Intent(activity, AwardsActivity::class.java))
        requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
    }

    private fun onRetryClick() {
        // The activity is finished first but remains usable as a context, so LearnActivity still
        // starts with the same lesson and the slide-in transition applies to that launch.
        activity?.finish()
        val learnIntent = Intent(activity, LearnActivity::class.java)
        learnIntent.putExtra("extra:lesson", mLesson)
        startActivity(learnIntent)
        requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
    }

    override fun onPause() {
        // A retake does not write progress to file; every other visit saves when the fragment
        // pauses, including when share or the awards screen opens another activity.
        if (!learnViewModel.isRetaking) learnViewModel.saveUserProgressToFile(requireActivity())
        super.onPause()
    }

    private fun getShareLabel(): String {
        // The quiz wording is chosen when a quiz exists; the label then gets the user's first and
        // last name joined by a space, the lesson title and the award title, so both lesson and
        // award must be non-null.
        val label = if (mQuiz != null) LocalizationManager.translate(getString(R.string.learn_quiz_complete_share_award_label))
                else LocalizationManager.translate(getString(R.string.learn_lesson_complete_share_award_label))

        return label.replace("USER_NAME", UserManager.getFirstName() + " " + UserManager.getLastName())
                .replace("LESSON_TITLE", mLesson!!.title)
                .replace("AWARD_TITLE", mAward!!.title)
    }

    /**
     * Builds the share image offscreen from a layout that is never attached to the window, then
     * writes it to f as a JPEG.
     */
    private fun createAndSaveFile(f: File) {
        val shareLayout = LayoutInflater.from(context).inflate(R.layout.partial_share_award_quiz, null)
        val container = shareLayout.findViewById<RelativeLayout>(R.id.rlResponsiveContainer)

        Utils.getScreenHeightPixels(activity)

        shareLayout.findViewById<TextView>(com.zilis.zilisapp.R.id.tvAwardHint).text = getShareLabel()
        shareLayout.findViewById<TextView>(com.zilis.zilisapp.R.id.tvAwardName).text = mAward!!.title

        // The on-screen award bitmap is compressed to PNG bytes and decoded again, giving the
        // share layout its own Bitmap instance.
        val awardDrawable = requireView().findViewById<ImageView>(R.id.ivQuizOutcome).drawable as BitmapDrawable
        val stream = ByteArrayOutputStream()
        awardDrawable.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        val awardCopy = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

        shareLayout.findViewById<ImageView>(com.zilis.zilisapp.R.id.ivAward).setImageBitmap(awardCopy)

        // The detached layout has no size until it is laid out, so it first takes the on-screen
        // container's width and height, then is measured EXACTLY at those sizes and laid out
        // again; without this the container would be 0 by 0 and Bitmap.createBitmap throws for
        // zero dimensions.
        val containerWidth = requireView().findViewById<LinearLayout>(R.id.llCongratulationsContainer).width
        val containerHeight = requireView().findViewById<LinearLayout>(R.id.llCongratulationsContainer).height

        shareLayout.layout(0, 0, containerWidth, containerHeight)

        val measuredWidth = View.MeasureSpec.makeMeasureSpec(shareLayout.width, View.MeasureSpec.EXACTLY)
        val measuredHeight = View.MeasureSpec.makeMeasureSpec(shareLayout.height, View.MeasureSpec.EXACTLY)
        shareLayout.measure(measuredWidth, measuredHeight)
        shareLayout.layout(0, 0, shareLayout.measuredWidth, shareLayout.measuredHeight)

        // Render the share layout's container into a bitmap
        val shareBitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(shareBitmap)
        container.draw(canvas)

        try {
            // Any earlier image with the same name is replaced; on an I/O error the exception is
            // only logged and the share intent is still sent.
            if (f.exists()) {
                f.delete()
            }
            f.createNewFile()

            val fos = FileOutputStream(f)
            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)

            fos.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
