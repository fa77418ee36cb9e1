/*
 * Renders a two-level chapter list in which each ChapterBean row shows its title and hosts a
 * nested RecyclerView of its children, filled by ChapterChildAdapter. Both levels highlight the
 * entry whose id equals the currentId given at construction. A click on a child row is forwarded
 * as the clicked ChapterBean.ChildrenBean to the listener registered through
 * setOnItemChildClickListener.
 */
package com.evvifen.video_player.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;
import com.evvifen.video_player.R;
import com.evvifen.video_player.media.ChapterBean;

import java.util.List;

public class ChapterAdapter extends BaseQuickAdapter<ChapterBean, BaseViewHolder> {
    /**
     * Id of the entry to highlight, matched against both chapter ids and child ids; it is set only
     * in the constructor.
     */
    private String currentId;
    private OnItemChildClickListener itemChildClickListener;

    public ChapterAdapter(int layoutResId, List<ChapterBean> data,String currentId) {
        super(layoutResId,data);
        this.currentId=currentId;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChapterBean item) {
        TextView tvChapter = helper.getView(R.id.tv_chapter);
        tvChapter.setText(item.getTitle());
        RecyclerView rvChapterChild = helper.getView(R.id.rv_chapter_child);

        // item.getId() must be non-null because equals is called on it; a null currentId simply
        // matches no row.
        if (item.getId().equals(currentId)){
            tvChapter.setTextColor(ContextCompat.getColor(mContext,R.color.seek_bar_bg));
            tvChapter.setSelected(true);
        }else {
            tvChapter.setTextColor(ContextCompat.getColor(mContext,R.color.alivc_common_white));
            tvChapter.setSelected(false);
        }
        // A new child adapter and layout manager are built on every bind because the holder may be
        // recycled from another chapter. The click handler reads itemChildClickListener when the
        // click happens, so a listener registered after binding still receives clicks.
        if (item.getChildren()!=null && !item.getChildren().isEmpty()){
            ChapterChildAdapter adapter=new ChapterChildAdapter(R.layout.item_chapter_child,item.getChildren(),currentId);
            rvChapterChild.setLayoutManager(new LinearLayoutManager(mContext,RecyclerView.VERTICAL,false));
            rvChapterChild.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    ChapterBean.ChildrenBean childrenBean = (ChapterBean.ChildrenBean) adapter.getData().get(position);
                    if (itemChildClickListener!=null){
                        itemChildClickListener.onItemChildClick(childrenBean);
                    }
                }
            });

        }else {
            // Clearing the adapter stops a recycled holder from still showing the previous
            // chapter's children.
            rvChapterChild.setAdapter(null);
        }

    }
    /**
     * May be called before or after rows bind; null stops clicks from being forwarded.
     */
    public void setOnItemChildClickListener(OnItemChildClickListener listener){
        this.itemChildClickListener = listener;
    }
    public interface OnItemChildClickListener{
        void onItemChildClick(ChapterBean.ChildrenBean children);
    }
}
