/*
 * Builds a dark overlay holding a vertical RecyclerView of chapters, with an adapter that marks
 * currentId. Taps on a chapter row and on a child entry go to two optional listeners. Those
 * listeners are read at tap time, so they can be set after the view is constructed.
 */
package com.evvifen.video_player.media;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvifen.video_player.R;
import com.evvifen.video_player.adapter.ChapterAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;

import java.util.List;

/**
 * 章节列表（章节弹窗的内容），章节和子章节的点击分别交给两个监听
 */
public class ChapterView extends FrameLayout {
    private OnItemClickListener onItemClickListener;
    private OnItemChildClickListener onItemChildClickListener;

    public ChapterView(Context context, List<ChapterBean> list, String currentId) {
        super(context);
        // Background colour comes from a resource with alpha, so the video behind stays partly
        // visible.
        setBackgroundColor(ContextCompat.getColor(context, R.color.alivc_common_bg_black_alpha_70));
        RecyclerView rvChapter = new RecyclerView(context);
        rvChapter.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        ChapterAdapter chapterAdapter = new ChapterAdapter(R.layout.item_chapter, list, currentId);
        chapterAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (onItemClickListener != null) {
                    // The adapter reports only a position, so the chapter is looked up in the
                    // adapter's current data and cast to ChapterBean.
                    onItemClickListener.onItemClick((ChapterBean) adapter.getData().get(position));
                }
            }
        });
        chapterAdapter.setOnItemChildClickListener(new ChapterAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(ChapterBean.ChildrenBean children) {
                // Taps arrive before any listener is set; with no listener, the tap is ignored.
                if (onItemChildClickListener != null) {
                    onItemChildClickListener.onItemChildClick(children);
                }
            }
        });
        rvChapter.setAdapter(chapterAdapter);
        // The list fills this frame in both directions.
        addView(rvChapter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.onItemChildClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ChapterBean chapterBean);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(ChapterBean.ChildrenBean childrenBean);
    }
}
