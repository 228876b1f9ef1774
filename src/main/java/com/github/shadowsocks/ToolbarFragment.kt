/*
 * Base for the pages in MainActivity's fragment container. toolbar is bound in onViewCreated, so
 * the toolbar helpers work only from then on, and subclasses overriding onViewCreated must call
 * super. EventBus registration spans onStart to onStop, so a page gets ServiceEvent only while
 * started. Traffic totals are not subscribed but forwarded by MainActivity through
 * onTrafficUpdated.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.module.ServiceEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * A page of MainActivity's fragment container with its own toolbar (R.id.toolbar of its layout).
 * Registered on EventBus while started.
 */
open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
    }

    fun setToolbarTitle(@StringRes title: Int) = toolbar.setTitle(title)

    fun setToolbarNavigationIcon(@DrawableRes icon: Int) = toolbar.setNavigationIcon(icon)

    fun setToolbarNavigationClickListener(listener: View.OnClickListener) =
            toolbar.setNavigationOnClickListener(listener)

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onServiceEvent(event: ServiceEvent) {
    }

    /**
     * MainActivity passes DataStore's current profile id at the moment the totals arrive.
     */
    open fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
    }
}
