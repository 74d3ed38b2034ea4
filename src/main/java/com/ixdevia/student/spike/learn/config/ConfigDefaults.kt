package com.ixdevia.student.spike.learn.config

object ConfigDefaults {

    internal val INTERIM_FILES: Map<String, String>
        get() = ConfigDefaultsData.INTERIM_FILES

    /** The interim default config, parsed from the bundled files. */
    val INTERIM: ProductConfig by lazy {
        // Parsed once on first use; getValue throws without config-release.json, and unknown
        // referenced paths resolve to null.
        ProductConfigContract.parse(INTERIM_FILES.getValue("config-release.json").toByteArray()) { path ->
            INTERIM_FILES[path]?.toByteArray()
        }
    }

    /** copyKey -> text, taken from the interim config. */
    val COPY: Map<String, String> by lazy { INTERIM.copy }
}
