/*
 * Routes a possibly null Uri. Kind 0 calls onUri for a value or onEmpty for null, and any other
 * kind calls onUri when a value is present and then always calls onEmpty.
 */
package com.dalvebex.app.ui.video

import android.net.Uri

import kotlin.Unit

public class UriCallbackLambda(

    private val onUri: Function1<Uri, Unit>,

    private val onEmpty: Function0<Unit>,

    private val classId: Byte,

) : Function1<Uri?, Unit> {

    public override fun invoke(uri: Uri?) {
      when(classId.toInt()) {
        0 -> {

          if(uri != null) onUri(uri) else onEmpty()

        }

        else -> {

          if(uri != null) onUri(uri)

          onEmpty()

        }

      }

    }

}
