/*
 * Lets the user pick an image through the system content chooser and returns its URI. The handler
 * runs performChoosePhoto, which suspends on startActivityForResult and maps the result code to
 * ChoosePhotoResult or to a plain StartJobs result.
 */
package app.actions.misc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import logging.Logger2
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

class ChoosePhotoAction(host: ActionHost) : Action(host) {
  override val titleRes: Int = R.string.choose_photo

  private val performer: KSuspendFunction0<HandleResult> = ::performChoosePhoto
  override val handler: KSuspendFunction0<HandleResult> get() {
    return performer
  }

  private suspend fun performChoosePhoto(): HandleResult {
    val intent = AppUtils.newActionIntent(Intent.ACTION_GET_CONTENT)
    // Only content that can be opened as a stream is offered.
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "image/*"

    val c = Intent.createChooser(intent, getTitle())
    val result = startActivityForResult(c)

    val resultCode = result.component1()
    val data = result.component2()

    return if (resultCode == Activity.RESULT_OK) {
      // The returned Intent or its data may be null, so the URI can be null even on RESULT_OK.
      ChoosePhotoResult(this, data?.data)
    } else {
      Logger2.d("perform: Result not ok: code = $resultCode")
      HandleResult.StartJobs(this)
    }
  }

  class ChoosePhotoResult(action: Action, val uri: Uri?) : HandleResult.ActiveJobs(action)
}
