/*
 * Shows a text view that the user drags inside a RelativeLayout by rewriting its left and top
 * margins, and that draws a dashed accent border once selected. On touch down it marks itself
 * selected, tells the owning MemeCreatorFragment, and records the offset between the finger and
 * the margins. Each move applies that offset, so the view keeps the point where it was grabbed
 * under the finger.
 */
package com.valvoria.audiovideocreater.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.MemeCreatorFragment

class DraggableTextView : AppCompatTextView, View.OnTouchListener {

    private val TAG = "DraggableTextView"

    /**
     * Set only by the activity-and-fragment constructor, and only when that fragment is a
     * MemeCreatorFragment.
     */
    var fragment: MemeCreatorFragment? = null
    val mRect: RectF
    /**
     * xDelta and yDelta hold the finger's raw position minus the margins at touch down.
     */
    var xDelta: Int = 0
    var yDelta: Int = 0
    private val mPaint: Paint
    /**
     * Set true on touch down; no code here sets it back to false.
     */
    var mSelected: Boolean = false

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        mRect = RectF()
        mPaint = Paint()
        mSelected = false
        init()
    }

    constructor(activity: FragmentActivity, fragment: Fragment) : super(activity) {
        mRect = RectF()
        mPaint = Paint()
        mSelected = false
        if (fragment is MemeCreatorFragment) {
            this.fragment = fragment
        }
        init()
    }

    private fun init() {
        mPaint.color = ContextCompat.getColor(
            context, R.color.colorAccent
        )
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = 12f
        // Dashes are 20 px on and 10 px off, started 10 px into the pattern, and drawn with a 12
        // px stroke.
        mPaint.pathEffect = DashPathEffect(floatArrayOf(20f, 10f, 20f), 10f)
        setOnTouchListener(this)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {

        // Screen coordinates are used because the view itself moves during the drag, so view-local
        // coordinates would shift under the finger.
        val x = event!!.rawX.toInt()
        val y = event.rawY.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mSelected = true
                fragment?.setSelected(mSelected)
                // The cast requires the parent to be a RelativeLayout. For example, down at rawX
                // 300 with leftMargin 100 gives xDelta 200.
                val lParams = view!!.layoutParams as RelativeLayout.LayoutParams
                xDelta = x - lParams.leftMargin
                yDelta = y - lParams.topMargin
            }
            MotionEvent.ACTION_MOVE -> {
                val layoutParams = view!!.layoutParams as RelativeLayout.LayoutParams
                mRect.set(0f, 0f, width.toFloat(), height.toFloat())
                // Continuing the example, a move to rawX 350 sets leftMargin to 350 - 200 = 150.
                layoutParams.leftMargin = x - xDelta
                layoutParams.topMargin = y - yDelta
                view!!.layoutParams = layoutParams
            }
        }
        // Invalidating redraws the border, and returning true consumes the touch so the rest of
        // the gesture keeps arriving here.
        view!!.invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mSelected)
            // mRect covers the view's bounds only after the first move event.
            canvas!!.drawRect(mRect, mPaint)
    }
}
