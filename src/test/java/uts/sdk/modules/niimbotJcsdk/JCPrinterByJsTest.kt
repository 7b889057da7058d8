/*
 * Checks JCPrinterByJs under Robolectric against the printers that setUp lists in system
 * properties. Each test calls the ByJs methods as a page script would and reads the answers
 * through Rec. Rec's next() advances the main looper, where JCPrintApi posts its events, and
 * returns each answer as JSON text, so every expected string depends on key order. Helpers
 * connect, start a job or print a bare page. tearDown closes the connection and drains the looper
 * so that no posted event outlives its test.
 */
package uts.sdk.modules.niimbotJcsdk

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JCPrinterByJsTest {
	/** A script function that records its answers; next() runs the main loop until one comes. */
	class Rec : UTSCallback() {
		/**
		 * A blocking queue, so answers can be added from any thread while next() polls on the test
		 * thread.
		 */
		val got = LinkedBlockingQueue<Any?>()

		override fun invoke(vararg args: Any?) {
			got.add(args[0])
		}

		/**
		 * Runs at most 100 rounds of 100 ms of looper time plus a 20 ms wait, and returns the
		 * literal "none" if no answer comes in that time.
		 */
		fun next(): String {
			repeat(100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
				got.poll(20, TimeUnit.MILLISECONDS)?.let { return JSON.stringify(it) }
			}
			return "none"
		}
	}

	private val printer = JCPrinterByJs()
	private lateinit var activity: Activity

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		// Read at each scan and connect: four Bluetooth printers, with the name LP-1 given twice,
		// one WiFi printer, and paper of 50 by 30 mm.
		System.setProperty("jcprinter.bluetooth", "LP-1=A1,lp-2=A2,LP-1=A3,XX-3=A4")
		System.setProperty("jcprinter.wifi", "W-1=127.0.0.1")
		System.setProperty("jcprinter.paper", "50x30")
	}

	@After
	fun tearDown() {
		// Closing here ends any connection or job the test left, and idle() runs the disconnect
		// event that close posts.
		printer.closeByJs()
		shadowOf(Looper.getMainLooper()).idle()
	}

	/**
	 * Waits for the first answer and returns its JSON text; deviceType 0 is Bluetooth and 1 is
	 * WiFi.
	 */
	private fun open(address: String, deviceType: Int) =
		Rec().also { printer.openPrinterByDeviceByJs(_uO("address" to address, "deviceType" to deviceType), it) }.next()

	/**
	 * Returns the callback without waiting, so a caller can act, as closeReportsDisconnect does,
	 * before the job answers.
	 */
	private fun startJob(totalCount: Int, labelType: Int = 1, printMode: Int = 1) = Rec().also {
		printer.startJobByJs(_uO("totalCount" to totalCount, "labelType" to labelType, "printMode" to printMode), it)
	}

	/** Connects and opens a job; returns the callback that gets the printed count. */
	private fun openJob(totalCount: Int) = Rec().also {
		// Registered before connecting, so it gets every page count of the job started below.
		printer.didReadPrintCountInfoByJs(it)
		open("A1", 0)
		assertEquals("""{"code":0,"info":"OK"}""", startJob(totalCount).next())
	}

	/**
	 * A page that has only a size and no elements, with an empty config.
	 */
	private fun printPage(callback: Rec) = printer.printDataByJs(_uO("width" to 50, "height" to 30), _uO(), callback)

	@Test
	fun initSDKRequestsBluetoothPermissions() {
		printer.initSDKByJs()
		// Both permissions must be requested in this order, in one request.
		assertEquals(listOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"),
			shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
	}

	@Test
	fun enableDebugLogPrintsPrinterCommands() {
		val out = ByteArrayOutputStream()
		val stdout = System.out
		// Captures the debug lines printed to System.out; the finally block restores the stream
		// even if open throws.
		System.setOut(PrintStream(out, true))
		try {
			printer.enableDebugLogByJs()
			open("A1", 0)
		} finally {
			System.setOut(stdout)
		}
		assertTrue(out.toString().contains("JCPrintApi connectBluetoothPrinter A1"))
	}

	@Test
	fun bluetoothScanListsMatchingPrintersOnce() {
		val scan = Rec()
		printer.getBluetoothDevicesWithNameByJs(_uO("name" to _uA("lp")), scan)
		// The filter "lp" matches LP-1 and lp-2 whatever their case and skips XX-3; A3 is absent
		// because its name, LP-1, is already listed.
		assertEquals("""[{"name":"LP-1","address":"A1","rssi":0,"deviceType":0},""" +
			"""{"name":"lp-2","address":"A2","rssi":0,"deviceType":0}]""", scan.next())
	}

	@Test
	fun secondBluetoothScanFirstAnswersThePendingCaller() {
		val first = Rec()
		val second = Rec()
		printer.getBluetoothDevicesByJs(first)
		printer.getBluetoothDevicesByJs(second)
		// Starting a second scan answers the first at once with an empty list, and the first gets
		// nothing more afterwards.
		assertEquals("[]", first.next())
		// The unfiltered scan gives 3 devices: the 4 listed, minus A3, whose name repeats LP-1.
		assertEquals(3, (JSON.parse<List<Any>>(second.next()))!!.size)
		assertTrue(first.got.isEmpty())
	}

	@Test
	fun wifiScanListsWifiPrinters() {
		val scan = Rec()
		printer.getWifiDevicesByJs(scan)
		assertEquals("""[{"name":"W-1","address":"127.0.0.1","rssi":0,"deviceType":1}]""", scan.next())
	}

	@Test
	fun openConnectsOverBluetoothAndWifiUntilClosed() {
		assertEquals("""{"code":0,"info":"Bluetooth connect success"}""", open("A1", 0))
		assertEquals("""{"value":1}""", JSON.stringify(printer.isConnectedByJs()))
		printer.closeByJs()
		assertEquals("""{"value":0}""", JSON.stringify(printer.isConnectedByJs()))
		assertEquals("""{"code":0,"info":"WiFi connect success"}""", open("127.0.0.1", 1))
		assertEquals("""{"value":1}""", JSON.stringify(printer.isConnectedByJs()))
	}

	@Test
	fun openRejectsUnknownPrintersAndDeviceTypes() {
		assertEquals("""{"code":-1,"info":"Bluetooth connect fail"}""", open("127.0.0.1", 0))
		assertEquals("""{"code":-1,"info":"Invalid deviceType"}""", open("A1", 2))
		assertEquals("""{"value":0}""", JSON.stringify(printer.isConnectedByJs()))
	}

	@Test
	fun configWifiNeedsANameAndAPrinter() {
		val answer = Rec()
		// The empty name is rejected with -1 before the connection is checked; the same callback
		// is reused, and each next() takes one answer.
		printer.configWifiByJs(_uO("wifiName" to ""), answer)
		assertEquals("""{"code":-1,"info":"Invalid WiFi name"}""", answer.next())
		printer.configWifiByJs(_uO("wifiName" to "office", "wifiPwd" to "secret"), answer)
		assertEquals("""{"code":-2,"info":"Failed"}""", answer.next())
		open("A1", 0)
		printer.configWifiByJs(_uO("wifiName" to "office", "wifiPwd" to "secret"), answer)
		assertEquals("""{"code":0,"info":"Success"}""", answer.next())
	}

	@Test
	fun printedPagesAreCountedUntilTheJobEnds() {
		val count = openJob(2)
		val data = Rec()
		printPage(data)
		printPage(data)
		assertEquals("""{"code":0,"count":1}""", count.next())
		assertEquals("""{"code":0,"count":2}""", count.next())
		// Drops the answers of the first two pages, so that next() sees only the answer for the
		// third page.
		data.got.clear()
		printPage(data)
		// With totalCount 2, the job ends after the second page, so the third page fails with -4,
		// the code for no open job, and no count is sent.
		assertEquals("""{"code":-1,"info":"error code:-4"}""", data.next())
		assertTrue(count.got.isEmpty())
	}

	@Test
	fun startJobReportsTheLastFailingCheckAndAllowsNoPages() {
		open("A1", 0)
		// Both labelType 0 and printMode 3 are invalid, and the answer names printMode, the check
		// made later.
		assertEquals("""{"code":-1,"info":"Invalid printMode"}""", startJob(1, labelType = 0, printMode = 3).next())
		assertEquals("""{"code":-1,"info":"Invalid labelType"}""", startJob(1, labelType = 0).next())
		// totalCount 0 is accepted as a job.
		assertEquals("""{"code":0,"info":"OK"}""", startJob(0).next())
	}

	@Test
	fun printErrors19And30LeaveTheJobOpen() {
		val count = openJob(3)
		// Errors 19 and 30 do not end the job, so the next page is still counted. Error 5 does end
		// it, and the page after it then fails with -4.
		JCPrintCallback().onError(19)
		JCPrintCallback().onError(30)
		printPage(Rec())
		assertEquals("""{"code":0,"count":1}""", count.next())
		JCPrintCallback().onError(5)
		val data = Rec()
		printPage(data)
		assertEquals("""{"code":-1,"info":"error code:-4"}""", data.next())
	}

	@Test
	fun cancelJobAnswersOKAndFailsThePendingPageOnce() {
		openJob(1)
		val data = Rec()
		printPage(data)
		val cancel = Rec()
		printer.cancelJobByJs(cancel)
		assertEquals("""{"code":0,"info":"OK"}""", cancel.next())
		// The page that was sent before the cancel fails exactly once; the assertion on the last
		// line checks that no second answer comes.
		assertEquals("""{"code":-1,"info":"commitJon fail, called cancel job"}""", data.next())
		// A new job can start right after the cancel.
		assertEquals("""{"code":0,"info":"OK"}""", startJob(1).next())
		assertTrue(data.got.isEmpty())
	}

	@Test
	fun closeReportsDisconnectAndFailsAPendingStartJob() {
		val error = Rec()
		printer.didReadPrintErrorInfoByJs(error)
		open("A1", 0)
		val job = startJob(1)
		printer.closeByJs()
		// The job was started but not yet answered when close ran, so it fails; the error listener
		// also gets code 23.
		assertEquals("""{"code":-1,"info":"startJob fail, connect closed"}""", job.next())
		assertEquals("""{"code":23,"info":"Device disconnected"}""", error.next())
	}

	@Test
	fun labelJsonHoldsTheElementsDrawn() {
		// The rotate value of 90 is kept in the label JSON as given.
		printer.initDrawingBoardByJs(_uO("width" to 50, "height" to 30, "rotate" to 90))
		// bold 1 sets the first of the four fontStyle flags. The fields that are not given take
		// defaults: a size of 0, an empty fontFamily, alignments of 1 and spacings of 0.
		printer.drawLabelTextByJs(_uO("x" to 1, "y" to 2, "value" to "Hi", "fontSize" to 3.5, "lineMode" to 4, "bold" to 1))
		// Only a value is given, so the defaults apply: codeType 20, fontSize 4, textHeight 4,
		// position 0.
		printer.drawLabelBarCodeByJs(_uO("value" to "123"))
		val label = printer.generateLabelJsonByJs()
		assertEquals(90, label.getNumber("rotate"))
		val elements = label.resolveKeyPath("elements") as List<*>
		assertEquals("""{"type":"text","x":1,"y":2,"width":0,"height":0,"value":"Hi","fontFamily":"","fontSize":3.5,""" +
			""""rotate":0,"textAlignHorizontal":1,"textAlignVertical":1,"lineMode":4,"letterSpace":0,"lineSpace":0,""" +
			""""fontStyle":[true,false,false,false]}""", JSON.stringify(elements[0]))
		assertEquals("""{"type":"barCode","x":0,"y":0,"width":0,"height":0,"codeType":20,"value":"123","fontSize":4,""" +
			""""rotate":0,"textHeight":4,"textPosition":0}""", JSON.stringify(elements[1]))
	}

	@Test
	fun previewImageHasTheLabelSizeAndItsElements() {
		printer.initDrawingBoardByJs(_uO("width" to 50, "height" to 30))
		printer.drawLabelQrCodeByJs(_uO("x" to 10, "y" to 10, "width" to 10, "height" to 10, "value" to "q"))
		val base64 = printer.generatePrintPreviewImageByJs(printer.generateLabelJsonByJs()).getString("base64")
		val bytes = Base64.decode(base64, Base64.DEFAULT)
		val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
		// At 8 pixels a millimetre, the 50 by 30 mm label gives 400 by 240 pixels.
		assertEquals(400 to 240, image.width to image.height)
		// The QR box spans 10 to 20 mm, which is 80 to 160 px, so the pixel (80, 120) lies on its
		// outlined left edge and is dark; the pixel (40, 40) lies outside the box and stays white.
		assertTrue(Color.red(image.getPixel(80, 120)) < 128)
		assertTrue(Color.red(image.getPixel(40, 40)) > 128)
	}

	@Test
	fun paperInfosNeedAConnectedPrinter() {
		val paper = Rec()
		printer.getPaperInfosByJs(paper)
		// The paper size is reported only while a printer is connected.
		assertEquals("""{"code":-1,"info":"No paper info, printer not connected"}""", paper.next())
		open("A1", 0)
		printer.getPaperInfosByJs(paper)
		// The paper size comes from the jcprinter.paper property, which setUp set to 50x30.
		assertEquals("""{"code":0,"width":50,"height":30}""", paper.next())
	}
}
