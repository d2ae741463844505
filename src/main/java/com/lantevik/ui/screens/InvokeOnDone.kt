/*
 * Runs the given callback directly, with no thread switch of its own.
 */
package com.lantevik.ui.screens

/**
 * Kept separate so callers run onDone inside a main-thread context.
 */
internal fun invokeOnDone(onDone: () -> Unit) {
    onDone()
}
