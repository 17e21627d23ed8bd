/*
 * Builds a meme on a template layout chosen by a saved preference, with up to four image slots and
 * up to six fixed caption slots, plus any number of draggable captions. Tapping an image slot
 * records its number in position and opens a picker, and onActivityResult loads the result into
 * that slot. Tapping a caption slot opens AddTextDialogFragment with the slot number, and
 * onTextEntered takes the same numbers, where 0 means a new draggable caption. Draggable captions
 * live in viewList, and isTextSelected decides whether delete shows each time the menu is rebuilt.
 * Save turns the root view into a PNG registered with MediaStore, and share sends the Uri that
 * save returns.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.bumptech.glide.Glide
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity
import com.valvoria.audiovideocreater.view.activity.TemplatesActivity
import com.valvoria.audiovideocreater.widgets.DraggableTextView
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class MemeCreatorFragment : Fragment() {

    /**
     * Root view kept from onViewCreated; save() reads it with !!, so saving needs onViewCreated to
     * have run.
     */
    private var mView: View? = null
    /**
     * Draggable captions added through slot 0. Each loop over a copy-on-write list walks a
     * snapshot, so the delete action can remove items while it iterates.
     */
    private var viewList: CopyOnWriteArrayList<DraggableTextView> = CopyOnWriteArrayList()
    /**
     * Id for the next draggable caption; starts at 1, grows by one per caption and is not reused
     * after deletes.
     */
    private var viewId = 1
    /**
     * True while a draggable caption is selected; onCreateOptionsMenu reads it to show or hide
     * delete.
     */
    private var isTextSelected = false
    /**
     * Image slot (1–4) that the next picker result fills; pickImage sets it and onActivityResult
     * reads it, so a later pick replaces an earlier pending one.
     */
    private var position = 1

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the picker result.
         */
        private const val SELECT_PICTURE = 1001
    }

    //region Override Methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val preferences = activity?.getSharedPreferences("AVC", Context.MODE_PRIVATE)
        // Template number from the "AVC" preferences, 1 when none is stored.
        val templatePreference = preferences?.getInt("TemplatePreference", 1)!!
        // Layout name built from the template number, e.g. 3 gives fragment_meme_creator_3, so
        // each stored number needs a layout with that name.
        val xmlLayoutName = "fragment_meme_creator_$templatePreference"
        return inflater.inflate(
            resources.getIdentifier(xmlLayoutName, "layout", activity?.packageName),
            container,
            false
        )
    }

    //endregion


    //region Override Methods
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView = view
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        // imageView1 and text1 are looked up without null checks, so every template must have
        // them; slots 2–4 and texts 2–6 are optional per template, hence the null checks and ?.
        // calls.
        Glide.with(requireActivity()).load(R.drawable.ic_photo).into(
            requireView().findViewById(R.id.imageView1)
        )
        if (requireView().findViewById<ImageView>(R.id.imageView2) != null) {
            Glide.with(requireActivity()).load(R.drawable.ic_photo).into(
                requireView().findViewById(R.id.imageView2)
            )
        }
        if (requireView().findViewById<ImageView>(R.id.imageView3) != null) {
            Glide.with(requireActivity()).load(R.drawable.ic_photo).into(
                requireView().findViewById(R.id.imageView3)
            )
        }
        if (requireView().findViewById<ImageView>(R.id.imageView4) != null) {
            Glide.with(requireActivity()).load(R.drawable.ic_photo).into(
                requireView().findViewById(R.id.imageView4)
            )
        }
        // Tapping empty space on the root deselects all draggable captions.
        view.setOnClickListener {
            clearSelection()
        }
        // Each fixed caption passes its own number, so onTextEntered writes the text back into the
        // same TextView.
        requireView().findViewById<TextView>(R.id.text1).setOnClickListener {
            promoteAddTextDialog(1)
        }
        requireView().findViewById<TextView>(R.id.text2)?.setOnClickListener {
            promoteAddTextDialog(2)
        }
        requireView().findViewById<TextView>(R.id.text3)?.setOnClickListener {
            promoteAddTextDialog(3)
        }
        requireView().findViewById<TextView>(R.id.text4)?.setOnClickListener {
            promoteAddTextDialog(4)
        }
        requireView().findViewById<TextView>(R.id.text5)?.setOnClickListener {
            promoteAddTextDialog(5)
        }
        requireView().findViewById<TextView>(R.id.text6)?.setOnClickListener {
            promoteAddTextDialog(6)
        }
        // Each image slot passes its number so the picker result lands in the slot that was
        // tapped.
        requireView().findViewById<ImageView>(R.id.imageView1)?.setOnClickListener {
            pickImage(1)
        }
        requireView().findViewById<ImageView>(R.id.imageView2)?.setOnClickListener {
            pickImage(2)
        }
        requireView().findViewById<ImageView>(R.id.imageView3)?.setOnClickListener {
            pickImage(3)
        }
        requireView().findViewById<ImageView>(R.id.imageView4)?.setOnClickListener {
            pickImage(4)
        }
        // Opens the picker for slot 1 as soon as the view is ready, unless the image slider's Meme
        // action handed its image over as "Path": that image fills slot 1.
        val path = requireActivity().intent.getStringExtra("Path")
        if (path == null) pickImage(1)
        else Glide.with(requireActivity()).load(File(path)).into(requireView().findViewById(R.id.imageView1))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_meme_creator, menu)
        val menuItem = menu.findItem(R.id.action_delete)
        // Runs again after each setSelected call, so delete is visible only while a caption is
        // selected.
        menuItem.isVisible = isTextSelected
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_text -> {
                // 0 asks the dialog for a new draggable caption rather than a fixed slot.
                promoteAddTextDialog(0)
            }
            R.id.action_change_template -> {
                (activity as MemeCreatorActivity).canReload(true)
                startActivity(Intent(activity, TemplatesActivity::class.java))
            }
            R.id.action_delete -> {
                // Removes every selected caption from both the container and the list, then hides
                // delete.
                for (t in viewList) {
                    if (t.mSelected) {
                        requireView().findViewById<RelativeLayout>(R.id.tvContainer)
                            ?.removeView(t)
                        viewList.remove(t)
                    }
                }
                setSelected(false)
            }
            R.id.action_save -> {
                // save() returns null when writing fails, so the toast shows only when a Uri came
                // back.
                if (save() != null)
                    Toast.makeText(activity, "Saved into images", Toast.LENGTH_LONG).show()
            }
            R.id.action_share -> {
                saveImageAndShare()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    //endregion


    //region Private Methods
    private fun saveImageAndShare() {
        val sharingIntent = Intent()
        // Sends subject, text and the saved image as EXTRA_STREAM to any app that accepts images.
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "AVC Meme")
        sharingIntent.type = "image/*"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT, "Get AVC from https://avc.example/get"
        )
        // Every share writes a new image, so sharing twice stores two copies. When writing fails
        // there is no image, so no chooser opens.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, save() ?: return)
        startActivity(Intent.createChooser(sharingIntent, "Share your Meme"))
    }

    private fun save(): Uri? {
        // Writes a timestamped PNG of the root view and returns its MediaStore Uri, or null on an
        // IO error or a failed insert. From Q on, the PNG goes to the cache directory and is then
        // copied into a pending entry under Pictures/AVC/Memes. Below Q, it goes to the app's
        // external pictures folder and its path is registered directly.
        val mainBitmap = Util.getBitmapFromView(mView!!)
        val relativeLocation =
            Environment.DIRECTORY_PICTURES + File.separator + "AVC" + "/" + "Memes"
        // Stays the cache directory from Q on; the file there is only the source for the
        // MediaStore copy.
        var picturesDirectory = requireContext().cacheDir
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                picturesDirectory = File(
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        .toString() + File.separator + "AVC" + "/" + "Memes"
                )

                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs()
                }

                // A second attempt with mkdir if mkdirs left the folder missing.
                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdir()
                }
            }

            // Names look like AVCMeme_yyyy-MM-dd-HH-mm-ss-SSS.png; saves in different milliseconds
            // get different names.
            val timeStamp =
                "AVCMeme_" + SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(
                    System.currentTimeMillis()
                )

            val imageFile = File(picturesDirectory, "$timeStamp.png")

            if (!imageFile.exists()) {
                imageFile.createNewFile()
            }

            val fos: OutputStream = FileOutputStream(imageFile)
            // PNG is lossless, so the quality value 100 has no effect.
            mainBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            val resolver = requireActivity().contentResolver
            val contentValues = ContentValues()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uriSavedImage: Uri? = resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.name)
                        put(
                            MediaStore.Images.Media.DATE_ADDED,
                            System.currentTimeMillis() / 1000
                        )
                        put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                        // Keeps the entry hidden from other apps until the bytes are copied;
                        // cleared after the copy.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                        put(MediaStore.MediaColumns.TITLE, timeStamp)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation)
                    })

                if (uriSavedImage != null) {
                    // use closes both streams also when a read or write fails.
                    FileInputStream(imageFile).use { imageInFile -> resolver.openOutputStream(uriSavedImage).use { outImageStream ->
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies in 4096-byte chunks until read returns -1 at end of file.
                    while (imageInFile.read(buf).also { len = it } != -1)
                        outImageStream?.write(buf, 0, len)
                    outImageStream?.flush()
                    } }
                }
                // The reused values hold only IS_PENDING = 0, so the update just publishes the
                // entry.
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)

                if (uriSavedImage != null)
                    resolver.update(uriSavedImage, contentValues, null, null)

                // Null when insert failed; then nothing was copied or updated.
                return uriSavedImage
            } else {
                // Before Q the entry points at the file's absolute path through DATA, so no copy
                // is made.
                contentValues.put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
                contentValues.put(MediaStore.Images.Media.TITLE, imageFile.name)
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.name)
                return resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            }
        } catch (e: FileNotFoundException) {
            // Both handlers only log, then fall through to return null.
            Log.d("VideoActivity", "File not found: " + e.message)
        } catch (e: IOException) {
            Log.d("VideoActivity", "Error accessing file: " + e.message)
        }
        return null
    }

    private fun promoteAddTextDialog(pos: Int) {
        // Hands this fragment and the slot number to the dialog.
        val fragment = AddTextDialogFragment()
        fragment.setFragment(this)
        fragment.setPosition(pos)
        val ft: FragmentTransaction =
            requireActivity().supportFragmentManager.beginTransaction()
        val prev: Fragment? =
            requireActivity().supportFragmentManager.findFragmentByTag("dialog")
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one is open at a time.
        if (prev != null) {
            ft.remove(prev)
        }
        // Back pops this transaction, which closes the dialog.
        ft.addToBackStack(null)
        fragment.show(ft, "dialog")
    }

    private fun clearSelection() {
        for (t in viewList) {
            // Clears each caption's flag and redraws it so the selection look goes away, then
            // hides delete.
            t.mSelected = false
            t.invalidate()
        }
        setSelected(false)
    }

    private fun pickImage(i: Int) {
        position = i
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(
            Intent.createChooser(intent, "Select Picture"),
            SELECT_PICTURE
        )
    }
    //endregion


    //region Public Methods
    fun onTextEntered(text: String, position: Int) {
        // 0 adds a new draggable caption, 1–6 replace the text of a fixed slot, and any other
        // number is ignored.
        when (position) {
            0 -> {
                val textView = DraggableTextView(requireActivity(), this)
                textView.setTextAppearance(android.R.style.TextAppearance_Material_Title)
                // Ids come from viewId, so the first caption gets 1, the next 2, and so on.
                textView.id = viewId
                textView.text = text
                textView.setPadding(10, 10, 10, 10)
                textView.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                textView.setBackgroundColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.transparent70
                    )
                )
                textView.setTextColor(Color.WHITE)
                requireView().findViewById<RelativeLayout>(R.id.tvContainer)?.addView(textView)
                viewList.add(textView)
                viewId += 1
                // A new caption starts with nothing selected and delete hidden.
                clearSelection()
            }
            1 -> {
                val textView = requireView().findViewById<TextView>(R.id.text1)
                textView.text = text
            }
            2 -> {
                // Slots 2–6 get listeners only when their TextView exists, so these lookups are
                // reached for slots the template has.
                val textView = requireView().findViewById<TextView>(R.id.text2)
                textView.text = text
            }
            3 -> {
                val textView = requireView().findViewById<TextView>(R.id.text3)
                textView.text = text
            }
            4 -> {
                val textView = requireView().findViewById<TextView>(R.id.text4)
                textView.text = text
            }
            5 -> {
                val textView = requireView().findViewById<TextView>(R.id.text5)
                textView.text = text
            }
            6 -> {
                val textView = requireView().findViewById<TextView>(R.id.text6)
                textView.text = text
            }
            else -> {
            }
        }

    }

    fun setSelected(select: Boolean) {
        // Invalidating the menu makes onCreateOptionsMenu run again with the new flag.
        isTextSelected = select
        activity?.invalidateOptionsMenu()
    }
    //endregion


    //region Override Methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // checking request code and result code
        // if request code is SELECT_PICTURE and
        // resultCode is RESULT_OK
        // then set image in the image view
        if (resultCode == AppCompatActivity.RESULT_OK
            && requestCode == SELECT_PICTURE
        ) {
            val selectedImageUri = data?.data
            // position was set by the pickImage call that opened this picker; a value outside 1–4
            // loads nothing.
            when (position) {
                1 -> {
                    Glide.with(requireActivity()).load(selectedImageUri).into(
                        requireView().findViewById(R.id.imageView1)
                    )
                }
                2 -> {
                    Glide.with(requireActivity()).load(selectedImageUri).into(
                        requireView().findViewById(R.id.imageView2)
                    )
                }
                3 -> {
                    Glide.with(requireActivity()).load(selectedImageUri).into(
                        requireView().findViewById(R.id.imageView3)
                    )
                }
                4 -> {
                    Glide.with(requireActivity()).load(selectedImageUri).into(
                        requireView().findViewById(R.id.imageView4)
                    )
                }
            }
        }
    }
    //endregion

}
