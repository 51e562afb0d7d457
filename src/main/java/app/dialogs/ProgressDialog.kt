/*
 * Shows a progress dialog from the progress_dialog layout on a transparent window that the user
 * cannot dismiss.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import misarex.com.machremote.R

class ProgressDialog(private val activity: Context) : Dialog(activity) {

    init {
        // Back presses and outside touches are ignored, so only a dismiss call from code closes
        // it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.progress_dialog)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
