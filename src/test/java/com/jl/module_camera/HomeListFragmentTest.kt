/*
 * Runs MainActivity and its HomeListFragment under Robolectric to check paging, the routes a tap
 * leads to (VIP page, gallery, cutout screen), storage-permission handling and the trial badge.
 * Each test starts through launch, optionally granting storage permissions first, then idles the
 * main looper so posted work runs before asserting. Fragment, grid and refresh-layout lookups are
 * getters that resolve again on every use, so they stay valid after a fragment replace or an
 * activity recreate. Tests set the global Constants.vip and FKUtils.canTryTemp flags, and the
 * @After method clears them so the next test starts with both false.
 */
package com.jl.module_camera

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jl.module_camera.core.data.template.TemplateInfo
import com.jl.module_camera.core.data.template.TitleInfo
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import configs.Constants
import configs.FKUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class HomeListFragmentTest {
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * single() fails if two list fragments exist, for example if recreation added a second one.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<HomeListFragment>().single()
    private val grid get() = fragment.requireView().findViewById<RecyclerView>(R.id.rv_template_gallery)
    private val refreshLayout get() = fragment.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)

    /** PictureSelector ignores a gallery opened within 800 ms of the last one. */
    @Before
    fun forgetLastGalleryOpen() {
        // The static last-click time is moved far into the past, so the next gallery open counts
        // as a fresh click.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -1000)
    }

    @After
    fun resetStandIns() {
        Constants.vip = false
        FKUtils.canTryTemp = false
    }

    /**
     * Returns the ActivityController so a test can recreate the activity. Permissions are granted
     * before the activity is created.
     */
    private fun launch(grant: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java).also {
        if (grant) shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity = it.setup().get()
        idle()
    }

    /**
     * With no argument it runs only tasks already due. idle(3) advances the clock three seconds so
     * the refresh layout's timed work can finish.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Throws if that position has no bound view holder.
     */
    private fun cell(position: Int): View = grid.findViewHolderForAdapterPosition(position)!!.itemView

    private fun visibility(position: Int, id: Int) = cell(position).findViewById<View>(id).visibility

    private fun titles() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }

    private fun tap(position: Int) {
        cell(position).performClick()
        idle()
    }

    /** Taps cell 1 without the permissions and answers the request that follows. */
    private fun answerPermissionRequest(result: Int) {
        launch()
        tap(1)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toSet())
        // Drops activities started by the tap, so only those started in response to the answer
        // remain.
        shadowOf(app).clearNextStartedActivities()
        // Both requested permissions get the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
        idle()
    }

    private fun assertVipRoute(intent: Intent) {
        assertEquals("/qmdr_mine/vip", intent.dataString)
        assertEquals(3, intent.getIntExtra("source", 0))
    }

    /**
     * Feeds PictureSelector's static result listener directly, as if the user had chosen an image.
     * It returns the activity started by that result, or null if none was started.
     */
    private fun pick(position: Int, path: String? = "/sdcard/a.jpg"): Intent? {
        launch(grant = true)
        // Needed again because one test calls pick several times within 800 ms.
        forgetLastGalleryOpen()
        tap(position)
        shadowOf(app).clearNextStartedActivities()
        // A null path gives an empty selection.
        PictureSelectionConfig.listener.onResult(listOfNotNull(path).map { LocalMedia().apply { compressPath = it } }.toMutableList())
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun startShowsFirstPageOfTenInTwoColumns() {
        launch()
        // The first page is ten items, so the page size is 10.
        assertEquals((1..10).map { "精选$it" }, titles())
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // The horizontal gap between the two columns is 10 px.
        assertEquals(10, cell(1).left - cell(0).right)
        // Only the first cell shows card_view.
        assertEquals(View.VISIBLE, visibility(0, R.id.card_view))
        assertEquals(View.GONE, visibility(1, R.id.card_view))
        val preview = cell(0).findViewById<ImageView>(R.id.img_template)
        // Glide decodes off the main thread, so this polls up to 250 times at 20 ms, about 5 s,
        // idling each time so the posted result is applied.
        repeat(250) { if (preview.drawable == null) { Thread.sleep(20); idle() } }
        assertNotNull(preview.drawable)
    }

    @Test
    fun pullToRefreshShowsFirstPageOnce() {
        launch()
        // Loads a second page first, to show that refreshing shrinks the list back to one page
        // instead of leaving or duplicating items.
        refreshLayout.autoLoadMore()
        idle(3)
        refreshLayout.autoRefresh()
        idle(3)
        assertEquals((1..10).map { "精选$it" }, titles())
        assertEquals(RefreshState.None, refreshLayout.state)
    }

    @Test
    fun loadMoreAppendsNextPageThenNothingPastTheEnd() {
        launch()
        // Trace: page 0 gave 精选1 to 精选10, this page 1 adds 精选11, and the next call's page 2 is
        // empty, so the list keeps 11 items.
        refreshLayout.autoLoadMore()
        idle(3)
        assertEquals((1..11).map { "精选$it" }, titles())
        refreshLayout.autoLoadMore()
        idle(3)
        assertEquals((1..11).map { "精选$it" }, titles())
        // State None means the empty load-more ended rather than staying in progress.
        assertEquals(RefreshState.None, refreshLayout.state)
    }

    @Test
    fun tapReportsAndCellZeroWithoutVipRoutesToVip() {
        launch(grant = true)
        tap(0)
        // The report is the event fields joined by commas, ending with the tab and the tapped
        // template's name.
        assertEquals("c,4,精选,热门,精选1", ShadowLog.getLogsForTag("DataReporter").single().msg)
        assertVipRoute(shadowOf(app).nextStartedActivity)
        // The tap starts exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun grantedStoragePermissionOpensGallery() {
        answerPermissionRequest(PERMISSION_GRANTED)
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun deniedStoragePermissionToastsThenSettingsDialogOpensSettingsOrCancels() {
        answerPermissionRequest(PERMISSION_DENIED)
        assertEquals("请打开存储权限", ShadowToast.getTextOfLatestToast())
        // After a denial, a second tap shows the settings dialog instead of requesting again.
        tap(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.picture_prompt), dialog.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(activity.getString(com.luck.picture.lib.R.string.picture_jurisdiction), dialog.findViewById<TextView>(R.id.tv_content).text)
        val goSetting = dialog.findViewById<TextView>(R.id.btn_commit)
        assertEquals(activity.getString(R.string.picture_go_setting), goSetting.text)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // Registers a handler for the app-details settings intent so that it resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        goSetting.performClick()
        assertFalse(dialog.isShowing)
        // filterEquals compares action and data, here the package URI.
        assertTrue(details.filterEquals(shadowOf(app).nextStartedActivity))
        tap(1)
        val second = ShadowDialog.getLatestDialog()
        second.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(second.isShowing)
        // Once the activity is finishing, a tap shows no new dialog.
        activity.finish()
        tap(1)
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickedImageOnCellZeroWithVipRoutesToCutout() {
        Constants.vip = true
        val cutout = pick(0)!!
        assertEquals("/qmdr_mine/cutout_img", cutout.dataString)
        assertEquals("精选1", (cutout.getSerializableExtra("templateInfo") as TemplateInfo).templateName)
        assertEquals("/sdcard/a.jpg", cutout.getStringExtra("imgLocalPath"))
        // pageSource is 2 for this list, and no toTry extra is sent without a trial.
        assertEquals(2, cutout.getIntExtra("pageSource", 0))
        assertFalse(cutout.hasExtra("toTry"))
    }

    @Test
    fun pickedImageRoutesToCutoutOnTrialCellElseToVipAndEmptyNowhere() {
        FKUtils.canTryTemp = true
        val cutout = pick(1)!!
        assertEquals("/qmdr_mine/cutout_img", cutout.dataString)
        assertTrue(cutout.getBooleanExtra("toTry", false))
        // Cell 2 gets no trial, so without VIP the result routes to the VIP page.
        assertVipRoute(pick(2)!!)
        Constants.vip = true
        // An empty selection starts nothing, even for a VIP.
        assertNull(pick(2, null))
    }

    @Test
    fun trialBadgeShowsOnCellOneUntilTempTryPost() {
        FKUtils.canTryTemp = true
        launch()
        assertEquals(View.VISIBLE, visibility(1, R.id.to_try))
        assertEquals(View.GONE, visibility(2, R.id.to_try))
        FKUtils.canTryTemp = false
        // The flag is cleared before the post, so the badge must be recomputed to disappear.
        LiveEventBus.get("temp_try", Boolean::class.java).post(true)
        idle()
        assertEquals(View.GONE, visibility(1, R.id.to_try))
    }

    @Test
    fun otherTabHasNeitherLottieCardNorBadgeAndStaysOnRecreate() {
        FKUtils.canTryTemp = true
        val controller = launch()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, HomeListFragment(TitleInfo("人像"))).commitNow()
        idle()
        assertEquals(listOf("人像1", "人像2"), titles())
        assertEquals(View.GONE, visibility(0, R.id.card_view))
        assertEquals(View.GONE, visibility(1, R.id.to_try))
        // After recreation the 人像 fragment is restored, and MainActivity does not add 精选 again.
        activity = controller.recreate().get()
        idle()
        assertEquals(listOf("人像1", "人像2"), titles())
    }
}
