package com.fennoria.timeline_fragment_impl

import jp.quasatro.util.MyLogger

/**
 * Where the initial DB load of a page stands, so that it never runs twice: NotYet → Preparing
 * (waiting to start) → Running → Done.
 */
class DBLoadState(private val logger: MyLogger) {
    enum class State { NotYet, Preparing, Running, Done }

    var state = State.NotYet
        private set

    fun setNotYet() {
        state = State.NotYet
    }

    fun setPreparing() {
        state = State.Preparing
    }

    /**
     * False, leaving the state as it is, when a load is already running or done.
     */
    fun setRunning(): Boolean {
        if (state == State.Running || state == State.Done) {
            logger.ww("already [$state]")
            return false
        }
        state = State.Running
        return true
    }

    fun setDone() {
        state = State.Done
    }

    fun isRunningOrPreparing(): Boolean = state == State.Running || state == State.Preparing

    override fun toString() = "DBLoadState[$state]"
}
