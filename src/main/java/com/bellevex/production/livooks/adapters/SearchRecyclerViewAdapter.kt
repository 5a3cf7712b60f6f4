/*
 * Shows book search results from the API model as rows with title, first author and small
 * thumbnail cover, and passes each row tap to a ClickListenerSearch with its adapter position. The
 * result list is fixed at construction, as there is no setter, so showing other results means
 * building a new adapter. Each ViewHolder makes its whole row the click target.
 */
package com.bellevex.production.livooks.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.interfaces.ClickListenerSearch
import com.bellevex.production.livooks.model.modeAPI.BookModelClass

class SearchRecyclerViewAdapter(
    private val items: ArrayList<BookModelClass>?,
     var listener: ClickListenerSearch
) : RecyclerView.Adapter<SearchRecyclerViewAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.template_search_list, parent, false)
        val viewHolder = ViewHolder(view, listener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val booksSearch = items?.get(position)
        holder.tvTitleSearch?.text = booksSearch?.volumeInfo?.title
        // Only the first author is shown. A null volumeInfo or authors list leaves the text null,
        // which the TextView shows as empty.
        holder.tvAuthorSearch?.text = booksSearch?.volumeInfo?.authors?.get(0)
        val cover = booksSearch?.volumeInfo?.imageLinks?.smallThumbnail
        // A missing smallThumbnail, at any level of the nullable chain, falls back to the
        // placeholder drawable.
        if (cover == null) {
            Picasso
                .get()
                .load(R.drawable.cover_not_avalaible)
                .into(holder.ivBooksSearch)
        } else {
            Picasso
                .get()
                .load(cover)
                .into(holder.ivBooksSearch)
        }
    }

    override fun getItemCount() = items?.size!!

    inner class ViewHolder(view: View, listener: ClickListenerSearch): RecyclerView.ViewHolder(view), View.OnClickListener{
        var tvTitleSearch: TextView? = null
        var tvAuthorSearch: TextView? = null
        var ivBooksSearch: ImageView? = null
        var listener: ClickListenerSearch? = null

        init {
            tvTitleSearch = view.findViewById(R.id.tv_titleSearch)
            tvAuthorSearch = view.findViewById(R.id.tv_authorSearch)
            ivBooksSearch = view.findViewById(R.id.iv_bookSearch)
            this.listener=listener
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The position is read at tap time rather than bind time, so it matches the row's
            // current place in the adapter.
            listener?.onClickSearch(v!!,adapterPosition)

        }

    }

}
