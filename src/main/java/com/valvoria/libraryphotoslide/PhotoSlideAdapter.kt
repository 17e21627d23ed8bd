/*
 * Turns each MediaStoreItem into a pager page by inflating item_image_slide and loading its
 * contentUri with Glide. The list is the fragment's own ArrayList, so removals there change
 * getCount. getItemPosition makes the pager rebuild every page after notifyDataSetChanged.
 */
package com.valvoria.libraryphotoslide

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

internal class PhotoSlideAdapter(context: Context, var images : List<MediaStoreItem>?) : PagerAdapter() {
    var context: Context? = context
    var inflater: LayoutInflater? = null

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is inflated detached and then added by hand, since instantiateItem must put the
        // page into the container itself.
        val view: View = inflater?.inflate(R.layout.item_image_slide, container, false)!!
        val imageView: ImageView = view.findViewById(R.id.imageView)
        Glide.with(context!!).load(images!![position].contentUri).into(imageView)
        container.addView(view)
        return view
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) { }

    override fun saveState(): Parcelable? {
        return null
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Each page's key is its own view.
        return view == obj
    }

    override fun getCount(): Int {
        // Throws NullPointerException when images is null.
        return images?.size!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
