/*
 * Shows a list of quote strings in a RecyclerView, one inflated row per string, and forwards taps
 * on each row's menu button to a ClickListenerQuote along with that row's adapter position. The
 * listener given to the adapter is handed to every ViewHolder when it is created, and setItems
 * swaps in a whole new list and redraws all rows.
 */
package com.bellevex.production.livooks.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.interfaces.ClickListenerQuote

class QuotesRecyclerViewAdapter(
    private var items: ArrayList<String>,
    var listener: ClickListenerQuote
):RecyclerView.Adapter<QuotesRecyclerViewAdapter.ViewHolder>(
){

    /**
     * Keeps the given list reference rather than a copy, then notifyDataSetChanged makes every
     * visible row rebind from it.
     */
    fun setItems(quoteList : ArrayList<String>){
        items=quoteList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.template_quoutes_list ,parent, false)
        val viewHolder = ViewHolder(view, listener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quotes = items[position]
        holder.tvQuote?.text = quotes
    }

    override fun getItemCount() = items.size


    inner class ViewHolder(view: View, listener: ClickListenerQuote): RecyclerView.ViewHolder(view), View.OnClickListener{
        var tvQuote : TextView? = null
        var ibQuoteList : ImageButton? = null
        var listener : ClickListenerQuote? = null

        init {
            tvQuote=view.findViewById(R.id.tv_quote)
            ibQuoteList = view.findViewById(R.id.ib_quoteList)

            this.listener=listener

            // Only the menu button is made clickable here, so taps elsewhere on the row are not
            // reported.
            ibQuoteList?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
          listener?.onClickMenu(v!!,adapterPosition)
        }
    }
}
