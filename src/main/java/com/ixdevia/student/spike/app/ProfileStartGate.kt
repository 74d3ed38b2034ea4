package com.ixdevia.student.spike.app

import android.content.Context

/** Start gate backed by the stored profile: onboarding is needed while an
 *  existing profile has no onboarding time; no route follows a finished
 *  session. */
internal class ProfileStartGate(private val app: Context) : StartGate {
    /**
     * With no stored profile, no onboarding is requested. Only a profile lacking onboardedAt needs
     * it.
     */
    override suspend fun needsOnboarding(): Boolean =
        profile(app)?.let { it.onboardedAt == null } ?: false

    override suspend fun routeAfterSessionDone(): Route? = null
}
