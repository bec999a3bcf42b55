package com.fennoria.main.debug

/**
 * The frames of the debug graph, oldest first: the Stats counters recorded at each tick.
 */
class DebugDataSet {
    class Data(val files: Int, val networks: Int, val dbCount: Int) {
        val sum = files + networks + dbCount
    }

    val list = ArrayList<Data>()

    fun addValue(files: Int, networks: Int, dbCount: Int) {
        list.add(Data(files, networks, dbCount))
    }

    fun removeFirst() {
        if (list.isNotEmpty()) list.removeAt(0)
    }

    fun size() = list.size
}
