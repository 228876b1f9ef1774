/*
 * Shows the server list in a RecyclerView and lets the user pick the profile the VPN service
 * connects to. The list comes from the shared ServiceProvider. When its cache is empty, the
 * fragment registers as result listener and requests it, and the onLoadStart, onLoadSuccess and
 * onLoadFailure callbacks switch between a loading dialog, the list and a refresh button. Service
 * events diff a new server list into ProfilesAdapter, while traffic updates are cached per profile
 * id and merged into each row on bind. The host of the last chosen server, kept in Preferences,
 * decides which row is drawn selected. Tapping an accessible row saves that host, switches the
 * profile, closes the page and starts or reloads the service; tapping a locked row opens the pay
 * page.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.module.ServiceEvent
import com.github.shadowsocks.module.ServiceStateEvent
import com.github.shadowsocks.plugin.PluginConfiguration
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.tasker.ServiceDiffCallback
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.SystemUtils
import com.github.shadowsocks.utils.UserInfoUtil
import com.github.shadowsocks.utils.printLog
import com.github.shadowsocks.utils.readableMessage

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * This screen lets the user select the shadowsocks server to which the device connects.
 */
class ProfilesBackUpFragment : ToolbarFragment(), Toolbar.OnMenuItemClickListener, ServiceProvider.OnResultListener {

    /**
     * Holds the live fragment; it is set in onViewCreated and cleared in onDestroy, so it is null
     * before the first and after the second.
     */
    companion object {
        var instance: ProfilesBackUpFragment? = null
            private set
    }

    /**
     * Reset to VIP by initViews and switched by the two tab headers; each switch recolours the
     * tabs and rebinds every row.
     */
    var listType = "VIP" // FREE == 免费  VIP == 会员.

    private val profilesAdapter by lazy { ProfilesAdapter() }
    /**
     * Latest traffic counters per profile id from onTrafficUpdated; bind adds them to the
     * profile's stored tx and rx totals.
     */
    private val statsCache = LongSparseArray<TrafficStats>()
    /**
     * Holder currently drawn as selected, or null; bind sets and clears it as holders are
     * recycled.
     */
    private var selectedItem: ProfileViewHolder? = null
    private val clipboard by lazy { ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)!! }
    /**
     * Loading dialog shown while the server list is fetched; displayDialog replaces it on every
     * call and dismissLoadingDialog sets it back to null.
     */
    private var loading: UploadPayDialog? = null

    /**
     * Row taps are ignored unless the service reports canStop or is fully Stopped, so a switch is
     * not started in any other state.
     */
    private val isEnabled: Boolean get() {
        val state = (activity as MainActivity).state
        return state.canStop || state == BaseService.State.Stopped
    }

    private val isProfileConnected: Boolean get() {
        return (activity as MainActivity).state == BaseService.State.Connected
    }

    /**
     * Runs on the main thread for each service state change and rebinds all rows, so they are
     * redrawn against the new state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceStateChanged(event: ServiceStateEvent) {
        profilesAdapter.notifyDataSetChanged()
    }

    /**
     * Order: refresh the toolbar menu and refresh button, flag the saved host in the current list,
     * then diff the event's server list into the adapter.
     */
    override fun onServiceEvent(event: ServiceEvent) {
        super.onServiceEvent(event)
        changeUIStateWhenResume()
        setConnectedProfile(event)
        profilesAdapter.updateServerList(event.serviceList)
    }

    /**
     * Only while connected, flags each profile whose host equals the saved last-selected host.
     * Flags on other profiles are left as they are, and nothing changes when no host is saved.
     */
    private fun setConnectedProfile(event: ServiceEvent) {
        if (isProfileConnected) {
            val lastSelectedHost = Preferences.getParam(activity!!, "LAST_SELECTED_SERVER_HOST", "") as String
            if (lastSelectedHost.isNotEmpty()) {
                profilesAdapter.profiles.forEach {
                    if (it.host == lastSelectedHost) {
                        it.selected = true
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.layout_profile_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle(R.string.profiles)
        setToolbarNavigationIcon(R.drawable.icon_back)
        setToolbarNavigationClickListener {
            getAct()?.handleClickLogic()
        }
        getAct()?.showFreeTrailButton(true)
        ProfileManager.ensureNotEmpty()
        view.findViewById<RecyclerView>(R.id.list).run {
            layoutManager = LinearLayoutManager(this@ProfilesBackUpFragment.context, RecyclerView.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(this@ProfilesBackUpFragment.context, DividerItemDecoration.VERTICAL))
            // findPos is -1 when the current DataStore profile id is not in the list.
            val findPos = profilesAdapter.profiles.indexOfFirst { it.id == DataStore.profileId }
            (this.layoutManager as LinearLayoutManager).scrollToPosition(findPos)
            adapter = profilesAdapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        instance = this
        // Lets ProfileManager removals and clears reach the adapter; undone in onDestroy.
        ProfileManager.setListener(profilesAdapter)
        val serviceProvider = ServiceProvider.getInstance()
        // Fetches only when ServiceProvider has no cached profiles; registering this fragment
        // first routes the load callbacks to handleRefreshUIStat.
        if (serviceProvider.getProfileList().isEmpty()) {
            serviceProvider.setOnResultListener(this)
            serviceProvider.requestServerList(getAct())
        }
        StatEx.logPageCreated(activity, "VIEWS_SERVERS_LIST_PAGE")
        initViews()
    }

    private fun initViews() {
        // Starts on the VIP tab each time the view is created: highlight colour and visible
        // underline, with the FREE tab dimmed.
        listType = "VIP"
        requireView().findViewById<TextView>(R.id.tvService).setTextColor(resources.getColor(R.color.menu_item_color))
        requireView().findViewById<View>(R.id.vServiceBottom).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvFree).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<View>(R.id.vFreeBottom).visibility = View.INVISIBLE

        requireView().findViewById<RelativeLayout>(R.id.rlService).setOnClickListener {
            listType = "VIP"
            requireView().findViewById<TextView>(R.id.tvService).setTextColor(resources.getColor(R.color.menu_item_color))
            requireView().findViewById<View>(R.id.vServiceBottom).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvFree).setTextColor(resources.getColor(R.color.white))
            requireView().findViewById<View>(R.id.vFreeBottom).visibility = View.INVISIBLE
            profilesAdapter.notifyDataSetChanged()
        }
        // Mirrors the VIP tab handler: this tab takes the highlight colour and underline, the
        // other loses them, then the list is rebound.
        requireView().findViewById<RelativeLayout>(R.id.rlFree).setOnClickListener {
            listType = "FREE"
            requireView().findViewById<TextView>(R.id.tvService).setTextColor(resources.getColor(R.color.white))
            requireView().findViewById<View>(R.id.vServiceBottom).visibility = View.INVISIBLE

            requireView().findViewById<TextView>(R.id.tvFree).setTextColor(resources.getColor(R.color.menu_item_color))
            requireView().findViewById<View>(R.id.vFreeBottom).visibility = View.VISIBLE
            profilesAdapter.notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        StatEx.onPageStart(activity, "VIEWS_SERVERS_LIST_PAGE")
    }

    override fun onStop() {
        super.onStop()
        StatEx.onPageEnd(activity, "VIEWS_SERVERS_LIST_PAGE")
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the toolbar menu and refresh handler on each return to the foreground, so
        // they follow the current VIP flag and cached list.
        changeUIStateWhenResume()
        val networkConnected = SystemUtils.isConnected(activity!!)
        Lg.d("isNetWorkConnected: $networkConnected")
        // A missing network only produces a toast; no retry is started here.
        if (!networkConnected) Toast.makeText(activity!!, getString(R.string.txt_check_network), Toast.LENGTH_SHORT).show()
    }

    private fun changeUIStateWhenResume() {
        // Non-VIP users get the top menu, whose VIP item opens the pay page through
        // onMenuItemClick; VIP users get an empty toolbar menu.
        if (!Preferences.getUserVip(activity!!)) {
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.top_menu)
            toolbar.setOnMenuItemClickListener(this)
        } else {
            toolbar.menu.clear()
        }

        val serviceProvider = ServiceProvider.getInstance()
        val profileList = serviceProvider.getProfileList()
        // With a cached list, the refresh button registers this fragment as listener again before
        // requesting, so the loading UI follows the request. With an empty list, it requests
        // without registering, leaving whatever listener was set earlier.
        if (profileList.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llRefresh).setOnClickListener {
                val act = activity as MainActivity
                val sp = ServiceProvider.getInstance()
                sp.setOnResultListener(this)
                sp.requestServerList(act, true)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llRefresh).setOnClickListener {
                ServiceProvider.getInstance().requestServerList(activity as MainActivity, true)
            }
        }

    }

    /**
     * loadStat 0 means a load started, 1 means success and 2 means failure. Each requireView call
     * is wrapped in try because the callbacks can arrive when the view no longer exists, and
     * requireView then throws. Example: a failed load with an empty cache hides the list and shows
     * the refresh button, while a success with profiles does the reverse.
     */
    private fun handleRefreshUIStat(loadStat: Int) {
        val serviceProvider = ServiceProvider.getInstance()
        val profileList = serviceProvider.getProfileList()
        when (loadStat) {
            0 -> {
                displayDialog("Loading...")
                try {
                    requireView().findViewById<LinearLayout>(R.id.llRefresh)?.visibility = View.GONE
                } catch (e: Exception) {
                }
                try {
                    requireView().findViewById<RecyclerView>(R.id.list)?.visibility = View.GONE
                } catch (e: Exception) {
                }
            }
            // Success and failure are handled alike; what is shown depends only on whether
            // ServiceProvider now holds profiles.
            1, 2 -> {
                dismissLoadingDialog()
                if (profileList.isNotEmpty()) {
                    try {
                        requireView().findViewById<LinearLayout>(R.id.llRefresh)?.visibility = View.GONE
                    } catch (e: Exception) {
                    }
                    try {
                        requireView().findViewById<RecyclerView>(R.id.list)?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        requireView().findViewById<LinearLayout>(R.id.llRefresh)?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                    }
                    try {
                        requireView().findViewById<RecyclerView>(R.id.list)?.visibility = View.GONE
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Only the VIP item is consumed; returning false lets other items fall through.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuVip -> {
                getAct()?.debugToast("Google支付")
                Router.openPayPage(getAct()!!, "ServerListVipMenu")
                return true
            }
            else -> {
                // do nothing
            }
        }
        return false
    }

    /**
     * The cast throws when the fragment is detached or hosted by another activity, so this never
     * actually returns null.
     */
    fun getAct(): MainActivity? {
        return activity as MainActivity
    }

    /**
     * Only RESULT_OK results are handled; anything else goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                // Request 2 writes the JSON from ProfileManager.serializeToJson, indented by 2
                // spaces, to the chosen document URI. A null result writes nothing, and write
                // errors are logged and shown in a snackbar.
                2 -> {
                    val profiles = ProfileManager.serializeToJson()
                    if (profiles != null) try {
                        requireContext().contentResolver.openOutputStream(data?.data!!)!!
                                .bufferedWriter().use { it.write(profiles.toString(2)) }
                    } catch (e: Exception) {
                        printLog(e)
                        (activity as MainActivity).snackBar(e.readableMessage).show()
                    }
                }
                // Request 10500 returns from the pay page opened by a locked row; the server list
                // is then fetched again.
                10500 -> {
                    ServiceProvider.getInstance().requestServerList(activity as MainActivity)
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Profile id 0 is skipped, as onRemove uses 0 to mean no current profile. Otherwise the stats
     * are cached and only that row is rebound.
     */
    override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
        if (profileId != 0L) {
            statsCache.put(profileId, stats)
            profilesAdapter.refreshId(profileId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clears the static reference and the ProfileManager listener so neither keeps pointing at
     * this fragment after it is destroyed.
     */
    override fun onDestroy() {
        instance = null
        ProfileManager.setListener(null)
        super.onDestroy()
    }

    /**
     * One list row: binds a profile, draws its selection and traffic, starts a connection on tap
     * and runs a connection test on long press.
     */
    inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {
        private val text1: TextView = itemView.findViewById(android.R.id.text1)
        private val text2: TextView = itemView.findViewById(android.R.id.text2)
        private val traffic: TextView = itemView.findViewById(R.id.traffic)
        private val edit: View = itemView.findViewById(R.id.edit)
        private val country: ImageView = itemView.findViewById(R.id.country)
        private val share: View = itemView.findViewById(R.id.share)
        private val vipFlag = itemView.findViewById<ImageView>(R.id.imgVipFlag)  //显示是否是会员专用服务
        lateinit var item: Profile
        /**
         * The list the row was bound from, kept so a tap can clear the selected flag on every
         * entry.
         */
        lateinit var profiles: List<Profile>

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            TooltipCompat.setTooltipText(share, share.contentDescription)
        }

        /**
         * Traffic example: stored tx 1000 plus a cached txTotal of 500 shows 1500, formatted; with
         * no cache entry, the stored totals are shown alone.
         */
        fun bind(profiles: List<Profile>, i: Int) {
            item = profiles[i]
            this.profiles = profiles
            var tx = item.tx
            var rx = item.rx
            statsCache[item.id]?.let { stats ->
                tx += stats.txTotal
                rx += stats.rxTotal
            }
            text1.text = item.formattedName
            // Looks for a bundled asset named after the lower-cased country, so country US gives
            // flag_us.png. A null country yields flag_null.png in the template, which matches only
            // if such a file exists.
            val containFlag = resources.assets.list("")?.contains("flag_${item.country?.toLowerCase(Locale.ROOT)}.png")
                    ?: false
            // Without a matching asset, no file URI is given to Glide, and the row relies on the
            // placeholder drawable.
            val imageUrl = if (containFlag) {
                "file:///android_asset/flag_${item.country?.toLowerCase(Locale.ROOT)}.png"
            } else {
                ""
            }
            Glide.with(requireContext())
                    .load(imageUrl)
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(R.drawable.ic_country_flag)
                    .into(country)

            //会员专用服务显示标识
            if (item.level >= 2) {
                vipFlag.visibility = View.VISIBLE
            } else {
                vipFlag.visibility = View.GONE
            }
            val text = ArrayList<String>()
            // The address line appears only when the profile has a name. A plugin line follows
            // when a plugin is selected, and the lines are joined with newlines.
            if (!item.name.isNullOrEmpty()) {
                text.add(item.formattedAddress)
            }
            val selected = PluginConfiguration(item.plugin ?: "").selected
            if (selected.isNotEmpty()) {
                text.add(getString(R.string.profile_plugin, selected))
            }
            text2.text = text.joinToString("\n")
            // The text is set to null when both totals are zero, so recycled rows do not keep
            // earlier figures.
            traffic.text = if (tx > 0 || rx > 0) getString(R.string.traffic,
                    UserInfoUtil.readableFileSize(tx), UserInfoUtil.readableFileSize(rx)) else null
            //设置item选中状态
            val lastSelectedHost = Preferences.getParam(activity!!, "LAST_SELECTED_SERVER_HOST", "") as String
            // Selection comes from the saved host, not Profile.selected, so every row with that
            // host is drawn selected. selectedItem is cleared only when this holder was the
            // recorded one, because holders move between positions.
            if (!TextUtils.isEmpty(lastSelectedHost) && item.host == lastSelectedHost) {
                itemView.isSelected = true
                selectedItem = this
            } else {
                itemView.isSelected = false
                if (selectedItem == this) selectedItem = null
            }
            // The share button is visible only on the selected row; INVISIBLE keeps its space in
            // the layout.
            if (itemView.isSelected) {
                share.visibility = View.VISIBLE
            } else {
                share.visibility = View.INVISIBLE
            }
        }

        override fun onMenuItemClick(item: MenuItem): Boolean = false

        /**
         * Long press runs the activity's connection test and returns true, consuming the event so
         * no click follows.
         */
        override fun onLongClick(v: View?): Boolean {
            (activity as MainActivity).testConnection()
            return true
        }

        /**
         * The click is logged before the isEnabled check, so ignored taps are counted too.
         * Inaccessible rows send non-VIP users to the pay page with request 10500 and show a toast
         * to VIP users.
         */
        override fun onClick(v: View?) {
            StatEx.onEvent(getAct(), "CLICKS_SELECT_FROM_SERVERS_LIST_SERVER", item.country)
            if (!isEnabled) return
            if (!item.accessible) {
                if (!Preferences.getUserVip(getAct()!!)) {
                    Router.openPayPage(getAct()!!, "ConnectVipServer", 10500)
                } else {
                    Toast.makeText(getAct(), getString(R.string.txt_service_not_active), Toast.LENGTH_SHORT).show()
                }
            } else {
                // The host is saved before ensureSingleItemSelected triggers a rebind, so bind
                // marks this row. The page closes first; then the service is reloaded if it can
                // stop, or started otherwise.
                val activity = activity as MainActivity
                val sp = ServiceProvider.getInstance()
                sp.setCurrentProfile(item)
                Core.switchProfile(item.id)
                Preferences.setParam(activity, "LAST_SELECTED_SERVER_HOST", item.host)
                ensureSingleItemSelected(profiles)
                item.selected = true
                activity.onBackPressed()
                if (activity.state.canStop) activity.reloadService()
                else activity.startService()
            }
        }

        /**
         * Clears the selected flag on every listed profile; the caller sets it on the tapped one
         * afterwards. refresh rebinds the whole list when the id is present.
         */
        private fun ensureSingleItemSelected(profiles: List<Profile>) {
            profiles.forEach {
                it.selected = false
            }
            itemView.isSelected = true
            profilesAdapter.refresh(item.id)
        }
    }

    /**
     * Backed by a mutable copy of ServiceProvider's list at creation, or an empty list when none
     * is returned; later changes arrive through updateServerList and the ProfileManager callbacks.
     */
    inner class ProfilesAdapter : RecyclerView.Adapter<ProfileViewHolder>(), ProfileManager.Listener {
        val profiles = ServiceProvider.getInstance().getProfileList()?.toMutableList() ?: ArrayList()

        init {
            // Stable ids come from getItemId, which uses each profile's position field rather than
            // its id.
            setHasStableIds(true)
        }

        /**
         * The diff is computed from the old contents before the list is cleared and refilled, then
         * dispatched so only changed rows are updated.
         */
        fun updateServerList(newList: ArrayList<Profile>) {
            val diffResult = DiffUtil.calculateDiff(ServiceDiffCallback(profiles, newList))
            profiles.clear()
            profiles.addAll(newList)
            diffResult.dispatchUpdatesTo(this)
        }

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
            holder.bind(profiles, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                ProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_profile, parent, false))

        override fun getItemCount() = profiles.size
        override fun getItemId(position: Int) = profiles[position].position

        /**
         * Rebinds only the row with this id; unknown ids are ignored.
         */
        fun refreshId(id: Long) = profiles
                .indexOfFirst { it.id == id }
                .let { if (it >= 0) notifyItemChanged(it) }

        /**
         * Unlike refreshId, a found id rebinds every row, so the previously selected row also
         * loses its highlight.
         */
        fun refresh(id: Long) = profiles
                .indexOfFirst { it.id == id }
                .let { if (it >= 0) notifyDataSetChanged() }

        /**
         * Replaces the cached entry with the profile ProfileManager returns now; the !! throws if
         * the manager has no profile with that id.
         */
        fun deepRefreshId(id: Long) {
            val index = profiles.indexOfFirst { it.id == id }
            if (index < 0) return
            val item = ProfileManager.getProfile(id)!!
            profiles[index] = item
            notifyItemChanged(index)
        }

        override fun onAdd(profile: Profile) {
        }

        /**
         * Removing the active profile also resets DataStore.profileId to 0.
         */
        override fun onRemove(id: Long) {
            val index = profiles.indexOfFirst { it.id == id }
            if (index < 0) return
            profiles.removeAt(index)
            notifyItemRemoved(index)
            if (id == DataStore.profileId) DataStore.profileId = 0
        }

        /**
         * Empties the list and rebinds; the fragment's statsCache is kept.
         */
        override fun onCleared() {
            profiles.clear()
            notifyDataSetChanged()
        }
    }

    override fun onLoadStart() {
        handleRefreshUIStat(0)
    }

    override fun onLoadSuccess() {
        handleRefreshUIStat(1)
    }

    override fun onLoadFailure(code: Int, throwable: Throwable?) {
        handleRefreshUIStat(2)
    }

    /**
     * dismissAllowingStateLoss lets this run after the activity has saved its state. An exception
     * is swallowed before loading is reset, leaving the reference as it was.
     */
    private fun dismissLoadingDialog() {
        try {
            loading?.dismissAllowingStateLoss()
            loading = null
        } catch (ignore: Exception) {
        }
    }

    /**
     * Any existing dialog is closed first, so each call shows a new instance. A null or empty msg
     * uses the display overload without a message, and failures to show are ignored.
     */
    private fun displayDialog(msg: String?) {
        dismissLoadingDialog()
        if (loading == null) loading = UploadPayDialog.instance()
        try {
            if (TextUtils.isEmpty(msg)) {
                loading?.display(getAct()?.supportFragmentManager!!) ?: return
            } else {
                loading?.display(msg!!, getAct()?.supportFragmentManager!!) ?: return
            }
        } catch (ignore: Exception) {
        }
    }
}
