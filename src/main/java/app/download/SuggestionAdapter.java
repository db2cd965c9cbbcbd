/*
 * Shows search suggestions in a RecyclerView and routes taps to a ViewDataBinder. A "clipboard"
 * item at index 0 gets a two-line row with a copy icon showing its searchUrl, and "google" items
 * show the query with a search icon. Other kinds are left as the recycled view had them. A row tap
 * selects the item, while the edit button selects "movie" items and otherwise hands the query back
 * for editing. The view type is a drawable resource id, reused as the clipboard row's icon.
 */
package app.download;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.Holder> {
    /**
     * Read at bind and click time, so after a change a RecyclerView notify call is needed before
     * the rows match it.
     */
    public List<Suggestion> items = new ArrayList<>();
    /**
     * Adds one row past the end of items.
     */
    public boolean showClipboardItem;
    public ViewDataBinder viewDataBinder;
    /**
     * Set by the host when the search text changes and it asks for suggestions; cleared when
     * results arrive.
     */
    public boolean loading;
    /**
     * Applied to the title of "google" rows.
     */
    public Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);


    public SuggestionAdapter(ViewDataBinder binder) {
        this.viewDataBinder = binder;
    }
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int type = getItemViewType(position);

        final Suggestion item;

        // Clipboard rows set the title lines and icons but not margins or typeface, which a
        // recycled view keeps.
        if(type == R.drawable.ic_content_copy_black_24dp){
            holder.icon.setImageResource(type);
            holder.title.setText(items.get(position).searchUrl);
            holder.subtitle.setVisibility(View.GONE);
            holder.editButton.setImageResource(R.drawable.arrow_top_left);
            holder.itemView.setBackgroundResource(R.color.windowBackground);
            holder.title.setSingleLine(false);
            holder.title.setMaxLines(2);
            return;
        }

        // The extra row that showClipboardItem counts has no item behind it.
        if (position >= items.size()) return;
        item = items.get(position);
        // RecyclerView's own LayoutParams extend MarginLayoutParams, so this cast holds for its
        // rows.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        switch (type) {
            case R.drawable.arrow_top_left:
                if ("google".equals(item.type)) {
                    holder.title.setText(item.query);
                    // Cancels any Picasso load still aimed at this recycled edit button, so it
                    // cannot replace the arrow set below.
                    Picasso.get().cancelRequest(holder.editButton);
                    holder.icon.setImageResource(R.drawable.ic_search_black_24dp);
                    holder.icon.setSelected(false);
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    holder.editButton.setImageResource(R.drawable.arrow_top_left);
                    holder.subtitle.setVisibility(View.GONE);
                    holder.title.setTypeface(typeface);
                    holder.editButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (showClipboardItem ? 1 : 0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the adapter position at click time.
        // NO_POSITION, as during a removal, is ignored.
        final Holder h = new Holder(AppUtils.inflateLayout(parent, R.layout.search_drop_down));
        h.itemView.setOnClickListener(v -> {
            if(h.getAdapterPosition() != RecyclerView.NO_POSITION){
                viewDataBinder.onSuggestionSelected(items.get(h.getAdapterPosition()));
            }
        });

        h.editButton.setOnClickListener(v -> {
            if (h.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Suggestion item = items.get(h.getAdapterPosition());
            if ("movie".equals(item.type)) {
                viewDataBinder.onSuggestionSelected(item);
            } else {
                viewDataBinder.onEditQuery(items.get(h.getAdapterPosition()).query);
            }
        });
        return h;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a clipboard row; every other position, including the extra
        // clipboard slot, gets the suggestion type.
        if (position == 0 && !items.isEmpty() && "clipboard".equals(items.get(0).type)) {
            return R.drawable.ic_content_copy_black_24dp;
        }
        return R.drawable.arrow_top_left;
    }
    /**
     * Callbacks for row taps: selection of a whole item, or its query handed back for editing.
     */
    public interface ViewDataBinder{
        void onSuggestionSelected(Suggestion item);
        void onEditQuery(String q);
    }

    static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public ImageView editButton;

        static {
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }

        /**
         * Views come from the search_drop_down layout, using platform ids for the icon and texts.
         */
        public Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(android.R.id.icon1);
            title = (TextView) view.findViewById(android.R.id.text1);
            subtitle = (TextView) view.findViewById(android.R.id.text2);
            editButton = (ImageView) view.findViewById(R.id.edit_query);
        }
    }
}
