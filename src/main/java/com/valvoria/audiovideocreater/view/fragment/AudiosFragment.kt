/*
 * Lists the device's music files from the MediaStore, lets the user search them by name, select
 * several to rename, delete or share, and plays one at a time in a bottom-sheet player. onResume
 * rebuilds two lists from a MediaStore query: files, which the adapter shows with a null
 * placeholder added at each end, and filesCopy, the list without placeholders that searches
 * filter. Taps and long presses come in through onClicked and onLongClicked, where selectedCount
 * decides between playing and selecting and also which menu items show. One MediaPlayer is made by
 * the first play(), reset for each track and released in onDestroyView.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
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
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.valvoria.audiovideocreater.AVCDialogFragment
import com.valvoria.audiovideocreater.CustomFontTextView
import com.valvoria.audiovideocreater.Files
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.RenameDialogFragment
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity
import com.valvoria.audiovideocreater.view.activity.FeatursActivity
import com.valvoria.audiovideocreater.view.activity.TTSActivity
import com.valvoria.audiovideocreater.view.adapter.AdsAdapter
import com.valvoria.audiovideocreater.view.adapter.FilesAdapter

import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Acts as the query listener of the toolbar SearchView and as the click listener for all six
 * player buttons.
 */
class AudiosFragment : Fragment(), SearchView.OnQueryTextListener,
    View.OnClickListener {

    private var adapter: FilesAdapter? = null
    /**
     * Number of entries marked selected. At 0 a tap plays, above 0 a tap toggles selection.
     * onResume, share, rename, delete and back set it to 0 again.
     */
    private var selectedCount: Int = 0
    /**
     * True while the search text is non-empty. While it is true, selection changes skip
     * invalidateOptionsMenu, and filter() does that refresh once the text is cleared.
     */
    private var isFilterApplied: Boolean = false
    /**
     * Holds the position of the long press that started a selection, or -1 for later long presses
     * made during it.
     */
    private var pos = 0
    /**
     * The list object handed to FilesAdapter, indexed by adapter positions and by currentPosition.
     * After loadFiles it has a null at index 0 and at the last index, so real entries sit at 1 to
     * size-2.
     */
    private var files: ArrayList<Files?>? = null
    /**
     * Index into files of the track play() loads. The next and previous buttons step it by one.
     */
    private var currentPosition: Int = 0
    /** The file play() last played, which a search's list change follows (see onQueryTextChange). */
    private var playingFile: File? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the same query rows as files, without placeholders and as separate Files objects.
     * filter() searches this list.
     */
    private var filesCopy: ArrayList<Files?>? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    /**
     * Runs mUpdateSeekBar on the looper of the thread that created the fragment, which the view
     * reads in the loop need.
     */
    private val mSeekBarUpdateHandler = Handler()
    /**
     * Reposts itself every 50 ms and keeps running until onPause (while playing) or onDestroyView
     * removes it. Both seek bars share the millisecond scale set as max in play().
     */
    private val mUpdateSeekBar = object : Runnable {
        override fun run() {

            // mediaPlayer is non-null here because onDestroyView removes this callback before it
            // clears the player.
            requireView().findViewById<SeekBar>(R.id.seekBar)?.progress = mediaPlayer!!.currentPosition
            requireView().findViewById<SeekBar>(R.id.seekBar1)?.progress = mediaPlayer!!.currentPosition
            mSeekBarUpdateHandler.postDelayed(this, 50)
        }
    }
    /**
     * Request code sent with the storage permission request.
     */
    private val REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS: Int = 4
    private val TAG: String = "VideosFragment"

    /**
     * Runs on every edit of the search text. It hands the matches from filesCopy to the adapter
     * and scrolls the list back to the top.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val filteredModelList = filter(newText!!)
        adapter?.animateTo(filteredModelList)
        // The player's place follows the playing file into the list shown, or moves to its first
        // entry where that file is not shown.
        currentPosition = maxOf(files!!.indexOfFirst { it?.file == playingFile }, 0)
        requireView().findViewById<RecyclerView>(R.id.rvFiles)?.scrollToPosition(0)
        return true
    }

    /**
     * Returning false leaves submit to the SearchView's default, since filtering already runs as
     * the text changes.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Matches by a case-insensitive substring of the file name, lowercased in the default locale.
     * For the text "Ab", crab.mp3 matches and bat.mp3 does not. An empty text matches every
     * non-null entry, which gives back the whole list.
     */
    private fun filter(text: String): List<Files?> {
        var text = text
        text = text.toLowerCase()
        isFilterApplied = text.isNotEmpty()
        if (!isFilterApplied)
            // Clearing the search refreshes the menu, since the selection handlers skip that
            // refresh while a filter is applied.
            activity?.invalidateOptionsMenu()

        val filteredModelList = ArrayList<Files?>()
        for (file in filesCopy!!) {
            // Skips nulls, so a placeholder can never be a match.
            if (file == null)
                continue
            val name = file.file.name.toLowerCase()
            if (name.contains(text)) {
                filteredModelList.add(file)
            }
        }
        return filteredModelList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audios, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fresh lists are made on each view creation. The adapter below keeps this files object,
        // so later loads clear and refill it rather than replacing it.
        files = ArrayList()
        filesCopy = ArrayList()
        requireView().findViewById<RecyclerView>(R.id.rvFiles).setHasFixedSize(true)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity?
            appCompatActivity!!.setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
            // The activity's title, which the toolbar follows, so later setTitle calls reach it.
            appCompatActivity.title = "Choose an audio"
        }


        requireView().findViewById<RecyclerView>(R.id.rvFiles).layoutManager =
            LinearLayoutManager(activity)

        // The adapter shares the files list itself, so the notifyDataSetChanged calls after
        // refills and deletions are what redraw it.
        adapter = FilesAdapter(this, files)
        requireView().findViewById<RecyclerView>(R.id.rvFiles).adapter = adapter

        /*Ad initialization*/

        requireView().findViewById<RecyclerView>(R.id.rvAds).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvAds).layoutManager =
            LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(R.id.rvAds).adapter = AdsAdapter()

        // Each control exists twice: a plain set, shown only while the sheet is collapsed (see the
        // callback below), and a 1-suffixed set. All six buttons go through onClick.
        requireView().findViewById<ImageButton>(R.id.imgPlay).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.imgPlay1).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.imgPrevious).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.imgPrevious1).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.imgNext).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.imgNext1).setOnClickListener(this)

        // The behavior of the audioSheet layout. Its state changes swap which controls are
        // visible.
        bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.audioSheet))

        bottomSheetBehavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Expanded shows the track name and duration and hides the compact seek bar
                    // and buttons. Collapsed reverses that. Other states, such as dragging or
                    // settling, leave visibility as it was.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        requireView().findViewById<CustomFontTextView>(R.id.tvAudioDuration).visibility =
                            View.VISIBLE
                        requireView().findViewById<CustomFontTextView>(R.id.tvAudioName).visibility =
                            View.VISIBLE
                        requireView().findViewById<SeekBar>(R.id.seekBar).visibility =
                            View.GONE
                        requireView().findViewById<ImageButton>(R.id.imgNext).visibility =
                            View.GONE
                        requireView().findViewById<ImageButton>(R.id.imgPlay).visibility =
                            View.GONE
                        requireView().findViewById<ImageButton>(R.id.imgPrevious).visibility =
                            View.GONE
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        requireView().findViewById<CustomFontTextView>(R.id.tvAudioDuration).visibility =
                            View.GONE
                        requireView().findViewById<CustomFontTextView>(R.id.tvAudioName).visibility =
                            View.GONE
                        requireView().findViewById<SeekBar>(R.id.seekBar).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.imgNext).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.imgPlay).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.imgPrevious).visibility =
                            View.VISIBLE
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            }
        )

    }

    /**
     * Plays files[currentPosition]. Callers must keep currentPosition on a non-null entry, not
     * on the null placeholders at index 0 and the last index that the unsearched list holds.
     */
    private fun play() {

        requireView().findViewById<ConstraintLayout>(R.id.audioSheet).visibility = (View.VISIBLE)

        // A used player is reset here, since setDataSource needs an idle player.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            mediaPlayer!!.reset()
        }

        // Tags playback with the legacy music stream type. The attributes must be set before
        // prepare, and each reset clears them, so they are set on every play.
        val attributes = AudioAttributes.Builder().setLegacyStreamType(
            AudioManager.STREAM_MUSIC
        ).build()
        mediaPlayer?.setAudioAttributes(attributes)

        try {
            val currentFile = files!![currentPosition]
            mediaPlayer!!.setDataSource(currentFile!!.file.absolutePath)
            // Set only after setDataSource accepts the path, so a rejected path leaves the
            // previous playingFile in place.
            playingFile = currentFile.file
            requireView().findViewById<CustomFontTextView>(R.id.tvAudioName).text =
                currentFile.file.name
            requireView().findViewById<CustomFontTextView>(R.id.tvAudioDuration).text =
                currentFile.durationString
            // prepare() is synchronous, so duration can be read on the next lines. The UI thread
            // waits while the file is opened.
            mediaPlayer!!.prepare()

            // Duration is in milliseconds, the same scale that currentPosition and seekTo use. A
            // 3-minute track gives max 180000.
            requireView().findViewById<SeekBar>(R.id.seekBar).max = mediaPlayer!!.duration
            requireView().findViewById<SeekBar>(R.id.seekBar1).max = mediaPlayer!!.duration
            requireView().findViewById<ImageButton>(R.id.imgPlay).setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
            requireView().findViewById<ImageButton>(R.id.imgPlay1).setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
            mediaPlayer!!.start()
            // Starts the 50 ms progress loop immediately, one loop however many tracks are played.
            mSeekBarUpdateHandler.removeCallbacks(mUpdateSeekBar)
            mSeekBarUpdateHandler.postDelayed(mUpdateSeekBar, 0)
            mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {

                    // The next-button click resets the player and calls play(). On the last item
                    // currentPosition does not advance, so the same track plays again; a search
                    // that shows nothing leaves the ended track as it is.
                    requireView().findViewById<ImageButton>(R.id.imgNext)?.performClick()
                }
            })
        } catch (e: IOException) {
            // Only an IOException from setDataSource or prepare lands here. It is printed and the
            // sheet stays open.
            e.printStackTrace()
        }

        // Only the 1-suffixed bar seeks; the compact seekBar just mirrors progress. Each play()
        // sets this listener again, replacing the last one. b is true only for user drags, so the
        // loop's own progress updates never seek.
        requireView().findViewById<SeekBar>(R.id.seekBar1).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                if (b) {
                    mediaPlayer!!.seekTo(i)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    /**
     * Clears both lists and, if write permission is held, refills them from the MediaStore,
     * newest-modified first. Without the permission the lists stay empty and permission is
     * requested. It runs on each onResume, after a rename and after a delete.
     */
    private fun loadFiles() {
        files?.clear()
        filesCopy?.clear()
        if (Util.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                requireActivity()
            )
        ) {
            // The projection order fixes the indexes read below: 0 is the path, 1 the duration, 2
            // the size. The selection drops rows the MediaStore does not flag as music.
            val cursor = activity?.contentResolver?.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE
                ),
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC"
            )

            // A null cursor leaves both lists empty, but loadAd still adds the two placeholders.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    files?.add(
                        Files(
                            File(cursor.getString(0)),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            Files.Type.Audio
                        )
                    )
                    // A second Files object per row, so selection flags set on files entries are
                    // not seen on filesCopy entries.
                    filesCopy?.add(
                        Files(
                            File(cursor.getString(0)),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            Files.Type.Audio
                        )
                    )
                }
                cursor.close()
            }
            // Runs after the lists are filled, and its notify is what shows the new contents.
            loadAd()
        } else
            requestPermission()
    }

    private fun loadAd() {
        // Puts a null at index 0 and one at the end, so real entries shift up by one. With 3
        // tracks a, b and c, files becomes [null, a, b, c, null] of size 5. This is why next and
        // previous check for null neighbours.
        files?.add(0, null)
        files?.add(null)
        adapter?.notifyDataSetChanged()
    }

    private fun requestPermission() {
        // Asks for both read and write storage. After the permission dialog closes the fragment
        // resumes, and onResume calls loadFiles again.
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS
        )
    }

    /**
     * Sets the count to 0 and reloads, so the list follows changes made while the fragment was
     * paused.
     */
    override fun onResume() {
        super.onResume()
        selectedCount = 0
        loadFiles()
    }

    /**
     * While a selection is active, a tap toggles the item and keeps selectedCount in step.
     * Otherwise the tapped position becomes currentPosition and play() loads it.
     */
    fun onClicked(adapterPosition: Int) {
        if (selectedCount > 0) {
            val file = files!![adapterPosition]
            if (file!!.isSelected) {
                selectedCount--
            } else {
                selectedCount++
            }
            file.isSelected = !file.isSelected
            adapter?.notifyDataSetChanged()
            // The title shows the count while items stay selected, for example 2, and goes back to
            // Audios when the last one is cleared.
            if (selectedCount > 0)
                (activity as FeatursActivity).setTitle(
                    String.format(
                        Locale.getDefault(),
                        "%d",
                        selectedCount
                    )
                )
            else
                (activity as FeatursActivity).setTitle("Audios")
            if (!isFilterApplied)
                activity?.invalidateOptionsMenu()
        } else {
            currentPosition = adapterPosition
            play()
        }
    }

    /**
     * Marks the item selected and adds one to selectedCount. A selection can only start here,
     * since onClicked toggles items only while selectedCount is above 0.
     */
    fun onLongClicked(adapterPosition: Int) {
        // A long press on an item that is already selected changes nothing.
        if (files?.get(adapterPosition)?.isSelected == true) return
        pos = if (selectedCount == 0) {
            adapterPosition
        } else {
            -1
        }
        selectedCount++
        files?.get(adapterPosition)?.isSelected = true
        adapter?.notifyDataSetChanged()
        (activity as FeatursActivity).setTitle(
            String.format(
                Locale.getDefault(),
                "%d",
                selectedCount
            )
        )
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()

    }

    /**
     * Runs again after each invalidateOptionsMenu. With nothing selected, rename, delete and share
     * are hidden. With one selected, record and text-to-speech are hidden. With several, rename is
     * hidden too. The SearchView gets this fragment as its listener on every rebuild.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_audios, menu)
        if (selectedCount == 0) {
            menu.findItem(R.id.action_rename).isVisible = false
            menu.findItem(R.id.action_delete).isVisible = false
            menu.findItem(R.id.action_share).isVisible = false
        } else if (selectedCount == 1) {
            menu.findItem(R.id.action_record).isVisible = false
            menu.findItem(R.id.action_text_speech).isVisible = false
        } else if (selectedCount > 1) {
            menu.findItem(R.id.action_rename).isVisible = false
            menu.findItem(R.id.action_record).isVisible = false
            menu.findItem(R.id.action_text_speech).isVisible = false
        }
        (menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(this)
    }

    /**
     * Every branch except home, and rename with nothing selected, ends at the super call, whose
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Requests permission when it is missing but still shows the confirmation at once. The
            // deletion runs later, from onSubmitClicked.
            R.id.action_delete -> {
                if (!Util.checkPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        requireActivity()
                    )
                ) {
                    requestPermission()
                }
                promoteDeleteDialog()
            }
            R.id.action_rename -> {
                // Renames the first selected entry in list order. With none selected it returns
                // the super result straight away.
                files?.find { it != null && it.isSelected }?.let { promoteRenameDialog(it) }
                    ?: return super.onOptionsItemSelected(item)
            }
            R.id.action_share -> shareFiles()
            R.id.action_record -> startActivity(
                Intent(
                    requireActivity(),
                    RecordActivity::class.java
                )
            )
            R.id.action_text_speech -> startActivity(
                Intent(
                    requireActivity(),
                    TTSActivity::class.java
                )
            )
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction, so only one such
     * dialog is shown. The back stack entry lets Back dismiss it.
     */
    private fun promoteRenameDialog(file: Files) {
        val dialog = RenameDialogFragment()
        dialog.setFiles(file)
        dialog.setFragment(this)
        val ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        dialog.show(ft!!, "dialog")
    }

    /**
     * name replaces the whole file name, extension included, in the same folder. Renaming
     * /music/a.mp3 with b.mp3 gives /music/b.mp3. The selection is cleared first, even when the
     * rename then fails.
     */
    fun onNameEntered(name: String, files: Files) {
        val oldFile = files.file
        val type = files.type
        files.isSelected = false
        (activity as FeatursActivity).setTitle("Audios")
        selectedCount = 0
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
        if (oldFile != null) {
            val newFile = File(oldFile.parent + "/" + name)
            // A file of that name already in the folder is kept, not replaced.
            if (!newFile.exists() && oldFile.renameTo(newFile)) {
                // The old path no longer exists after the move, so deleteFile only drops its
                // MediaStore row and list entries. addFile then registers the new path, and since
                // it returns true the lists are reloaded.
                deleteFile(files)
                if (addFile(Files(newFile, files.duration, files.size, type)))
                    loadFiles()
            } else
                Log.v(TAG, "Rename failed")
        }
    }

    /**
     * Shares every selected file in one intent, as content URIs from the app's FileProvider with
     * read access granted to the receiver. The selection is cleared before the chooser opens. With
     * nothing selected the chooser still opens, with an empty stream list.
     */
    private fun shareFiles() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.putExtra(Intent.EXTRA_SUBJECT, "Audios")
        intent.type = "audio/*"
        intent.putExtra(Intent.EXTRA_TEXT, "Get AVC from https://app.example/download")
        val uris = ArrayList<Uri?>()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        for (file in files!!) {
            if (file != null && file.isSelected) {
                uris.add(
                    FileProvider.getUriForFile(
                        requireActivity(),
                        "com.valvoria.audiovideocreater.fileprovider",
                        file.file
                    )
                )
                file.isSelected = false
            }
        }
        selectedCount = 0
        (activity as FeatursActivity).setTitle("Audios")
        adapter?.notifyDataSetChanged()
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        startActivity(Intent.createChooser(intent, "Share videos via"))
    }

    /**
     * Removes one entry in three steps: its MediaStore row, found by its absolute path, then the
     * file itself, then its entries in both lists.
     */
    private fun deleteFile(item: Files) {
        val file = item.file
        if (file != null) {
            // Set up the projection (we only need the ID)
            val projection = arrayOf(MediaStore.Audio.Media._ID)
            // Match on the file path
            val selection = MediaStore.Images.Media.DATA + " = ?"
            val selectionArgs = arrayOf(file.absolutePath)
            // Query for the ID of the media matching the file path
            val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val contentResolver = activity?.contentResolver
            val cursor =
                contentResolver?.query(queryUri, projection, selection, selectionArgs, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // We found the ID; remove the media store entry
                    val id =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    val deleteUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    contentResolver?.delete(deleteUri, null, null)
                }
                cursor.close()
            }
            // List entries are dropped when the file is deleted or is already gone, but kept when
            // delete() fails.
            if (file.exists()) {
                if (file.delete()) {
                    files?.remove(item)
                    filesCopy?.remove(item)
                }
            } else {
                files?.remove(item)
                filesCopy?.remove(item)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Inserts a row with IS_MUSIC set to 1, so the next loadFiles query, which needs IS_MUSIC !=
     * 0, lists the file.
     */
    private fun addFile(files: Files): Boolean {
        val file = files.file
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, file.name)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1)
        val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val contentResolver = activity?.contentResolver
        contentResolver?.insert(contentUri, values)
        return true
    }

    /**
     * Builds the delete confirmation and shows it with the same replace and back stack handling as
     * promoteRenameDialog.
     */
    private fun promoteDeleteDialog() {
        val dialog = AVCDialogFragment.newInstance(
            "Confirmation",
            "Are you sure to delete this file permanently?",
            "",
            "",
            true
        )
        dialog.setFragment(this)
        val ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        dialog.show(ft!!, "dialog")
    }

    /**
     * Deletes every selected entry and resets the selection. The title and count are reset even
     * when nothing was deleted.
     */
    fun onSubmitClicked() {
        deleteFile()
        selectedCount = 0
        (activity as FeatursActivity).setTitle("Audios")
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
    }

    /**
     * Deletes the MediaStore row and the file for each selected entry, but never edits the lists
     * itself. The loadFiles call at the end rebuilds them.
     */
    private fun deleteFile() {
        var count = 0
        for (i in files!!.indices.reversed()) {
            val item = files?.get(i)
            if (item != null && item.isSelected) {
                val file = item.file
                if (file != null) {
                    // Set up the projection (we only need the ID)
                    val projection = arrayOf(MediaStore.Audio.Media._ID)
                    // Match on the file path
                    val selection = MediaStore.Images.Media.DATA + " = ?"
                    val selectionArgs = arrayOf(file.absolutePath)
                    // Query for the ID of the media matching the file path
                    val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    val contentResolver = activity?.contentResolver
                    val cursor =
                        contentResolver?.query(queryUri, projection, selection, selectionArgs, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // We found the ID; remove the media store entry
                            val id =
                                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                            val deleteUri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                id
                            )
                            contentResolver?.delete(deleteUri, null, null)
                        }
                        cursor.close()
                    }
                    // A file that is already gone counts as deleted, the same rule
                    // deleteFile(item) uses.
                    if (!file.exists() || file.delete()) {
                        count++
                    }
                }
            }
        }
        if (count == 0)
            return
        // With count 1 the message reads "Audio deleted successfully."; with 3 it reads "Audios
        // deleted successfully.". With 0 there is no toast and no reload.
        val message = "Audio" + (if (count > 1) "s" else "") + " deleted successfully."
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
        loadFiles()
    }

    /**
     * Back from the toolbar first clears the selection in both lists. Only when nothing is
     * selected does it pass to the activity. Unlike the other selection handlers, it refreshes the
     * menu even during a search.
     */
    private fun onBackPressed() {
        if (selectedCount > 0) {
            for (file in files!!) {
                file?.isSelected = false
            }
            for (file in filesCopy!!) {
                file?.isSelected = false
            }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
            (activity as FeatursActivity).setTitle("Audios")
            activity?.invalidateOptionsMenu()
        } else
            activity?.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Toggles pause and start on the current player and sets both play icons to match, so
            // the collapsed and expanded controls agree.
            R.id.imgPlay, R.id.imgPlay1 -> if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.pause()
                requireView().findViewById<ImageButton>(R.id.imgPlay).setImageResource(R.drawable.ic_baseline_play_circle_outline_24px)
                requireView().findViewById<ImageButton>(R.id.imgPlay1).setImageResource(R.drawable.ic_baseline_play_circle_outline_24px)
            } else {
                mediaPlayer?.start()
                requireView().findViewById<ImageButton>(R.id.imgPlay).setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
                requireView().findViewById<ImageButton>(R.id.imgPlay1).setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px)
            }
            R.id.imgNext, R.id.imgNext1 -> {
                // Stops at the last real item: the last index, or the one before a null
                // placeholder there. A search's list has no placeholders; an empty one plays nothing.
                if (files!!.isEmpty()) return
                if (currentPosition < files!!.size - 1 && files!![currentPosition + 1] != null)
                    currentPosition++
                mediaPlayer?.reset()
                play()
            }
            R.id.imgPrevious, R.id.imgPrevious1 -> {
                // Stops at the first real item: index 0, or 1 after a null placeholder there.
                if (files!!.isEmpty()) return
                if (currentPosition > 0 && files!![currentPosition - 1] != null)
                    currentPosition--
                mediaPlayer?.reset()
                play()
            }
        }
    }

    /**
     * Stops only a player that is playing, together with its seek bar loop; a paused player is
     * left as it is. After stop and reset the player is idle until play() sets a source again.
     */
    override fun onPause() {
        super.onPause()
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mSeekBarUpdateHandler.removeCallbacks(mUpdateSeekBar)
                mediaPlayer!!.stop()
                mediaPlayer!!.reset()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The seek bar loop reads the view, and the player is made again by the next play().
        mSeekBarUpdateHandler.removeCallbacks(mUpdateSeekBar)
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
