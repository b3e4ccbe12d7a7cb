/*
 * Installs itself as the process-wide uncaught-exception handler and keeps the handler it
 * replaced. On a crash, handleException builds a text report, appends it to a per-hour file and
 * echoes that file line by line to Logger. It gathers the app version, every static field of Build
 * read by reflection, and the stack trace with its cause chain. uncaughtException then waits two
 * seconds and kills the app's processes. handleException returns false only for a null throwable,
 * and only then is the saved handler used. The toResultException extension separately maps
 * network, parsing and argument failures to numbered ResultException codes.
 */
package app.crash

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ParseException
import android.os.Build
import android.os.Environment
import android.os.Process
import android.widget.Toast
import com.google.gson.JsonParseException
import com.lib.base.exception.ResultException
import com.lib.base.provider.AppProvider
import logging.Logger
import org.json.JSONException
import retrofit2.HttpException
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import kotlin.system.exitProcess

object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Set by init. It is used only when handleException declines the throwable, and it stays null
     * until init runs.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init() {
        // The current handler must be read before this object replaces it, or the saved fallback
        // would be this object itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * 自定义错误处理,收集错误信息并写入日志文件.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private fun handleException(ex: Throwable?): Boolean {
        // The message is logged before the null check, so a null throwable or a null message is
        // still passed to Logger.
        Logger.log(ex?.message)
        if (ex == null) {
            return false
        }
        // 保存错误报告文件
        val crashFileName = writeCrashLog(ex)
        dumpCrashFile(crashFileName)
        return true
    }

    /**
     * Kills every listed process other than the current one first, because killing itself first
     * would stop the loop. exitProcess(0) follows the self-kill.
     */
    private fun killAppProcesses() {
        val pid = Process.myPid()
        val activityManager =
            AppProvider.provider.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in activityManager.runningAppProcesses) {
            val processPid = processInfo.pid
            if (processPid != pid) {
                Process.killProcess(processPid)
            }
        }
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Crashes on several threads at once are written one at a time, so their reports do not mix in
     * the shared appended file.
     */
    @Synchronized
    private fun writeCrashLog(throwable: Throwable): String {
        var versionName = ""
        var versionCode = ""
        val infos: MutableMap<String, String> = HashMap()
        try {
            val packageName = AppProvider.provider.context.packageName
            val packageInfo = AppProvider.provider
                .context
                .packageManager
                .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            // A missing versionName is recorded as the text "null". The safe call on versionCode
            // gives the same text when packageInfo is null.
            versionName = packageInfo?.versionName ?: "null"
            versionCode = packageInfo?.versionCode.toString()
            infos["versionName"] = versionName
            infos["versionCode"] = versionCode
        } catch (e: Exception) {
            Logger.error(
                "ExceptionHandler",
                "an error occurred when collect package info"
            )
        }
        // Build's fields are static, so each is read with a null receiver. A null value is stored
        // as "", and a field that throws is logged and skipped without stopping the rest.
        val fields = Build::class.java.declaredFields
        for (field in fields) {
            try {
                field.isAccessible = true
                infos[field.name] = field[null]?.toString() ?: ""
            } catch (e: Exception) {
                Logger.error(
                    "ExceptionHandler",
                    "an error occurred when collect build info"
                )
            }
        }
        // The file name uses hour precision, so every crash within the same hour goes to one file.
        // The per-second timestamp in the header tells those entries apart.
        val formatter = SimpleDateFormat("yyyy_MM_dd_HH", Locale.CHINA)
        val dateHourStr = formatter.format(Date())
        val dateFormat = SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.CHINA)
        val timestamp = dateFormat.format(Date())
        val sb = StringBuilder()
        val head = """
            ************* Log Head Start ****************
            Time Of Crash      : $timestamp
            Device Manufacturer: ${Build.MANUFACTURER}
            Device Model       : ${Build.MODEL}
            Android Version    : ${Build.VERSION.RELEASE}
            Android SDK        : ${Build.VERSION.SDK_INT}
            App VersionName    : $versionName
            App VersionCode    : $versionCode
            ************* Log Head Middle ****************
            """.trimIndent()
        sb.append(head)
        // infos is a HashMap, so its lines appear in no fixed order.
        for ((key, value) in infos) {
            sb.append(key + ": " + value + "\n")
        }
        sb.append("************* Log Head End ****************\n")
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        throwable.printStackTrace(printWriter)
        var cause = throwable.cause
        while (cause != null) {
            cause.printStackTrace(printWriter)
            cause = cause.cause
        }
        printWriter.close()
        sb.append(writer.toString())
        sb.append("************* Log End ****************\n")
        val log = sb.toString()
        var fileName = ""
        try {
            fileName = "crash-$dateHourStr.txt"
            var externalFilesDir: File? = null
            // The external files directory is used only when storage is mounted and the call
            // returns non-null. Otherwise the report goes under the internal filesDir.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                externalFilesDir = AppProvider.provider.context.getExternalFilesDir(null)
            }
            // 外部存储不可用时写入应用内部目录
            val path = if (externalFilesDir != null) {
                externalFilesDir.toString() + File.separator + "crash" + File.separator
            } else {
                AppProvider.provider.context.filesDir.toString() + File.separator + "crash" + File.separator
            }
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Opened in append mode, so a second crash in the same hour adds to the file and does
            // not overwrite it. toByteArray encodes as UTF-8, which matches the reader in
            // dumpCrashFile.
            FileOutputStream(path + fileName, true).use { fos ->
                fos.write(log.toByteArray())
                dumpCrashFile(path + fileName)
            }
            // The full path is assigned only after the write succeeds. Any failure returns ""
            // instead.
            fileName = path + fileName
        } catch (e: Exception) {
            Logger.error(
                "ExceptionHandler",
                "an error occurred while writing file..."
            )
            return ""
        }
        // The file's full path is returned, so that handleException reads the file that was written.
        return fileName
    }

    /**
     * 将日志文件逐行输出到日志
     */
    private fun dumpCrashFile(fileName: String) {
        val file = File(fileName)
        // A missing file shows a toast and skips logging entirely.
        if (!file.exists()) {
            Toast.makeText(AppProvider.provider.context, "日志文件不存在！", Toast.LENGTH_SHORT)
                .show()
            return
        }
        var fis: FileInputStream? = null
        var reader: BufferedReader? = null
        try {
            fis = FileInputStream(fileName)
            reader = BufferedReader(InputStreamReader(fis, "UTF-8"))
            while (true) {
                val line = reader.readLine() ?: break
                Logger.info(line)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // The reader is closed first and the stream after it. An IOException from either
                // close is printed and swallowed.
                reader?.close()
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (!handleException(ex)) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler?.uncaughtException(thread, ex)
        } else {
            try {
                // Delays the process kill by 2000 ms after the report has been written and logged.
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                Logger.error("ExceptionHandler", "error : ")
            }

            killAppProcesses()
        }
    }

    private fun Throwable.messageOrDefault(def: String): String {
        return message ?: def
    }

    /**
     * Checks run top to bottom. The throwable's own message is used when it is non-null, otherwise
     * a fixed default. For example, a SocketTimeoutException with a null message gives
     * ResultException(1005, "连接超时"). Every HTTP status, whether listed or not, maps to 1003.
     */
    fun Throwable.toResultException(): ResultException {
        return when (this) {
            is HttpException -> when (this.code()) {
                400, 401, 403, 404, 408, 500 -> {
                    ResultException(1003, messageOrDefault("网络异常"))
                }

                502, 503, 504 -> {
                    ResultException(1003, messageOrDefault("网络异常"))
                }

                else -> {
                    ResultException(1003, messageOrDefault("网络异常"))
                } //网络异常错误
            }

            is JsonParseException, is JSONException, is ParseException -> {
                ResultException(1001, messageOrDefault("解析异常"))
            } //解析数据错误

            is ConnectException -> {
                ResultException(1002, messageOrDefault("连接失败"))
            } //连接网络错误

            is SSLHandshakeException -> {
                ResultException(1004, messageOrDefault("证书验证失败"))
            } // SSL协议错误

            is SocketTimeoutException -> {
                ResultException(1005, messageOrDefault("连接超时"))
            } //请求超时错误

            is IllegalArgumentException -> {
                ResultException(1006, messageOrDefault("参数异常"))
            }

            else -> {
                ResultException(1000, messageOrDefault("未知异常"))
            } //未知错误
        }
    }
}
