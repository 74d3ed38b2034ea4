package com.ixdevia.student.spike.ask

/** The scene capability this app declares — what THIS device can render. */
data class SceneCaps(val v: Int, val rev: Int, val pack: Int, val skin: Int) {
    /**
     * Fixed per build; changing these changes what this device claims.
     */
    companion object {
        val APP = SceneCaps(v = 1, rev = 0, pack = 3, skin = 2)
    }
}
