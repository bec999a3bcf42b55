/*
 * Shows a list of trend topics for one place and works out which place that is: a place the user
 * saved, the SIM country, or the device location fetched after a location-permission request.
 * Loading goes through onActivatedOnViewPagerCompat, which either starts place setup, schedules an
 * auto reload or reads cached trends, in that order of preference. The place catalogue
 * (availablePlaces, from disk or API) is filtered by selectedCountryCode into currentPlaces, which
 * the place spinner mirrors index for index. Picking a spinner entry saves the place and starts
 * loading trends, and the loaders hand results to reflectTrendsToList, which refills mTrendList,
 * the same list the adapter displays. mSpinnerInitializing mutes the spinner listener while code
 * changes the spinner, and mLocationLoading keeps a second location request from starting while
 * one is running.
 */
package com.fennoria.trend_list_fragment_impl

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_api.BottomToolbarListener
import com.fennoria.timeline_fragment_api.TrendFragmentInterface
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.trend_list_fragment_impl.databinding.FragmentTrendBinding
import com.fennoria.trend_list_fragment_impl.domain.UserSelectedPlace
import com.fennoria.trend_list_fragment_impl.domain.isCountry
import com.fennoria.trend_list_fragment_impl.domain.isSupername
import com.fennoria.trend_list_fragment_impl.repository.AvailablePlaceRepository
import com.fennoria.trend_list_fragment_impl.repository.SelectedPlaceRepository
import com.fennoria.pf_trend_fragment_impl.usecase.AvailablePlaceLoadUseCase
import com.fennoria.pf_trend_fragment_impl.usecase.ClosestPlaceLoadUseCase
import com.fennoria.pf_trend_fragment_impl.usecase.LocationLoadUseCase
import com.fennoria.pf_trend_fragment_impl.usecase.TrendCacheFileLoader
import com.fennoria.pf_trend_fragment_impl.usecase.TrendLoader
import com.fennoria.pf_trend_fragment_impl.util.TrendUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Location
import twitter4j.Trend
import twitter4j.Trends
import java.util.LinkedList
import java.util.Locale

/**
 * A pager tab fragment that also takes bottom toolbar button events, of which only RELOAD is
 * handled.
 */
class TrendFragment : PagerFragmentImpl(), TrendFragmentInterface, BottomToolbarListener {

    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    lateinit var binding: FragmentTrendBinding

    /**
     * Set when the permission request is launched and cleared by a permission denial or by the
     * location callback; while it is true, startGetCurrentLocation ignores new requests.
     */
    var mLocationLoading = false  // Loading flag for Location

    /**
     * While true, onItemSelected returns at once, so a selection made by code is not mistaken for
     * a user choice.
     */
    var mSpinnerInitializing = false  // Initializing flag for Spinner

    /**
     * Upper-case ISO country code used to filter the place catalogue. It comes from the SIM in
     * onCreate and is replaced by a saved place's country, by the closest place's country or by a
     * country the user picks; null means no country filter.
     */
    private var selectedCountryCode: String? = null

    // Recyclerview
    private val mTrendList = LinkedList<ListData>()

    /**
     * Full place catalogue from the disk cache or the API; null until one of them has loaded.
     */
    private var availablePlaces: List<Location>? = null
    /**
     * Entry i is what spinner row i stands for; a null entry is the "load other locations" row, so
     * this list and the spinner adapter must always be rebuilt together.
     */
    var currentPlaces = ArrayList<Location?>()

    // member variable for ListAdapter
    private var mAdapter: TrendAdapter? = null

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    private var scrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * Row type for one trend; the click handlers cast TREND rows to this class to reach the trend.
     */
    class TrendListData(val trend: Trend) : ListData(ListData.Type.TREND, -1)

    /**
     * Runs on return from the app settings screen: if fine-location permission is now granted the
     * location fetch starts again, otherwise the flow just stops with a log line.
     */
    private val applicationDetailsSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            logger.dd("権限が許可されたので続行する")
            startGetCurrentLocation()
        } else {
            logger.ww("設定画面から戻るも権限がないので続行不可")
        }
    }
    /**
     * On denial the loading flag is cleared so the compass button works again, and a dialog that
     * cannot be dismissed offers only the way to the settings screen. On grant the refresh
     * indicator is shown and LocationLoadUseCase fetches a fix.
     */
    private val locationRequestLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            logger.ww("位置情報パーミッション取得失敗")
            mLocationLoading = false

            // build alert dialog
            val dialogBuilder = MyAlertDialog.Builder(requireContext())
            dialogBuilder.setMessage(R.string.request_to_grant_location_permission_on_settings)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setPositiveButton(R.string.common_ok) { _, _ ->
                val intent = SharedUtil.createApplicationDetailsSettingsOpenIntent(requireContext())
                applicationDetailsSettingsLauncher.launch(intent)
            }
            dialogBuilder.show()
        } else {
            logger.dd("位置情報パーミッション取得完了")
            logger.dd("位置情報取得開始")
            setSwipeRefreshLayoutRefreshing(true)
            LocationLoadUseCase(this).loadAsync { it ->
                logger.dd("位置情報取得完了")
                // A cleared flag means this request already counts as finished, so the result is
                // dropped without touching the indicator or the place list.
                if (!mLocationLoading) {
                    logger.dd("既に終了済みなので終了処理不要")
                    return@loadAsync
                }
                setSwipeRefreshLayoutRefreshing(false)
                mLocationLoading = false

                // A fix leads to the places closest to those coordinates; without one the whole
                // catalogue is loaded so the user can still choose by hand.
                if (it.success) {
                    MyLog.dd("位置情報取得成功")
                    loadClosestPlacesFromAPI(it.latitude, it.longitude)
                } else {
                    MyLog.dd("位置情報取得失敗")
                    loadAvailablePlacesFromAPI()
                }
                myUpdateCompassButtonIcon()
            }
        }
    }

    /**
     * Every change to mTrendList is followed by this full rebind.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun notifyListDataChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun safeCloseCurrentDialog() {
    }

    /**
     * Log text with milliseconds since C.sStartedAt, the trend count and the saved scroll
     * position.
     */
    private fun getLogDumpText(): String {
        return "[${System.currentTimeMillis() - C.sStartedAt}ms] trends[${mTrendList.size}], si.pos[${scrollInfo.pos}]"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter must be initialized before its RecyclerView can be read; the position
        // saved here is read back in onCreate.
        if (mRecyclerViewPresenter.initialized) {
            // save scroll pos
            scrollInfo = RecyclerViewScrollInfoHelper(logger).getScrollInfo(
                mRecyclerViewPresenter.mRecyclerView
            )
            logger.dd("!!", getLogDumpText())
            scrollInfo.saveToBundle(outState)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("!!", getLogDumpText())

        // Scroll info is restored only when the fragment is recreated; restoreScrollPos applies it
        // to the list later.
        if (savedInstanceState != null) {
            logger.dd("再生成なのでデータを取得する")
            logger.dd("取得前 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
            scrollInfo.restoreFromBundle(savedInstanceState)
            logger.dd("取得後 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
        }

        // SIM による国判定
        val tm = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Locale.US keeps the upper-casing the same whatever the device language is.
        selectedCountryCode = tm.simCountryIso?.uppercase(Locale.US)
        logger.dd("SIM Country ISO: [$selectedCountryCode]")

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("!!", getLogDumpText())

        val activity = requireActivity()

        binding = FragmentTrendBinding.inflate(inflater, container, false)
        mSwipeRefreshLayout = binding.refresh

        // RecyclerView settings
        mRecyclerViewPresenter.mRecyclerView = binding.list
        RecyclerViewUtil.setupRecyclerView(mRecyclerViewPresenter.mRecyclerView, activity)

        // PullToRefresh
        mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh.value
        mSwipeRefreshLayout!!.setDistanceToTriggerSync(
            TkUtil.dipToPixel(
                activity,
                TPConfig.swipeRefreshTriggerDistanceDip.value
            )
        )

        logger.dd("mTrendList[${mTrendList.size}], savedInstanceState[" + (if (savedInstanceState == null) "null" else "active") + "]")

        // SwipeRefresh
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // setup adapter
        mAdapter = TrendAdapter(
            requireActivity(),
            mTrendList,
            logger,
            Theme.currentTheme,
            click@{ _, v, position, _ ->
                // トレンド リスト選択時の処理
                val adapter = mAdapter
                if (adapter == null) {
                    logger.e("mAdapter is null")
                    return@click
                }
                if (position < 0 || position >= adapter.items.size) {
                    logger.ee("index out of bounds[$position][" + adapter.items.size + "]")
                    return@click
                }
                val info = mAdapter!!.items[position] as ListData
                if (info.type == ListData.Type.TREND) {
                    val item = info as TrendListData
                    onRecyclerViewItemClickLogic(item, v, position)
                }
            },
            longClick@{ _, v, position, _ ->
                // トレンド リスト長押し時の処理
                val adapter = mAdapter
                if (adapter == null) {
                    logger.e("mAdapter is null")
                    return@longClick false
                }
                val info = mAdapter!!.items[position] as ListData
                if (info.type == ListData.Type.TREND) {
                    val item = info as TrendListData
                    onRecyclerViewItemLongClickLogic(item, v, position)
                } else false
            }
        )

        mRecyclerViewPresenter.addViewPagerContentRecyclerViewTouchEventInterceptor()
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter

        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)

        // Widgets must be set up before the initial load below, because setupPlace reads and fills
        // the place spinner.
        setupWidgets()

        // A tab shown at startup loads at once. A tab that is not current loads only when it was
        // recreated from saved state with an empty list; a fresh hidden tab waits to be activated.
        if (isCurrentFragment) {
            // 起動タブなら初期ロード処理を行う
            logger.dd("起動タブなので初期ロード処理を行う")
            onActivatedOnViewPagerCompat()
        } else {
            // fragment 再生成時にデータがなければリロードする
            if (mTrendList.size == 0 && savedInstanceState != null) {
                logger.dd("再表示のためにリロードする")
                onActivatedOnViewPagerCompat()
            }
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return binding.root
    }

    override fun onDestroy() {
        logger.dd("!!", getLogDumpText())
        // Scroll listeners are removed before the base class tears the fragment down.
        mRecyclerViewPresenter.clearOnScrollListeners()
        super.onDestroy()
    }

    private fun setupWidgets() {
        // コンパスボタン（位置情報）
        myUpdateCompassButtonIcon()
        // The compass button starts the permission and location flow.
        binding.compassButton.setOnClickListener { startGetCurrentLocation() }

        // spinner
        spinnerInitializing {
            binding.placeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mSpinnerInitializing) {
                        logger.dd("Spinner初期化中なのでキャンセル")
                        return
                    }
                    logger.dd("▼Spinner変更[$position]")
                    onPlaceSpinnerSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        // トレンドタブはFab無効
        mainActivityViewModel.fabEnabled.value = false
    }

    override fun onActivatedOnViewPagerCompat() {
        logger.dd("!", getLogDumpText())

        // Only one action runs. If setupPlace starts a location lookup nothing else happens;
        // otherwise, if doAutoReload schedules a reload, that is enough; otherwise trends are read
        // from the cache file, but only when the list is empty and a woeid is saved. The last
        // branch returns before the final log line.
        val resultMessage: String = when {
            setupPlace() -> {
                "Place初期化"
            }
            doAutoReload() -> {
                "オートリロード"
            }
            else -> {
                // キャッシュデータ取得開始
                if (mTrendList.size == 0) {
                    if (getTrendCacheFilename() == null) {
                        logger.dd("WOEID不明のためトレンドキャッシュ取得しない")
                    } else {
                        logger.dd("トレンドキャッシュ取得開始")
                        TrendCacheFileLoader(this).startAsync()
                    }
                }
                return
            }
        }
        logger.dd(resultMessage)
    }

    /**
     * place を設定する。必要なら API から現在地を計算する。
     * @return true:現在地算出中 false:その他
     */
    private fun setupPlace(): Boolean {
        // Returns false with no login. It also returns false when the spinner already has at least
        // one row, so activating the tab again does not rebuild the place list.
        if (!accountProvider.isAlreadyLogin()) {
            return false
        }
        // Spinner初期化前チェック
        val adapter = binding.placeSpinner.adapter
        if (adapter != null) {
            val count = adapter.count
            if (count >= 1) {
                logger.dd("既に Spinner 初期化済みなので skip [" + count + "]")
                return false
            }
        }

        // ユーザー選択地域
        val place = SelectedPlaceRepository().load()
        logger.dd("place[$place], selectedCountryCode[$selectedCountryCode]")
        if (place.name == null || place.woeid < 0) {
            logger.dd("ユーザー選択地域なしなので地域判定")
            if (selectedCountryCode == null) {
                logger.dd("地域未指定, 国不明 => 現在地取得開始")
                startGetCurrentLocation()
                return true
            }

            // SIM による国判定結果を利用する
            logger.dd("SIM による国判定結果[$selectedCountryCode]を利用する")
        }

        // A saved place's country takes priority over the SIM country.
        if (place.countryCode != null) {
            selectedCountryCode = place.countryCode
        }

        logger.dd("地域指定済み")

        val activity = activity ?: return false

        // create adapter
        val placeAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        placeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // If currentPlaces is already filled, the spinner is rebuilt from it at once and the saved
        // woeid is selected, all inside spinnerInitializing so the listener stays quiet; otherwise
        // the lists are loaded in a coroutine.
        if (currentPlaces.size > 0) {
            // 既に地域一覧がある
            logger.dd("地域一覧が既にあるので追加する")

            // 地域選択済み => 地域反映
            spinnerInitializing {
                addCurrentPlacesToAdapter(placeAdapter)
                binding.placeSpinner.adapter = placeAdapter

                // 現在地域を選択
                for (i in currentPlaces.indices) {
                    val location = currentPlaces[i]
                    if (location != null && location.woeid == place.woeid) {
                        binding.placeSpinner.setSelection(i)
                        break
                    }
                }
            }
        } else {
            // 地域一覧がない => 地域一覧を(キャッシュデータから or 新規にAPIから)取得+選択地域を反映
            launch(coroutineContext) {
                loadPlacesAndSelect(place, placeAdapter)
            }
        }
        logger.dd("done")
        // False is returned even while the coroutine is still loading places, so the caller may go
        // on to try an auto reload.
        return false
    }

    /**
     * Has three outcomes: with no saved name, the catalogue is fetched from the API; with a
     * catalogue on disk and a saved country, that country's places fill the spinner and the saved
     * woeid is selected; otherwise the spinner gets only the saved name and a "load other
     * locations" row, leaving currentPlaces empty.
     */
    private suspend fun loadPlacesAndSelect(
        place: UserSelectedPlace,
        adapterForSelected: ArrayAdapter<String>
    ) {
        // 選択地域がない場合
        if (place.name == null) {
            logger.dd("P: 「選択地域」がないのでavailable一覧取得から始める(初回起動)")

            // APIでロード＋loadPlacesForCountryCode
            loadAvailablePlacesFromAPI()
            return
        }

        //----------------------------------------------------------------------
        // ここからは選択地域データあり
        //  available データは「あれば」ディスクから読んでおく
        //----------------------------------------------------------------------
        logger.dd("地域一覧がないのでキャッシュファイルからロードする")
        // The disk read runs on the IO dispatcher so the main thread is not blocked.
        val availableList = withContext(Dispatchers.IO) {
            AvailablePlaceRepository(this@TrendFragment).loadFromDisk()
        }
        // A missing disk cache leaves any catalogue already in memory in place.
        availableList?.let { setAvailablePlaces(it) }

        logger.dd("availablePlaces[" + getAvailablePlaces()?.size + "]")
        if (getAvailablePlaces() != null && place.countryCode != null) {
            // 地域一覧ロード済み && 国選択あり

            //--------------------------------------------------------------------------
            //Q: 地域一覧と選択国あり
            //R: 地域一覧ロード + 選択地域反映
            //--------------------------------------------------------------------------
            logger.dd("Q: 地域一覧と選択国ありなので同一国をロードし選択する[" + place.countryCode + "][" + place.name + "]")
            // loadPlacesForCountryCode opens its own spinnerInitializing block; because the flag
            // is restored to its previous value, it stays true until this outer block ends.
            spinnerInitializing {
                loadPlacesForCountryCode()

                // 地域を選択
                for (i in currentPlaces.indices) {
                    val location = currentPlaces[i]
                    if (location != null && location.woeid == place.woeid) {
                        binding.placeSpinner.setSelection(i)
                        break
                    }
                }
            }
            return
        }

        //----------------------------------------------------------------------
        //R: 選択地域のみをロードする（選択地域一択）
        //----------------------------------------------------------------------
        logger.dd("R: 選択地域のみをロードする[" + place.name + "]")

        // 地域反映
        spinnerInitializing {
            // 選択地域と「他の地域をロード」のみ
            adapterForSelected.add(place.name)
            adapterForSelected.add(activity?.getString(R.string.load_another_locations))
            binding.placeSpinner.adapter = adapterForSelected
        }
    }

    /**
     * 現在地反映ボタンの表示更新
     */
    fun myUpdateCompassButtonIcon() {
        val mCompassButton = binding.compassButton
        mCompassButton.setImageResource(android.R.drawable.ic_menu_mylocation)
    }

    private fun startGetCurrentLocation() {
        if (mLocationLoading) {
            logger.ii("位置情報取得中なのでキャンセル")
        } else {
            // 未取得状態から取得開始
            logger.ii("位置情報取得開始")
            locationRequestLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            // The flag is set here and is cleared only by the permission denial or the location
            // callback.
            mLocationLoading = true
        }

        myUpdateCompassButtonIcon()
    }

    fun getAvailablePlaces(): List<Location>? {
        return availablePlaces
    }

    fun setAvailablePlaces(list: List<Location>?) {
        availablePlaces = list
    }

    /**
     * Rebuilds currentPlaces from the catalogue. With a country code it holds the "other" null
     * row, then that country's country-type entry, which becomes the selection, then its other
     * places. Example: code JP and catalogue [Worldwide (supername), Japan (country), Tokyo,
     * Osaka, US (country)] give [null, Japan, Tokyo, Osaka] with index 1 selected. If no
     * country-type entry matches, index 0, the "other" row, stays selected.
     */
    fun loadPlacesForCountryCode() {
        logger.dd("start")
        currentPlaces.clear()

        val activity = activity ?: return

        // トレンド地域選択 and アダプター更新
        var selectedIndex = 0

        if (selectedCountryCode != null) {
            // Spinner に 選択国の Availableデータを追加する

            currentPlaces.add(null)  // 「他の地域をロード」用

            if (availablePlaces != null) {
                // 選択国のCountry型を追加する
                for (location in availablePlaces!!) {
                    // 同じ国
                    if (selectedCountryCode == location.countryCode) {
                        if (location.isCountry) {
                            currentPlaces.add(location)
                            selectedIndex = currentPlaces.size - 1
                            break
                        }
                    }
                }

                // 選択国のCountry型以外を追加する
                (availablePlaces!!.filter { location -> selectedCountryCode == location.countryCode && !location.isCountry })
                    .forEach { currentPlaces.add(it) }
            }
        }

        // An empty list here means there was no country code, so every country and supername entry
        // is listed instead. With a country code but no catalogue the list is [null], size 1, so
        // this fallback is skipped.
        if (currentPlaces.size == 0) {
            // 見つからない => 「国」タイプのElementを取り出す
            if (availablePlaces != null) {
                (availablePlaces!!.filter { location -> location.isCountry || location.isSupername })
                    .forEach { currentPlaces.add(it) }
            }
        }

        // create adapter
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        addCurrentPlacesToAdapter(adapter)

        // set place spinner
        binding.placeSpinner.adapter = adapter

        logger.dd("Place選択[$selectedIndex]")
        // The selection is made inside spinnerInitializing so that it does not count as a user
        // choice.
        spinnerInitializing { binding.placeSpinner.setSelection(selectedIndex) }
    }

    private fun addCurrentPlacesToAdapter(adapter: ArrayAdapter<String>) {
        logger.dd("Place一覧更新[" + currentPlaces.joinToString(",") { it?.name ?: "null" } + "]")
        // Rows are added in list order so spinner indices match currentPlaces: null becomes the
        // "load other locations" text, countries and supernames appear as they are, and any other
        // place is indented with a leading space.
        currentPlaces.forEach { location ->
            adapter.add(when {
                location == null -> activity?.getString(R.string.load_another_locations)
                location.isCountry || location.isSupername -> location.name
                else -> " " + location.name   // サブレベルのPlaceは先頭にスペースを挿入
            })
        }
    }

    /**
     * Fetches the places closest to the coordinates, showing the common error toast when the
     * result is null. The first result's country becomes the filter, and with a catalogue that
     * country's list is shown with the closest place's woeid selected. Without a catalogue the
     * spinner holds only that place and a "load other" row.
     */
    fun loadClosestPlacesFromAPI(latitude: Double, longitude: Double) {
        coroutineTarget.launch {
            val result = ClosestPlaceLoadUseCase(this@TrendFragment, latitude, longitude).loadAsync()
            logger.dd("" + result.toString())
            if (result == null) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                return@launch
            }
            val activity = activity ?: return@launch

            // availableから同じ国のデータを選択する
            val location = result[0]
            if (availablePlaces != null && availablePlaces!!.isNotEmpty()) {
                //----------------------------------------------------------------------
                //Q: 地域一覧あり（想定ケース）
                //R: 同一国の一覧ロードする
                //s: 場所を選択する
                //----------------------------------------------------------------------
                logger.dd("同一国のPlace一覧ロード")

                // 地域一覧ロード+選択
                selectedCountryCode = location.countryCode
                loadPlacesForCountryCode()

                // 現在の代表地点を選択しておく
                var selectedIndex = 0
                // The loop does not stop at a match, so the last matching index wins; 0 is kept
                // when nothing matches.
                for (i in currentPlaces.indices) {
                    val currentPlace = currentPlaces[i]
                    if (currentPlace != null && currentPlace.woeid == location.woeid) {
                        selectedIndex = i
                    }
                }

                // 地域選択(再)
                binding.placeSpinner.setSelection(selectedIndex)
            } else {
                //----------------------------------------------------------------------
                //Q: 地域一覧なし（想定外）
                //R: 現在地域だけ追加する
                //----------------------------------------------------------------------
                logger.dd("availableが取れないので現在の地域だけ追加する")
                currentPlaces.clear()
                currentPlaces.add(location)
                currentPlaces.add(null)

                // create adapter
                val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                addCurrentPlacesToAdapter(adapter)

                // set place spinner
                binding.placeSpinner.adapter = adapter
            }
        }
    }

    /**
     * On success the catalogue is stored and the spinner is rebuilt for the current
     * selectedCountryCode; on a null result only the error toast is shown.
     */
    fun loadAvailablePlacesFromAPI() {
        coroutineTarget.launch {
            val result = AvailablePlaceLoadUseCase(this@TrendFragment).loadAsync()
            if (result == null) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            } else {
                setAvailablePlaces(result)
                loadPlacesForCountryCode()
            }
        }
    }

    private fun onPlaceSpinnerSelected(position: Int) {
        // Handles the two-row spinner made by loadPlacesAndSelect, where currentPlaces is empty:
        // row 1 ("load other") fetches the catalogue, and row 0 falls through to the bounds check
        // below and does nothing.
        if (currentPlaces.size <= 1) {
            logger.dd("[$position][${currentPlaces.size}]")

            if (position == 1) {
                // 地域一覧ダウンロード仕直しリクエスト
                loadAvailablePlacesFromAPI()
                return
            }
        }

        if (position < 0 || position >= currentPlaces.size) {
            return
        }
        // A null row means "other": the country filter is dropped and the list of countries is
        // shown, from memory if the catalogue is loaded or from the API otherwise.
        val location = currentPlaces[position] ?: run {
            logger.dd("[$position] selectedCountryCode[$selectedCountryCode] => その他")

            // その他
            selectedCountryCode = null

            if (availablePlaces == null) {
                loadAvailablePlacesFromAPI()
            } else {
                loadPlacesForCountryCode()
            }
            return
        }

        logger.dd("トレンド地域選択 [" + position + "] selectedCountryCode[" + selectedCountryCode + "][" + location.placeName + "][" + location.name + "] woeid[" + location.woeid + "]")

        // Country選択処理
        if (selectedCountryCode.isNullOrEmpty()) {
            //--------------------------------------------------------------------------
            //Q: Country未選択
            //R: 選択されたPlaceがCountryならそれを選択済みCountryとして地域一覧更新する
            //--------------------------------------------------------------------------
            if (location.isCountry) {
                logger.dd("国選択 ⇒ 地域一覧更新")

                // 地域一覧更新
                selectedCountryCode = location.countryCode
                loadPlacesForCountryCode()
            }
        }

        // Place反映
        SelectedPlaceRepository().save(location)

        // キャッシュファイルからトレンドを読み込む
        logger.dd("トレンドキャッシュ取得開始")
        // The list is cleared and redrawn so the old place's trends disappear until the loader
        // supplies the new ones.
        TrendCacheFileLoader(this).startAsync()
        mTrendList.clear()
        this.notifyListDataChanged()
    }

    /**
     * Saves the previous flag and restores it rather than setting false, so nested calls keep the
     * listener muted until the outermost block returns.
     */
    fun spinnerInitializing(block: () -> Unit) {
        val wasInitializing = mSpinnerInitializing
        mSpinnerInitializing = true
        block()
        mSpinnerInitializing = wasInitializing
    }

    /**
     * Drops the current job, stops the refresh indicator, redraws the list and tells the bottom
     * toolbar that the loading state changed.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()

        setSwipeRefreshLayoutRefreshing(false)

        notifyListDataChanged()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    /*
       トレンドデータを画面表示する。
    */
    fun reflectTrendsToList(trends: Trends?) {
        // Synchronized on the fragment so that two loaders cannot fill the list at the same time.
        // Nothing changes before the adapter exists. A null result clears the list; otherwise
        // duplicates are removed and a spacer row is added at the end, while the log shows the
        // count before duplicates were removed.
        synchronized(this) {
            if (mAdapter != null) {
                if (trends == null) {
                    mTrendList.clear()
                    this.notifyListDataChanged()
                    return
                }

                mTrendList.clear()
                for (trend in TrendUtil.removeDuplicatedTrends(trends.trends)) {
                    mTrendList.add(TrendListData(trend))
                }
                mTrendList.add(DummySpacerListData(mainActivityViewModel.dummySpacerRatio))
                logger.dd("loaded: new[" + trends.trends.size + "]")

                this.notifyListDataChanged()
            } else {
                logger.w("reflectTrendsToList: mAdapter is null")
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRecyclerViewItemClickLogic(item: TrendListData, view: View, position: Int) {
        // トレンド リスト選択時の処理(ハッシュタグ検索)
        doStartSearchTrendKeyword(item.trend)
    }

    private fun onRecyclerViewItemLongClickLogic(item: TrendListData, view: View, position: Int): Boolean {
        // Long presses are ignored during a pinch zoom. Without an activity the press is still
        // reported as consumed.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        val trend = item.trend
        val activity = activity ?: return true

        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.addMenu(trend.name, TPIcons.search) { doStartSearchTrendKeyword(trend) }
        // The tweet entry is left out in the search edition; the search entry is always there.
        if (!mainActivityViewModel.isSearchEdition) {
            // 検索Editionでは表示しない
            dialogBuilder.addMenu(R.string.hashtag_menu_tweet, TPIcons.newTweet) {
                doStartTweetTrendKeyword(
                    trend
                )
            }
        }
        dialogBuilder.create().show()
        return true
    }

    private fun doStartTweetTrendKeyword(trend: Trend) {
        // Opens the compose screen for this tab's account with the body set to a space followed by
        // the trend name, and both cursor extras set to 0.
        val intent = activityProvider.createTweetComposeActivityIntent(activity, tabAccountId)
        intent.putExtra("BODY", " " + trend.name)
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        startActivity(intent)
    }

    private fun doStartSearchTrendKeyword(trend: Trend) {
        logger.dd("trend[$trend]")

        // Config decides between opening a new main activity on a search deck and moving to an
        // existing search tab, or starting one.
        if (TPConfig.openNewActivityForTrendSearch.value) {
            val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.SEARCH, tabAccountId)
            intent.putExtra("TARGET_DATA", trend.name)
            fennoRiaActivity?.timelineLauncher?.launch(intent)
        } else {
            val tpActivity = fennoRiaActivity ?: return
            tpActivity.mainUseCaseProvider.moveTabPresenter(tpActivity)
                .moveToSearchTabOrStartActivity(trend.name)
        }
    }

    /**
     * Returns true only when a reload has been scheduled. It is skipped while a job is running,
     * when no load time is recorded, or when the interval is 0. Example: an interval of 600 sec
     * with 700 sec elapsed schedules a reload, while 500 sec elapsed does not.
     */
    private fun doAutoReload(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd("通信中なのでオートリロードキャンセル")
        } else if (pagerFragmentViewModel.mLastLoadedTime <= 0) {
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル")
        } else {
            // 経過時間確認
            val elapsedSec = pagerFragmentViewModel.elapsedSecSinceLastLoaded

            logger.dd("経過時間[" + elapsedSec + "sec] 制限時間[" + TPConfig.tabAutoReloadIntervalSec + "sec]")
            if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
                logger.dd("オートリロード無効")
            } else if (0 < TPConfig.tabAutoReloadIntervalSec.value && TPConfig.tabAutoReloadIntervalSec.value <= elapsedSec) {
                // 規定時間経過
                launch(coroutineContext) {
                    // After the short delay the running-job check is made again, so a load started
                    // in the meantime is not duplicated.
                    delay(300)
                    if (pagerFragmentViewModel.isCurrentJobRunning()) {
                        // キャンセル
                        return@launch
                    }
                    doReload()
                }
                return true
            }
        }
        return false
    }

    fun doReload() {
        logger.dd("start")
        // Runs only when the refresh layout exists and is not already refreshing, so repeated
        // calls do not stack up.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            onRefresh()  // オートリロードも手動リロードと同じ動作
            setSwipeRefreshLayoutRefreshing(true)
        } else {
            logger.dd("実行中なので処理なし")
        }
    }

    /**
     * Shows a toast if a job is already running. With no saved place it starts the location flow;
     * otherwise it starts TrendLoader and clears the list until the results arrive.
     */
    override fun onRefresh() {
        logger.dd("start")
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                activity,
                R.string.already_task_running, Toast.LENGTH_SHORT
            ).show()
            return
        }
        val place = SelectedPlaceRepository().load()
        if (place.name == null || place.woeid < 0) {
            logger.dd("地域不明のため現在値取得開始")
            startGetCurrentLocation()
        } else {
            TrendLoader(this).load()
            mTrendList.clear()
            this.notifyListDataChanged()
        }
    }

    fun restoreScrollPos() {
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
    }

    /**
     * The woeid is read from shared preferences, and -1 means none, which gives null. Example:
     * woeid 12345 gives "trend_12345.json".
     */
    fun getTrendCacheFilename(): String? {
        val woeid: Int = PrefUtil.sharedPreferences.getInt("SelectedLocationWoeid", -1)
        if (woeid == -1) {
            return null
        }
        return "trend_$woeid.json"
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * Only RELOAD is handled; a tap and a long press both toggle between cancel and reload.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    /**
     * Cancels a running job or starts a reload, and always reports the press as consumed.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            doCancelTask()
        } else {
            doReload()
        }
        return true
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }
}
