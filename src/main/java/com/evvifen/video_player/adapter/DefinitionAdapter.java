/*
 * Lists definition choices from DefinitionBean names, upper-cases each name and formats it through
 * PlayerTextFormatter, and highlights one row. The highlighted row is the position given to
 * setSelectedPosition. While that is still -1, it is the first bound row whose name is exactly
 * "hd".
 */
package com.evvifen.video_player.adapter;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;
import com.torrodex.cto51_aliplayer.baseutils.util.PlayerTextFormatter;
import com.evvifen.video_player.R;
import com.evvifen.video_player.media.DefinitionBean;

import java.util.List;

public class DefinitionAdapter extends BaseQuickAdapter<DefinitionBean, BaseViewHolder> {
    public DefinitionAdapter(int layoutResId, List<DefinitionBean> data) {
        super(layoutResId,data);
    }
    private int selectedPosition= -1;

    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition=selectedPosition;
    }
    @Override
    protected void convert(BaseViewHolder helper, DefinitionBean item) {
        TextView tvDef = helper.getView(R.id.tv_definition);
        // getName() must be non-null here, since it is both upper-cased and compared.
        tvDef.setText(PlayerTextFormatter.formatQuality(item.getName().toUpperCase()));

        // The default is taken at bind time, so it depends on which row binds first; the
        // comparison is case-sensitive, so "HD" would not match.
        if (selectedPosition==-1 && item.getName().equals("hd")){
            selectedPosition=helper.getAdapterPosition();
        }
        // Resetting colour and selected state on every bind keeps recycled holders from showing a
        // stale highlight.
        if (selectedPosition==helper.getAdapterPosition()){
            tvDef.setTextColor(ContextCompat.getColor(mContext,R.color.seek_bar_bg));
            tvDef.setSelected(true);
        }else {
            tvDef.setTextColor(ContextCompat.getColor(mContext,R.color.alivc_common_white));
            tvDef.setSelected(false);
        }
    }
}
