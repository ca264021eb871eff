/*
 * Builds a custom checkers rule set from two sliders, two MoveMask views and a name, then stores
 * it through CheckersParams.store when Save is tapped and closes the screen. The size slider's
 * progress plus 6 is the board side, and the rows slider's progress plus 1 is the rows of men.
 * Both masks start with fixed states before the user edits them.
 */
package cab.shashki.app.ui.universal

import android.os.Bundle
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import cab.shashki.app.R
import cab.shashki.app.ThemedActivity
import cab.shashki.app.db.entities.CheckersParams
import util.SpinnerHelper

/** Makes a custom checkers set: name, board size (6 to 12), rows of men, and the directions men and kings move in. */
class BuilderActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.checkers_builder)
        initDefaultToolbar(R.string.create, true)
        val size = findViewById<SeekBar>(R.id.size)!!
        val rows = findViewById<SeekBar>(R.id.rows)!!
        val label = findViewById<TextView>(R.id.tv_size)!!
        // Each listener rebuilds the label from both sliders. For example, size progress 2 and
        // rows progress 2 show 8x8, 3.
        SpinnerHelper.setOnProgressListener(size) { label.text = "${it + 6}x${it + 6}, ${rows.progress + 1}" }
        SpinnerHelper.setOnProgressListener(rows) { label.text = "${size.progress + 6}x${size.progress + 6}, ${it + 1}" }
        val men = findViewById<MoveMask>(R.id.man_mask)!!.apply { setMaskState(5, true) }
        val kings = findViewById<MoveMask>(R.id.king_mask)!!.apply { setMaskState(85, false) }
        findViewById<TextView>(R.id.save)!!.setOnClickListener {
            // The masks are read from the views at the moment of the tap, and the values are
            // stored as they stand.
            CheckersParams.store.add(CheckersParams(0, findViewById<EditText>(R.id.name)!!.text.toString(), size.progress + 6,
                rows.progress + 1, men.mask, kings.mask))
            finish()
        }
    }
}
