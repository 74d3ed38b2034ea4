package com.ixdevia.student.spike.learn.config

/** A resolved exam blueprint: titleKey + ordered sections (+ exam fields when present). */
data class Blueprint(
    val blueprintId: String,
    val version: Int,
    val rulesId: String?,
    val titleKey: String,
    val sections: List<BlueprintSection>,
    val practiceLabel: Boolean,
    val examId: String? = null,
)
