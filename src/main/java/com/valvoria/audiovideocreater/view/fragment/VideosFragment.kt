/*
 * Shows the device's videos in a three-column grid and turns taps, long presses and menu items
 * into actions chosen by the "Feature" string the host activity was started with. onResume asks
 * for storage permission and loads the view model's videos. Each list emitted is submitted to the
 * adapter, and loadFiles rebuilds files and filesCopy from MediaStore. Search narrows files and
 * the grid using filesCopy. Selection state lives in the isSelected flags of files entries and in
 * selectedCount, which switches taps into toggle mode and decides which menu items show. Share,
 * rename and delete act on the selected entries and then clear the selection, while the status,
 * extract and split modes set the chosen video's cached file, length and name before setStatus,
 * extractAudio or a time picker runs.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.Manifest
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvoria.audiovideocreater.AVCDialogFragment
import com.valvoria.audiovideocreater.Files
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.RenameDialogFragment
import com.valvoria.audiovideocreater.Type
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.getCachePath
import com.valvoria.audiovideocreater.camera.CameraActivity
import com.valvoria.audiovideocreater.view.activity.FeatursActivity
import com.valvoria.audiovideocreater.view.activity.TrimmerActivity
import com.valvoria.audiovideocreater.view.activity.VideoActivity
import com.valvoria.audiovideocreater.view.activity.VideoEditorActivity
import com.valvoria.audiovideocreater.view.adapter.MediaItemsAdapter
import com.valvoria.audiovideocreater.view.model.ApplicationViewModel

import io.github.deweyreed.hmspicker.HmsPickerBuilder

import java.io.File
import java.util.Locale

import pub.devrel.easypermissions.EasyPermissions

/**
 * Request code that marks the document picker's result in onActivityResult.
 */
private const val OPEN_DOCUMENT_REQUEST_CODE = 51

class VideosFragment : VideoController(), SearchView.OnQueryTextListener {

    /**
     * Request code handed to EasyPermissions for the storage permission request made in onResume.
     */
    private val REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS = 4
    /**
     * Fragment-scoped view model whose videos list feeds the grid.
     */
    private val viewModel: ApplicationViewModel by viewModels()
    private var adapter: MediaItemsAdapter? = null
    private var rvFiles: RecyclerView? = null
    /**
     * Entries that taps, long presses and menu actions index by grid position. A search replaces
     * this list with the matches taken from filesCopy, so afterwards both lists share the same
     * objects.
     */
    private var files: ArrayList<Files?>? = ArrayList()
    /**
     * Full list that search filters from. loadFiles fills it with Files objects separate from
     * those in files, so before any search a selection flag set on a files entry does not show
     * here.
     */
    private var filesCopy: ArrayList<Files?>? = ArrayList()
    /**
     * Set by a long press in selection mode: the pressed position when that press starts the
     * selection, or -1 when a selection already existed.
     */
    private var pos: Int = 0
    /**
     * Number of entries marked selected. While above 0, a plain tap toggles selection instead of
     * opening a video, and onCreateOptionsMenu uses it to pick the visible actions.
     */
    private var selectedCount: Int = 0
    /**
     * Grid position of the last tap that opened a video. onVideoSelected reads the adapter item at
     * it, and VideoActivity receives it as "Position".
     */
    private var selectedPosition: Int = 0
    /**
     * True while the search text is non-empty; selection changes then skip invalidateOptionsMenu.
     */
    private var isFilterApplied: Boolean = false
    /**
     * Value of the activity's "Feature" extra, read in onCreate. Null or unmatched values fall to
     * the default browse-and-select behavior.
     */
    private var feature: String? = null
    private val TAG = "VideosFragment"

    /**
     * Returning false leaves submit to the SearchView's default handling; results already follow
     * each keystroke in onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return  false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
            // files and the grid get the matches, in the list's order.
            files = ArrayList(filter(newText!!))
            // Grid items are matched to entries by comparing display name with file name, so two
            // videos that share a name both show when that name matches.
            adapter?.submitList(viewModel.videos.value?.filter { item -> files!!.any { it?.file?.name == item.displayName } })
            // Scrolls back to the top so the first match is visible after the list changes.
            rvFiles?.scrollToPosition(0)
            return true

    }

    /**
     * Case-insensitive substring match on file names over the full list. For example, query "Cat"
     * becomes "cat" and keeps "MyCat.mp4", because "mycat.mp4" contains it. An empty query matches
     * every non-null entry, which restores the full list.
     */
    private fun filter(s: String): List<Files?>{
        val query = s.lowercase(Locale.getDefault())
        isFilterApplied = query.isNotEmpty()
        // Clearing the search refreshes the menu, because selection changes skip menu refreshes
        // while a filter is on.
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
        val filteredList = ArrayList<Files?>()
        for (file in filesCopy!!){
            if (file == null) continue
            if(file.file.name.lowercase(Locale.getDefault()).contains(query)){
                filteredList.add(file)
            }
        }
        return filteredList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode comes from the host activity's intent, so every later branch depends on how
        // that activity was started.
        feature = requireActivity().getIntent().getStringExtra("Feature")
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))
        // The adapter's click callbacks pass only the position on to onClicked and onLongClicked.
        adapter = MediaItemsAdapter({ _, position -> onClicked(position) }, { _, position -> onLongClicked(position) })
        rvFiles = view.findViewById(R.id.rvFiles)
        rvFiles?.layoutManager = GridLayoutManager(activity, 3)
        rvFiles?.adapter = adapter
        // files and filesCopy are loaded with each list, in its order, so grid positions index files.
        viewModel.videos.observe(viewLifecycleOwner, Observer { adapter?.submitList(it); loadFiles() })
        // Each time the view is created, the system picker for a single openable video opens at
        // once; the choice comes back through onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "video/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Cancelled picks and other request codes do nothing here.
        if (requestCode == OPEN_DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document the user selected.
            resultData?.data?.also { uri ->
                // Perform operations on the document using its URI.
                contentPath = uri.toString()
                // The length is read from the content URI string, whereas a grid tap uses the
                // length stored on the item.
                duration = Util.getFileDuration(contentPath, requireContext())
                Log.v(TAG, "duration : $duration")
                // A null cached path stops the flow, so setStatus runs only when a local file
                // exists for the pick.
                val path = uri.getCachePath(requireActivity())
                if (path != null) {
                    statusFile = File(path)
                    type = Type.Status
                    val name = Util.getFileName(uri, requireContext())
                    // Falls back to "Part.mp4" when Util.getFileName returns null.
                    this.name = name ?: "Part.mp4"
                    setStatus()
                }
            }
        }
    }

    private fun onVideoSelected() {
        // selectedPosition indexes the shown list, which a search narrows, as files does.
        val url: Uri? = adapter?.currentList?.get(selectedPosition)?.contentUri
        // The cached path is resolved in every mode, but only the trim and edit activities receive
        // it.
        val path: String? = url?.let { it.getCachePath(requireActivity()) }
        // "Trim" and "Edit" receive a file path, while any other mode opens VideoActivity with
        // just the position and the mode.
        if(feature == "Trim"){
            val intent = Intent(activity, TrimmerActivity::class.java)
            intent.putExtra("Path",path)
            startActivity(intent)
        }
        else if(feature == "Edit"){
            val intent = Intent(activity, VideoEditorActivity::class.java)
            intent.putExtra("Path",path)
            intent.putExtra("Feature",feature)
            startActivity(intent)
        }
        else {
            val intent = Intent(activity, VideoActivity::class.java)
            intent.putExtra("Position", selectedPosition)
            intent.putExtra("Feature", feature)
            startActivity(intent)
        }
    }

    /**
     * Rebuilds both lists from MediaStore, newest modification first. Without write-storage
     * permission both lists stay empty after the clears.
     */
    private fun loadFiles(){
        files?.clear()
        filesCopy?.clear()
        val hasPermission = Util.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requireActivity())
        if(hasPermission) {
            val projection = arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
            )
            val sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC"

            val cursor = activity?.contentResolver?.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, sortOrder
            )
            cursor?.let {
                while (cursor.moveToNext()) {
                    // Column indexes 0, 1 and 2 follow the projection order DATA, DURATION, SIZE.
                    files?.add(Files(File(cursor.getString(0)),cursor.getLong(1),cursor.getLong(2),Files.Type.Video))
                    // A second Files object per row keeps filesCopy apart from files, so marks
                    // made on one list do not show on the other.
                    filesCopy?.add(Files(File(cursor.getString(0)),cursor.getLong(1),cursor.getLong(2),Files.Type.Video))
                }
                cursor.close()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming starts with a count of 0, so the next plain tap opens a video.
        selectedCount = 0
         if (EasyPermissions.hasPermissions(requireActivity(), READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) { // Already have permission, do the thing
             // Any list the view model emits reaches the observer set in onViewCreated, which
             // updates the grid and calls loadFiles.
             viewModel.loadVideos()
         } else { // Do not have permissions, request them now
             // Without both permissions, EasyPermissions shows the rationale and requests them
             // under REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS.
             EasyPermissions.requestPermissions(
                 this, "Please give access to your mic to record audio",
                 REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
             )
         }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards results so EasyPermissions can dispatch its callbacks for this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * While selectedCount > 0, a tap toggles selection instead of opening the video. The "WhatsApp
     * Status", "Extract Audio" and "Split" modes never enter that branch and index the shown list
     * rather than files.
     */
    fun onClicked(adapterPosition: Int) {
        if (feature != null) {
            when (feature) {
                "WhatsApp Status" -> {
                    val video = adapter?.currentList?.get(adapterPosition)
                    if (video != null) {
                        val url: Uri = video.contentUri
                        contentPath = url.toString()
                        duration = video.duration
                        Log.v(TAG, "duration : $duration")
                        // A null cached path leaves the tap with no further effect, though
                        // contentPath and duration are already overwritten.
                        val path = url.getCachePath(requireActivity())
                        if (path != null) {
                            statusFile = File(path)
                            type = Type.Status
                            name = video.displayName
                            setStatus()
                        }
                    }
                }
                "Extract Audio" -> {
                    val video = adapter?.currentList?.get(adapterPosition)
                    if (video != null) {
                        val url: Uri = video.contentUri
                        contentPath = url.toString()
                        duration = video.duration
                        Log.v(TAG, "duration : $duration")
                        val path = url.getCachePath(requireActivity())
                        if (path != null) {
                            // extractAudio receives the cached local copy, not the content URI.
                            extractAudio(File(path))
                        }
                    }
                }
                "Split" -> {
                    val video = adapter?.currentList?.get(adapterPosition)
                    if (video != null) {
                        val url: Uri = video.contentUri
                        contentPath = url.toString()
                        duration = video.duration
                        Log.v(TAG, "duration : $duration")
                        val path = url.getCachePath(requireActivity())
                        if (path != null) {
                            statusFile = File(path)
                            type = Type.Split
                            name = video.displayName
                            // Split records the file, type and name, then shows a dark-themed time
                            // picker with this fragment passed to the builder.
                            HmsPickerBuilder(childFragmentManager, this)
                                .setStyleResId(R.style.HmsPickerThemeDark)
                                .show()
                        }
                    }
                }
                else -> {
                    // In the default mode a non-zero count means selection mode, so a tap flips
                    // the entry's flag and moves the count by one instead of opening the video.
                    // For example, with 2 selected, tapping a selected entry shows "1", and
                    // tapping it again shows "2".
                    if(selectedCount>0){
                        val selectedFile = files?.get(adapterPosition)!!
                        if (selectedFile.isSelected){
                            selectedCount--
                        }else{
                            selectedCount++
                        }
                        selectedFile.isSelected = !selectedFile.isSelected
                        adapter?.notifyDataSetChanged()
                        // At 0 the title returns to "Videos", and later taps open videos again.
                        if(selectedCount>0){
                            (activity as FeatursActivity).title = String.format(Locale.getDefault(), "%d", selectedCount)
                        }else{
                            (activity as FeatursActivity).title = "Videos"
                        }
                        if (!isFilterApplied)
                            activity?.invalidateOptionsMenu()
                    }else{
                        // With nothing selected, the tap opens the video through onVideoSelected.
                        selectedPosition = adapterPosition
                        onVideoSelected()
                    }
                }
            }
        } else {
            // Without a mode, the tap follows the same toggle-or-open rules as the default branch
            // above.
            if(selectedCount>0){
                val selectedFile = files?.get(adapterPosition)!!
                if (selectedFile.isSelected){
                    selectedCount--
                }else{
                    selectedCount++
                }
                selectedFile.isSelected = !selectedFile.isSelected
                adapter?.notifyDataSetChanged()
                if(selectedCount>0){
                    (activity as FeatursActivity).title = String.format(Locale.getDefault(), "%d", selectedCount)
                }else{
                    (activity as FeatursActivity).title = "Videos"
                }
                if (!isFilterApplied)
                    activity?.invalidateOptionsMenu()
            }else{
                selectedPosition = adapterPosition
                onVideoSelected()
            }
        }
    }

    /**
     * A long press marks entries or, in the special modes, starts the same actions as a tap,
     * reading either files or the adapter's list depending on the mode.
     */
    fun onLongClicked(adapterPosition: Int) {
        if (feature != null) {
            when (feature) {
                "WhatsApp Status" -> {
                    // This path reads the file, name and length from files rather than from the
                    // cached copy a tap uses.
                    files!![adapterPosition]!!.let{
                        statusFile = it.file
                        type = Type.Status
                        // As a tap does, the name, length and content path are set first.
                        name = it.file.name
                        duration = it.duration
                        contentPath = adapter!!.currentList[adapterPosition].contentUri.toString()
                        setStatus()
                    }
                }
                "Extract Audio" -> {
                    val video = adapter?.currentList?.get(adapterPosition)
                    video?.let{
                        // The adapter item itself is passed here, whereas a tap passes the cached
                        // file.
                        extractAudio(it)
                    }
                }
                "Split" -> {
                    files!![adapterPosition]!!.let{
                        statusFile = it.file
                        type = Type.Split
                        // As a tap does, the name is set first; onHmsPick reads the length.
                        name = it.file.name
                        HmsPickerBuilder(childFragmentManager, this)
                            .setStyleResId(R.style.HmsPickerThemeDark)
                            .show()
                    }
                }
                "Trim" -> {
                    val intent = Intent(activity, TrimmerActivity::class.java)
                    // As a tap does, the trimmer gets the cached path of the long-clicked video.
                    intent.putExtra("Path", adapter?.currentList?.get(adapterPosition)?.contentUri?.getCachePath(requireActivity()))
                    intent.putExtra("Feature", feature)
                    startActivity(intent)
                }
                else -> {
                    // pos keeps the long-pressed position only when that press starts the
                    // selection.
                    pos = if (selectedCount == 0) adapterPosition else -1
                    // The count grows only for an entry not yet marked. For example, from 0, long
                    // presses on positions 4, 2 and 4 give counts 1, 2, 2 and pos 4, -1, -1.
                    if (files?.get(adapterPosition)?.isSelected == false) selectedCount++
                    files?.get(adapterPosition)?.isSelected = true
                    adapter?.notifyDataSetChanged()
                    // The title shows the count only when the host is a FeatursActivity.
                    if (activity is FeatursActivity) {
                        (activity as FeatursActivity).setTitle(String.format(Locale.getDefault(), "%d", selectedCount))
                    }
                    if (!isFilterApplied)
                        activity?.invalidateOptionsMenu()
                }
            }
        }
        else {
            // Without a mode, a long press marks entries exactly as the default branch above does.
            pos = if (selectedCount == 0) adapterPosition else -1
            if (files?.get(adapterPosition)?.isSelected == false) selectedCount++
            files?.get(adapterPosition)?.isSelected = true
            adapter?.notifyDataSetChanged()
            if (activity is FeatursActivity) {
                (activity as FeatursActivity).setTitle(String.format(Locale.getDefault(), "%d", selectedCount))
            }
            if (!isFilterApplied)
                activity?.invalidateOptionsMenu()
        }
    }
    /**
     * Runs again on each invalidateOptionsMenu, so the visible items track selectedCount.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_videos, menu)
        // In the listed modes the fragment only picks a video, so rename, delete, share and record
        // are hidden, and the search view is still hooked to this fragment.
        if (feature != null && feature in listOf("Record","WhatsApp Status","Extract Audio","Snap","Trim","Split")) {
            menu.findItem(R.id.action_rename).isVisible = false
            menu.findItem(R.id.action_delete).isVisible = false
            menu.findItem(R.id.action_share).isVisible = false
            menu.findItem(R.id.action_record).isVisible = false
            // Associate searchable configuration with the SearchView
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(this)
            return
        } else {
            // With no selection, rename, delete and share are hidden. One selection hides record.
            // More than one hides rename and record, since rename acts on just the first selected
            // entry.
            if (selectedCount == 0) {
                menu.findItem(R.id.action_rename).isVisible = false
                menu.findItem(R.id.action_delete).isVisible = false
                menu.findItem(R.id.action_share).isVisible = false
            } else if (selectedCount == 1) {
                menu.findItem(R.id.action_record).isVisible = false
            } else if (selectedCount > 1) {
                menu.findItem(R.id.action_rename).isVisible = false
                menu.findItem(R.id.action_record).isVisible = false
            }
            // Associate searchable configuration with the SearchView
            val searchItem = menu.findItem(R.id.action_search)
            // The SearchView reports each text change to onQueryTextChange.
            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(this)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_record -> {
                val intent = Intent(activity, CameraActivity::class.java)
                // The camera activity receives the action string "RECORD_VIDEO".
                intent.setAction("RECORD_VIDEO")
                startActivity(intent)
                super.onOptionsItemSelected(item)
            }
            R.id.action_share -> {
            shareFiles()
            super.onOptionsItemSelected(item)
            }
            R.id.action_rename -> {
                // Finds the first selected entry. If none is selected, i ends at size, getOrNull
                // returns null and no dialog opens.
                var i = 0
                while(i < files?.size!!){
                    if(files?.get(i)?.isSelected == true){
                        break
                    }
                    i++
                }
                files?.getOrNull(i)?.let{
                    promoteRenameDialog(it)
                }
                super.onOptionsItemSelected(item)
            }
            R.id.action_delete -> {
                // Without write permission the delete item does nothing.
                if(Util.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requireActivity())) {
                    promoteDeleteDialog()
                }
                super.onOptionsItemSelected(item)
            }
            android.R.id.home -> {
                // The toolbar's up button first clears any selection and only leaves when nothing
                // is selected, through the local onBackPressed.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any dialog already shown under the "dialog" tag is removed in the same transaction before
     * the rename dialog is added to the back stack.
     */
    private fun promoteRenameDialog(file: Files) {
        val newFragment = RenameDialogFragment()
        newFragment.setFiles(file)
        newFragment.setFragment(this)
        val ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        newFragment.show(ft!!, "dialog")
    }

    /**
     * Clears this entry's mark and the selection count, then renames the file within its folder.
     * For example, a file in directory d given the name "clip.mp4" becomes d/clip.mp4, so the
     * entered name has to include the extension.
     */
    fun onNameEntered(name: String, file: Files) {
        val resFile = file.file
        val fileType = file.type
        file.isSelected = false
        (activity as FeatursActivity).title = "Videos"
        selectedCount = 0
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
        resFile?.let{
            val dir = resFile.parent
            val to = File("$dir/$name")
            // renameTo returns false on failure, which is only logged and leaves both lists and
            // MediaStore unchanged.
            if (resFile.renameTo(to)) {
                // With the file already moved, deleteFile removes the old MediaStore row, finds
                // the file missing and drops the entry from both lists; addFile then registers the
                // new path.
                deleteFile(file)
                addFile(Files(to, file.duration, file.size, fileType))
            } else
                Log.v(TAG, "Rename failed")
        }
    }

    /**
     * Builds one multi-share intent with a FileProvider URI for each selected entry, clearing each
     * mark as it is collected, so the selection ends once sharing starts.
     */
    private fun shareFiles(){
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putExtra(Intent.EXTRA_SUBJECT, "Videos")
            type = "video/*"
            putExtra(Intent.EXTRA_TEXT, "Get AVC from https://app-download.example")
        }
        val uris = ArrayList<Uri>()
        // The read grant lets the receiving app open the content URIs.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        for (file in files!!){
            if(file?.isSelected == true) {
                // The authority must match a FileProvider declared by the app; getUriForFile
                // throws IllegalArgumentException for a file outside its configured paths.
                uris.add( FileProvider.getUriForFile(requireActivity(), "com.valvoria.audiovideocreater.fileprovider", file.file))
                file.isSelected = false
            }
        }
        selectedCount = 0
        (activity as FeatursActivity).title = "Videos"
        adapter?.notifyDataSetChanged()
        if (!isFilterApplied)
            activity?.invalidateOptionsMenu()
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        // The chooser lets the user pick the receiving app.
        val shareIntent = Intent.createChooser(sendIntent, "Share videos via")
        startActivity(shareIntent)
    }

    /**
     * Removes the MediaStore row whose DATA column equals the file's absolute path, then deletes
     * the file. The entry leaves files and filesCopy only if the file is gone afterwards, so a
     * failed delete keeps it listed.
     */
    private fun deleteFile(item: Files) {
        val file = item.file
        file?.also{
            val projection = arrayOf(MediaStore.Video.VideoColumns._ID)
            val selection = MediaStore.Video.VideoColumns.DATA + " = ?"
            val selectArgs = arrayOf(file.absolutePath)
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val resolver = activity?.contentResolver
            val c = resolver?.query(uri, projection, selection, selectArgs, null)
            c?.let {
                // Only the first matching row is deleted.
                if (it.moveToFirst()) {
                    val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID))
                    val deleteUri =
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                    resolver?.delete(deleteUri, null, null)
                }
                it.close()
            }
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
     * Registers the file in MediaStore, with its path as DATA and its name as both title and
     * display name. It returns true whatever insert returns and does not touch files or filesCopy.
     */
    private fun addFile(item: Files): Boolean {
        val file: File = item.file
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DATA, file.absolutePath)
        values.put(MediaStore.Video.Media.TITLE, file.name)
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
        activity?.contentResolver?.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values)
        return true
    }

    /**
     * Shows the delete confirmation under the same "dialog" tag as the rename dialog, replacing
     * any dialog already shown.
     */
    private fun promoteDeleteDialog() {
        val newFragment = AVCDialogFragment.newInstance("Confirmation","Are you sure to delete this file permanently?", "","",true)
        newFragment.setFragment(this)
        val ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        newFragment.show(ft!!, "dialog")
    }

    fun onSubmitClicked() {
        // Deletes every selected entry, then clears the count and resets the title.
        deleteFile()
        selectedCount = 0
        (activity as FeatursActivity).title = "Videos"
        if(!isFilterApplied) activity?.invalidateOptionsMenu()
    }

    /**
     * Walks files from the last index down. For each selected entry it removes the MediaStore row
     * and deletes the file, counting it as deleted when delete succeeds or the file was already
     * missing.
     */
    private fun deleteFile() {
        var deletedFilesCount = 0
        for (i in files?.size!!-1  downTo  0){
            if (files?.get(i)?.isSelected == true){
                val file = files?.get(i)?.file
                file?.also{
                    val projection = arrayOf(MediaStore.Video.VideoColumns._ID)
                    val selection = MediaStore.Video.VideoColumns.DATA + " = ?"
                    val selectArgs = arrayOf(it.absolutePath)
                    val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    val resolver = activity?.contentResolver
                    val c = resolver?.query(uri, projection, selection, selectArgs, null)
                    c?.let {
                        if (it.moveToFirst()) {
                            val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID))
                            val deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                            resolver?.delete(deleteUri, null, null)
                        }
                        it.close()
                    }
                    if (file.exists()) {
                        if (file.delete()) {
                            deletedFilesCount++
                        }
                    } else {
                        deletedFilesCount++
                    }
                }
            }
        }
        // The message follows the count: 1 gives "Video deleted successfully.", 3 gives "Videos
        // deleted successfully.", and 0 shows nothing.
        when (deletedFilesCount) {
            0 -> {
            }
            else -> {
                val message = "Video" + (if (deletedFilesCount > 1) "s" else "") + " deleted successfully."
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun onBackPressed(){
        // Clears the flags in both lists, because before a search they hold separate objects for
        // the same video. With nothing selected, the activity's own back handling runs.
        if(selectedCount > 0){
            var i = 0
            while(i<files?.size!!){
                files?.getOrNull(i)?.isSelected = false
                i++
            }
            i = 0
            while(i<filesCopy?.size!!){
                filesCopy?.getOrNull(i)?.isSelected = false
                i++
            }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
            (activity as FeatursActivity).title = "Videos"
            // The menu is refreshed here even while a search is applied.
            activity?.invalidateOptionsMenu()
        }else{
            activity?.onBackPressed()
        }
    }
}
