package com.renlenor.mybuilder.features.profile.awards

import androidx.fragment.app.FragmentActivity

/** The award wall, in its plainest form: a screen titled by its manifest label. */
class AwardsActivity : FragmentActivity()
