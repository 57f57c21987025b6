/*
 * Shows a list of selectable services as cards in a RecyclerView and reports taps back through the
 * onToggle callback. The adapter never changes an item's checked state itself. A tap only sends
 * the requested new state, and the row changes only once the caller passes an updated list to
 * submitList. Each bind sets colours by checked state, hides a blank subtitle and dims disabled
 * rows.
 */
package com.obmelix.android

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.obmelix.android.databinding.ItemQueryServiceBinding

class QueryServiceAdapter(
    private val onToggle: (SelectableServiceUi, Boolean) -> Unit,
) : RecyclerView.Adapter<QueryServiceAdapter.ServiceViewHolder>() {
    /**
     * This list is only ever replaced as a whole and is never mutated here.
     */
    private var items: List<SelectableServiceUi> = emptyList()

    fun submitList(newItems: List<SelectableServiceUi>) {
        items = newItems
        // Because the lists are not compared, every row is rebound on each submit.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val binding = ItemQueryServiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ServiceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ServiceViewHolder(
        private val binding: ItemQueryServiceBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SelectableServiceUi) {
            binding.tvQueryServiceName.text = item.label
            binding.tvQueryServiceSubtitle.text = item.subtitle
            // GONE also removes the subtitle's space from the layout, not just its text.
            binding.tvQueryServiceSubtitle.visibility = if (item.subtitle.isBlank()) View.GONE else View.VISIBLE
            binding.root.isEnabled = item.enabled
            // Disabled rows are drawn at 45% opacity in addition to being disabled.
            binding.root.alpha = if (item.enabled) 1f else 0.45f

            val ctx = binding.root.context
            // Every colour below is chosen again on each bind, so a recycled holder never keeps
            // the previous item's checked styling.
            val cardBg = ContextCompat.getColor(
                ctx,
                if (item.checked) R.color.j4_primary_soft else R.color.j4_surface_low,
            )
            val stroke = ContextCompat.getColor(
                ctx,
                if (item.checked) R.color.j4_primary else R.color.j4_outline,
            )
            val titleColor = ContextCompat.getColor(
                ctx,
                if (item.checked) R.color.j4_primary else R.color.j4_text,
            )
            val subtitleColor = ContextCompat.getColor(
                ctx,
                if (item.checked) R.color.j4_primary else R.color.j4_text_muted,
            )
            val chipBg = ContextCompat.getColor(
                ctx,
                if (item.checked) R.color.j4_primary_soft else R.color.j4_surface_high,
            )

            binding.cardQueryService.setCardBackgroundColor(cardBg)
            binding.cardQueryService.setStrokeColor(stroke)
            binding.tvQueryServiceName.setTextColor(titleColor)
            binding.tvQueryServiceSubtitle.setTextColor(subtitleColor)
            // The subtitle's background is tinted, so it reads as a chip whose fill follows the
            // checked state.
            ViewCompat.setBackgroundTintList(binding.tvQueryServiceSubtitle, ColorStateList.valueOf(chipBg))

            // The listener captures the item from this bind, and a later bind of the holder
            // replaces it.
            binding.root.setOnClickListener {
                if (item.enabled) {
                    // The negated flag is the requested state, and the item passed along still
                    // holds its old value.
                    onToggle(item, !item.checked)
                }
            }
        }
    }
}
