/*
 * Shows a home grid of media tools in three collapsible sections (video, audio, image) and starts
 * whatever each tool needs. Once the view exists, loadFeatures fills one flat list with each
 * section's header row followed by its entries, hands that list to IconifiedAdapter and lays it
 * out on a six-span grid. Taps come back through onIconifiedItemChosen, which launches a screen,
 * opens a video picker, or removes and reinserts a section's entries with matching adapter
 * notifications. A picked video returns through onActivityResult, which shows the progress bar and
 * passes the uri and the remembered action title to processVideo; hideProgress hides the bar
 * again.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity
import com.valvoria.audiovideocreater.models.IconifiedEntity
import com.valvoria.audiovideocreater.utils.processVideo
import com.valvoria.audiovideocreater.view.activity.CameraXActivity
import com.valvoria.audiovideocreater.view.activity.FeatursActivity
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity
import com.valvoria.audiovideocreater.view.activity.MergeAudioActivity
import com.valvoria.audiovideocreater.view.activity.TTSActivity
import com.valvoria.audiovideocreater.view.activity.TrimmerActivity
import com.valvoria.audiovideocreater.view.activity.VideoActivity
import com.valvoria.audiovideocreater.view.activity.VideoEditorActivity
import com.valvoria.audiovideocreater.view.adapter.IconifiedAdapter
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

private const val REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS = 4
/**
 * Tags the video picker request, so onActivityResult acts only on that result and ignores others
 * passing through the fragment.
 */
private const val VIDEO_REQUEST_CODE = 51

class HomeFragment : ActionListener() {

    /**
     * Lateinit and assigned only when loadFeatures builds the list. On devices below Q it stays
     * unset until the storage permissions are granted.
     */
    private lateinit var iconifiedAdapter: IconifiedAdapter
    /**
     * The visible rows in order: header, its entries if expanded, next header, and so on. It is
     * passed to IconifiedAdapter and indexed by the span lookup. The toggles edit this same
     * instance and then send notify calls whose positions assume that order.
     */
    private val iconifiedEntities = arrayListOf<IconifiedEntity>()
    /**
     * Entries of each section, kept even while removed from iconifiedEntities so a toggle can put
     * them back in the same order. containsAll on one of these lists is how the code tells whether
     * that section is expanded.
     */
    private val videoEntities = arrayListOf<IconifiedEntity>()
    private val audioEntities = arrayListOf<IconifiedEntity>()
    private val imageEntities = arrayListOf<IconifiedEntity>()
    /**
     * Title of the last chosen item. It is read only in onActivityResult, to tell processVideo
     * which of the picker-based actions started the pick.
     */
    private var actionTitle = ""

    /**
     * Only inflates the layout; the list is built in onViewCreated, because loadFeatures needs
     * requireView to find the RecyclerView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadFeatures()
    }

    /**
     * Clears and rebuilds the section lists, then attaches the adapter and grid manager. Below Q
     * the build waits for storage permission: without it, the method only asks and returns, and
     * the annotation makes EasyPermissions run it again after the grant. From Q on, no permission
     * is asked here and the list is built at once.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS)
    private fun loadFeatures() {
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A view made again for the same fragment (e.g. back from the back stack) builds the
        // lists anew, so nothing is listed twice and the toggle indices below hold.
        listOf(iconifiedEntities, videoEntities, audioEntities, imageEntities).forEach { it.clear() }
        // Both branches build the same rows in the same order. A change to the list in one branch
        // must be made in the other too, or the toggle indices hold on only some devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!EasyPermissions.hasPermissions(requireActivity(), *perms))
                // Nothing is added to the lists on this path, so the grid stays empty unless the
                // grant brings the method back here.
                EasyPermissions.requestPermissions(this,
                    "Please give access to create Media files in your phone.",
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS, *perms)
            else {

                // Resulting positions: Video header 0, its seven entries 1 to 7, Audio header 8,
                // three entries 9 to 11, Image header 12, two entries 13 and 14. The fixed indices
                // in onIconifiedItemChosen are derived from these counts.
                iconifiedEntities.add(IconifiedEntity(R.drawable.ic_video, "Video", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_status, "WhatsApp Status", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_video_audio, "Extract Audio", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_if_content_cut_326596, "Trim", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_video_trim, "Split", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_picture, "Snap", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_music_video_black_24dp, "Edit", ""))
                videoEntities.add(IconifiedEntity(R.drawable.ic_baseline_videocam_24px,
                    "Record", ""))
                iconifiedEntities.addAll(videoEntities)

                iconifiedEntities.add(IconifiedEntity(R.drawable.ic_audio, "Audio", ""))
                audioEntities.add(IconifiedEntity(R.drawable.ic_voice_record, "Merge Audio", ""))
                audioEntities.add(IconifiedEntity(R.drawable.ic_media_record, "Voice Record", ""))
                audioEntities.add(IconifiedEntity(R.drawable.ic_audio_open, "Text to Audio", ""))
                iconifiedEntities.addAll(audioEntities)

                iconifiedEntities.add(IconifiedEntity(R.drawable.ic_baseline_photo_24px,
                    "Image", ""))
                imageEntities.add(IconifiedEntity(R.drawable.ic_baseline_tag_faces_24px,
                    "Create Meme", ""))
                imageEntities.add(IconifiedEntity(R.drawable.ic_baseline_photo_camera_24px,
                    "Take Picture", ""))
                iconifiedEntities.addAll(imageEntities)

                // The colour array is passed to the adapter as is; how the adapter applies it to
                // rows is decided there.
                val iconifiedColors = resources.getIntArray(R.array.iconified_colors)
                iconifiedAdapter = IconifiedAdapter(iconifiedEntities, iconifiedColors, this)
                // Six spans so that a header taking 6 fills a whole row and an entry taking 2 sits
                // three to a row. For example, the seven video entries fill rows of 3, 3 and 1.
                val gridLayoutManager = GridLayoutManager(activity, 6)
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Looks up the row by position in the current iconifiedEntities, so it
                        // follows the toggles without being replaced. Headers are recognised by
                        // their icon, not their title, so another row given one of these three
                        // icons would also span the full row.
                        val iconifiedEntity = iconifiedEntities[position]
                        return when (iconifiedEntity.icon) {
                            R.drawable.ic_audio, R.drawable.ic_baseline_photo_24px,
                            R.drawable.ic_video -> 6
                            else -> 2
                        }
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.rvFeatures).apply {
                    layoutManager = gridLayoutManager
                    // Fixed size tells the RecyclerView that changes to the items never change its
                    // own size, so inserts and removals skip a full relayout of the view.
                    setHasFixedSize(true)
                    adapter = iconifiedAdapter
                }
            }
        } else {
            // Same build as the pre-Q branch, without the permission check.
            iconifiedEntities.add(IconifiedEntity(R.drawable.ic_video, "Video", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_status, "WhatsApp Status", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_video_audio, "Extract Audio", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_if_content_cut_326596, "Trim", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_video_trim, "Split", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_picture, "Snap", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_music_video_black_24dp, "Edit", ""))
            videoEntities.add(IconifiedEntity(R.drawable.ic_baseline_videocam_24px, "Record", ""))
            iconifiedEntities.addAll(videoEntities)

            iconifiedEntities.add(IconifiedEntity(R.drawable.ic_audio, "Audio", ""))
            audioEntities.add(IconifiedEntity(R.drawable.ic_voice_record, "Merge Audio", ""))
            audioEntities.add(IconifiedEntity(R.drawable.ic_media_record, "Voice Record", ""))
            audioEntities.add(IconifiedEntity(R.drawable.ic_audio_open, "Text to Audio", ""))
            iconifiedEntities.addAll(audioEntities)

            iconifiedEntities.add(IconifiedEntity(R.drawable.ic_baseline_photo_24px, "Image", ""))
            imageEntities.add(IconifiedEntity(R.drawable.ic_baseline_tag_faces_24px,
                "Create Meme", ""))
            imageEntities.add(IconifiedEntity(R.drawable.ic_baseline_photo_camera_24px,
                "Take Picture", ""))
            iconifiedEntities.addAll(imageEntities)

            val iconifiedColors = resources.getIntArray(R.array.iconified_colors)
            iconifiedAdapter = IconifiedAdapter(iconifiedEntities, iconifiedColors, this)
            val gridLayoutManager = GridLayoutManager(activity, 6)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val iconifiedEntity = iconifiedEntities[position]
                    return when (iconifiedEntity.icon) {
                        R.drawable.ic_audio, R.drawable.ic_baseline_photo_24px,
                        R.drawable.ic_video -> 6
                        else -> 2
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.rvFeatures).apply {
                layoutManager = gridLayoutManager
                setHasFixedSize(true)
                adapter = iconifiedAdapter
            }
        }
    }

    /**
     * Passes the result to EasyPermissions, which matches the request code and, when all
     * permissions are granted, invokes the method annotated with that code, that is loadFeatures.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial is not asked again at once (with never-ask-again that would loop); the list is
        // built when the request is granted, and a new view of the screen asks again.
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this)
    }

    /**
     * Dispatches on the row's title, so each case string must match the title given in
     * loadFeatures exactly. A title with no case gets the toast at the end.
     */
    override fun onIconifiedItemChosen(iconifiedEntity: IconifiedEntity) {
        // Stored for every tap, including headers, but it matters only when the video picker
        // returns.
        actionTitle = iconifiedEntity.title
        when (iconifiedEntity.title) {
            "Snap" -> startActivity(Intent(activity, VideoActivity::class.java))
            "Extract Audio", "WhatsApp Status", "Split" ->
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    // ACTION_OPEN_DOCUMENT with an openable category returns a content uri for one
                    // video file; the result arrives in onActivityResult under VIDEO_REQUEST_CODE.
                    type = "video/*"; addCategory(Intent.CATEGORY_OPENABLE)
                }, VIDEO_REQUEST_CODE)
            "Merge Audio" ->
                startActivity(Intent(activity, MergeAudioActivity::class.java))
            "Text to Audio" -> startActivity(Intent(activity, TTSActivity::class.java))
            "Trim" -> startActivity(Intent(activity, TrimmerActivity::class.java))
            "Edit" -> startActivity(Intent(activity, VideoEditorActivity::class.java))
            "Take Picture" -> startActivity(Intent(activity, CameraXActivity::class.java)
                .apply { this.action = "STILL_CAPTURE" })
            "Record" -> startActivity(Intent(activity, com.valvoria.audiovideocreater.camera.CameraActivity::class.java)
                .apply { this.action = "RECORD_VIDEO" })
            "Voice Record" -> startActivity(Intent(activity, RecordActivity::class.java))
            "Create Meme" -> startActivity(Intent(activity, MemeCreatorActivity::class.java))
            "Listen" -> startActivity(Intent(activity, FeatursActivity::class.java).apply {
                this.putExtra("Type", "Audio")
                this.putExtra("Feature", iconifiedEntity.title)
            })
            "Video" -> if (iconifiedEntities.containsAll(videoEntities)) {
                iconifiedEntities.removeAll(videoEntities)
                // Each notify is sent after the list edit it describes, so the adapter's counts
                // agree with iconifiedEntities. notifyItemChanged(0) redraws the header with its
                // new isCollapsed state.
                iconifiedAdapter.notifyItemRangeRemoved(1, videoEntities.size)
                iconifiedEntity.isCollapsed = true
                iconifiedAdapter.notifyItemChanged(0)
            } else {
                iconifiedEntities.addAll(1, videoEntities)
                iconifiedAdapter.notifyItemRangeInserted(1, videoEntities.size)
                iconifiedEntity.isCollapsed = false
                iconifiedAdapter.notifyItemChanged(0)
            }
            "Audio" -> if (iconifiedEntities.containsAll(audioEntities)) {
                iconifiedEntities.removeAll(audioEntities)
                iconifiedEntity.isCollapsed = true
                // Checking video after audio has been removed is still correct, since removing
                // audio entries never affects whether all video entries are present.
                if (iconifiedEntities.containsAll(videoEntities)) {
                    iconifiedAdapter.notifyItemChanged(8)
                    iconifiedAdapter.notifyItemRangeRemoved(9, audioEntities.size)
                } else {
                    iconifiedAdapter.notifyItemChanged(1)
                    iconifiedAdapter.notifyItemRangeRemoved(2, audioEntities.size)
                }
            } else {
                iconifiedEntity.isCollapsed = false
                if (iconifiedEntities.containsAll(videoEntities)) {
                    // With video expanded, the audio entries go back right after the header at 8,
                    // at 9 to 11. With video collapsed, they start at 2.
                    iconifiedEntities.addAll(9, audioEntities)
                    iconifiedAdapter.notifyItemChanged(8)
                    iconifiedAdapter.notifyItemRangeInserted(9, audioEntities.size)
                } else {
                    iconifiedEntities.addAll(2, audioEntities)
                    iconifiedAdapter.notifyItemChanged(1)
                    iconifiedAdapter.notifyItemRangeInserted(2, audioEntities.size)
                }
            }
            "Image" -> if (iconifiedEntities.containsAll(imageEntities)) {
                iconifiedEntities.removeAll(imageEntities)
                iconifiedEntity.isCollapsed = true
                // Which branch applies depends only on the video and audio sections, so removing
                // the image entries first does not change the outcome.
                if (iconifiedEntities.containsAll(videoEntities)
                    && iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(12)
                    iconifiedAdapter.notifyItemRangeRemoved(13, imageEntities.size)
                } else if (iconifiedEntities.containsAll(videoEntities)
                    && !iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(9)
                    iconifiedAdapter.notifyItemRangeRemoved(10, imageEntities.size)
                } else if (!iconifiedEntities.containsAll(videoEntities)
                    && iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(5)
                    iconifiedAdapter.notifyItemRangeRemoved(6, imageEntities.size)
                } else if (!iconifiedEntities.containsAll(videoEntities)
                    && !iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(2)
                    iconifiedAdapter.notifyItemRangeRemoved(3, imageEntities.size)
                } else {
                    iconifiedAdapter.notifyItemChanged(2)
                    iconifiedAdapter.notifyItemRangeRemoved(3, imageEntities.size)
                }
            } else {
                iconifiedEntity.isCollapsed = false
                if (iconifiedEntities.containsAll(videoEntities)
                    && iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(12)
                    // The header is redrawn before the insert here, the reverse of the other
                    // sections. Both refer to position 12, which the insert at 13 leaves in place.
                    iconifiedEntities.addAll(13, imageEntities)
                    iconifiedAdapter.notifyItemRangeInserted(13, imageEntities.size)
                } else if (iconifiedEntities.containsAll(videoEntities)
                    && !iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(9)
                    iconifiedEntities.addAll(10, imageEntities)
                    iconifiedAdapter.notifyItemRangeInserted(10, imageEntities.size)
                } else if (!iconifiedEntities.containsAll(videoEntities)
                    && iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(5)
                    iconifiedEntities.addAll(6, imageEntities)
                    iconifiedAdapter.notifyItemRangeInserted(6, imageEntities.size)
                } else if (!iconifiedEntities.containsAll(videoEntities)
                    && !iconifiedEntities.containsAll(audioEntities)) {
                    iconifiedAdapter.notifyItemChanged(2)
                    iconifiedEntities.addAll(3, imageEntities)
                    iconifiedAdapter.notifyItemRangeInserted(3, imageEntities.size)
                } else {
                    iconifiedAdapter.notifyItemChanged(2)
                    iconifiedEntities.addAll(3, imageEntities)
                    iconifiedAdapter.notifyItemRangeInserted(3, imageEntities.size)
                }
            }
            else -> Toast
                .makeText(activity, "We are working on it. Please stay tune", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Acts only on a completed pick from the video picker; a cancelled pick, another request code
     * or an intent without a uri does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // The bar is shown before processVideo starts and stays visible until hideProgress
                // is called.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
                processVideo(uri, actionTitle)
            }
        }
    }

    /**
     * Undoes what onActivityResult shows. requireView throws if the fragment has no view at the
     * time of the call.
     */
    fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
}
