/*
 * Background job that runs one registration stage, chosen by its input tag, through the static
 * FcmController. Known tags retry when the stage returns false or no controller exists. An unknown
 * or missing tag fails permanently.
 */
package com.eldatec.libs.notifications

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.eldatec.libs.core.Logger

class FcmWorker(context: Context, private val workerParameters: WorkerParameters) :
        Worker(context, workerParameters) {

    override fun doWork(): Result {
        val tag = workerParameters.inputData.getString(TAG_WORK)
        Logger.log(this, "Running task: tag=%s", tag)

        val result: Result
        val controller = FcmController.instance
        // Tags are compared by string equality, so a null tag falls through to failure.
        if (tag == TAG_REG_GOOGLE) {
            result = if (controller?.registerOnGoogle() == true) Result.success() else Result.retry()
        } else if (tag == TAG_REG_TFG) {
            result = if (controller?.registerOnTfg() == true) Result.success() else Result.retry()
        } else {
            result = Result.failure()
        }

        return result
    }

    companion object {
        const val TAG_WORK = "GCM:workTag"
        const val TAG_REG_GOOGLE = "GCM:registerOnGoogle"
        const val TAG_REG_TFG = "GCM:registerOnTfg"
    }
}
