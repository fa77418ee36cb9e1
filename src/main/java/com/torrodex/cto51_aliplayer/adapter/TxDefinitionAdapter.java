/*
 * Binds each Tencent VideoQuality to a row showing its show name, and gives the row at
 * selectedPosition the highlight colour and the selected state.
 */
package com.torrodex.cto51_aliplayer.adapter;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrodex.cto51_aliplayer.R;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.model.entity.VideoQuality;

import java.util.List;

/**
 * The Tencent qualities in the definition menu, each by its show name; the selected one is
 * highlighted.
 */
public class TxDefinitionAdapter extends BaseQuickAdapter<VideoQuality, BaseViewHolder> {
    public TxDefinitionAdapter(int layoutResId, List<VideoQuality> data) {
        super(layoutResId, data);
    }

    /**
     * -1 matches no adapter position, so no row is highlighted until setSelectedPosition is
     * called.
     */
    private int selectedPosition = -1;

    /**
     * Only stores the index. Rows show the new highlight when they are next bound, for example
     * after notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoQuality item) {
        TextView tvDef = helper.getView(R.id.tv_definition);
        tvDef.setText(item.getShowName());

        // Both branches set both the colour and the selected state, so a recycled row never keeps
        // the highlight from its previous item.
        if (selectedPosition == helper.getAdapterPosition()) {
            tvDef.setTextColor(ContextCompat.getColor(mContext, R.color.seek_bar_bg));
            tvDef.setSelected(true);
        } else {
            tvDef.setTextColor(ContextCompat.getColor(mContext, R.color.alivc_common_white));
            tvDef.setSelected(false);
        }
    }
}
