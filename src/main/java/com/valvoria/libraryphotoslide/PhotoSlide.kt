/*
 * Collects an image list, an auto-slide flag and a start position through chained setters. build()
 * then makes a PhotoSlideFragment, hands it those values and adds it to the given container with a
 * fragment transaction. Instances come from BuildConfig, and one setImageList overload must run
 * before build(). getCurrentPosition and removeCurrentItem only forward to the fragment from the
 * latest build(), so they need that fragment's view to exist.
 */
package com.valvoria.libraryphotoslide

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class PhotoSlide {

    private lateinit var imageList : ArrayList<MediaStoreItem>
    private var images : ArrayList<String>? = null
    /**
     * BuildConfig sets this to the same instance, and every setter returns it. A PhotoSlide made
     * with the bare constructor therefore throws UninitializedPropertyAccessException on its first
     * setter.
     */
    private lateinit var photoSlide : PhotoSlide
    private var autoSlide: Boolean = false
    private var container : Int = 0
    private lateinit var fragmentManager: FragmentManager
    private lateinit var photoSlideFragment : PhotoSlideFragment
    private var position : Int = 0


    companion object{
        fun BuildConfig(fragmentManager: FragmentManager, container: Int) : PhotoSlide {
            val photoSlide = PhotoSlide()
            photoSlide.fragmentManager = fragmentManager
            photoSlide.container = container
            photoSlide.photoSlide(photoSlide)
            return photoSlide
        }
    }

    private fun photoSlide(photoSlide: PhotoSlide){
        this.photoSlide = photoSlide
    }

    fun setImageList(images: ArrayList<String>) : PhotoSlide{
        this.images = images
        // Each string is an image's path or URI; build() shows imageList.
        imageList = images.mapIndexedTo(ArrayList()) { i, image -> MediaStoreItem(i.toLong(), image.substringAfterLast('/'), Date(), image) }
        return this.photoSlide
    }

    fun setImageList(images: String) : PhotoSlide{
        // Parses a JSON array of MediaStoreItem entries
        val typeToken = TypeToken.getParameterized(ArrayList::class.java, MediaStoreItem::class.java).type
        // build() reads imageList, so one of the two overloads must run first or build throws
        // UninitializedPropertyAccessException.
        imageList = Gson().fromJson(images, typeToken)
        return this.photoSlide
    }

    fun autoSlide(autoSlide: Boolean) : PhotoSlide{
        this.autoSlide = autoSlide
        return this.photoSlide
    }

    fun build() : PhotoSlide{
        photoSlideFragment = PhotoSlideFragment()
        photoSlideFragment.setImages(imageList)
        photoSlideFragment.setAutoSlide(autoSlide)
        photoSlideFragment.setCurrentPosition(position)
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        // commit() runs later, so the fragment's view, which getCurrentPosition and
        // removeCurrentItem read, is not there right after build returns.
        ft.add(container, photoSlideFragment).commit()
        return this.photoSlide
    }

    fun setCurrentPosition(position: Int) : PhotoSlide {
        this.position = position
        return this.photoSlide
    }

    fun getCurrentPosition() : Int{
        return photoSlideFragment.getCurrentPosition()
    }

    fun removeCurrentItem() {
        return photoSlideFragment.removeCurrentItem()
    }
}
