package catalogs.valioman.mainlibrary

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlin.random.Random

/**
 * Each entry is expected as "id|name|imageUrl"; a missing field or a non-numeric id throws when
 * the row is bound.
 */
class CatalogsAdapter(private val mDataset: Array<String>):
    RecyclerView.Adapter<CatalogsAdapter.ViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    // Each catalog is shown as a title in a TextView and a picture in an ImageView.
    inner class ViewHolder(v: View, ctx_:Context) : RecyclerView.ViewHolder(v) {
        var mTextView: TextView
        var mImage: ImageView
        var ctx: Context
        var id: Int=0

        init {
            mTextView = v.findViewById(R.id.textView)
            mImage = v.findViewById(R.id.imageView2)
            ctx = ctx_

            v.setOnClickListener {
                // A counter in the activity's preferences decides when the full-screen ad is
                // shown; it rises by one per click.
                var bigAd = (ctx as CatalogsActivity).addsSettings.getInt("bigadd", 0)
                if (bigAd > 50) {
                    (ctx as CatalogsActivity).loadBigAdd()
                    // nextInt(1,2) always returns 1 because the upper bound is exclusive, so past
                    // 50 the ad shows on every click while the counter slowly falls.
                    bigAd = bigAd - Random.Default.nextInt(1,2)
                } else {
                    bigAd = bigAd + 1
                }
                (ctx as CatalogsActivity).addsSettings.edit().putInt("bigadd", bigAd).apply()
                // The id and title come from the last bind of this holder, so the click opens
                // whatever row the holder shows now.
                val i = Intent(ctx, Player::class.java)
                i.putExtra("id", id)
                i.putExtra("name", mTextView.text)
                (ctx as CatalogsActivity).startActivityForResult(i, 1111)
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.catalog_cell, parent, false)
        // The holder keeps the parent's context, which the click handler casts to
        // CatalogsActivity.
        return ViewHolder(v, parent.context)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position, formatted as "id|name|imageUrl"
        // - replace the contents of the view with that element
        val parts = mDataset[position].split("|")
        holder.mTextView.text = parts[1]
        // Picasso.with cancels any earlier load into this ImageView, so a recycled row never shows
        // a stale image.
        Picasso.with(holder.ctx).load(parts[2]).into(holder.mImage)
        holder.id = parts[0].toInt()
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = mDataset.size

}
