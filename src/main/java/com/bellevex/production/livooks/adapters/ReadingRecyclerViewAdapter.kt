/*
 * Lists Firebase book records, showing each one's title, author and cover image, and reports taps
 * back through a ClickListenerSearch. Each ViewHolder registers itself as the click handler for
 * both its whole row and its menu button, and onClick tells the two apart by view identity.
 * setItems can replace the list at any time, and the cover falls back to a bundled placeholder
 * drawable when a record has no image.
 */
package com.bellevex.production.livooks.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.interfaces.ClickListenerSearch
import com.bellevex.production.livooks.model.BookFirebaseModel

class ReadingRecyclerViewAdapter(
    private var items: ArrayList<BookFirebaseModel>?,
    var listener: ClickListenerSearch
) : RecyclerView.Adapter<ReadingRecyclerViewAdapter.ViewHolder>(){

    /**
     * Swaps in the new list reference and rebinds all rows.
     */
    fun setItems(bookList : ArrayList<BookFirebaseModel>){
        items=bookList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.templete_category_booklist, parent, false)
        val viewHolder = ViewHolder(view, listener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val booksReading = items?.get(position)
        holder.tvTitleReading?.text = booksReading?.title
        holder.tvAuthorReading?.text = booksReading?.author
        val cover = booksReading?.image
        // A null image loads the placeholder drawable. Either way Picasso targets the recycled
        // ImageView, replacing any earlier request made for it.
        if (cover == null) {
            Picasso
                .get()
                .load(R.drawable.cover_not_avalaible)
                .into(holder.ivBooksReading)
        } else {
            Picasso
                .get()
                .load(cover)
                .into(holder.ivBooksReading)
        }
    }

    /**
     * The count is forced out of the nullable list, so the adapter must hold a non-null list
     * before RecyclerView asks for it.
     */
    override fun getItemCount() = items?.size!!

    inner class ViewHolder(view: View, listener: ClickListenerSearch): RecyclerView.ViewHolder(view), View.OnClickListener{
        var tvTitleReading: TextView? = null
        var tvAuthorReading: TextView? = null
        var ivBooksReading: ImageView? = null
        var ibMenuCardView: ImageButton? = null
        var listener: ClickListenerSearch? = null

        init {
            tvTitleReading = view.findViewById(R.id.tv_titleReading)
            tvAuthorReading = view.findViewById(R.id.tv_authorReading)
            ivBooksReading = view.findViewById(R.id.iv_bookReading)
            ibMenuCardView = view.findViewById(R.id.ib_menuCardview)
            this.listener=listener
            view.setOnClickListener(this)
            ibMenuCardView?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Row taps go to onClickSearch and menu-button taps to onClickMenu. adapterPosition
            // can be RecyclerView.NO_POSITION if a row is tapped while a data change is still
            // pending.
            if (v != ibMenuCardView){
                 listener?.onClickSearch(v!!,adapterPosition)
            }else {
               listener?.onClickMenu(v!!,adapterPosition)
            }
        }

    }

}
