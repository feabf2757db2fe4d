package com.renlenor.mybuilder.data.managers

/** Stand-in for the remote translation table: texts come already localized from the app's resources. */
object LocalizationManager {
    fun translate(text: String) = text
}

object ThemeManager {
    fun ACCENT_COLOR() = "#1976D2"
}

/** Stand-in for the signed-in user: sign-in is not rebuilt here, so a guest is signed in. */
object UserManager {
    fun getFirstName() = "Guest"
    fun getLastName() = "User"
}
