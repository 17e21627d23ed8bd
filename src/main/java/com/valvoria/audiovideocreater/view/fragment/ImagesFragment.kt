/*
 * Shows the device's images in a three-column grid and lets the user search them by name, select
 * them by long press, and then rename, delete or share the selection. A tap opens the image in a
 * slider, or in the meme creator when the activity's "Feature" extra is "Create Meme". Each list
 * from ApplicationViewModel.images is handed to the adapter and also triggers loadFiles, which
 * rebuilds files and filesCopy from its own MediaStore query. Selection lives in isSelected flags
 * on those Files and in selectedCount, which sets the title and which menu items appear. The
 * rename and delete dialogs are given this fragment.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.valvoria.audiovideocreater.AVCDialogFragment
import com.valvoria.audiovideocreater.Files
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.RenameDialogFragment
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.view.activity.CameraXActivity
import com.valvoria.audiovideocreater.view.activity.FeatursActivity
import com.valvoria.audiovideocreater.view.activity.ImageSliderActivity
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity
import com.valvoria.audiovideocreater.view.adapter.AdsAdapter
import com.valvoria.audiovideocreater.view.adapter.MediaItemsAdapter
import com.valvoria.audiovideocreater.view.model.ApplicationViewModel

import kotlinx.android.synthetic.main.fragment_audios.*

import java.io.File
import java.util.Locale

class ImagesFragment : Fragment(), SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Holds the host intent's "Feature" extra; "Create Meme" sends taps and long presses to
     * MemeCreatorActivity and keeps the image menu from being inflated.
     */
    private var feature: String? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True while the search text is non-empty; selection changes then skip invalidateOptionsMenu,
     * so the menu and its SearchView are not rebuilt during a search.
     */
    private var isFilterApplied: Boolean = false
    /**
     * The list shown for selection, filtered or not; click positions are looked up here and the
     * isSelected flags are set on its items.
     */
    private var files: ArrayList<Files?>? = null
    /**
     * The full unfiltered list that filter searches. loadFiles builds separate Files objects for
     * it, so before any search a flag set through files does not appear here.
     */
    private var filesCopy: ArrayList<Files?>? = null
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment.
     */
    private val mSeekBarUpdateHandler = Handler()
    private var currentPosition: Int = 0
    /**
     * Adapter position of the long press that began a selection, or -1 when the long press only
     * added to an existing one.
     */
    private var pos: Int = 0
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private var adapter: MediaItemsAdapter? = null


    /**
     * 0 means a tap opens the image; above 0 means a tap toggles selection.
     */
    private var selectedCount: Int = 0

    /**
     * Re-posts itself every 50 ms and copies the player position into both seek bars. It runs
     * until removed from mSeekBarUpdateHandler and needs mediaPlayer to be set.
     */
    private val mUpdateSeekBar = object : Runnable {
        override fun run() {
            seekBar?.progress = mediaPlayer!!.currentPosition
            seekBar1?.progress = mediaPlayer!!.currentPosition
            mSeekBarUpdateHandler.postDelayed(this, 50)
        }
    }

    /**
     * Request code sent with the storage permission request.
     */
    private val REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS = 4

    private val viewModel: ApplicationViewModel by viewModels()

    private val TAG = "ImagesFragment"

    override fun onQueryTextChange(newText: String?): Boolean {
        // files and the grid get the matches, in the list's order.
        files = ArrayList(filter(newText!!))
        // Images are kept when their displayName equals the file name of a match, so two images
        // with the same name both stay when either matches.
        adapter?.submitList(viewModel.images.value?.filter { item -> files!!.any { it?.file?.name == item.displayName } })
        // Jumps back to the top so the first match is visible.
        rvFiles?.scrollToPosition(0)
        return true
    }

    /**
     * Returning false lets the SearchView handle the submit itself.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Case-insensitive substring match on file names over filesCopy, skipping null entries; for
     * example "IMG" becomes "img" and matches "Img_01.png". Empty text matches every entry and
     * clears isFilterApplied.
     */
    private fun filter(text: String): List<Files?> {
        var text = text
        text = text.toLowerCase()
        isFilterApplied = text.isNotEmpty()
        // When the search is cleared, the menu is rebuilt to show selection changes made while it
        // was skipped.
        if (!isFilterApplied) activity?.invalidateOptionsMenu()
        val temp = ArrayList<Files?>()
        for (file in filesCopy!!) {
            if (file == null)
                continue
            if (file.file.name.toLowerCase().contains(text)) {
                temp.add(file)
            }
        }
        return temp
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! needs the fragment attached; a missing extra gives null, which takes the else
        // branches below.
        feature = activity!!.intent.getStringExtra("Feature")
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_audios, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            // The activity's title, which the toolbar follows, so later title changes reach it.
            (activity as AppCompatActivity).title = "Choose an image"
        }

        // New empty lists for each view; the observer fills them.
        files = ArrayList()
        filesCopy = ArrayList()

        rvFiles.setHasFixedSize(true)

        // Both callbacks receive adapter positions, which onClicked and onLongClicked use as
        // indexes into files.
        adapter = MediaItemsAdapter({ mediaStoreItem, pos ->
           Toast.makeText(activity,mediaStoreItem.displayName, Toast.LENGTH_LONG).show()
            onClicked(pos)
        }, { _, pos -> onLongClicked(pos) })
        val gridLayoutManager = GridLayoutManager(activity, 3)
        // Ad rows span all three columns and every other row takes one, so images sit three to a
        // row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                adapter?.let {
                    when (it.getItemViewType(position)) {
                        Files.Type.Ad.ordinal -> 3
                        else -> 1
                    }
                } ?: 1
        }
        rvFiles.layoutManager = gridLayoutManager
        rvFiles.adapter = adapter
        // files and filesCopy are loaded with each list, in its order, so grid positions index files.
        viewModel.images.observe(viewLifecycleOwner, Observer {
            adapter?.submitList(it)
            loadFiles()
        })

        // A vertical list of ads under the grid.
        rvAds.setHasFixedSize(true)
        rvAds.layoutManager = LinearLayoutManager(activity)
        rvAds.adapter = AdsAdapter()

        // Each control has a collapsed and an expanded copy, and both feed onClick.
        imgPlay.setOnClickListener(this)
        imgPlay1.setOnClickListener(this)
        imgPrevious.setOnClickListener(this)
        imgPrevious1.setOnClickListener(this)
        imgNext.setOnClickListener(this)
        imgNext1.setOnClickListener(this)

        // Collapsed shows the seek bar and compact buttons; expanded hides them and shows name and
        // duration. Other states leave visibility as it was.
        bottomSheetBehavior = BottomSheetBehavior.from(audioSheet)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        tvAudioDuration.visibility = View.GONE
                        tvAudioName.visibility = View.GONE
                        seekBar.visibility = View.VISIBLE
                        imgNext.visibility = View.VISIBLE
                        imgPlay.visibility = View.VISIBLE
                        imgPrevious.visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        tvAudioDuration.visibility = View.VISIBLE
                        tvAudioName.visibility = View.VISIBLE
                        seekBar.visibility = View.GONE
                        imgNext.visibility = View.GONE
                        imgPlay.visibility = View.GONE
                        imgPrevious.visibility = View.GONE
                    }
                }
            }

        })
    }

    private fun onImageSelected(position: Int) {
        // The slider reads these static lists, so they must be set before the activity starts.
        Util.mediaStoreItems = adapter?.currentList
        // The slider's actions index Util.files, so it gets the same images' files in this order.
        Util.files = adapter?.currentList?.mapTo(ArrayList()) { item ->
            activity!!.contentResolver.query(item.contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); Files(File(it.getString(0)), item.displayName, 0, Files.Type.Image) }
        }
        // The slider opens at the tapped position in that list.
        val intent = Intent(activity, ImageSliderActivity::class.java)
        intent.putExtra("Position", position)
        startActivity(intent)
    }

    /**
     * Clears both lists, then with write permission queries external images newest first by
     * DATE_TAKEN. Column indexes 0, 1 and 2 follow the projection order DATA, DISPLAY_NAME, SIZE.
     * Without permission both lists stay empty and permission is requested.
     */
    private fun loadFiles() {
        files?.clear()
        filesCopy?.clear()
        if (Util.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity!!)) {

            val cursor = activity?.contentResolver?.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.SIZE), null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
            )
            cursor?.run {
                while (moveToNext()) {
                    files?.add(
                        Files(File(getString(0)), getString(1), getLong(2), Files.Type.Image))
                    filesCopy?.add(
                        Files(File(getString(0)), getString(1), getLong(2), Files.Type.Image))
                }
                // The cursor is closed only after every row has been read.
                close()
            }
        } else {
            requestPermission()
        }
    }

    private fun requestPermission() {
        // Asks for read and write storage together under the one request code.
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS)
    }

    override fun onResume() {
        super.onResume()
        // Each resume resets the count and asks the view model to reload; the observer then
        // rebuilds files through loadFiles.
        selectedCount = 0
        viewModel.loadImages()
    }

    fun onClicked(adapterPosition: Int) {
        when (feature) {
            "Create Meme" -> {
                // MemeCreatorActivity reads the adapter list from Util and indexes it with the
                // extra.
                Util.mediaStoreItems = adapter?.currentList
                val intent = Intent(activity, MemeCreatorActivity::class.java)
                intent.putExtra("Position", adapterPosition)
                startActivity(intent)
            }
            else -> {
                if (selectedCount > 0) {
                    // adapterPosition indexes files directly.
                    val file = files!![adapterPosition]!!
                    // The count moves before the flag flips: with 2 selected, tapping a selected
                    // item leaves 1 and the title "1"; tapping the last one leaves 0 and the title
                    // "Gallery".
                    if (file.isSelected) selectedCount-- else selectedCount++
                    file.isSelected = !file.isSelected
                    adapter?.notifyDataSetChanged()

                    // The cast throws ClassCastException if the host is not FeatursActivity.
                    if (selectedCount > 0) (activity as FeatursActivity).title = String.format(Locale.getDefault(), "%d", selectedCount)
                    else (activity as FeatursActivity).title = "Gallery"
                    if (!isFilterApplied) activity?.invalidateOptionsMenu()
                } else {
                    currentPosition = adapterPosition
                    onImageSelected(adapterPosition)
                }
            }
        }
    }

    fun onLongClicked(adapterPosition: Int) {
        when (feature) {
            "Create Meme" -> {
                val intent = Intent(activity, MemeCreatorActivity::class.java)
                // The meme creator gets the file's absolute path from files instead of a position.
                intent.putExtra("Path", files!![adapterPosition]!!.file.absolutePath)
                startActivity(intent)
            }
            else -> {
                // Only the long press that starts a selection records its position.
                pos = if (selectedCount == 0) adapterPosition else -1

                // The count rises on every long press here, including on an item already flagged.
                selectedCount++
                files?.get(adapterPosition)?.isSelected = true
                adapter?.notifyDataSetChanged()

                (activity as FeatursActivity).title = String.format(Locale.getDefault(), "%d", selectedCount)
                if (!isFilterApplied) activity?.invalidateOptionsMenu()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        when (feature) {
            "Create Meme" -> super.onCreateOptionsMenu(menu, inflater)
            else -> {
                // With 0 selected, rename, delete and share are hidden; with 1, take picture is
                // hidden; with more than 1, take picture and rename are hidden, so rename only
                // ever acts on one file.
                inflater.inflate(R.menu.menu_images, menu)

                when {
                    selectedCount == 0 -> {
                        menu.findItem(R.id.action_rename).isVisible = false
                        menu.findItem(R.id.action_delete).isVisible = false
                        menu.findItem(R.id.action_share).isVisible = false
                    }
                    selectedCount == 1 -> menu.findItem(R.id.action_take_picture).isVisible = false
                    selectedCount > 1 -> {
                        menu.findItem(R.id.action_take_picture).isVisible = false
                        menu.findItem(R.id.action_rename).isVisible = false
                    }
                }
                val searchView = menu.findItem(R.id.action_search).actionView as SearchView
                // Re-attached on each rebuild because the menu and its SearchView are inflated
                // again.
                searchView.setOnQueryTextListener(this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Back first clears a selection and only leaves the screen when nothing is
                // selected.
                onBackPressed()
                return true
            }
            R.id.action_take_picture -> {
                val intent = Intent(activity, CameraXActivity::class.java)
                intent.action = "STILL_CAPTURE"
                startActivity(intent)
            }
            // Rename acts on the first selected entry in files order.
            R.id.action_rename -> for (file in files!!) {
                if (file != null && file.isSelected) {
                    promoteRenameDialog(file)
                    break
                }
            }
            R.id.action_delete -> {
                // The permission request and the confirmation dialog both start here; deletion
                // waits for onSubmitClicked.
                if (!Util.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity!!))
                    requestPermission()
                promoteDeleteDialog()
            }
            R.id.action_share -> shareFiles()
        }
        // Items other than home fall through to the default result.
        return super.onOptionsItemSelected(item)
    }

    private fun promoteRenameDialog(files: Files) {
        val dialogFragment = RenameDialogFragment()
        dialogFragment.setFiles(files)
        dialogFragment.setFragment(this)
        // Any fragment tagged "dialog" is removed in the same transaction, so one dialog shows at
        // a time; the back stack entry lets Back close it.
        var ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null && ft != null) {
            ft.remove(prev)
        }
        ft?.addToBackStack(null)
        dialogFragment.show(ft!!, "dialog")
    }

    fun onNameEntered(newName: String, files: Files) {
        val oldFile = files.file
        val type = files.type
        // Selection is cleared before renaming, so a failed rename still leaves nothing selected.
        files.isSelected = false

        (activity as FeatursActivity).title = "Gallery"
        selectedCount = 0
        if (!isFilterApplied) activity?.invalidateOptionsMenu()
        oldFile?.let {
            // The new name is placed in the old file's directory as given.
            val newFile = File(oldFile.parent + "/" + newName)
            if (oldFile.renameTo(newFile)) {
                // After the rename the old path is gone, so deleteFile removes its MediaStore row,
                // finds no file on disk and drops the entry from both lists; addFile then inserts
                // a row for the new path.
                deleteFile(files)
                addFile(Files(newFile, files.duration, files.size, type))
            } else {
                Log.v(TAG, "Rename failed")
            }
        }
    }

    private fun shareFiles() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Images")
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Get AVC from https://download.example/app")
        val imageUris = ArrayList<Uri>()
        // Lets the chosen app read the content URIs in EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        for (file in files!!) {
            if (file != null && file.isSelected) {
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured paths.
                imageUris.add(FileProvider.getUriForFile(activity!!, "com.valvoria.audiovideocreater.fileprovider", file.file))
                file.isSelected = false
            }
        }
        selectedCount = 0
        (activity as FeatursActivity).title = "Gallery"
        adapter?.notifyDataSetChanged()
        if (!isFilterApplied) activity?.invalidateOptionsMenu()
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        startActivity(Intent.createChooser(shareIntent, "Share videos via"))
    }

    /**
     * Finds the MediaStore row by exact path and deletes it, then deletes the file. The entry
     * leaves files and filesCopy when the disk delete succeeds or the file is already gone; if the
     * disk delete fails it stays listed.
     */
    private fun deleteFile(files: Files) {
        files.file?.also {
            val idColumn = MediaStore.Images.Media._ID
            val imageProjection = arrayOf(idColumn)
            val selection = MediaStore.Images.Media.DATA + " = ?"
            val selectionArgs = arrayOf(it.absolutePath)

            val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val cr = activity?.contentResolver
            val cursor = cr?.query(queryUri, imageProjection, selection, selectionArgs, null)
            cursor?.let {
                if (it.moveToFirst()) {
                    val id = it.getLong(it.getColumnIndexOrThrow(idColumn))
                    val deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    cr?.delete(deleteUri, null, null)
                }
                it.close()
            }
            if (it.exists()) {
                if (it.delete()) {
                    this.files?.remove(files)
                    filesCopy?.remove(files)
                }
            } else {
                this.files?.remove(files)
                filesCopy?.remove(files)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Registers a path in MediaStore with its name as title and display name; true is returned
     * whatever insert gives back, and no list is changed.
     */
    private fun addFile(files: Files): Boolean {
        val output = files.file
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, output.absolutePath)
        values.put(MediaStore.Images.Media.TITLE, output.name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, output.name)
        val cr = activity?.contentResolver

        cr?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        return true
    }

    private fun promoteDeleteDialog() {
        val dialogFragment =
            AVCDialogFragment.newInstance("Confirmation", "Are you sure to delete this file permanently?", "", "", true)
        dialogFragment.setFragment(this)
        // Same single-dialog pattern as promoteRenameDialog, sharing the "dialog" tag.
        var ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null && ft != null) {
            ft.remove(prev)
        }
        ft?.addToBackStack(null)
        dialogFragment.show(ft!!, "dialog")
    }

    fun onSubmitClicked() {
        // Deletes the selected files on disk and in MediaStore, then resets the count and title.
        deleteFile()
        selectedCount = 0
        (activity as FeatursActivity).title = "Gallery"
        if (!isFilterApplied) activity?.invalidateOptionsMenu()

    }

    /**
     * Deletes every selected entry in files. deletedCount counts files that were deleted or
     * already missing. Neither list is modified here.
     */
    private fun deleteFile() {
        var deletedCount = 0
        // Walks positions from the end; for each flagged entry the MediaStore row is looked up by
        // path and removed before the file.
        for (position in files!!.indices.reversed()) {
            val file = files?.get(position)
            if (file != null && file.isSelected) {
                file.file?.also {
                    val idColumn = MediaStore.Images.Media._ID
                    val imageProjection = arrayOf(idColumn)
                    val selection = MediaStore.Images.Media.DATA + " = ?"
                    val selectionArgs = arrayOf(file.file.absolutePath)
                    val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                    val cr = activity?.contentResolver
                    val cursor = cr?.query(queryUri, imageProjection, selection, selectionArgs, null)
                    cursor?.let {
                        if (it.moveToFirst()) {
                            val id = it.getLong(it.getColumnIndexOrThrow(idColumn))
                            val deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                            cr?.delete(deleteUri, null, null)
                        }
                        it.close()
                    }
                    if (it.exists()) {
                        if (it.delete()) deletedCount++
                    } else deletedCount++
                }
            }
        }
        // Example: 3 selected with one disk delete failing gives 2 and "Images deleted
        // successfully."; a count of 1 gives "Image"; 0 shows nothing.
        if (deletedCount == 0) return
        Toast.makeText(activity, "Image" + (if (deletedCount > 1) "s" else "") + " deleted successfully.",
            Toast.LENGTH_LONG).show()
    }


    private fun onBackPressed() {
        if (selectedCount > 0) {
            // Both lists are cleared because, until a search runs, their entries are separate
            // objects.
            for (file in files!!) {
                if (file != null)
                    file.isSelected = false
            }
            for (file in filesCopy!!) {
                if (file != null)
                    file.isSelected = false
            }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
            (activity as FeatursActivity).title = "Gallery"
            // Rebuilt even during a search, unlike the other selection changes.
            activity?.invalidateOptionsMenu()
        } else {
            activity?.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgPlay, R.id.imgPlay1 -> when {
                // With no MediaPlayer set, this takes the pause branch, so the button keeps showing
                // play and nothing starts.
                mediaPlayer?.isPlaying != false -> {
                    // Both play buttons change icon together, so whichever copy the sheet state
                    // shows stays correct.
                    mediaPlayer?.pause()
                    imgPlay.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px)
                    imgPlay1.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px)
                }
                else -> {
                    mediaPlayer?.start()
                    imgPlay.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
                    imgPlay1.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
                }
            }
        }
    }
}
