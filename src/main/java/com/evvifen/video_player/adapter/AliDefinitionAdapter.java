/*
 * Shows player track entries as a list of definition labels and highlights one row. convert turns
 * each TrackInfo's VOD definition into a display name through QualityItem. It then colours the row
 * by comparing its adapter position with selectedPosition, which callers set through
 * setSelectedPosition. While nothing is selected, the first bound row whose definition is "SD"
 * takes the selection.
 */
package com.evvifen.video_player.adapter;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aliyun.player.nativeclass.TrackInfo;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;
import com.torrodex.cto51_aliplayer.baselibrary.view.quality.QualityItem;
import com.evvifen.video_player.R;

import java.util.List;

public class AliDefinitionAdapter extends BaseQuickAdapter<TrackInfo, BaseViewHolder> {
    public AliDefinitionAdapter(int layoutResId, List<TrackInfo> data) {
        super(layoutResId,data);
    }
    /**
     * -1 means no row is chosen yet; convert may replace it with the position of an SD row.
     */
    private int selectedPosition= -1;

    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition=selectedPosition;
    }
    @Override
    protected void convert(BaseViewHolder helper, TrackInfo item) {
        TextView tvDef = helper.getView(R.id.tv_definition);
        tvDef.setText( QualityItem.getItem(mContext,item.getVodDefinition(),false).getName());

        // The default is filled in only while the value is still unset. If an SD row binds at
        // position 2, 2 is stored, and every later bind highlights row 2.
        if (selectedPosition==-1 && "SD".equals(item.getVodDefinition())){
            selectedPosition=helper.getAdapterPosition();
        }
        // Both branches set colour and selected state because view holders are reused; without the
        // else, a recycled row would keep an old highlight.
        if (selectedPosition==helper.getAdapterPosition()){
            tvDef.setTextColor(ContextCompat.getColor(mContext,R.color.seek_bar_bg));
            tvDef.setSelected(true);
        }else {
            tvDef.setTextColor(ContextCompat.getColor(mContext,R.color.alivc_common_white));
            tvDef.setSelected(false);
        }
    }
}
