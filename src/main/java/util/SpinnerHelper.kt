/*
 * Wraps Android text, seek bar and adapter view callbacks so callers pass a single lambda, while
 * the unused callbacks stay empty.
 */
package util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.SeekBar

/** Text, seek bar and spinner listeners as plain functions. */
object SpinnerHelper {
    fun onTextChanged(edit: EditText, listener: (String) -> Unit) = edit.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // The text is passed after every change. A null Editable arrives as the string "null"
        // through Kotlin's toString on a nullable.
        override fun afterTextChanged(s: Editable?) = listener(s.toString())
    })

    fun setOnProgressListener(bar: SeekBar, listener: (Int) -> Unit) = bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // fromUser is ignored, so progress set from code reaches the listener as well as drags.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = listener(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })

    /** The listener gets the position of each item selected. */
    fun setOnSelected(spinner: AdapterView<*>, listener: (Int) -> Unit) {
        // Assigning replaces any listener the spinner already had, and onNothingSelected calls
        // nothing.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
