package com.ixdevia.student.spike.app

/** 外观模式的选择；这里只持有"选的是哪个"。 */
enum class ThemeChoice { System, Light, Dark, NightAuto }
