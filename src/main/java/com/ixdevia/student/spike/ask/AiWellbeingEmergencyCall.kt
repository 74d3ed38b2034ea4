package com.ixdevia.student.spike.ask

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdevia.student.spike.ui.icons.BlIcons

/** The 999 call chip. Tapping it runs [dial] for "tel:999" and keeps what it returns in
 *  [noDialer]; [emergencyFirst] is handed on to [FlatButton]. */
internal class AiWellbeingEmergencyCall(private val emergencyFirst: Boolean, private val context: Context, private val noDialer: MutableState < String?>) {
    @Composable
    operator fun invoke() {
        // keyed on context only
        val call: () -> Unit = remember(this.context) {
            {
                // Each tap overwrites noDialer with dial's result, so a null return clears an
                // earlier value.
                val dialResult = dial(context, "tel:999", "৯৯৯")
                noDialer.value = dialResult
            }
        }
        // emergencyFirst alone decides whether the chip is drawn as primary.
        val chipFill = emergencyFirst
        FlatButton(
        text = "৯৯৯",
        icon = BlIcons.phone,
        primary = chipFill,
        tag = "ask-ai-call-999",
        contentDescription = "৯৯৯-এ ফোন করো",
        onClick = call,
        )
    }
}
