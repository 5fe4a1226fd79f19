package com.belribex.cti.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.belribex.PbxHelper
import com.belribex.cti.App
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.linphone.LinphoneActivity
import org.linphone.LinphonePreferences
import org.linphone.UIThreadDispatcher

object LogsManager {
    private const val PROCESS_CHECK_DELAY = 30000L // 30 seconds

    private var logProcess: Process? = null
    /**
     * Runs on the UI thread every 30 seconds. It reschedules itself while logcat is alive; once
     * logcat has exited, it clears the reference and starts a new process.
     */
    private val processCheckerRunnable = Runnable {
        val writingLogs = isWritingLogs
        Log.d(TAG, "processCheckerRunnable isWritingLogs: $writingLogs")
        if (writingLogs) {
            restartProcessCheckerTimer()
        } else {
            logProcess = null
            startWritingLogsToFile()
            restartProcessCheckerTimer()
        }
    }

    /**
     * A null process never reaches exitValue() and yields false, so no process counts as not
     * writing.
     */
    private val isWritingLogs: Boolean
        get() = try {
            // exitValue() throws while the process is still running.
            logProcess?.exitValue()
            false
        } catch (e: IllegalThreadStateException) {
            true
        }

    /**
     * Enables or disables writing logs to file depending on [LinphonePreferences.isDebugEnabled]. See [enableWritingLogsToFile].
     */
    @JvmStatic
    fun enableWritingLogsToFileDependingOnUserPreferences(){
        enableWritingLogsToFile(LinphonePreferences.instance().isDebugEnabled)
    }

    /**
     * Starts or stops logging to file.
     * @param enable true if logs should be written to disk.
     */
    @JvmStatic
    fun enableWritingLogsToFile(enable: Boolean){
        if(enable) {
            startWritingLogsToFile()
            restartProcessCheckerTimer()
        } else {
            stopWritingLogsToFile()
            stopProcessCheckerTimer()
        }
    }

    /**
     * Starts writing logs to file. Creates log file and directories before it.
     */
    private fun startWritingLogsToFile() {
        Log.d(TAG, "startWritingLogsToFile logProcess: $logProcess, isWritingLogs: $isWritingLogs")
        try {
            // Keeps a second logcat process from writing to the same file.
            if (isWritingLogs) {
                return
            }

            val dirPath = App.getInstance().filesDir.absolutePath + "/log/"
            val path = "$dirPath" + "log.txt"
            val outputFile = File(path)
            val dir = File(dirPath)
            try {
                dir.mkdirs()
                outputFile.createNewFile()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // -f <filename> = output file
            // -r <kbytes> = size at which the file is rotated
            // -n <count> = number of rotated files to keep
            // -v <format> = output format

            val cmd = "logcat -f $path -r 2048 -n 1 -v threadtime com.belribex.cti2:I *:V"
            // With -r 2048 -n 1, logcat keeps at most about 2 MB in log.txt plus one rotated file,
            // log.txt.1, which createLogFile reads.
            logProcess = Runtime.getRuntime().exec(cmd)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops writing to file and removes logProcess.
     */
    private fun stopWritingLogsToFile() {
        Log.d(TAG, "stopWritingLogsToFile logProcess: $logProcess")
        try {
            if(logProcess == null){
                return
            }
            logProcess?.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Also reached when destroy() throws, so the reference is cleared unless it was already
        // null.
        logProcess = null
    }

    /**
     * Restarts the timer that runs [processCheckerRunnable], which restarts logging if the process has exited.
     */
    private fun restartProcessCheckerTimer() {
        // Removes any pending check first, so only one check is ever queued.
        stopProcessCheckerTimer()
        UIThreadDispatcher.dispatchDelayed(processCheckerRunnable, PROCESS_CHECK_DELAY)
    }

    /**
     * Stops timer for in-case it is set.
     * @see [processCheckerRunnable]
     */
    private fun stopProcessCheckerTimer() {
        UIThreadDispatcher.getmHandler().removeCallbacks(processCheckerRunnable);
    }

    /**
     * Creates mail intent to send user's logs.
     * @param description a description from user about occurred problem.
     */
    @JvmStatic
    fun sendLogsToEmail(description: String) {
        try {
            val logFile = createLogFile()

            if(logFile == null){
                Toast.makeText(App.getInstance(), "Log not found", Toast.LENGTH_LONG).show()
                return
            }

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Log File")

            var message = "Current model info: \n"
            message += """
                Device model: ${App.getDeviceName()}
                
                """.trimIndent()

            message += """
                System: Android ${Build.VERSION.RELEASE}
                
                """.trimIndent()
            val appVersion: String = try {
                val pInfo: PackageInfo = App.getInstance().packageManager.getPackageInfo(App.getInstance().packageName, 0)
                // versionName may be null, so it falls back to "unknown".
                pInfo.versionName ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
            message += "App version: $appVersion\n"
            message += "User's message: $description\n"
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)

            // The authority must match the FileProvider declared under packageName +
            // ".file_provider", and the file must lie in a path it exposes.
            val uri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().packageName + ".file_provider", logFile)
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri)

            try {
                // If no app can handle the mail, the exception is ignored and nothing is shown to
                // the user.
                LinphoneActivity.instance().startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                // No app available to send the mail
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Copies the available log files to a file in the cache directory and returns it.
     * @return the log file, or null if no log exists.
     */
    @JvmStatic
    fun createLogFile(): File? {
        val currentWorkingDirectory = PbxHelper.getCacheDirectory(App.getInstance().applicationContext)

        val logFile = File(currentWorkingDirectory.path + File.separatorChar + "acme_log.txt")
        // Removes the copy from a previous call before building a new one.
        logFile.delete()
        var success = false



        val logFolder = App.getInstance().filesDir.absolutePath + "/log/"

        // The older rotated file is copied before the current one.
        val file = File(logFolder + "log.txt.1")
        if (file.exists()) {
            FileUtils.copy(file, logFile)
            success = true
        }

        val file2 = File(logFolder + "log.txt")
        if (file2.exists()) {
            FileUtils.copy(file2, logFile)
            success = true
        }

        // Null only when neither log.txt.1 nor log.txt exists.
        return if (success) logFile else null

    }

    fun createLogFileInZip(): File? {
        val outputZipFile = App.getInstance().filesDir.absolutePath + File.separatorChar + "log.zip" // format: {path}/log.zip

        val outputZipFileStream = FileOutputStream(outputZipFile)
        val outputZipStream = BufferedOutputStream(outputZipFileStream)
        val zipOS = ZipOutputStream(outputZipStream)

        val logFile = createLogFile()
        if(logFile != null){
            try {
                // Keeps the leading "/", so the entry is named like "/acme_log.txt".
                val fileName = logFile.path.substring(logFile.path.lastIndexOf("/"))
                val entry = ZipEntry(fileName)
                zipOS.putNextEntry(entry)
                val fis = logFile.inputStream()

                fis.copyTo(zipOS)

                fis.close()
                // Closing writes the zip directory and closes the underlying file streams.
                zipOS.close()
                return File(outputZipFile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        outputZipFileStream.close()
        return null
    }
}
