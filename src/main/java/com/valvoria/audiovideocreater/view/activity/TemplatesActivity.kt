package com.valvoria.audiovideocreater.view.activity

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.TemplatesEntity
import com.valvoria.audiovideocreater.view.adapter.TemplatesAdapter

/**
 * Lists the meme templates; TemplatesAdapter keeps the tapped one in the preferences and finishes.
 */
class TemplatesActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_templates)
        val current = getSharedPreferences("AVC", Context.MODE_PRIVATE).getInt("TemplatePreference", 1)
        // Templates are found by name as MemeCreatorFragment inflates them: layout
        // fragment_meme_creator_<N> with its thumbnail drawable template_<N>, N from 1 up.
        val templates = arrayListOf<TemplatesEntity>()
        var n = 1
        while (resources.getIdentifier("fragment_meme_creator_$n", "layout", packageName) != 0) {
            templates.add(TemplatesEntity(resources.getIdentifier("template_$n", "drawable", packageName), n))
            n++
        }
        findViewById<RecyclerView>(R.id.rvTemplates).apply {
            layoutManager = GridLayoutManager(this@TemplatesActivity, 2)
            adapter = TemplatesAdapter(this@TemplatesActivity, templates, current)
        }
    }
}
