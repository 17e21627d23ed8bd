package com.valvoria.audiovideocreater.view.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.TemplatesEntity

/**
 * The adapter for the Template List shows the template thumbnails, marks the selected one
 * and saves the chosen template to the preferences.
 */

class TemplatesAdapter(
        var activity: FragmentActivity,
        private var imageList: List<TemplatesEntity>,
        var position: Int
) : RecyclerView.Adapter<TemplatesAdapter.ViewHolder>() {

    private val TAG = "TemplatesAdapter"
    /**
     * Set in onCreateViewHolder. onBindViewHolder relies on it, which works because a holder is
     * always created before it is bound.
     */
    lateinit var context: Context

    /**
     * To Create the View Holder for individual items of the RecyclerView
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val itemView = LayoutInflater.from(context)
                .inflate(R.layout.file_template, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * To find an number of items in the Recycler View
     */
    override fun getItemCount(): Int {
        return imageList.size
    }

    /**
     * Binds the template at the given position: loads its thumbnail, marks it when selected
     * and on click stores it as the chosen template and closes the activity.
     */
    override fun onBindViewHolder(holder: ViewHolder, itemPosition: Int) {

        Log.v(TAG, "Position: $itemPosition, ${imageList[itemPosition].position}")

        Glide.with(context)
                .load(imageList[itemPosition].drawable)
                .into(holder.itemView.findViewById<ImageView>(R.id.imgThumb))

        // position holds the selected template's own position value, not an adapter index, so it
        // is compared with each entity's position.
        if (position == imageList[itemPosition].position) {
            holder.itemView.findViewById<View>(R.id.viewSelect).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imgSelect).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.viewSelect).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.imgSelect).visibility = View.GONE
        }

        // The listener captures the index from bind time. Each bind replaces it, so a rebound view
        // reports its current item.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stores the entity's position value, which can differ from itemPosition.
                position = imageList[itemPosition].position
                // Readers of the choice must use the same file name "AVC" and key
                // "TemplatePreference". apply() writes in the background.
                val sharedPreferences = activity.getSharedPreferences("AVC", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putInt("TemplatePreference", position)
                editor.apply()
                // The activity closes right after the choice, so the selection marks are never
                // redrawn.
                activity.finish()
            }
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
