package com.welvelor.app

/**
 * Stands for the BuildConfig that Android's build generates. The Maven build makes a debug build.
 */
object BuildConfig {
    const val DEBUG = true
}
