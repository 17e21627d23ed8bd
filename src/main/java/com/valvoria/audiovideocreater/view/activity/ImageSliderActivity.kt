/*
 * Shows media images in a PhotoSlide slider that opens at the Position extra, with toolbar actions
 * on the current slide: share, open in MemeCreatorActivity, and delete after a confirmation
 * dialog. Data comes from two shared lists in Util: mediaStoreItems feeds the slider, while share,
 * meme and delete look up Util.files by the slider's current position. Deletion removes the
 * MediaStore row, then the file, and finally the entry from both Util.files and the slider, so the
 * two stay in step.
 */
package com.valvoria.audiovideocreater.view.activity

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.valvoria.audiovideocreater.AVCDialogFragment
import com.valvoria.audiovideocreater.Util
import com.valvoria.libraryphotoslide.PhotoSlide
import com.valvoria.libraryphotoslide.PhotoSlideFragment
import com.valvoria.audiovideocreater.R

class ImageSliderActivity : AppCompatActivity(), PhotoSlideFragment.OnSlideInteractionListener {

    /**
     * Created in onCreate; every menu action reads the current position from it.
     */
    private lateinit var photoSlide: PhotoSlide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val textView = toolbar.findViewById<TextView>(R.id.title)
        textView.setText(R.string.app_name)
        // Defaults to the first slide when the caller passes no Position.
        val position = intent.getIntExtra("Position", 0)
        // The slider shows mediaStoreItems, but actions index Util.files by slide position, so
        // both lists must stay in the same order. PhotoSlide reads contentUri as a string.
        val list: String = Gson().toJson(Util.mediaStoreItems?.map { mapOf("id" to it.id, "displayName" to it.displayName, "contentUri" to it.contentUri.toString()) })
        photoSlide = PhotoSlide.BuildConfig(supportFragmentManager, R.id.container)
            .setImageList(list)
            .setCurrentPosition(position)
            .build()
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onSlideChanged(position: Int) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_slider, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate behaves like back.
            android.R.id.home->{
                onBackPressed()
                return true
            }
            R.id.action_meme -> {
                generateMeme()
                return true
            }

            R.id.action_delete -> {
                // Only opens the confirmation dialog; the file is removed by deleteFile, not here.
                promoteDeleteDialog()
                return true
            }

            R.id.action_share -> {
                shareImage()
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Requires Util.files to be non-null with a non-null entry at the current position, or the !!
     * throws. FileProvider.getUriForFile also throws IllegalArgumentException unless the file lies
     * under a path configured for this authority in the manifest's provider.
     */
    private fun shareImage() {
        val position = photoSlide.getCurrentPosition()
        val file = Util.files!![position]!!
        val mFile = file.file
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share image")
        intent.type = ("image/*")
        intent.putExtra(Intent.EXTRA_TEXT, "Get AVC from https://share.example/avc")
        val uri =
            FileProvider.getUriForFile(this, "com.valvoria.audiovideocreater.fileprovider", mFile)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // The chooser asks the user to pick a target app each time rather than reusing a default.
        startActivity(Intent.createChooser(intent, "Share Image Via"))
    }

    private fun promoteDeleteDialog() {
        val dialog: DialogFragment =
            AVCDialogFragment.newInstance(
                "Confirmation",
                "Are you sure to delete this file permanently?", "", "", true
            )
        // Create the fragment and show it as a dialog.
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Removing any earlier dialog tagged dialog in the same transaction keeps at most one
        // confirmation on screen.
        val prevFragment = fragmentManager.findFragmentByTag("dialog")
        if (prevFragment != null) {
            fragmentTransaction.remove(prevFragment)
        }
        // Because the transaction is on the back stack, pressing back pops it and dismisses the
        // dialog.
        fragmentTransaction.addToBackStack(null)
        // Create and show the dialog.
        dialog.show(fragmentTransaction, "dialog")
    }

    /**
     * Passes the current image's absolute path as the Path extra, with the same Util.files
     * precondition as shareImage.
     */
    private fun generateMeme() {
        val intent = Intent(this, MemeCreatorActivity::class.java)
        val position = photoSlide.getCurrentPosition()
        val file = Util.files!![position]!!
        val mFile = file.file
        intent.putExtra("Path", mFile!!.absolutePath)
        startActivity(intent)
    }

    /**
     * Deletes the image at the current slide in two steps: first its MediaStore row, found by
     * matching the DATA column to the file's absolute path, then the file itself. The list entry
     * and slide are removed only when the file is gone afterwards. If File.delete returns false,
     * nothing is removed and no toast appears, and a null file skips all of it silently.
     */
    fun deleteFile() {
        var isDeleted = false
        val position = photoSlide.getCurrentPosition()
        val file = Util.files!![position]!!
        val mFile = file.file
        if (mFile != null) {
            Log.v(TAG, "File found")
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val selection = arrayOf(mFile.absolutePath)
            val queryUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val cursor = contentResolver.query(
                queryUri, projection, MediaStore.Images.Media.DATA + " = ?",
                selection, null
            )
            cursor?.let {
                // No matching row means the image is not indexed; deletion of the file still
                // continues below.
                if (cursor.moveToFirst()) {
                    Log.v(TAG, "Delete in progress")
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                    val deleteUri = ContentUris.withAppendedId(queryUri, id)
                    // Deleting the MediaStore row may also remove the file on disk, which is why
                    // the exists check below treats a missing file as success.
                    contentResolver.delete(deleteUri, null, null)
                    Log.v(TAG, "Delete progress completed")
                }
                cursor.close()
            }
            if (mFile.exists()) {
                if (mFile.delete()) {
                    Log.v(TAG, "File found again")
                    // Util.files is shrunk at the same index as the slider, so later slide
                    // positions still index the right entry.
                    Util.files!!.removeAt(position)
                     photoSlide.removeCurrentItem()
                    isDeleted = true
                }
            } else {
                Log.v(TAG, "Deleted")
                Util.files!!.removeAt(position)
                photoSlide.removeCurrentItem()
                isDeleted = true
            }

        }
        if (isDeleted) {

            Toast.makeText(this, "Image deleted successfully.", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "ImageSliderActivity"
    }
}
