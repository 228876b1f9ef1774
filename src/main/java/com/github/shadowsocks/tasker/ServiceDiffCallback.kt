/*
 * Tells DiffUtil how two Profile lists differ, so a RecyclerView only updates changed rows. Rows
 * are first matched by host, and matched rows are then compared with full equality to decide
 * whether they need rebinding.
 */
package com.github.shadowsocks.tasker

import androidx.recyclerview.widget.DiffUtil

import com.github.shadowsocks.database.Profile

class ServiceDiffCallback(private val oldList: List<Profile>, private val newList: List<Profile>)
    : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Two profiles with the same host count as one row even if other fields changed.
        return oldList[oldItemPosition].host == newList[newItemPosition].host
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
