/*
 * Calls UltraQueryApi and UltraDeviceInfoApi against a QueryServer started on a free port for each
 * test, with a trailing slash on the site as typed. Every call returns a Kotlin Result, and
 * failures are compared through message(). The token picks the server's behaviour: the demo token
 * succeeds, the "poor" token lacks balance, "stale" tokens get the server's own refusal, and an
 * empty token fails with HTTP 401. ApiRequestLogger is initialised before each test, and the last
 * test reads back what the calls logged.
 */
package com.obmelix.android

import com.obmelix.stubs.queryserver.QueryServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * UltraQueryApi and UltraDeviceInfoApi against the query-server stand-in, with the site given as a
 * user enters it in Site settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QueryServiceApiTest {
    private val api = UltraQueryApi()
    private val deviceApi = UltraDeviceInfoApi()
    private lateinit var site: String

    @Before
    fun startServer() {
        // Ends in "/" as a user might type it. checkDomain returns it without the slash.
        site = "http://127.0.0.1:${QueryServer.start(0)}/"
        ApiRequestLogger.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = QueryServer.stop()

    /**
     * Returns an empty string on success and for a failure that has no message.
     */
    private fun message(result: Result<*>): String = result.exceptionOrNull()?.message.orEmpty()

    @Test
    fun checkDomainReadsTheSiteAndRejectsBadInput() = runBlocking {
        val checked = api.checkDomain(site).getOrThrow()
        assertEquals(site.removeSuffix("/"), checked.fullDomainUrl)
        assertTrue(checked.softName.isNotBlank())
        assertTrue(checked.appSoftNotice.contains("4 项查询服务"))

        // Blank input and a URL without a scheme are rejected with their own messages. An unknown
        // path reports its HTTP status.
        assertEquals("请先填写站点域名", message(api.checkDomain("  ")))
        assertEquals("站点URL必须是http://或者https://开头", message(api.checkDomain(site.removePrefix("http://"))))
        assertEquals("HTTP 404", message(api.checkDomain(site + "nothing")))
    }

    @Test
    fun accountCallsNeedAKnownToken() = runBlocking {
        val user = api.fetchUserInfo(site, "demo-token-0001").getOrThrow()
        assertEquals(UltraQueryUserInfo("1", "demo", "演示账号", "20.00", ""), user)
        assertEquals("0.1.26", api.fetchConfig(site, "demo-token-0001").getOrThrow().softVersions)
        // Services are fetched with no token at all and still succeed.
        assertEquals(4, api.fetchServices(site).getOrThrow().size)

        // An empty token fails at the HTTP level, while a stale one fails with the server's
        // message.
        assertEquals("HTTP 401", message(api.fetchUserInfo(site, "")))
        assertTrue(message(api.fetchUserInfo(site, "stale-token")).contains("请先登录"))
        assertTrue(message(api.fetchConfig(site, "stale-token")).contains("token"))
        assertTrue(message(api.fetchServices(site, "stale-token")).contains("token"))
    }

    @Test
    fun servicesCarryIdentifiersAndPrintTags() = runBlocking {
        val services = api.fetchServices(site, "demo-token-0001").getOrThrow()
        assertEquals(listOf("basic_info", "fmi", "simlock", "warranty"), services.map { it.serviceIdentifier })
        // services[2] is the simlock service, with two print tags and process id 3.
        assertEquals(listOf("网络锁", "运营商"), services[2].usablePrintTagList)
        assertEquals(3, services[2].resultProcessId)
    }

    @Test
    fun templatesPutTheBuiltInFirstAndSurviveTheCache() = runBlocking {
        val prefs = AppPrefs(RuntimeEnvironment.getApplication())
        // Before anything is saved, load returns the built-in defaults.
        assertEquals(UltraQueryTemplateCache.defaultTemplates(), UltraQueryTemplateCache.load(prefs))

        val templates = api.fetchTemplates(site, "demo-token-0001").getOrThrow()
        assertEquals(listOf("system_built_in_template", "system_label_40x30", "demo_label_60x40"), templates.map { it.name })
        assertTrue(templates[0].isBuiltIn)
        assertEquals("标准标签 (系统模板)", templates[1].displayName)
        assertEquals(480, templates[2].canvasWidth)
        assertEquals("1", templates[2].userId)
        assertTrue(templates[2].templateJson.contains("\"elements\""))
        // The poor account gets two templates, so the demo account's own template is left out.
        assertEquals(2, api.fetchTemplates(site, "poor-token-0002").getOrThrow().size)
        assertEquals("HTTP 401", message(api.fetchTemplates(site, "")))

        UltraQueryTemplateCache.save(prefs, templates)
        // Saving stamps the sync time.
        assertTrue(prefs.lastTemplateSyncAtMs > 0L)
        // Loading through a new AppPrefs shows the list was persisted, not just kept in memory.
        assertEquals(templates, UltraQueryTemplateCache.load(AppPrefs(RuntimeEnvironment.getApplication())))
        prefs.clearCachedTemplates()
        assertEquals(UltraQueryTemplateCache.defaultTemplates(), UltraQueryTemplateCache.load(prefs))
    }

    @Test
    fun submitQueriesGivesOneFormattedRowPerService() = runBlocking {
        val services = api.fetchServices(site, "demo-token-0001").getOrThrow()
        // One row comes back per service, in the order given.
        val rows = api.submitQueries(site, "demo-token-0001", "F4GZQ0AB12CD", services).getOrThrow()

        assertEquals(listOf("completed", "completed", "completed", "processing"), rows.map { it.status })
        assertEquals("已完成", rows[0].statusText)
        assertTrue(rows[0].rawResult.contains("型号号码: MLPF3CH/A"))
        assertTrue(rows[1].formattedResult.contains("<span style=\"color:#c62828\">开启</span>"))
        assertTrue(rows.all { it.isSuccess && it.orderId.isNotBlank() })
        // Only the row still processing asks to be polled.
        assertEquals(listOf(false, false, false, true), rows.map { it.shouldPoll })

        // Asking again polls the open order until it completes.
        val retried = api.submitQueries(site, "demo-token-0001", "F4GZQ0AB12CD", listOf(services[3])).getOrThrow().single()
        assertEquals("completed", retried.status)
        assertEquals(rows[3].orderId, retried.orderId)
        assertTrue(retried.rawResult.contains("保修状态: 保修中"))
    }

    @Test
    fun submitQueriesReportsFailuresPerRow() = runBlocking {
        val services = api.fetchServices(site).getOrThrow()
        // The whole call succeeds. The invalid serial (note the trailing space) shows up as a
        // run_error row.
        val unknown = api.submitQueries(site, "demo-token-0001", "35367810987 ", services.take(1)).getOrThrow().single()
        assertEquals("run_error", unknown.status)
        assertEquals("执行异常", unknown.statusText)
        assertEquals("请输入正确的IMEI或序列号", unknown.message)
        assertFalse(unknown.isSuccess)

        // This query ran, but its raw result reports that the device was not found.
        val notFound = api.submitQueries(site, "demo-token-0001", "ABCD12345678", services.take(1)).getOrThrow().single()
        assertEquals("异常", notFound.statusText)
        assertTrue(notFound.rawResult.contains("未找到"))

        // The poor account is tried on the second service only, and the balance message arrives in
        // the row.
        val poor = api.submitQueries(site, "poor-token-0002", "F2LZK0ABCD12", services.drop(1).take(1)).getOrThrow().single()
        assertEquals("余额不足，请充值后再查询", poor.message)
        val stale = api.submitQueries(site, "stale-token", "F2LZK0ABCD12", services.take(1)).getOrThrow().single()
        assertTrue(stale.message.contains("请先登录"))
        // An empty token fails the whole call instead of a row.
        assertEquals("HTTP 401", message(api.submitQueries(site, "", "F2LZK0ABCD12", services.take(1))))
    }

    @Test
    fun builtInIdentificationReadsBaseAndLockInfo() = runBlocking {
        val device = IosDeviceInfo(
            deviceName = "iPhone", productType = "iPhone15,2", productVersion = "17.3", udid = "00008120-000A",
            serialNumber = "F2LZK0ABCD12", imei = "353289112345675", batteryInfo = "", storageTotal = "256 GB",
            storageAvailable = "", memoryInfo = "",
            rawInfo = mapOf("base.ModelNumber" to "MQ0D3", "base.RegionInfo" to "CH/A", "base.BuildVersion" to "21D50")
        )
        // The payload is built from the device's fields and its rawInfo keys.
        val payload = UltraDeviceInfoMapper.buildLookupPayload(device)
        val base = deviceApi.fetchDeviceBaseInfoByDeviceInfo(site, "demo-token-0001", payload).getOrThrow()
        assertEquals("iPhone 14 Pro", base.deviceName)
        assertEquals("D73AP", base.ibootModel)
        assertEquals("17.3", base.softVer)
        assertEquals("21D50", base.buildVer)
        // Storage written with a space comes back without one.
        assertEquals("256GB", base.raw["extend.TotalDiskCapacity"])
        // A matching model number gives a successful five-code match.
        assertEquals(SpecialReportStatus.SUCCESS, base.fiveCodeMatch?.statusType)
        assertTrue(base.toRawResultText().startsWith("设备名称: iPhone 14 Pro\n设备型号: iPhone15,2"))

        val lock = deviceApi.fetchLockInfoByDeviceInfo(site, "demo-token-0001", payload).getOrThrow()
        assertEquals(0, lock.lockCode)
        assertEquals("无锁", lock.lockSimLock)
        assertEquals("中国移动", lock.lockCarrier)
        assertEquals("网络锁: 无锁\n运营商: 中国移动\nID锁: 关闭", lock.toRawResultText())
        // When resultLines is set, toRawResultText prints only those lines.
        assertEquals("网络锁: 未知", lock.copy(resultLines = listOf("网络锁: 未知")).toRawResultText())

        // Changing only the model number gives ERROR, and the message names that field.
        val mismatch = deviceApi.fetchDeviceBaseInfoByDeviceInfo(site, "demo-token-0001", payload.copy(modelNumber = "MLE13")).getOrThrow()
        assertEquals(SpecialReportStatus.ERROR, mismatch.fiveCodeMatch?.statusType)
        assertEquals("不匹配: ModelNumber", mismatch.fiveCodeMatch?.message)
    }

    @Test
    fun builtInIdentificationFailures() = runBlocking {
        // Only a serial is given, and the server does not know it.
        val unknown = UltraDeviceInfoLookupPayload(serialNumber = "ZZZZ00000000")
        assertEquals("未找到该设备的信息", message(deviceApi.fetchDeviceBaseInfoByDeviceInfo(site, "demo-token-0001", unknown)))
        assertEquals("未找到该设备的信息", message(deviceApi.fetchLockInfoByDeviceInfo(site, "demo-token-0001", unknown)))
        val known = UltraDeviceInfoLookupPayload(serialNumber = "F4GZQ0AB12CD")
        assertEquals("HTTP 401", message(deviceApi.fetchDeviceBaseInfoByDeviceInfo(site, "", known)))
        assertTrue(message(deviceApi.fetchLockInfoByDeviceInfo(site, "stale-token", known)).contains("请先登录"))
    }

    @Test
    fun serialLineLookupByIboot() = runBlocking {
        // With a serial, the region comes back. Without one (next call), the region is empty.
        val bySerial = deviceApi.fetchDeviceBaseInfoByIboot(site, "demo-token-0001", "iBoot-8422.141.2", "D17AP", "F4GZQ0AB12CD").getOrThrow()
        assertEquals("iPhone 13", bySerial.deviceName)
        assertEquals("CH/A", bySerial.regionInfo)
        // The board is given in lower case and still matches.
        val byModel = deviceApi.fetchDeviceBaseInfoByIboot(site, "demo-token-0001", "iBoot-10151.1", "d73ap").getOrThrow()
        assertEquals("iPhone15,2", byModel.deviceModel)
        assertEquals("iBoot-10151.1", byModel.ibootVersion)
        assertEquals("", byModel.regionInfo)
        // An unknown board is echoed in the error message.
        assertEquals("未识别的iBoot型号: x1ap", message(deviceApi.fetchDeviceBaseInfoByIboot(site, "demo-token-0001", "iBoot-1", "x1ap")))
        assertEquals("HTTP 401", message(deviceApi.fetchDeviceBaseInfoByIboot(site, "", "iBoot-1", "d73ap")))
    }

    @Test
    fun requestsAreLoggedWithTheTokenMasked() = runBlocking {
        // Clearing first means the log holds only the two calls below.
        ApiRequestLogger.clearLogs()
        api.fetchUserInfo(site, "demo-token-0001")
        api.fetchUserInfo(site, "stale-token-000")
        val logs = ApiRequestLogger.readTodayLogs()
        assertTrue(logs.contains("账号同步 / 获取用户信息(electron_get_userinfo) [成功]"))
        assertTrue(logs.contains("[业务失败(code=401)]"))
        // The token is masked to its first four and last four characters with four asterisks
        // between them.
        assertTrue(logs.contains("token=demo****0001"))
        assertFalse(logs.contains("demo-token-0001"))
    }
}
