package util

import android.view.View
import android.widget.AdapterView

/** Spinner listeners as plain functions. */
object SpinnerHelper {
    /** The listener gets the position of each item selected. */
    fun setOnSelected(spinner: AdapterView<*>, listener: (Int) -> Unit) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
