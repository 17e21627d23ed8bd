/*
 * Shows one image file in a fragment. create stores the file's absolute path in the arguments,
 * onCreateView supplies a bare ImageView as the whole view, and onViewCreated has Glide load that
 * path into it.
 */
package com.android.example.cameraxbasic.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.valvoria.audiovideocreater.R
import java.io.File

class PhotoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ImageView? {
        return ImageView(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments nothing is loaded; with arguments but no stored path, the ic_photo
        // drawable is shown instead.
        arguments?.let {
            Glide.with(view)
                .load(it.getString(FILE_NAME_KEY)?.let { file -> File(file) } ?: R.drawable.ic_photo)
                .into(view as ImageView)
        }
    }

    companion object {
        private const val FILE_NAME_KEY = "file_name"

        /**
         * The path travels in the arguments Bundle, so it is restored when the system recreates
         * the fragment.
         */
        fun create(image: File): PhotoFragment{
            return PhotoFragment().apply {
                arguments = Bundle().apply {
                    putString(FILE_NAME_KEY, image.absolutePath)
                }
            }
        }
    }
}
