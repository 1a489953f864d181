/*
 * Shows a growing list of image Uris as thumbnails, each with a cancel button that removes it.
 * Items enter through addThumbnail and leave through removeThumbnail, which also tells the owning
 * page to refresh its attachment state. Each holder loads its image with Glide, tied to that page.
 */
package com.galmetia.smartwheel.ui.help

import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.GlideApp
import com.galmetia.smartwheel.log.L
import java.lang.ref.WeakReference

class ThumbnailAdapter(fragment: ContactUsPage) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held weakly so the adapter does not keep the page alive, and every use handles it being
     * gone.
     */
    private val fragment: WeakReference<ContactUsPage> = WeakReference(fragment)
    val dataList: ArrayList<Uri> = ArrayList()

    fun addThumbnail(uri: Uri) {
        L.w(TAG, "addThumbnail > $uri")
        dataList.add(uri)
        // The new item is always last, so its index is the size after adding; for example, a size
        // of 3 gives index 2.
        notifyItemInserted(itemCount - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val startTime = SystemClock.elapsedRealtime()
        if (holder is ThumbnailHolder)
            holder.onBind(position)
        val endTime = SystemClock.elapsedRealtime()
        L.w(TAG, "adapter onBind cost ${endTime - startTime}ms")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId: Int
        layoutId = R.layout.thumbnail_item
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ThumbnailHolder(view)
    }

    override fun getItemCount(): Int = dataList.size

    fun removeThumbnail(position: Int) {
        L.w(TAG, "remove thumbnail at $position")
        // -1 is what adapterPosition reports for a holder no longer bound to an item, so such a
        // click is ignored.
        if (position == -1)
            return
        dataList.removeAt(position)
        fragment.get()?.updateAttachment()
        notifyItemRemoved(position)
    }

    inner class ThumbnailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(position: Int) {
            // With an empty list, there is nothing to load or wire for this holder.
            if (dataList.isEmpty())
                return
            fragment.get()?.let {
                GlideApp.with(it)
                        .load(dataList[position])
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(itemView.findViewById<ImageView>(R.id.thumbnail_view))
            }
            itemView.findViewById<ImageView>(R.id.thumbnail_cancel)?.setOnClickListener {
                // adapterPosition is read when the click happens, not when the holder was bound,
                // so earlier removals that shifted items do not cause the wrong one to be removed.
                removeThumbnail(adapterPosition)
                fragment.get()?.updateAttachmentUI()
            }
        }
    }

    companion object {
        const val TAG = "ThumbnailAdapter"
    }
}
