/*
 * Lays out a hint label and a link label side by side, or stacks them when either label is wider
 * than half of their group. A layout change of the hint label runs the width check, which stores
 * the result in shouldCollapse. The view and its sister view then both re-run refreshLayout, so a
 * paired view also stacks whenever its sister has collapsed. setContent fills in the labels and
 * hides the link area when there is no title.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.brivitra.patientengagement.authentication.R

/**
 * A layout that changes orientation of its contents based on available space.
 * An additional property is to control collapsing of a sister view,
 * making labels tend collapse and vertically stack at the same time.
 */
internal class CollapsibleLabels : LinearLayout, View.OnLayoutChangeListener {
    lateinit var hintLabel: TextView
    private lateinit var linkLabel: TextView
    private lateinit var groupLayout: LinearLayout
    private lateinit var linkLayout: FrameLayout
    var shouldCollapse = false
    /**
     * Only this view's own reference is used here, so a sister refreshes this view only if it also
     * holds this view as its sisterView.
     */
    var sisterView: CollapsibleLabels? = null
    private var vertical = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateViews()
    }

    private fun updateCollapse(collapse: Boolean) {
        shouldCollapse = collapse
        refreshLayout()
        // The sister is refreshed too because its refreshLayout reads this view's shouldCollapse.
        sisterView?.refreshLayout()
    }

    private fun isCollapseNeeded(): Boolean {
        val containerLength = groupLayout.width

        // Both specs of 0 are UNSPECIFIED, so measuredWidth is the text's natural width, not a
        // width limited by the parent.
        linkLabel.measure(0, 0)
        val linkLength = linkLabel.measuredWidth

        // For example, a group 600 px wide and a link 320 px wide gives 320 > 300, so the labels
        // collapse; a zero width (not yet laid out) never collapses.
        val totalLengthExceeded = containerLength != 0 && linkLength > containerLength / 2
        if (totalLengthExceeded) {
            return true
        }

        hintLabel.measure(0, 0)
        val labelLength = hintLabel.measuredWidth

        val labelLengthExceeded = containerLength != 0 && labelLength > containerLength / 2

        return labelLengthExceeded
    }

    private fun layoutVertical() {
        groupLayout.orientation = VERTICAL
        (linkLabel.layoutParams as FrameLayout.LayoutParams).run {
            gravity = Gravity.START
            // The params are assigned back so the label picks up the new gravity.
            linkLabel.layoutParams = this
        }
        vertical = true
    }

    private fun inflateViews() {
        val view = inflate(context, R.layout.wp_collapsible_labels, this)
        hintLabel = view.findViewById<TextView>(R.id.wp_hint)!!
        linkLabel = view.findViewById<TextView>(R.id.wp_link)!!
        groupLayout = view.findViewById<LinearLayout>(R.id.wp_group)!!
        linkLayout = view.findViewById<FrameLayout>(R.id.wp_link_group)!!
        // Only the hint label's bounds trigger the collapse check.
        hintLabel.addOnLayoutChangeListener(this)
    }

    private fun layoutHorizontal() {
        groupLayout.orientation = HORIZONTAL
        (linkLabel.layoutParams as FrameLayout.LayoutParams).run {
            gravity = Gravity.END
            linkLabel.layoutParams = this
        }
        vertical = false
    }

    private fun refreshLayout() {
        when {
            // A collapsed sister makes this view stack even when its own labels fit.
            sisterView?.shouldCollapse == true -> layoutVertical()

            !shouldCollapse -> layoutHorizontal()

            else -> layoutVertical()
        }
    }

    /**
     * This method is used to set all the labels' text content.
     * This method also determine's the visibility of [linkLayout] based on whether or not a title was provided.
     */
    fun setContent(hint: String, linkTitle: String?, linkColor: Int, onLinkClicked: () -> Unit) {
        hintLabel.text = hint
        if (linkTitle != null) {
            linkLabel.text = linkTitle
            linkLabel.setTextColor(linkColor)
            linkLayout.visibility = View.VISIBLE
            linkLabel.setOnClickListener { onLinkClicked.invoke() }
        } else {
            linkLabel.text = ""
            linkLabel.setTextColor(linkColor)
            linkLayout.visibility = View.GONE
        }
    }

    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The check runs only when the hint label's bounds really moved or resized.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            updateCollapse(isCollapseNeeded())
        }
    }
}
