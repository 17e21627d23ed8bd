package com.valvoria.audiovideocreater.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.valvoria.audiovideocreater.R

/**
 * Asks for a text and hands it to MemeCreatorFragment.onTextEntered with the slot position
 * (0 adds a caption). fragment and position are plain fields set before show.
 */
class AddTextDialogFragment : DialogFragment() {

    private var fragment: MemeCreatorFragment? = null
    private var position = 0

    fun setFragment(fragment: MemeCreatorFragment) {
        this.fragment = fragment
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_rename_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etName = view.findViewById<EditText>(R.id.etName)
        // The layout is the rename dialog's, so its words are replaced with this dialog's own.
        etName.setHint(R.string.add_text_hint)
        view.findViewById<Button>(R.id.btnSubmit).setText(R.string.add_text_submit)
        etName.requestFocus()
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            fragment?.onTextEntered(etName.text.toString(), position)
            dismiss()
        }
    }

    override fun getTheme(): Int = R.style.DialogTheme
}
