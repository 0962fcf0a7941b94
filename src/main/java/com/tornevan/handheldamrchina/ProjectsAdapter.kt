/*
 * Fills RecyclerView rows from the project list given to the constructor, each row built from the
 * shared list_item layout. The adapter keeps only that list and the listener, so the index the
 * listener receives refers to that same list.
 */
package com.tornevan.handheldamrchina

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevan.handheldamrchina.httprequests.Project

/**
 * One row per project, showing its name; a tap reports the row's position.
 */
class ProjectsAdapter(private val projects: List<Project>, private val listener: IKotlinItemClickListener) : RecyclerView.Adapter<ProjectsAdapter.ViewHolder>() {

    /**
     * Implemented by the screen that owns the list; it receives only an index, not the project.
     */
    interface IKotlinItemClickListener {
        fun onItemClickListener(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params, while the RecyclerView does the attaching itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = projects[position].project_name
        // adapterPosition is read at tap time rather than the bound position, so a row moved since
        // binding reports its current index; while an update is pending it can be -1.
        holder.itemView.setOnClickListener { listener.onItemClickListener(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = projects.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_name)
    }
}
