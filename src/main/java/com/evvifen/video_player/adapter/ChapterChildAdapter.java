/*
 * Renders one chapter's child entries as a list of titles, colouring and selecting the row whose
 * id equals the currentId passed in by ChapterAdapter. ChapterAdapter attaches the item click
 * listener to each instance it creates.
 */
package com.evvifen.video_player.adapter;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;
import com.evvifen.video_player.R;
import com.evvifen.video_player.media.ChapterBean;

import java.util.List;

public class ChapterChildAdapter extends BaseQuickAdapter<ChapterBean.ChildrenBean, BaseViewHolder> {

    private String currentId;

    public ChapterChildAdapter(int layoutResId, List<ChapterBean.ChildrenBean> data,String currentId) {
        super(layoutResId,data);
        this.currentId=currentId;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChapterBean.ChildrenBean item) {
        TextView tvChapterChild = helper.getView(R.id.tv_chapter_child);
        tvChapterChild.setText(item.getTitle());
        // Both branches reset colour and selected state so a reused holder drops the highlight of
        // the item it showed before; getId() must be non-null.
        if (item.getId().equals(currentId)){
            tvChapterChild.setTextColor(ContextCompat.getColor(mContext,R.color.seek_bar_bg));
            tvChapterChild.setSelected(true);
        }else {
            tvChapterChild.setTextColor(ContextCompat.getColor(mContext,R.color.alivc_common_white));
            tvChapterChild.setSelected(false);
        }
    }
}
