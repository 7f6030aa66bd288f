package org.zakariya.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the sticky-headers library's SectioningAdapter: flattens sections into adapter
 * positions (header + ghost header when the section has a header, its items unless collapsed,
 * a footer when it has one) and routes creation and binding to the per-section callbacks.
 */
public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    private static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_GHOST = 2, TYPE_FOOTER = 3;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Set<Integer> collapsed = new HashSet<>();
    private int[] starts = new int[0];
    private int[] lengths = new int[0];
    private int total;
    private boolean computed;

    public SectioningAdapter() {
        // a plain notifyDataSetChanged also rebuilds the positions
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                computeSections();
            }
        });
    }

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int section) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int section) {
        return false;
    }

    public boolean doesSectionHaveFooter(int section) {
        return false;
    }

    public int getSectionHeaderUserType(int section) {
        return 0;
    }

    public int getSectionFooterUserType(int section) {
        return 0;
    }

    public int getSectionItemUserType(int section, int item) {
        return 0;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return null;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return null;
    }

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        return null;
    }

    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        return new GhostHeaderViewHolder(new View(parent.getContext()));
    }

    public void onBindItemViewHolder(ItemViewHolder holder, int section, int itemIndex, int itemUserType) {
    }

    public void onBindHeaderViewHolder(HeaderViewHolder holder, int section, int headerUserType) {
    }

    public void onBindFooterViewHolder(FooterViewHolder holder, int section, int footerUserType) {
    }

    private int headerRows(int section) {
        return doesSectionHaveHeader(section) ? 2 : 0;
    }

    private int shownItems(int section) {
        return collapsed.contains(section) ? 0 : getNumberOfItemsInSection(section);
    }

    private void computeSections() {
        int n = getNumberOfSections();
        starts = new int[n];
        lengths = new int[n];
        int p = 0;
        for (int s = 0; s < n; s++) {
            starts[s] = p;
            lengths[s] = headerRows(s) + shownItems(s) + (doesSectionHaveFooter(s) ? 1 : 0);
            p += lengths[s];
        }
        total = p;
        computed = true;
    }

    public int getSectionForAdapterPosition(int adapterPosition) {
        for (int s = starts.length - 1; s >= 0; s--) {
            if (adapterPosition >= starts[s] && adapterPosition < starts[s] + lengths[s]) {
                return s;
            }
        }
        return -1;
    }

    public int getPositionOfItemInSection(int sectionIndex, int adapterPosition) {
        return adapterPosition - starts[sectionIndex] - headerRows(sectionIndex);
    }

    public boolean isSectionCollapsed(int section) {
        return collapsed.contains(section);
    }

    public void setSectionIsCollapsed(int section, boolean isCollapsed) {
        if (isCollapsed == collapsed.contains(section)) {
            return;
        }
        computeSections();
        int first = starts[section] + headerRows(section);
        int count = getNumberOfItemsInSection(section);
        if (isCollapsed) {
            collapsed.add(section);
        } else {
            collapsed.remove(section);
        }
        computeSections();
        if (isCollapsed) {
            notifyItemRangeRemoved(first, count);
        } else {
            notifyItemRangeInserted(first, count);
        }
    }

    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    public void notifySectionDataSetChanged(int section) {
        int oldStart = section < starts.length ? starts[section] : total;
        int oldLength = section < lengths.length ? lengths[section] : 0;
        computeSections();
        int newLength = lengths[section];
        notifyItemRangeChanged(oldStart, Math.min(oldLength, newLength));
        if (newLength > oldLength) {
            notifyItemRangeInserted(oldStart + oldLength, newLength - oldLength);
        } else if (newLength < oldLength) {
            notifyItemRangeRemoved(oldStart + newLength, oldLength - newLength);
        }
    }

    public void notifySectionItemChanged(int section, int item) {
        computeSections();
        if (!collapsed.contains(section)) {
            notifyItemChanged(starts[section] + headerRows(section) + item);
        }
    }

    public void notifySectionItemRemoved(int section, int item) {
        computeSections();
        if (!collapsed.contains(section)) {
            notifyItemRemoved(starts[section] + headerRows(section) + item);
        }
    }

    public void notifySectionInserted(int section) {
        Set<Integer> shifted = new HashSet<>();
        for (int s : collapsed) {
            shifted.add(s >= section ? s + 1 : s);
        }
        collapsed.clear();
        collapsed.addAll(shifted);
        computeSections();
        notifyItemRangeInserted(starts[section], lengths[section]);
    }

    @Override
    public int getItemCount() {
        if (!computed) {
            computeSections();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int s = getSectionForAdapterPosition(position);
        int offset = position - starts[s];
        int headers = headerRows(s);
        if (offset < headers) {
            return offset == 0 ? (getSectionHeaderUserType(s) << 8) | TYPE_HEADER : TYPE_GHOST;
        }
        int item = offset - headers;
        if (item < shownItems(s)) {
            return (getSectionItemUserType(s, item) << 8) | TYPE_ITEM;
        }
        return (getSectionFooterUserType(s) << 8) | TYPE_FOOTER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int userType = viewType >> 8;
        switch (viewType & 0xff) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, userType);
            case TYPE_GHOST:
                return onCreateGhostHeaderViewHolder(parent);
            case TYPE_FOOTER:
                return onCreateFooterViewHolder(parent, userType);
            default:
                return onCreateItemViewHolder(parent, userType);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int s = getSectionForAdapterPosition(position);
        int offset = position - starts[s];
        int headers = headerRows(s);
        if (offset < headers) {
            if (offset == 0) {
                onBindHeaderViewHolder((HeaderViewHolder) holder, s, getSectionHeaderUserType(s));
            }
            return;
        }
        int item = offset - headers;
        if (item < shownItems(s)) {
            onBindItemViewHolder((ItemViewHolder) holder, s, item, getSectionItemUserType(s, item));
        } else {
            onBindFooterViewHolder((FooterViewHolder) holder, s, getSectionFooterUserType(s));
        }
    }
}
