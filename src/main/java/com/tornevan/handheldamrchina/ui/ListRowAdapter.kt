/*
 * Builds a list of icon-and-title rows and reports each row tap to the hosting HelpViewFragment as
 * a position. getView inflates a new row on each call, fills it from the parallel imageList and
 * titleList arrays, and stores it in viewList under its position. onClick then finds the position
 * by looking the tapped view up in that array.
 */
package com.tornevan.handheldamrchina.ui

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.tornevan.handheldamrchina.R

class ListRowAdapter(private val mContext: Context, private val mFragment: Fragment, private val imageList: IntArray, private val titleList: Array<String>) : BaseAdapter(), View.OnClickListener {
    /**
     * Holds the last row built for each position. A tapped view that is not stored here maps to
     * -1.
     */
    private val viewList: Array<View?> = arrayOfNulls(imageList.size)

   /**
    * The row count follows imageList, so titleList must be at least as long.
    */
   override fun getCount(): Int {
        return imageList.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

       val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

       val rowMain = layoutInflater.inflate(R.layout.list_row, parent, false)

       val rowImageIcon = rowMain.findViewById<ImageView>(R.id.rowImageIcon)
       val rowTitle = rowMain.findViewById<TextView>(R.id.rowTitle)

       rowImageIcon.setImageResource(imageList[position])
       rowTitle.text = titleList[position]

       rowMain.setOnClickListener(this)

       viewList[position] = rowMain

       return rowMain
   }

   /**
    * The fragment passed to the constructor must be a HelpViewFragment, or this cast throws.
    */
   override fun onClick(v: View) {
        println("Tapped ${getPositionFromView(v)}")
       (mFragment as HelpViewFragment).onItemTapped(getPositionFromView(v))
    }

    /**
     * indexOf returns -1 when v is not the row currently stored for any position.
     */
    private fun getPositionFromView(v: View): Int {
        return viewList.toList().indexOf(v)
    }
}
