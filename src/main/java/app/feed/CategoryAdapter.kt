/*
 * Shows each entry of a JSON array of category objects as one clickable text row in a
 * RecyclerView. Each bind wraps the entry in a BaseItemView kept on the holder, points the
 * CategoryItemView back at its holder and index, and sets the row text. A tap posts a
 * CategorySelectedEvent on the default EventBus, and the other lifecycle callbacks only log.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hl.utils.Logger
import com.samsung.android.interactivelockscreen.R
import com.samsung.android.interactivelockscreen.views.CategoryItemView
import org.json.JSONArray
import org.json.JSONObject

class CategoryAdapter(
    private val context: Context,
    itemsList: JSONArray
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    private val categories = itemsList
    private val tag = "NCD.HL.CategoryAdapter"

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        Logger.debug(tag, "onBindViewHolder: pos: $position")

        // Every entry must be a JSONObject; any other value makes this cast throw during binding.
        val categoryObj = categories.get(position) as JSONObject
        holder.categoryData = BaseItemView(categoryObj)
        holder.categoryView.holder = holder
        holder.categoryView.index = position
        holder.categoryView.findCategoryTextView()
        holder.categoryView.categoryTextView.text = holder.categoryData.getName()

        // The listener reads holder.categoryData when tapped, not at bind time, so once the holder
        // is rebound to another position a tap sends that newer category's name and id.
        holder.categoryView.categoryTextView.setOnClickListener {
            val bus = org.greenrobot.eventbus.EventBus.getDefault()
            bus.post(CategorySelectedEvent(holder.categoryData.getName(), holder.categoryData.getId()))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): CategoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_view_category, parent, false) as CategoryItemView
        return CategoryViewHolder(view)
    }

    /**
     * categoryData is lateinit and assigned only in onBindViewHolder, so these logging callbacks
     * depend on the holder having been bound first.
     */
    override fun onViewAttachedToWindow(holder: CategoryViewHolder) {
        Logger.debug(tag, "onViewAttachedToWindow -- ${holder.categoryView.index} -- ${holder.categoryData.getName()}")
    }

    override fun onViewDetachedFromWindow(holder: CategoryViewHolder) {
        Logger.debug(tag, "onViewDetachedFromWindow -- ${holder.categoryView.index} -- ${holder.categoryData.getName()}")
    }

    override fun onViewRecycled(holder: CategoryViewHolder) {
        Logger.debug(tag, "onViewRecycled ${holder.categoryView.index} -- ${holder.categoryData.getName()}")
    }

    override fun getItemCount(): Int {
        return categories.length()
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var categoryData: BaseItemView
        val categoryView: CategoryItemView
            get() = itemView as CategoryItemView
    }
}
