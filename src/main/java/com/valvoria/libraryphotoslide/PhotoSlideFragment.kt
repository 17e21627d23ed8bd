/*
 * Shows the images in a ViewPager with PhotoSlideAdapter and ZoomOutPageTransformer, and reports
 * the pager's current index to its host. Values come in through the setters before the view
 * exists, and onViewCreated reads images and position once to build the pager. The host activity
 * must implement OnSlideInteractionListener. The image list survives recreation as JSON in the
 * saved state.
 */
package com.valvoria.libraryphotoslide

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Bundle key for the JSON image list.
 */
private const val IMAGES = "images"

class PhotoSlideFragment : Fragment() {

    /**
     * The same ArrayList object goes to the adapter, so removeCurrentItem edits the list the pager
     * shows.
     */
    private var images: ArrayList<MediaStoreItem>? = null
    /**
     * Read only in onViewCreated, so setting it later does not move the pager.
     */
    private var position: Int = 0
    private var listener: OnSlideInteractionListener? = null
    private lateinit var adapter: PhotoSlideAdapter
    private var autoSlide: Boolean = false

    companion object {
        @JvmStatic
        fun newInstance(images: ArrayList<String>) : PhotoSlideFragment = PhotoSlideFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment made again after a rotation or a process restore gets its list back here.
        savedInstanceState?.getString(IMAGES)?.let {
            images = Gson().fromJson(it, TypeToken.getParameterized(ArrayList::class.java, MediaStoreItem::class.java).type)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(IMAGES, Gson().toJson(images))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_photo_slide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // images must already be set, by setImages or by restored state, or the adapter's getCount
        // throws.
        adapter = PhotoSlideAdapter(
            activity!!.applicationContext,
            images
        )
        requireView().findViewById<ViewPager>(R.id.pager).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.pager).currentItem = position
        requireView().findViewById<ViewPager>(R.id.pager)
            .setPageTransformer(true, ZoomOutPageTransformer())
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Fires many times per drag and reports currentItem, not the scrolled position
                // argument. listener is non-null from onAttach to onDetach.
                listener!!.onSlideChanged(requireView().findViewById<ViewPager>(R.id.pager).currentItem)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSlideInteractionListener) {
            listener = context
        } else {
            // Fails at attach time instead of at the first scroll.
            throw RuntimeException(context.toString() + " must implement OnSlideInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun setAutoSlide(autoSlide: Boolean) {
        this.autoSlide = autoSlide
    }

    fun getCurrentPosition(): Int {
        // requireView throws IllegalStateException when the view does not exist yet or has been
        // destroyed.
        return requireView().findViewById<ViewPager>(R.id.pager).currentItem
    }

    fun setCurrentPosition(position: Int) {
        this.position = position
    }

    fun setImages(images: ArrayList<MediaStoreItem>) {
        this.images = images
    }

    fun removeCurrentItem() {
        // Throws IndexOutOfBoundsException on an empty list. After a removal, the adapter's
        // POSITION_NONE makes every page rebuild, so the removed image disappears.
        images!!.removeAt(requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        adapter.notifyDataSetChanged()
    }

    interface OnSlideInteractionListener {
        fun onSlideChanged(position: Int)
    }

}
