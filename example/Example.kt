// The start: does the host runtime's part (an Activity, script callbacks, the main loop) and calls
// JCPrinterByJs as a page script would, printing each answer. Started from README's command.
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.niimbotJcsdk.JCPrinterByJs

@RunWith(RobolectricTestRunner::class)
class Example {
	/** A script function: prints what it is called with and hands it to the waiting host. */
	class PrintingCallback(val name: String) : UTSCallback() {
		/**
		 * A blocking queue, so invoke can add answers from any thread while await polls on the
		 * main thread.
		 */
		val answers = LinkedBlockingQueue<Any?>()

		override fun invoke(vararg args: Any?) {
			// Only the first argument is printed and queued; any later arguments are dropped.
			println("$name -> ${JSON.stringify(args[0])}")
			answers.add(args[0])
		}

		/** Runs the main loop until an answer comes, from it or from a background thread. */
		fun await(): Any? {
			// Runs at most 100 rounds, each giving the main looper, where JCPrintApi posts its
			// events, 100 ms of time and then waiting 20 ms for an answer. After 10 s of looper
			// time with no answer, it returns null.
			repeat(100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
				answers.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
			}
			return null
		}
	}

	@Test
	fun run() {
		// Set before any printer call, since UTSAndroid hands out this activity and its app
		// context, which are null until it is set.
		UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val printer = JCPrinterByJs()
		fun show(name: String, answer: Any?) = println("$name -> ${JSON.stringify(answer)}")

		printer.initSDKByJs()
		printer.enableDebugLogByJs()
		printer.didReadPrintErrorInfoByJs(PrintingCallback("didReadPrintErrorInfo"))
		printer.didReadPrintCountInfoByJs(PrintingCallback("didReadPrintCountInfo"))
		val paper = PrintingCallback("getPaperInfos")
		printer.getPaperInfosByJs(paper)
		val scan = PrintingCallback("getBluetoothDevicesWithName")
		// Asks for the printers whose names match "LP"; the list comes as a single answer, which
		// is awaited next.
		printer.getBluetoothDevicesWithNameByJs(_uO("name" to _uA("LP")), scan)
		// The first device found is opened; an empty list ends the run with a message.
		val device = (scan.await() as UTSArray<*>).firstOrNull() as UTSJSONObject? ?: return println("no printer found")
		val open = PrintingCallback("openPrinterByDevice")
		// deviceType 0 selects Bluetooth; 1 would select WiFi.
		printer.openPrinterByDeviceByJs(_uO("address" to device.getString("address"), "deviceType" to 0), open)
		open.await()
		show("isConnected", printer.isConnectedByJs())
		// Asked again now that a printer is connected; the earlier answer on the same callback
		// reported that no printer was connected.
		printer.getPaperInfosByJs(paper)

		// Sizes are in millimetres; at 8 pixels a millimetre, this 50 by 30 board gives a preview
		// of 400 by 240 pixels.
		printer.initDrawingBoardByJs(_uO("width" to 50, "height" to 30, "rotate" to 0))
		printer.drawLabelTextByJs(_uO("x" to 2, "y" to 2, "width" to 40, "height" to 8, "value" to "Hello", "fontSize" to 4))
		printer.drawLabelQrCodeByJs(_uO("x" to 2, "y" to 12, "width" to 15, "height" to 15, "value" to "label"))
		printer.drawLabelLineByJs(_uO("x" to 20, "y" to 12, "width" to 28, "height" to 1))
		val label = printer.generateLabelJsonByJs()
		show("generateLabelJson", label)
		val preview = printer.generatePrintPreviewImageByJs(label).getString("base64") ?: ""
		println("generatePrintPreviewImage -> base64 of ${preview.length} characters")

		val job = PrintingCallback("startJob")
		// The job must have started, which the await below waits for, before a page is sent;
		// printData then answers on the same callback.
		printer.startJobByJs(_uO("totalCount" to 1, "density" to 3, "labelType" to 1, "printMode" to 1), job)
		job.await()
		printer.printDataByJs(label, _uO("printQuantity" to 1), job)
		job.await()
		// Gives the page events posted during printing one more second to run before the
		// connection closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		printer.closeByJs()
		// Runs the disconnect event that close posted, so isConnected then reports 0.
		shadowOf(Looper.getMainLooper()).idle()
		show("isConnected", printer.isConnectedByJs())
	}
}
