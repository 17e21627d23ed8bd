/*
 * A fragment that shows feature tiles in a three-column grid and opens the screen matching
 * whichever tile is tapped. onCreate builds an IconifiedAdapter over one shared list and passes
 * the fragment itself as its third argument. updateData clears and refills that list for a
 * category index, then tells the adapter to rebind. onIconifiedItemChosen overrides the
 * ActionListener callback and routes on the tile's title string. So the titles added in the update
 * methods and the strings in its when branches must match exactly.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity
import com.valvoria.audiovideocreater.camera.CameraActivity
import com.valvoria.audiovideocreater.models.IconifiedEntity
import com.valvoria.audiovideocreater.view.activity.CameraXActivity
import com.valvoria.audiovideocreater.view.activity.FeatursActivity
import com.valvoria.audiovideocreater.view.activity.MergeAudioActivity
import com.valvoria.audiovideocreater.view.activity.TTSActivity
import com.valvoria.audiovideocreater.view.adapter.IconifiedAdapter

class HomeContainerFragment : ActionListener() {

    /**
     * Created in onCreate, which runs before onViewCreated calls updateData. If updateData ran
     * before onCreate, reading this property would throw UninitializedPropertyAccessException.
     */
    lateinit var iconifiedAdapter: IconifiedAdapter
    /**
     * Handed to the adapter in onCreate and never reassigned, only cleared and refilled, so the
     * adapter always works over this same list object.
     */
    private val iconifiedEntities = ArrayList<IconifiedEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val iconifiedColors: IntArray = resources.getIntArray(R.array.iconified_colors)
        iconifiedAdapter = IconifiedAdapter(iconifiedEntities, iconifiedColors, this)
        // Without this the fragment does not receive menu item events, so the home handling in
        // onOptionsItemSelected would never run.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the video category as the default before the adapter is attached to the
        // RecyclerView.
        updateData(0)
        // Three columns, so the seven video tiles lay out as rows of 3, 3 and 1.
        requireView().findViewById<RecyclerView>(R.id.rvHomeContainer).layoutManager =
            GridLayoutManager(activity, 3)
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip
        // relayout of itself on updates.
        requireView().findViewById<RecyclerView>(R.id.rvHomeContainer).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvHomeContainer).adapter =
            iconifiedAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar home button closes the host activity. The !! throws if the fragment
            // is no longer attached.
            android.R.id.home -> {
                activity!!.finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Index 0 selects video, 1 audio and 2 image. Any other value hits no branch, so the list
     * stays empty after clear and the grid shows nothing. notifyDataSetChanged rebinds every item,
     * since the whole list may have changed.
     */
    fun updateData(position: Int) {
        iconifiedEntities.clear()
        when (position) {
            0 -> {
                updateVideoOptions()
            }
            1 -> {
                updateAudioOptions()
            }
            2 -> {
                updateImageOptions()
            }
        }
        iconifiedAdapter.notifyDataSetChanged()
    }

    /**
     * Seven tiles, in the grid order they appear in. "Trim" and "Trim New" share the same icon and
     * differ only by title.
     */
    private fun updateVideoOptions() {
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_status,
                "WhatsApp Status", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_video_audio,
                "Extract Audio", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_if_content_cut_326596,
                "Trim", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_if_content_cut_326596,
                "Trim New", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_video_trim, "Split", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_picture, "Snap", ""
            )
        )
        iconifiedEntities.add(
            IconifiedEntity(
                R.drawable.ic_baseline_videocam_24px, "Record", ""
            )
        )
    }

    private fun updateAudioOptions() {
        iconifiedEntities.add(IconifiedEntity(R.drawable.ic_audio, "Merge Audio", ""))
        iconifiedEntities.add(IconifiedEntity(R.drawable.ic_media_record, "Voice Record", ""))
        iconifiedEntities.add(IconifiedEntity(R.drawable.ic_audio_open, "Text to Audio", ""))
    }

    private fun updateImageOptions() {
        iconifiedEntities.add(IconifiedEntity(R.drawable.ic_baseline_tag_faces_24px, "Create Meme", ""))
        iconifiedEntities.add(IconifiedEntity(R.drawable.ic_baseline_photo_camera_24px, "Take Picture", ""))
    }

    /**
     * Matches the title exactly, so renaming a tile without updating its branch sends it to the
     * toast. For example, tapping "Trim New" starts FeatursActivity with Type "Video" and Feature
     * "Trim New". The video features other than Record all share that FeatursActivity pattern and
     * differ only in the Feature value.
     */
    override fun onIconifiedItemChosen(iconifiedEntity: IconifiedEntity) {
        when (iconifiedEntity.title) {
            "WhatsApp Status" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Extract Audio" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Trim" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Trim New" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Split" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Snap" -> {
                val intent = Intent(
                    activity,
                    FeatursActivity::class.java
                )
                intent.putExtra("Type", "Video")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Record" -> {
                // Record goes to CameraActivity and selects its mode through the intent action
                // string instead of extras.
                val intent = Intent(
                    activity,
                    CameraActivity::class.java
                )
                intent.action = "RECORD_VIDEO"
                startActivity(intent)
            }
            "Merge Audio" -> {
                // The audio tiles start their activities with no extras at all.
                val intent = Intent(activity, MergeAudioActivity::class.java)
                startActivity(intent)
            }
            "Voice Record" -> {
                val intent = Intent(activity, RecordActivity::class.java)
                startActivity(intent)
            }
            "Text to Audio" -> {
                val intent = Intent(activity, TTSActivity::class.java)
                startActivity(intent)
            }
            "Create Meme" -> {
                // Create Meme reuses FeatursActivity but sets Type to "Image", so that activity
                // receives the category as well as the feature title.
                val intent = Intent(activity, FeatursActivity::class.java)
                intent.putExtra("Type", "Image")
                intent.putExtra("Feature", iconifiedEntity.title)
                startActivity(intent)
            }
            "Take Picture" -> {
                // The STILL_CAPTURE action is the only selector passed to CameraXActivity.
                val intent = Intent(activity, CameraXActivity::class.java)
                intent.action = "STILL_CAPTURE"
                startActivity(intent)
            }
            else -> {
                // Every title added by the three update methods has its own branch above, so this
                // runs only for a tile whose title has no matching case.
                Toast.makeText(activity, "We are working on it. Please stay tune", Toast.LENGTH_LONG).show()
            }
        }
    }

}
