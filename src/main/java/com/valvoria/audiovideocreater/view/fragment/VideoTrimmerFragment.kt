/*
 * Lets the user pick a video through the system document picker, shows it in the trimmer view, and
 * trims it between the view's start and end positions when Save is tapped. A fresh pick and a
 * restored Uri both go through onActivityResult. That method turns the Uri into a MediaStoreItem
 * and a cache path and stores them with the Uri. The Save handler reads those stored fields, and
 * onSaveInstanceState writes the Uri so a recreated view reloads the same video.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.getAsMediaStoreItem
import com.valvoria.audiovideocreater.getCachePath
import com.valvoria.audiovideocreater.models.MediaStoreItem
import com.valvoria.audiovideocreater.utils.trimVideo

import kotlinx.android.synthetic.main.fragment_trimmer.*

private const val VIDEO_REQUEST_CODE = 51

class VideoTrimmerFragment : Fragment() {
    /**
     * Set only in onActivityResult, together with cachePath and videoUri, and only after both
     * lookups return non-null.
     */
    private lateinit var mediaStoreItem: MediaStoreItem
    private lateinit var cachePath: String
    /**
     * Kept on the instance so a view rebuilt from the back stack reloads it, and saved in the
     * bundle for recreation.
     */
    private var videoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onOptionsItemSelected to receive the Up button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_trimmer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The picker opens until a video is picked; a view recreated afterwards (after a rotation
        // or from the back stack) loads the video picked before instead.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "video/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        // 51 is the video pick request code
        val picked = savedInstanceState?.getParcelable<Uri>("Uri") ?: videoUri
        if (savedInstanceState == null && picked == null) startActivityForResult(intent, VIDEO_REQUEST_CODE)
        else picked?.let { onActivityResult(VIDEO_REQUEST_CODE, RESULT_OK, Intent().setData(it)) }

        requireView().findViewById<MaterialButton>(R.id.btnSave).apply {
            setOnClickListener {
                trimVideo(mediaStoreItem, cachePath, avcVideoView.getStartPosition(),
                    avcVideoView.getEndPosition())
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("Uri", videoUri)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Up closes the whole host activity rather than popping this fragment.
            activity?.finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                data?.data?.also { uri ->
                    Log.v("HomeFragment", uri.toString())

                    val context = requireContext()
                    // return@also only leaves this block: if either lookup yields null, no field
                    // changes and Save is not enabled here.
                    val item = uri.getAsMediaStoreItem(context = context) ?: return@also
                    val cachePath = uri.getCachePath(context = context, mediaStoreItem = item) ?: return@also

                    mediaStoreItem = item
                    this.cachePath = cachePath
                    videoUri = uri

                    avcVideoView.setVideoPath(cachePath)

                    btnSave.isEnabled = true
                }
            } else {
                // Cancelling the picker closes the activity, so the screen never stays open
                // without a video.
                requireActivity().finish()
            }
        }
    }
}
