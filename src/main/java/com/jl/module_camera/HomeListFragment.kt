/*
 * Shows a two-column grid of templates for one TitleInfo and turns a tap on a template into a
 * gallery pick, a cutout screen or the VIP page. Data loads on first visibility through refresh(),
 * and pull-to-refresh and load-more both call CameraApi.loadMainData and rebind the adapter from
 * the shared templates list. A tap stores currentTemplate and selectedPosition, which
 * GalleryResultListener reads later to choose where the compressed image goes. Storage permission
 * is checked before the gallery opens, and onRequestPermissionsResult opens the gallery itself
 * when the permission is granted.
 */
package com.jl.module_camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jl.module_camera.api.CameraApi
import com.jl.module_camera.core.data.template.TemplateInfo
import com.jl.module_camera.core.data.template.TitleInfo
import com.jl.module_camera.utils.ImageEngineProvider
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.dialog.PictureCustomDialog
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.permissions.PermissionChecker
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zm.common.BaseFragment
import com.zm.common.extensions.load
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils
import com.zm.common.utils.ScreenUtils
import com.zm.common.utils.ToastUtils
import configs.Constants
import configs.FKUtils
import datareport.DataReporter

class HomeListFragment(var titleInfo: TitleInfo = TitleInfo("")) : BaseFragment() {
    init {
        // Putting titleInfo into arguments lets it outlive recreation, because Android rebuilds
        // fragments through the no-argument constructor; onCreateView reads it back from there.
        arguments = Bundle().apply { putSerializable("titleInfo", titleInfo) }
    }
    /**
     * Set to true by any permission result, so later missing permissions lead to the settings
     * dialog instead of a new request.
     */
    var permissionAnswered = false
    lateinit var mListTemplateAdapter: HomeTemplateAdapter
    /**
     * Stays -1 until the first tap; GalleryResultListener compares it with 1 to decide on the try
     * flow.
     */
    var selectedPosition = -1
    private var tryEnabled = false
    /**
     * The backing list shared by refresh and loadMore; the adapter is handed this same list each
     * time.
     */
    private val templates = mutableListOf<TemplateInfo>()
    private var currentTemplate: TemplateInfo? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Overwrites the constructor value with the copy from arguments, which is the only one
        // that survives recreation.
        titleInfo = requireArguments().getSerializable("titleInfo") as TitleInfo
        return inflater.inflate(R.layout.fragment_home_list, container, false)
    }

    /**
     * initView must run first because loadInitialData and setupSmartRefresh both use the lateinit
     * adapter it creates; in the other order, accessing it throws.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initView()
        loadInitialData()
        setupSmartRefresh()
    }

    private fun initView() {
        mListTemplateAdapter = HomeTemplateAdapter(R.layout.item_template_view)
        requireView().findViewById<RecyclerView>(R.id.rv_template_gallery).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = mListTemplateAdapter
            addItemDecoration(
                GridSpacingItemDecoration(
                    2,
                    ScreenUtils.dpToPxInt(10f),
                    false
                )
            )
        }

    }

    /**
     * If either storage permission is missing, this asks for both. permissionAnswered is set after
     * any permission result, so once a request has been answered the user is sent to the settings
     * dialog instead of being asked again.
     */
    private fun openGallery() {
        if (!PermissionChecker.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) || !PermissionChecker
                .checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        ) {
            if (permissionAnswered) {
                showPermissionDialog(getString(com.luck.picture.lib.R.string.picture_jurisdiction))
            } else {
                // 申请读写权限
                requestStoragePermission(1000)
            }
        } else {
            // This is the same picker setup used after a permission grant: one image, compressed,
            // with the result going to a new GalleryResultListener.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.createEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)
                .forResult(GalleryResultListener())
        }
    }

    private inner class GalleryResultListener : OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            if (result.size > 0) {
                // Only the first item is read because selection mode is SINGLE, and compressPath
                // is filled because isCompress(true) is set.
                val imgLocalPath = result[0].compressPath
                LogUtils.tag("Path").d(imgLocalPath)
                // Example: a tap on position 1 while FKUtils.isCanTryTemp() is true goes to the
                // cutout screen with toTry, even without VIP. A tap on position 3 by a non-VIP
                // user opens the VIP page with source 3.
                if (selectedPosition == 1 && FKUtils.isCanTryTemp()) {
                    router.push(
                        "/qmdr_mine/cutout_img",
                        mapOf(
                            "templateInfo" to currentTemplate!!,
                            "imgLocalPath" to imgLocalPath,
                            "pageSource" to 2,
                            "toTry" to true
                        )
                    )
                } else {
                    if (Constants.isVip()) {
                        router.push(
                            "/qmdr_mine/cutout_img",
                            mapOf(
                                "templateInfo" to currentTemplate!!,
                                "imgLocalPath" to imgLocalPath,
                                "pageSource" to 2
                            )
                        )
                    } else {
                        KueRouter.push("/qmdr_mine/vip",
                            mapOf("source" to 3))
                    }
                }
            }
        }

        /**
         * Cancelling leaves currentTemplate and selectedPosition from the last tap unchanged.
         */
        override fun onCancel() {}
    }

    private fun loadInitialData() {
       refresh()
    }

    private fun setupSmartRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setRefreshHeader(ClassicsHeader(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setRefreshFooter(ClassicsFooter(requireContext()))
        // Pull-to-refresh replaces the whole list; the load-more listener below appends to it.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            refresh()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            loadMore()
        }
        // Reports the tap first, then routes by position, so the report is sent even when the VIP
        // page opens instead of the gallery.
        mListTemplateAdapter.setOnItemClickListener { adapter, view, position ->
            currentTemplate = mListTemplateAdapter.getItem(position)
            DataReporter.report("c",
                "4",currentTemplate?.title?:"",currentTemplate?.subTitle?:"",currentTemplate?.templateName?:"")
            selectedPosition = position
            // Position 0 checks VIP before the gallery opens. Every other position opens the
            // gallery and leaves the VIP check to GalleryResultListener.
            if (position == 0) {
                if(!Constants.isVip()){
                    KueRouter.push("/qmdr_mine/vip",
                        mapOf("source" to 3))
                }else{
                    openGallery()
                }

            } else {
                openGallery()
            }
        }
    }

    inner class HomeTemplateAdapter(layoutResId: Int) :
        BaseQuickAdapter<TemplateInfo, BaseViewHolder>(layoutResId) {
        override fun convert(helper: BaseViewHolder, item: TemplateInfo) {
            val cardView = helper.getView<CardView>(R.id.card_view)
            val tryBadge = helper.getView<ImageView>(R.id.to_try)
            val lottie = helper.getView<LottieAnimationView>(R.id.lottieView_template)
            // Only the row at layout position 0 whose title is "精选" shows the card and Lottie
            // animation. All other rows hide both, which matters because view holders are
            // recycled.
            if ("精选" == item.title && helper.layoutPosition == 0) {
                Log.e("---------->", "---------->加载lottie")
                cardView.visibility = View.VISIBLE
                lottie.visibility = View.VISIBLE
            } else {
                cardView.visibility = View.GONE
                lottie.visibility = View.GONE
            }
            // Row 1 of a "精选" list shows the try badge while trying is allowed. It also subscribes
            // to the sticky "temp_try" event, which replays the last posted value on subscribe and
            // is bound to the fragment's lifecycle.
            if ("精选" == item.title && helper.layoutPosition == 1 && FKUtils.isCanTryTemp()) {
                tryEnabled = true
                tryBadge.visibility = View.VISIBLE
                LiveEventBus.get("temp_try", Boolean::class.java)
                    .observeSticky(this@HomeListFragment, object : Observer<Boolean> {
                    override fun onChanged(it: Boolean?) {
                        // A true event asks refreshTryItem to rebind row 1, so the badge branch is
                        // evaluated again.
                        if(it!!){
                            refreshTryItem()
                        }
                    }
                })
            } else {
                tryEnabled = true
                tryBadge.visibility = View.GONE
            }
            helper.getView<ImageView>(R.id.img_template).load(item.resultUrl)
            LogUtils.tag("homeList").d(item.resultUrl)
            helper.setText(R.id.tv_title,item.templateName)
        }

        fun refreshTryItem() {
            // Rebinds row 1 only once trying is no longer allowed, so convert takes the else
            // branch and hides the badge.
            if (tryEnabled && !FKUtils.isCanTryTemp()) {
                notifyItemChanged(1)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadMore(){
        val newTemplate = mutableListOf<TemplateInfo>()
        // It passes false where refresh passes true, with the same titleInfo and 10.
        val list =
            CameraApi.loadMainData(titleInfo, 10, false)
        // Whether or not data came back, finishLoadMore is called so the footer stops loading.
        if(list == null){
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }else{
            newTemplate.addAll(list)
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
        }
        LogUtils.tag("homeList").d("loadMore")
        // Appends to the shared list and rebinds the whole adapter, so earlier rows are kept.
        templates.addAll(newTemplate)
        mListTemplateAdapter.setNewData(templates)
        mListTemplateAdapter.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refresh(){
        LogUtils.tag("homeList").d("refresh")
        // Clearing before adding makes refresh a full replace rather than an append.
        templates.clear()
        templates.addAll(CameraApi.loadMainData(titleInfo,10,true))
        mListTemplateAdapter.setNewData(templates)
        mListTemplateAdapter.notifyDataSetChanged()
        // This runs on the first load as well, where no pull started the header.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // It is set before the grant check, so a denial also counts as answered and the next
        // attempt shows the settings dialog.
        permissionAnswered = true
        // Only the first result is checked; requestStoragePermission lists WRITE_EXTERNAL_STORAGE
        // first, so that entry decides the outcome.
        val granted: Boolean = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) {
            // 去系统相册
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.createEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)
                .forResult(GalleryResultListener())
        } else {
            // On denial only a toast is shown and the gallery does not open.
            ToastUtils.toast("请打开存储权限")
        }
    }

    // 申请读写权限
    fun requestStoragePermission(requestCode: Int) {
        // openGallery passes 1000. onRequestPermissionsResult does not look at the request code,
        // so any code leads to the same handling.
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), requestCode
        )
    }

    /**
     * 开启获取SD卡权限弹框
     */
    protected fun showPermissionDialog(errorMsg: String?) {
        // A finishing activity cannot host a new dialog, so nothing is shown.
        if (requireActivity().isFinishing) {
            return
        }
        val permissionDialog = PictureCustomDialog(context, R.layout.picture_wind_base_dialog)
        // With both set, only the two buttons can close the dialog.
        permissionDialog.setCancelable(false)
        permissionDialog.setCanceledOnTouchOutside(false)
        val btnCancel: Button = permissionDialog.findViewById(R.id.btn_cancel)
        val btnCommit: Button = permissionDialog.findViewById(R.id.btn_commit)
        btnCommit.setText(getString(R.string.picture_go_setting))
        val tvTitle: TextView = permissionDialog.findViewById(R.id.tvTitle)
        val tvContent: TextView = permissionDialog.findViewById(R.id.tv_content)
        tvTitle.setText(getString(R.string.picture_prompt))
        tvContent.setText(errorMsg)
        btnCancel.setOnClickListener(View.OnClickListener {
            if (!requireActivity().isFinishing) {
                permissionDialog.dismiss()
            }
        })
        btnCommit.setOnClickListener(View.OnClickListener {
            if (!requireActivity().isFinishing) {
                permissionDialog.dismiss()
            }
            // Settings open even when dismissal was skipped because the activity is finishing.
            PermissionChecker.launchAppDetailsSettings(context)
        })
        permissionDialog.show()
    }

    /**
     * This only calls super; no view references are released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
