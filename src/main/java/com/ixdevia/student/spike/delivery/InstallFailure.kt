/*
 * Names the four user-visible classes an install failure can fall into.
 */
package com.ixdevia.student.spike.delivery

/**
 * Each constant's name starts the InstallException message text.
 */
enum class InstallFailure { Network, Rejected, LowStorage, Storage }
